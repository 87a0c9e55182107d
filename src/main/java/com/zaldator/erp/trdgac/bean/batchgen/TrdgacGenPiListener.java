/*
 * Adds AI-code handling on top of the inherited batch-generation listener. After the parent
 * handles a cell edit, a change to an AI-code column clears the columns that depend on it and
 * reloads the edit table if anything was cleared. When a lookup of an AI-code type opens on the
 * showTable component, a condition built from the current row is appended to that lookup's query.
 * Both paths read the table from getShowTable and skip their extra work when it is null.
 */
package com.zaldator.erp.trdgac.bean.batchgen;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.trdg.bean.batchgen.GenPiListener;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;

import java.util.List;

import javax.faces.component.UIComponent;

public class TrdgacGenPiListener extends GenPiListener {
    private static final long serialVersionUID = 5557261028797071127L;

    @Override
    public void valueChange(ValueChangeEvent vce) {
        // The parent's handling runs first, so the clearing below works on the table as the parent
        // left it.
        super.valueChange(vce);
        UIComponent component = vce.getComponent();

        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            final String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = eTable.getModel();
            // The edited cell's rowid is mapped to a row index through the table model, and
            // clearAiCodeDependCol receives that index.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

            if (AiCodeSettingUtil.isAiCodeName(columnName)) {
                SqlTable table = getShowTable();
                if (table != null) {
                    List<Integer> updateAiCodes = AiCodeSettingUtil.clearAiCodeDependCol(table, rowIndex, columnName);

                    // A null or empty result means no dependent cells changed, so the reload is
                    // skipped. Otherwise the edit table is reloaded by its component id so the
                    // cleared cells show.
                    if (updateAiCodes != null && updateAiCodes.size() > 0) {
                        MacWebUtil.reloadEditTable(component.getId());
                    }
                }
            }
        }

    }

    /**
     * The parent adds its conditions first. The dependency condition is then appended to the
     * parameter's appendConds list, which is changed in place.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();

        String compId = event.getComponentId();
        String lookupType = event.getLookupAction().getLookupType();
        // Only lookups from the showTable component whose lookup type passes isAiCodeName qualify.
        // All others keep just the parent's conditions.
        if (compId.equals("showTable") && AiCodeSettingUtil.isAiCodeName(lookupType, "aiCode")) {
            SqlTable table = getShowTable();
            int rowIndex = event.getLookupAction().getRowIndex();
            // Table rows count from 1, so a row index of 0 or less means there is no row and no
            // condition is added.
            if (table != null && rowIndex > 0) {
                String cond = AiCodeSettingUtil.getAiCodeDependCond(table, rowIndex, event.getLookupAction().getLookupType());
                // A null or empty condition string adds nothing, and the lookup stays unfiltered
                // by dependencies.
                if (!StringLib.isEmptyStr(cond)) {
                    appendConds.add(ErpQueryUtil.simpleCond(cond));
                }
            }
        }
    }
}
