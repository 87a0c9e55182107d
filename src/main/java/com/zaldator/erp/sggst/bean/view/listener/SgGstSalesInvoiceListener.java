/*
 * Keeps the sales invoice header flag sggstOvrr true exactly when a footer or discount row uses a
 * tax code from SgGstUtil.getOvrrTaxCodeIds. The flag is rechecked on tax code edits, footer
 * calculation hooks and data loads. After create, a read whose status is true, and refresh, it
 * also stores the controller variable prtSisoTax, based on whether the print toolbar button is
 * visible and VAT is enabled.
 */
package com.zaldator.erp.sggst.bean.view.listener;

import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.bean.decorator.BatchGenDataDecorator;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.sggst.share.util.SgGstUtil;
import com.zaldator.erp.trdg.bean.decorator.ITradingCalcDecorator;
import com.zaldator.erp.trdg.bean.view.IMacCalculateHelper;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;

import java.util.List;

import javax.faces.component.UIComponent;

public class SgGstSalesInvoiceListener extends MacModuleRecordViewListener implements ITradingCalcDecorator,
    BatchGenDataDecorator {
  @Override
  public void afterCreated(ModuleAction action) {
    prepareData();
  }

  @Override
  public void afterRead(ModuleAction action) {
    // A missing status parameter counts as false, so such a read leaves prtSisoTax untouched.
    if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData();
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    prepareData();
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    final UIComponent component = vce.getComponent();
    final String comId = component.getId();

    if (VatUtil.isVatEnabled(getBeId()) && component instanceof EditTable) {
      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = getTableModel(tableName);
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

      if (comId.equals("mainFooter")) {
        SqlTable mainFooter = getMainFooter();

        if (columnName.equals("taxCodeId")) {
          // The new tax code id overrides the edited row's stored id during the rescan.
          updateRcHeader(getFTName(), ConvertLib.toLong(vce.getNewValue()), rowIndex);
        }
      }
    }
  }

  public void after_a_mainfooter_up(IMacCalculateHelper calcHelper, int rec) {
    updateRcHeader();
  }

  public void after_a_mainfooter_disc(IMacCalculateHelper calcHelper, int rec, double inOldValue) {
    updateRcHeader();
  }

  public void afterLoadData(SqlTable sourceTable) {
    updateRcHeader();
  }

  private void updateRcHeader() {
    updateRcHeader("", 0L, 0);
  }

  /**
   * Works like the purchase rescan but with a single flag: both loops stop at the first matching
   * row. A row takes newTaxCodeId only when tableName names its table and its row number equals
   * rec; the no-argument form passes "" and uses stored ids only.
   */
  private void updateRcHeader(String tableName, Long newTaxCodeId, int rec) {
    SqlTable mainFooter = getMainFooter();
    SqlTable discTable = getADisc();

    List<Long> ovrrTaxCodeIds = SgGstUtil.getOvrrTaxCodeIds();
    boolean ovrrExist = false;

    for (final Integer rowId : mainFooter) {
      int row = rowId;

      if (ovrrExist) {
        break;
      }

      if (StringLib.isNotEmpty(tableName)
          && tableName.equals(getFTName())
          && row == rec) {
        if (ovrrTaxCodeIds.contains(newTaxCodeId)) {
          ovrrExist = true;
        }
      } else {
        if (ovrrTaxCodeIds.contains(mainFooter.getLong(row, "taxCodeId"))) {
          ovrrExist = true;
        }
      }
    }

    for (final Integer rowId : discTable) {
      int row = rowId;

      if (ovrrExist) {
        break;
      }

      if (StringLib.isNotEmpty(tableName)
          && tableName.equals(getDiscFooterName())
          && row == rec) {
        if (ovrrTaxCodeIds.contains(newTaxCodeId)) {
          ovrrExist = true;
        }
      } else {
        if (ovrrTaxCodeIds.contains(discTable.getLong(row, "taxCodeId"))) {
          ovrrExist = true;
        }
      }
    }

    // Written on every call, so the flag returns to false once no row uses an override code.
    getMainData().setValue(1, "sggstOvrr", ovrrExist);

    WebUtil.update(new String[]{getMTName() + "_sggstOvrr"});
  }

  private void prepareData() {
    controller.setVariable("prtSisoTax", isPrtSisoTax());
  }

  /**
   * True only when the toolbar's print button is visible, the prtSisoTax value read here converts
   * to false, and VAT is enabled. A null ToolbarStatus gives false.
   */
  private boolean isPrtSisoTax() {
    boolean rendered = false;
    ToolbarStatus ts = (ToolbarStatus) getVariable("ToolbarStatus");
    if (ts != null && ts.getPrint().isVisible()) {
      rendered = !ConvertLib.toBoolean(getVariable("prtSisoTax"));
    }
    return rendered && VatUtil.isVatEnabled(getBeId());
  }

  public String getDiscFooterName() {
    // Returns "" when the controller variable mainDiscName is unset or empty.
    if (StringLib.isEmpty(ConvertLib.toString(controller.getVariable("mainDiscName")))) {
      return "";
    }
    return ConvertLib.toString(controller.getVariable("mainDiscName"));
  }

  public SqlTable getADisc() {
    return controller.getEntity().getData(getDiscFooterName());
  }
}
