/*
 * When VAT is enabled for the business entity and a "taxCodeId" cell of the "mainFooter" edit
 * table changes, the header flag "sggstOvrr" is recomputed. It becomes true when any footer row's
 * tax code is in SgGstUtil's getOvrrTaxCodeIds list, and its header component is then refreshed.
 * The footer name comes from the controller variable "mainFooterName", and the main table name
 * comes from the entity.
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

public class SgGstArTranListener extends MacModuleRecordViewListener {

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
                // The cell's row id is turned into the table-model row index that updateRcHeader
                // compares against each footer row number.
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
     * tableName is always the value of getFTName(). When that value is empty, every row, including
     * the edited one, is judged by its stored "taxCodeId".
     */
    private void updateRcHeader(final String tableName, final Long newTaxCodeId, final int rec) {
        final SqlTable mainFooter = this.getMainFooter();
        final List<Long> ovrrTaxCodeIds = SgGstUtil.getOvrrTaxCodeIds();
        boolean ovrrExist = false;

        // The scan stops at the first match. For example, with rows stored as [X, Y] where only X
        // is in the list and row 2 is being edited, row 1 alone sets the flag.
        for (final int i : mainFooter) {
            if (ovrrExist) {
                break;
            }
            // the edited row is checked against its new tax code, all others against the stored one
            if (StringLib.isNotEmpty(tableName) && tableName.equals(getFTName()) && i == rec) {
                if (ovrrTaxCodeIds.contains(newTaxCodeId)) {
                    ovrrExist = true;
                }

            } else {
                if (ovrrTaxCodeIds.contains(mainFooter.getLong(i, "taxCodeId"))) {
                    ovrrExist = true;
                }
            }
        }

        // Written to header row 1. The flag is false when no row's code matches, so editing the
        // last matching row away clears it.
        this.getMainData().setValue(1, "sggstOvrr", ovrrExist);
        WebUtil.update(this.getMTName() + "_" + "sggstOvrr");
    }

    @Override
    public String getMTName() {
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
