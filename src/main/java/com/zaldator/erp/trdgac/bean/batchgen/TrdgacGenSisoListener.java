/*
 * Extends the inherited batch-generation listener with rules for AI-code columns in the shown
 * table. A cell edit in an AI-code column, handled after the parent, clears that row's dependent
 * columns and reloads the edit table if any were cleared. An AI-code lookup opened from showTable
 * gets an extra condition derived from the row it was opened on. Both paths need a non-null table
 * from getShowTable.
 */
package com.zaldator.erp.trdgac.bean.batchgen;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.trdg.bean.batchgen.GenSisoListener;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;

import java.util.List;

import javax.faces.component.UIComponent;

public class TrdgacGenSisoListener extends GenSisoListener {
    private static final long serialVersionUID = -5092950969276131052L;

    @Override
    public void valueChange(ValueChangeEvent vce) {
        // super runs first, so any changes the parent makes to the row are in place before
        // dependent columns are cleared.
        super.valueChange(vce);
        UIComponent component = vce.getComponent();

        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            final String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = eTable.getModel();
            // The model turns the cell's rowid into the row index that clearAiCodeDependCol
            // expects.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

            if (AiCodeSettingUtil.isAiCodeName(columnName)) {
                SqlTable table = getShowTable();
                if (table != null) {
                    List<Integer> updateAiCodes = AiCodeSettingUtil.clearAiCodeDependCol(table, rowIndex, columnName);

                    // The edit table is reloaded only when at least one code was updated. A null
                    // or empty list leaves the screen as it is.
                    if (updateAiCodes != null && updateAiCodes.size() > 0) {
                        MacWebUtil.reloadEditTable(component.getId());
                    }
                }
            }
        }
    }

    /**
     * The parent's conditions are added first. The row-based condition from getAiCodeDependCond is
     * then appended to the same appendConds list held by the parameter.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();

        String compId = event.getComponentId();
        String lookupType = event.getLookupAction().getLookupType();
        // The component id must equal showTable and the lookup type must pass isAiCodeName.
        // Lookups from other components are left alone.
        if (compId.equals("showTable") && AiCodeSettingUtil.isAiCodeName(lookupType, "aiCode")) {
            SqlTable table = getShowTable();
            int rowIndex = event.getLookupAction().getRowIndex();
            // Rows count from 1, so an index of 0 or less has no row to derive a condition from.
            if (table != null && rowIndex > 0) {
                String cond = AiCodeSettingUtil.getAiCodeDependCond(table, rowIndex, event.getLookupAction().getLookupType());
                // An empty or null condition is skipped rather than appended as an empty filter.
                if (!StringLib.isEmptyStr(cond)) {
                    appendConds.add(ErpQueryUtil.simpleCond(cond));
                }
            }
        }
    }
}
