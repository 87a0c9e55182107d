/*
 * Keeps a tax code on each multipaycreditor row and mirrors it into the linked multipaydbt row,
 * but only while VatUtil.isRequireTaxCode holds for getBeId(). controllerInitialized registers a
 * lookup listener and fills srcFields, which prepareData and updateDbt both pass on, so it must
 * run first or they pass an empty field list. When data is prepared, saved tax codes are pulled
 * from multipaydbt into the credit rows. Afterwards, account and tax-code edits push each row's
 * code the other way through the row number held in its dbtIndex.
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

public class SgGstMultiPayListener extends SgGstFooterListener {

  /**
   * Names of the fields moved between the credit and debit tables; it holds only "taxCodeId" once
   * controllerInitialized has run.
   */
  private List<String> srcFields = new ArrayList<>();

  @Override
  public void controllerInitialized(ViewController rootController) {
    super.controllerInitialized(rootController);
    EditTableModel tableModel = getTableModel("multipaycreditor");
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

        if ("multipaycreditor".equals(id)) {
          SqlTable multipaycreditor = getEntity().getData("multipaycreditor");

          if ("accId".equals(columnName)) {
            // A cleared account converts to 0, so its tax code is reset to 0 before the copy,
            // rather than the debit row keeping a code for an account that is gone.
            if(ConvertLib.toLong(vce.getNewValue()).longValue() == 0) {
              multipaycreditor.setLong(rowIndex, "taxCodeId", 0L);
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
      SqlTable multipaycreditor = getEntity().getData("multipaycreditor");
      SqlTable multipaydbt = getEntity().getData("multipaydbt");

      // The column is added here because the copy below and later edits and lookups write into it.
      multipaycreditor.addField(new SqlTableField("taxCodeId", Long.class));

      // Row 1 of the main data is the header; an id above 0 marks a saved record, and only then
      // are there debit rows to read tax codes from.
      if (getMainData().getLong(1, "id") > 0) {
        for (int i = 1; i <= multipaycreditor.size(); i++) {
          // Rows are numbered from 1; a credit row matches the debit row with equal AIId, AIType
          // and virDeptId, and only a positive result counts as found.
          int index = MacSqlTableLib.seek(multipaydbt, new String[] {"AIId", "AIType", "virDeptId"}, multipaycreditor, i);
          if (index > 0) {
            SqlTableLib.copyRow(index, multipaydbt, srcFields, i, multipaycreditor, srcFields);
          }
        }
      }
    }
  }

  private void updateDbt(int rowIndex) {
    SqlTable multipaycreditor = getEntity().getData("multipaycreditor");
    SqlTable multipaydbt = getEntity().getData("multipaydbt");

    // dbtIndex on the credit row names the multipaydbt row that receives its fields; for example,
    // credit row 2 holding dbtIndex 5 sends its taxCodeId to debit row 5.
    SqlTableLib.copyRow(rowIndex, multipaycreditor, srcFields, multipaycreditor.getInteger(rowIndex, "dbtIndex"), multipaydbt, srcFields);
  }

  protected class SgGstTaxCodeTableListener implements TableActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Runs after a lookup fills a credit row and derives taxCodeId from that row's accId and the
     * header's tDate.
     */
    @Override
    public void assignedLookupData(String tableName, int tarIndex, SqlTable rSqlTable, int rIndex) {
      if(tableName.equals("multipaycreditor") && VatUtil.isRequireTaxCode(getBeId())) {
        SqlTable t = getEntity().getData("multipaycreditor");
        t.setLong(tarIndex, "taxCodeId",
                SgGstUtil.getTaxCodeId(getBeId(), t.getLong(tarIndex, "accId"),
                        (Date)getMainData().getObject(1, "tDate")));
      }
    }
  }


}
