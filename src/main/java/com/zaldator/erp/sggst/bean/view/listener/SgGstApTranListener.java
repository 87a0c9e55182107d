/*
 * When VAT is enabled for the business entity and a "taxCodeId" cell of the "mainFooter" edit
 * table changes, the header's "reverseCharge" and "cusAcc" flags are recomputed over all footer
 * rows. "reverseCharge" becomes true when any row's tax code is in SgGstUtil's rcTaxCodeIds list.
 * "cusAcc" becomes true when any row's tax code is in its caTaxCodeIds list. Both header
 * components are then refreshed. The footer's name comes from the controller variable
 * "mainFooterName".
 */
package com.zaldator.erp.sggst.bean.view.listener;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.sggst.share.util.SgGstUtil;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;

import java.util.List;

import javax.faces.component.UIComponent;

public class SgGstApTranListener extends MacModuleRecordViewListener {

    @Override
    public void valueChange(ValueChangeEvent vce) {

        UIComponent component = vce.getComponent();
        String comId = component.getId();

        if (VatUtil.isVatEnabled(getBeId())) {
            if (component instanceof EditTable) {
                final EditTable eTable = (EditTable) vce.getComponent();
                final String tableName = eTable.getTableName();
                final String columnName = eTable.getCellColumnName();
                final EditTableModel tableModel = this.getTableModel(tableName);
                // Maps the edited cell's row id to a row index in the table model, and that index
                // is used as the footer row number in updateRcHeader.
                final int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

                if (comId.equals("mainFooter")) {
                    if (columnName.equals("taxCodeId")) {
                        updateRcHeader(this.getFTName(), ConvertLib.toLong(vce.getNewValue()), rowIndex);
                    }
                }
            }
        }
    }

    /**
     * tableName is always the value of getFTName(). When that value is empty, the edited row is
     * also judged by its stored code instead of newTaxCodeId.
     */
    private void updateRcHeader(final String tableName, final Long newTaxCodeId, final int rec) {
        final SqlTable mainFooter = this.getMainFooter();
        final List<Long> rcTaxCodeIds = SgGstUtil.getRcTaxCodeIds();
        final List<Long> caTaxCodeIds = SgGstUtil.getCaTaxCodeIds();
        boolean rcExist = false;
        boolean caExist = false;

        // The scan stops once both flags are set. For example, take row 1 stored with an rc code
        // and row 2 being edited to a ca code: row 1 sets rcExist, row 2's new value sets caExist,
        // and both flags end true.
        for (final int i : mainFooter) {
            if (rcExist && caExist) {
                break;
            }
            // the edited row is checked against its new tax code, all others against the stored one
            if (StringLib.isNotEmpty(tableName) && tableName.equals(getFTName()) && i == rec) {
                if (rcTaxCodeIds.contains(newTaxCodeId)) {
                    rcExist = true;
                }

                if (caTaxCodeIds.contains(newTaxCodeId)) {
                    caExist = true;
                }

            } else {
                if (rcTaxCodeIds.contains(mainFooter.getLong(i, "taxCodeId"))) {
                    rcExist = true;
                }

                if (caTaxCodeIds.contains(mainFooter.getLong(i, "taxCodeId"))) {
                    caExist = true;
                }
            }
        }

        // The flags are written to header row 1. A flag is false when no row matches, so moving
        // the only matching row to another code clears it.
        this.getMainData().setValue(1, "reverseCharge", rcExist);
        this.getMainData().setValue(1, "cusAcc", caExist);
        // Component ids are the main table name, "_" and the field name.
        WebUtil.update(this.getMTName() + "_" + "reverseCharge", this.getMTName() + "_" + "cusAcc");
    }

    @Override
    public String getMTName() {
        // Returns an empty name when there is no entity yet.
        if (getEntity() == null) {
            return "";
        }
        return getEntity().getMainTableName();
    }

    @Override
    public String getFTName() {
        // Falls back to "" when the variable is missing or empty.
        if (!StringLib.isEmpty(ConvertLib.toString(controller.getVariable("mainFooterName")))) {
            return ConvertLib.toString(controller.getVariable("mainFooterName"));
        }
        return "";
    }
}
