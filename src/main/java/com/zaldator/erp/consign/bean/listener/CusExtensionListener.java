/*
 * Maintains the "cusconsloc" edit table of consignee locations on a customer record view. After a
 * create, a read whose status flag is set, or a refresh, it adds a locDesc column and fills it
 * with one batch search of loc records by id. While editing, it keeps default and expired from
 * both being set on a row, and hides locations already in the table from the locId lookup. It
 * rejects duplicate positive locIds and spreads several picked lookup results over new rows.
 * Checking default on one row clears the first other default row found.
 */
package com.zaldator.erp.consign.bean.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;

public class CusExtensionListener extends MacModuleRecordViewListener {

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Reads only rebuild the descriptions when the status parameter is true; a missing
        // parameter counts as false.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // Each of the two columns locks while the other is set on the same row, so a location
        // cannot be both default and expired.
        if (tableName.equals("cusconsloc")) {
            if (columnName.equals("default")) {
                return !getEntity().getData(tableName).getBoolean(rowIndex, "expired");
            } else if (columnName.equals("expired")) {
                return !getEntity().getData(tableName).getBoolean(rowIndex, "default");
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        // The parameter is taken before the superclass call, and this class appends its own
        // condition after the superclass has decorated it.
        StParameter param = (StParameter) event.getSource();
        super.lookupParameter(event);
        if (event.getComponentId().equals("cusconsloc")) {
            String columnName = event.getLookupAction().getFrom();
            if (columnName.equals("locId")) {
                SqlTable cusconsloc = getEntity().getData("cusconsloc");
                String ids = "";
                // Rows are 1-based; with locIds 5 and 9 the list becomes "5,9", giving the
                // condition "#loc#.id not in (5,9)", and an empty table appends no condition.
                for (int i = 1; i <= cusconsloc.size(); i++) {
                    ids += (ids.isEmpty() ? "" : ",") + cusconsloc.getLong(i, "locId");
                }
                if (!ids.isEmpty()) {
                    param.getAppendConds().add(
                            ErpQueryUtil.simpleCond("#loc#.id not in (" + ids + ")")
                    );
                }
            }
        }

    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) ve.getComponent();
            if (ve.getComponent().getId().equals("cusconsloc") && eTable.getCellColumnName().equals("locId")) {
                // Only positive ids are checked, so clearing the cell is never reported as a
                // duplicate.
                if (ConvertLib.toLong(ve.getNewValue()) > 0) {
                    int index = MacWebUtil.getEditTableRowIndex(eTable);
                    if (MacWebUtil.validateDuplicate(getEntity().getData("cusconsloc"),
                            eTable.getCellColumnName(), index, ve.getNewValue())) {
                        MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_core.loc");
                        // Returning false here skips the superclass validation for the duplicated
                        // value.
                        return false;
                    }
                }
            }
        }
        return super.validateValue(ve);
    }

    public void valueChange(ValueChangeEvent vce) {
        if (vce.getComponent().getId().equals("cusconsloc")) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable cusconsloc = getEntity().getData("cusconsloc");
            if (eTable.getCellColumnName().equals("locId")) {
                SqlTable lookupData = eTable.getLookupResult();
                if (lookupData != null && lookupData.size() > 0) {
                    assignConsigneeLoc(lookupData, eTable, rowIndex);
                } else {
                    // An empty lookup leaves locId to the table but blanks the description so
                    // stale text is not shown.
                    cusconsloc.setValue(rowIndex, "locDesc", "");
                }

            } else if (eTable.getCellColumnName().equals("default")) {
                // needDefault is false, so unchecking default never forces the row back to
                // default.
                updateEditTableDefault(rowIndex, "cusconsloc", Boolean.valueOf(vce.getNewValue().toString()), false);
            }
        }
    }

    /**
     * Finds the first row other than rowIndex that is default; if value is true that row is
     * cleared and redrawn, e.g. checking row 3 while row 2 is default clears row 2. If needDefault
     * is set, value is false and no other default exists, rowIndex itself is marked default. A
     * rowIndex of zero or less is treated as row 1.
     */
    private void updateEditTableDefault(int rowIndex, String tableName, boolean value, boolean needDefault) {
        EditTable eTable = (EditTable) WebUtil.findComponent(tableName);
        SqlTable cusTable = getEntity().getData(tableName);
        if (rowIndex <= 0) {
            rowIndex = 1;
        }
        boolean match = false;
        int orgIndex = 0;
        for (int i = 1; i <= cusTable.size(); i++) {
            if (i != rowIndex && cusTable.getBoolean(i, "default")) {
                match = true;
                orgIndex = i;
                break;
            }
        }
        if (match && value) {
            cusTable.setBoolean(orgIndex, "default", false);
            eTable.fireTableRowUpdate(getTableModel(tableName).getRowId(orgIndex));
        } else if (needDefault && !match && !value) {
            cusTable.setBoolean(rowIndex, "default", true);
        }
    }

    private void prepareData(ModuleAction action) {
        SqlTable cusconsloc = getEntity().getData("cusconsloc");
        // locDesc is held as a String column beside locId so the grid can show each location's
        // text.
        cusconsloc.addField(new SqlTableField("locDesc", String.class));
        updateLocDesc(cusconsloc);
    }

    private void updateLocDesc(SqlTable cusconsloc) {
        if (cusconsloc != null && cusconsloc.size() > 0) {
            List<Long> idList = new ArrayList<>();
            for (int i = 1; i <= cusconsloc.size(); i++) {
                // Rows with locId 0 are left out so the search only asks for real locations.
                if (cusconsloc.getLong(i, "locId") != 0) {
                    idList.add(cusconsloc.getLong(i, "locId"));
                }
            }
            if (idList.size() > 0) {
                SqlTable locList = ErpQueryUtil.searchData("loc", idList);
                // The index is keyed by the loc id as text, which is why seek is given getValueStr
                // of locId rather than the number.
                TableStaticIndexAdapter locStaticIndex = new TableStaticIndexAdapter(locList) {
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "id");
                    }
                };
                // The index must be built here before any seek; rows whose id is not found return
                // 0 and keep their current locDesc.
                locStaticIndex.action();
                int locIndex = 0;
                for (int i = 1; i <= cusconsloc.size(); i++) {
                    locIndex = locStaticIndex.seek(cusconsloc.getValueStr(i, "locId"));
                    if (locIndex > 0) {
                        cusconsloc.setValue(i, "locDesc", MacBeanUtil.getI18nValueStr("loc", locList, locIndex, "desc"));
                    }
                }
            }
        }
    }

    /**
     * The first lookup result overwrites the row being edited. Each later result first fires an
     * addRow event and goes into the table's new row, and is skipped if that event is refused.
     * assignedLookupData lets the table model copy the rest of the matched lookup row.
     */
    public void assignConsigneeLoc(SqlTable lookupResult, EditTable eTable, int rowIndex) {
        SqlTable cusconsloc = getEntity().getData("cusconsloc");
        if (lookupResult != null && lookupResult.size() > 0) {
            for (int i = 1; i <= lookupResult.size(); i++) {
                // every result after the first goes into a newly added row
                if (i != 1) {
                    boolean flag = getTableModel("cusconsloc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) {
                        continue;
                    }
                    // The new row's index is read from the table after addRow, since rows may be
                    // inserted anywhere.
                    rowIndex = eTable.getNewIndex();
                }
                cusconsloc.setValue(rowIndex, "locId", lookupResult.getValue(i, "id"));
                cusconsloc.setValue(rowIndex, "locDesc", MacBeanUtil.getI18nValueStr("loc", lookupResult, i, "desc"));
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
            }
        }
    }
}
