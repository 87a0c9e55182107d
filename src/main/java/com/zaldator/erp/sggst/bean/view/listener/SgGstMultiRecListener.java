/*
 * Keeps a tax code on each multirecdebtor row and mirrors it into the linked multirecdbt row, only
 * while VatUtil.isRequireTaxCode holds for getBeId(). controllerInitialized must run before
 * prepareData or updateDbt, since it registers the lookup listener and puts "taxCodeId" into
 * srcFields, the field list both of them pass to copyRow. On preparing a saved record, tax codes
 * flow from matching multirecdbt rows into multirecdebtor. Later, changes to a row's account or
 * tax code flow back to the debit row named by its dbtIndex.
 */
package com.zaldator.erp.sggst.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.sggst.share.util.SgGstUtil;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.component.UIComponent;

public class SgGstMultiRecListener extends SgGstFooterListener {
  /**
   * Field list shared by the load-time copy and updateDbt; empty until controllerInitialized adds
   * "taxCodeId".
   */
  private List<String> srcFields = new ArrayList<>();

  @Override
  public void controllerInitialized(ViewController rootController) {
    super.controllerInitialized(rootController);
    EditTableModel tableModel = getTableModel("multirecdebtor");
    if (tableModel != null) {
      tableModel.addListener(new SgGstTaxCodeTableListener());
    }

    srcFields.add("taxCodeId");
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    if(VatUtil.isRequireTaxCode(getBeId())) {
      UIComponent component = vce.getComponent();
      String id = component.getId();

      if (component instanceof EditTable) {
        EditTable eTable = (EditTable) vce.getComponent();
        String columnName = eTable.getCellColumnName();
        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

        if ("multirecdebtor".equals(id)) {
          SqlTable multirecdebtor = getEntity().getData("multirecdebtor");

          if ("accId".equals(columnName)) {
            // An account converting to 0 means it was cleared, so the tax code is zeroed too and
            // the zero is what reaches the debit row.
            if(ConvertLib.toLong(vce.getNewValue()).longValue() == 0) {
              multirecdebtor.setLong(rowIndex, "taxCodeId", 0L);
            }

            updateDbt(rowIndex);
          } else if("taxCodeId".equals(columnName)) {
            updateDbt(rowIndex);
          }
        }
      }
    }
  }

  @Override
  public void prepareData(ModuleAction action) {
    super.prepareData(action);
    if(VatUtil.isRequireTaxCode(getBeId())) {
      SqlTable multirecdebtor = getEntity().getData("multirecdebtor");
      SqlTable multirecdbt = getEntity().getData("multirecdbt");

      // Adds the column that the copy below and later edits fill.
      multirecdebtor.addField(new SqlTableField("taxCodeId", Long.class));

      // The header row (row 1) carries an id above 0 only for a saved record; a new one has no
      // debit rows yet to copy from.
      if (getMainData().getLong(1, "id") > 0) {
        for (int i = 1; i <= multirecdebtor.size(); i++) {
          // Each 1-based debtor row looks up its debit row by AIId, AIType and virDeptId; a result
          // of 0 or less means none was found and the row is skipped.
          int index = MacSqlTableLib.seek(multirecdbt, new String[] {"AIId", "AIType", "virDeptId"}, multirecdebtor, i);
          if (index > 0) {
            SqlTableLib.copyRow(index, multirecdbt, srcFields, i, multirecdebtor, srcFields);
          }
        }
      }
    }
  }

  private void updateDbt(int rowIndex) {
    SqlTable multirecdebtor = getEntity().getData("multirecdebtor");
    SqlTable multirecdbt = getEntity().getData("multirecdbt");

    // The debtor row's dbtIndex gives the target row in multirecdbt; for example, debtor row 3
    // with dbtIndex 7 copies its taxCodeId into debit row 7.
    SqlTableLib.copyRow(rowIndex, multirecdebtor, srcFields, multirecdebtor.getInteger(rowIndex, "dbtIndex"), multirecdbt, srcFields);
  }

  protected class SgGstTaxCodeTableListener implements TableActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * After a lookup fills a debtor row, the tax code is derived from that row's accId and the
     * header tDate.
     */
    @Override
    public void assignedLookupData(String tableName, int tarIndex, SqlTable rSqlTable, int rIndex) {
      if(tableName.equals("multirecdebtor") && VatUtil.isRequireTaxCode(getBeId())) {
        SqlTable t = getEntity().getData("multirecdebtor");
        t.setLong(tarIndex, "taxCodeId",
                SgGstUtil.getTaxCodeId(getBeId(), t.getLong(tarIndex, "accId"),
                        (Date)getMainData().getObject(1, "tDate")));
      }
    }
  }
}
