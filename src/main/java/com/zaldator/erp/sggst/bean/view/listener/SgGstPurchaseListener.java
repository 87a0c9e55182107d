/*
 * Keeps a purchase document's reverseCharge and cusAcc header flags in step with the tax codes on
 * its footer and discount rows, and totals import permit amounts into header fields. Tax code
 * edits, footer calculation hooks and data loads all run updateRcHeader, which scans both tables
 * and rewrites the two flags. On save, checkRc reads those flags and looks for a discount line on
 * the GST output tax account. If that line is missing, a dialog is shown and the save is
 * cancelled. On YES, the dialog callback adds the line, sets chkRcAskIf and clicks save again, so
 * the repeated save is not asked about a second time.
 */
package com.zaldator.erp.sggst.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.core.bean.decorator.BatchGenDataDecorator;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.sggst.share.util.SgGstUtil;
import com.zaldator.erp.trdg.bean.decorator.ITradingCalcDecorator;
import com.zaldator.erp.trdg.bean.view.IMacCalculateHelper;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.List;

import javax.faces.component.UIComponent;

public class SgGstPurchaseListener extends MacModuleRecordViewListener implements ITradingCalcDecorator,
    BatchGenDataDecorator {
  /**
   * Set only by the dialog callback just before it re-triggers save, so that one save skips
   * checkRc; beforeAction sets it back to false once a save passes.
   */
  private boolean chkRcAskIf = false;
  /**
   * Cached GST output tax account id, where 0 means not yet found; checkRc queries for it until it
   * finds a non-zero id and then reuses it for the life of this listener.
   */
  private Long gstAccId = 0L;

  @Override
  public boolean beforeAction(ModuleAction action) {
    if (action.getActionType().equals(ModuleAction.ActionType.save)) {
      // Returning false cancels this save, and the dialog callback restarts it; when chkRcAskIf is
      // true, checkRc is not called at all.
      if (!chkRcAskIf && !checkRc()) {
        CawDialog dialog = new CawDialog("/view/erp/sggst/dialog/gstOutputTaxDialog", "gstOutputTax");
        WebUtil.showDialog(dialog);
        return false;
      }
      // Reset here so every later save is checked again.
      chkRcAskIf = false;
    }
    return super.beforeAction(action);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    final UIComponent component = vce.getComponent();
    final String comId = component.getId();

    // Only VAT-enabled business entities and edit-table cells are handled; rowIndex is later
    // compared with the 1-based row numbers that the SqlTable loops use.
    if (VatUtil.isVatEnabled(getBeId()) && component instanceof EditTable) {
      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = getTableModel(tableName);
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

      if (comId.equals("mainFooter")) {
        SqlTable mainFooter = getMainFooter();

        if (columnName.equals("importPermitAmt")) {
          // The event's new value stands in for the edited row's stored value when the header
          // total is rebuilt.
          updateHeaderImportPermitFields("ttlImportPermitAmt", "importPermitAmt", ConvertLib.toDouble(vce.getNewValue()), rowIndex);
        } else if (columnName.equals("importPermitTaxAmt")) {
          updateHeaderImportPermitFields("ttlImportPermitTaxAmt", "importPermitTaxAmt", ConvertLib.toDouble(vce.getNewValue()), rowIndex);
        } else if (columnName.equals("taxCodeId")) {
          // The new tax code id overrides the edited row's stored id during the rescan.
          updateRcHeader(getFTName(), ConvertLib.toLong(vce.getNewValue()), rowIndex);
        }
      }
    }
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();

    // Only a YES close adds the row; any other status leaves the document unsaved. The row's
    // preTaxAmt and amt both equal the header taxAmt, so a taxAmt of 70 adds a 70 discount on the
    // GST account. The script then clicks the first save button, if one exists, which runs
    // beforeAction again with chkRcAskIf set.
    if ("gstOutputTax".equals(dialogName)) {
      if(dialog.getCloseStatus() == DialogObject.DialogStatus.YES){
        SqlTable discTable = getADisc();
        int rec = discTable.addRow();
        discTable.setValue(rec, "accId", gstAccId);
        discTable.setValue(rec, "c_d", "discount");
        discTable.setValue(rec, "preTaxAmt", getMainData().getDouble(1, "taxAmt"));
        discTable.setValue(rec, "amt", getMainData().getDouble(1, "taxAmt"));

        chkRcAskIf = true;
        FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='save']\").length>0 ){ $(\"button[data-action='save']\")[0].click() }");
      }
    }
  }

  /**
   * Footer calculation hooks and data loads rescan using only stored tax codes.
   */
  public void after_a_mainfooter_up(IMacCalculateHelper calcHelper, int rec) {
    updateRcHeader();
  }

  public void after_a_mainfooter_disc(IMacCalculateHelper calcHelper, int rec, double inOldValue) {
    updateRcHeader();
  }

  public void afterLoadData(SqlTable sourceTable) {
    updateRcHeader();
  }

  /**
   * Import permit columns on the main footer are editable only while the controller variable
   * isDomCur is false; every other cell stays editable.
   */
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if (tableName.equals(getFTName()) && isIn(columnName, new String[]{"importPermitAmt", "importPermitTaxAmt"})) {
      return !ConvertLib.toBoolean(controller.getVariable("isDomCur"));
    }
    return true;
  }

  /**
   * Sums colName over all footer rows, using newValue in place of row rec, then rounds to the
   * entity's amount decimals. For example, rows holding 100, 50 and 30 with row 2 edited to 80
   * give 210. If the footer column or the header field does not exist, nothing is written. The
   * header component id is built as main table name, underscore, field name.
   */
  public void updateHeaderImportPermitFields(String headerFieldName, String colName, double newValue, int rec) {
    SqlTable mainFooter = getEntity().getData(getFTName());

    int amtDecimal = MacUtil.getAmtDecimal(getBeId());
    double ttlVal = 0d;
    if (mainFooter.isFieldExist(colName) && getMainData().isFieldExist(headerFieldName)) {
      for (int i = 1; i <= mainFooter.size(); i++) {
        if (i != rec) {
          ttlVal += mainFooter.getDouble(i, colName);
        } else {
          ttlVal += newValue;
        }
      }

      getMainData().setValue(1, headerFieldName, MathLib.round(ttlVal, amtDecimal));
      WebUtil.update(new String[]{getMTName() + "_" + headerFieldName});
    }
  }

  private void updateRcHeader() {
    updateRcHeader("", 0L, 0);
  }

  /**
   * A non-empty tableName together with rec makes the edited row use newTaxCodeId; the no-argument
   * form passes "", so stored ids are used throughout. Both loops stop once both flags are true.
   */
  private void updateRcHeader(String tableName, Long newTaxCodeId, int rec) {
    SqlTable mainFooter = getMainFooter();
    SqlTable discTable = getADisc();

    List<Long> rcTaxCodeIds = SgGstUtil.getRcTaxCodeIds();
    List<Long> caTaxCodeIds = SgGstUtil.getCaTaxCodeIds();
    boolean rcExist = false;
    boolean caExist = false;

    for (final Integer rowId : mainFooter) {
      int row = rowId;

      if (rcExist && caExist) {
        break;
      }

      // A footer row takes the override only when the edited table is the main footer and the row
      // number equals rec.
      if (StringLib.isNotEmpty(tableName)
          && tableName.equals(getFTName())
          && row == rec) {
        if (rcTaxCodeIds.contains(newTaxCodeId)) {
          rcExist = true;
        }
        if (caTaxCodeIds.contains(newTaxCodeId)) {
          caExist = true;
        }
      } else {
        if (rcTaxCodeIds.contains(mainFooter.getLong(row, "taxCodeId"))) {
          rcExist = true;
        }
        if (caTaxCodeIds.contains(mainFooter.getLong(row, "taxCodeId"))) {
          caExist = true;
        }
      }
    }

    // A discount row takes the override only when the edited table is the discount table and its
    // row number equals rec.
    for (final Integer rowId : discTable) {
      int row = rowId;

      if (rcExist && caExist) {
        break;
      }

      if (StringLib.isNotEmpty(tableName)
          && tableName.equals(getDiscFooterName())
          && row == rec) {
        if (rcTaxCodeIds.contains(newTaxCodeId)) {
          rcExist = true;
        }
        if (caTaxCodeIds.contains(newTaxCodeId)) {
          caExist = true;
        }
      } else {
        if (rcTaxCodeIds.contains(discTable.getLong(row, "taxCodeId"))) {
          rcExist = true;
        }
        if (caTaxCodeIds.contains(discTable.getLong(row, "taxCodeId"))) {
          caExist = true;
        }
      }
    }

    // Both flags are written on every call, so each drops back to false once no row uses a
    // matching code.
    getMainData().setValue(1, "reverseCharge", rcExist);
    getMainData().setValue(1, "cusAcc", caExist);

    WebUtil.update(new String[]{getMTName() + "_reverseCharge", getMTName() + "_cusAcc"});
  }

  // false when a reverse charge / customer accounting document with tax lacks the GST output tax discount line
  private boolean checkRc() {
    if (!getMainData().getBoolean(1, "reverseCharge")
        && !getMainData().getBoolean(1, "cusAcc")) {
      return true;
    }
    // A document without tax needs no GST discount line.
    if (getMainData().getDouble(1, "taxAmt") == 0) {
      return true;
    }
    // Searches accounts flagged gstOutputTax within the entity's chart of accounts set and takes
    // the first row's id. If no account is found, the method returns true, so the save goes ahead.
    if (gstAccId == 0L) {
      List<FormatCond> condList = ListLib.newList();
      FormatCond cond = new FormatCond();
      cond.setCondString("#account#.gstOutputTax = 1");
      condList.add(cond);
      cond = new FormatCond();
      cond.setCondString("#account#.coaSetId = " + MacUtil.getCoaSetId(getBeId()));
      condList.add(cond);
      SqlTable srResult = ErpQueryUtil.searchWsData("account", null, condList);
      if (srResult == null || srResult.size() == 0 || srResult.getLong(1, "id") == 0) {
        return true;
      }
      gstAccId = srResult.getLong(1, "id");
    }
    if (gstAccId == 0L) {
      return true;
    }

    SqlTable discTable = getADisc();
    // Any discount row on that account satisfies the check, whatever its amount.
    for (final Integer rowId : discTable) {
      int row = rowId;

      long accId = discTable.getLong(row, "accId");
      if (accId == gstAccId) {
        return true;
      }
    }

    return false;
  }

  @Override
  public String getMTName() {
    // Returns "" when no entity is loaded, so component ids built from it start with an
    // underscore.
    if (getEntity() == null) {
      return "";
    }
    return getEntity().getMainTableName();
  }

  @Override
  public String getFTName() {
    // Returns "" when the controller variable mainFooterName is unset or empty.
    if (StringLib.isEmpty(ConvertLib.toString(controller.getVariable("mainFooterName")))) {
      return "";
    }
    return ConvertLib.toString(controller.getVariable("mainFooterName"));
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
