/*
 * Backs the unit edit page, whose footer table cunit lists other units with a ratioN/ratioD pair.
 * After create, refresh or a status-flagged read, prepareData adds a computed ratio column, fills
 * it for every row and reloads the footer; later edits to ratioN or ratioD recompute only that
 * row. Lookups for unitId leave out the unit itself, duplicates are rejected on validation, and a
 * multi-record lookup result spreads into new footer rows.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.io.Serializable;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreUnit")
@ViewScoped
public class UnitBean extends MacModuleBean implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * Adds the ratio column to the table on each call, then fills rows 1 through size before
     * reloading the edit table.
     */
    private void prepareData(ModuleAction action) {
        SqlTable cunit = getEntity().getData("cunit");
        cunit.addField(new SqlTableField("ratio", Double.class));

        for (int i = 1; i <= cunit.size(); i++) {
            setRatio(cunit, i);
        }

        MacWebUtil.reloadEditTable(WebUtil.getFacesId(FT_NAME));

    }

    /**
     * ratio = ratioN / ratioD rounded to four places, e.g. 1 and 3 give 0.3333; a zero ratioD
     * gives 0 instead of a division. The integers are held as doubles, so the division is not
     * integer division.
     */
    private void setRatio(SqlTable unit, int rowIndex) {
        double ratio = 0.0;
        if (unit.getInteger(rowIndex, "ratioD") != 0) {
            double ratioN = unit.getInteger(rowIndex, "ratioN");
            double ratioD = unit.getInteger(rowIndex, "ratioD");
            ratio = MathLib.round(ratioN / ratioD, 4);
        }

        unit.setValue(rowIndex, "ratio", ratio);
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {

        if (ve.getComponent().getId().equals("cunit")) {
            EditTable eTable = (EditTable) ve.getComponent();
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            // Only a non-zero unitId is checked; a value that repeats another row's unitId posts a
            // duplicate message and fails validation.
            if (eTable.getCellColumnName().equals("unitId") && ((Long) ve.getNewValue()) != 0) {
                if (MacWebUtil.validateDuplicate(getEntity().getData("cunit"), "unitId", index, ve.getNewValue())) {
                    MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_core.unit");
                    return false;
                }
            }
        }

        return super.validateValue(ve);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();

        if (compId.equals("cunit") && event.getLookupAction().getFrom().equals("unitId")) {
            // Adds a condition that excludes the current unit's own id from the unitId lookup, so
            // a unit cannot list itself.
            param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "!=", (getMainData().getLong(1, "id") + "")));
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        if (vce.getComponent().getId().equals("cunit")) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            String columnName = eTable.getCellColumnName();
            SqlTable cunit = getEntity().getData("cunit");

            if (isIn(columnName, "ratioN", "ratioD")) {
                setRatio(cunit, rowIndex);
            } else if(columnName.equals("unitId")) {
                SqlTable lookupData = eTable.getLookupResult();
                assignUnit(lookupData, eTable, rowIndex);
            }
        }
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        // New cunit rows start with ratioN and ratioD set to 1.
        SqlTable footer = getEntity().getData(tableName);
        if(FT_NAME.equals(tableName)) {
            footer.setValue(rowIndex, "ratioN", 1);
            footer.setValue(rowIndex, "ratioD", 1);

        }
    }

    /**
     * The first lookup record fills the edited row. Each further record asks the table model to
     * add a row and then fills the new index; if the add is refused, that record is skipped.
     * Example: three units picked on row 2 fill row 2 and two new rows.
     */
    public void assignUnit(SqlTable lookupResult, EditTable eTable, int rowIndex) {
        SqlTable cunit = getEntity().getData(FT_NAME);

        if (lookupResult != null && lookupResult.size() > 0) {
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (i != 1) {
                    boolean flag = getTableModel(FT_NAME).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) {
                        continue;
                    }

                    rowIndex = eTable.getNewIndex();
                }

                cunit.setValue(rowIndex, "unitId", lookupResult.getValue(i, "id"));
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
            }
        }
    }

    private final static String FT_NAME = "cunit";

}
