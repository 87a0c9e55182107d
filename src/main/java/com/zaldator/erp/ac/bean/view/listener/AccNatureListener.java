/*
 * Keeps rows of the account-nature table "accnatureconfigt" consistent. On each row, exactly one
 * of four item-type flags (assets, liabilities, equity, incomeStatement) is set. Choosing a type
 * by editing a cell, or through select-all on a column, fills in defaults for exchange-rate
 * translation, direction, revaluation and closing stock. footerCellEditable then limits which of
 * those defaults the user may change, based on the row's type.
 */
package com.zaldator.erp.ac.bean.view.listener;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import javax.faces.component.UIComponent;

public class AccNatureListener extends MacModuleRecordViewListener {

    @Override
    public void valueChange(ValueChangeEvent vce) {
        String compId = vce.getComponent().getId();
        if (compId.equals("accnatureconfigt")) {
            EditTable eTable = (EditTable) vce.getComponent();
            // The row and column of the cell being edited come from the table itself, not from the
            // event.
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            String columnName = eTable.getCellColumnName();
            SqlTable footer = getEntity().getData("accnatureconfigt");
            // handlerItemType sets the edited column true whatever its new value, so the four
            // columns act as a single choice.
            if (isIn(columnName, new String[]{"assets", "liabilities", "equity", "incomeStatement"})) {
                handlerItemType(footer, rowIndex, columnName);
            }
        }
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("accnatureconfigt")) {
            SqlTable footer = getEntity().getData("accnatureconfigt");
            // exRateTran is never editable; it is always derived from the item type.
            if (columnName.equals("exRateTran")) {
                return false;
            } else if (columnName.equals("direction")) {
                return footer.getBoolean(rowIndex, "incomeStatement");
            } else if (columnName.equals("needReval")) {
                // Revaluation only applies to asset and liability rows.
                return footer.getBoolean(rowIndex, "assets")
                        || footer.getBoolean(rowIndex, "liabilities");
            } else if (columnName.equals("closingStockType")) {
                return footer.getBoolean(rowIndex, "incomeStatement");
            }
        }
        // Other tables and columns fall back to the superclass rule.
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
        // Only a select-all toggle on a type column applies that type to every row.
        if (tableName.equals("accnatureconfigt") && actionType.equals(TableAction.ActionType.selectAllChange)) {
            UIComponent comp = WebUtil.findComponent("accnatureconfigt");
            if (comp != null && comp instanceof EditTable) {
                EditTable eTable = (EditTable) comp;
                String columnName = eTable.getCellColumnName();
                SqlTable footer = getEntity().getData("accnatureconfigt");
                if (isIn(columnName, new String[]{"assets", "liabilities", "equity", "incomeStatement"})) {
                    // Rows are 1-based, running from 1 to size inclusive.
                    for (int rowIndex = 1; rowIndex <= footer.size(); rowIndex++) {
                        handlerItemType(footer, rowIndex, columnName);
                    }
                }
                // Redraws the table so all changed rows show at once.
                eTable.fireTableDataChanged();
            }
        }
    }

    /**
     * Clears all four flags first, so setting the chosen one keeps exactly one flag true.
     */
    public void handlerItemType(SqlTable footer, int rowIndex, String itemType) {
        footer.setValue(rowIndex, "assets", false);
        footer.setValue(rowIndex, "liabilities", false);
        footer.setValue(rowIndex, "equity", false);
        footer.setValue(rowIndex, "incomeStatement", false);
        footer.setValue(rowIndex, itemType, true);

        // equity gives "spec", incomeStatement gives "avg", and assets or liabilities give
        // "close".
        String exRateTran = itemType.equals("equity") ? "spec" :
                            itemType.equals("incomeStatement")? "avg" : "close";
        footer.setValue(rowIndex, "exRateTran", exRateTran);

        // assets and incomeStatement default to "debit"; liabilities and equity default to
        // "credit".
        String direction = isIn(itemType, new String[]{"assets", "incomeStatement"}) ? "debit" : "credit";
        footer.setValue(rowIndex, "direction", direction);

        // needReval always starts cleared. closingStockType is cleared unless the row is
        // incomeStatement, the only type where that cell stays editable, so its existing value is
        // kept.
        footer.setValue(rowIndex, "needReval", false);
        if (!itemType.equals("incomeStatement")) {
            footer.setValue(rowIndex, "closingStockType", false);
        }
    }
}
