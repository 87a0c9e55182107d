/*
 * Keeps a receipt register's three footer tables locked while the record is still linked to the
 * source order that produced it. After a create, read or refresh, prepareData looks up the source
 * row ("mainso" for oldso, "maintar" for siso) and sets isGenFromSO and isGenFromSISO when that
 * row's recId equals this record's id. These two fields are the state shared with the inner
 * ActionListener, which vetoes adding, deleting and duplicating rows, and with footerCellEditable,
 * which restricts which cells can be edited. A copy, a save under a changed code, or a non-draft
 * template save zeroes fromSoId and fromSiId, so the new record drops the link.
 */
package com.zaldator.erp.trdgac.bean.view.listener;

import com.zaldator.bean.decorator.DraftTemplateDecorator;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.io.Serializable;
import java.util.List;

public class ReceiptRegisterListener extends MacModuleRecordViewListener implements DraftTemplateDecorator {

    /**
     * True only for an oldso record whose source order points back here; footerCellEditable reads
     * it to restrict editing to AI-numbered columns.
     */
    public boolean isGenFromSO = false;
    /**
     * Set in both linked cases; the row listeners read it to veto row changes, and prepareData
     * also publishes it as a view variable.
     */
    public boolean isGenFromSISO = false;

    public ReceiptRegisterListener() {
    }

    /**
     * Each footer table gets its own ActionListener instance, but all of them read the same outer
     * flags, so they follow whatever prepareData last set.
     */
    public void controllerInitialized(ViewController rootController) {
        controller = (ModuleController) rootController;
        super.getTableModel("recregdbt").addListener(new ReceiptRegisterListener.ActionListener());
        super.getTableModel("recregdepo").addListener(new ReceiptRegisterListener.ActionListener());
        super.getTableModel("recregt").addListener(new ReceiptRegisterListener.ActionListener());


    }

    public void afterCreated(ModuleAction action) {
        this.prepareData(action);
    }

    public void afterRead(ModuleAction action) {
        this.prepareData(action);
    }

    public void afterRefresh(ModuleAction action) {
        this.prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        // The toolbar status can be missing, so it is only used after the null check at the end.
        ToolbarStatus ts = (ToolbarStatus) WebUtil.getViewController().getVariable("ToolbarStatus");
        boolean setUIDisabled = false;
        // Both flags are cleared first because the same listener is reused across records, so an
        // unlinked record must not inherit the previous record's lock.
        this.isGenFromSO = false;
        this.isGenFromSISO = false;
        // Only the "oldso" and "siso" transaction types get a link check; any other type leaves
        // both flags cleared and re-enables the three footer tables.
        if ("oldso".equals(super.getMainFooter().getString(1, "sTranType"))) {
            long soId = 0l;
            long beId = 0l;
            if (super.getMainFooter() != null && super.getMainFooter().size() > 0) {
                soId = this.getMainData().getLong(1, "fromSoId");
                beId = this.getMainFooter().getLong(1, "beId");
            }

            // For example, soId 15 and beId 3 give "id = 15 and beId = 3 limit 1", so at most one
            // source row comes back.
            String condition = "id = " + soId + " and beId = " + beId + " limit 1";
            SqlTable result = ErpQueryUtil.searchDataByCond("mainso", condition);
            if (result != null && result.size() > 0) {
                // The link holds only when the source row still points at this record, for example
                // source recId 42 and this record's id 42.
                if (result.getLong(1, "recId") == this.getMainData().getLong(1, "id")) {
                    this.isGenFromSO = true;
                    // For oldso, setUIDisabled stays false: the tables stay enabled, and the lock
                    // comes from footerCellEditable and the row vetoes instead.
                    this.isGenFromSISO = true;

                }
            }

        } else if ("siso".equals(super.getMainFooter().getString(1, "sTranType"))) {
            long siId = 0l;
            long beId = 0l;
            if (super.getMainFooter() != null && super.getMainFooter().size() > 0) {
                siId = this.getMainData().getLong(1, "fromSiId");
                beId = this.getMainFooter().getLong(1, "beId");
            }

            String condition = "id = " + siId + " and beId = " + beId + " limit 1";
            SqlTable result = ErpQueryUtil.searchDataByCond("maintar", condition);
            if (result != null && result.size() > 0) {
                if (result.getLong(1, "recId") == this.getMainData().getLong(1, "id")) {
                    // For siso, the lock is stronger: the footer tables become disabled and
                    // read-only, and the toolbar's Delete and Save As are disabled as well.
                    setUIDisabled = true;
                    this.isGenFromSISO = true;

                }
            }

        }

        String[] disableTable = {"recregdbt", "recregt", "recregdepo"};
        // These calls also run with false, which re-enables tables and buttons that the previous
        // record left disabled.
        WebUtil.setDisabled(setUIDisabled, disableTable);
        WebUtil.setReadonly(setUIDisabled, disableTable);
        this.setVariable("isGenFromSISO", isGenFromSISO);
        if (ts != null) {
            ts.getDelete().setDisable(setUIDisabled);
            ts.getSaveAs().setDisable(setUIDisabled);
        }

    }

    /**
     * Links are cleared on saveAs, or on a plain save of an existing record (id > 0) whose code
     * differs from oldPrimaryKey; for example, a record loaded as R001 and saved as R002 loses
     * fromSoId and fromSiId.
     */
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        if (action.getActionType().equals(ModuleAction.ActionType.saveAs) ||
                (action.getActionType().equals(ModuleAction.ActionType.save)
                        && this.getMainData().getLong(1, "id") > 0
                        && !ConvertLib.toString(this.getVariable("oldPrimaryKey")).equals(this.getMainData().getValueStr(1, "code")))) {
            this.getMainData().setValue(1, "fromSoId", 0);
            this.getMainData().setValue(1, "fromSiId", 0);
        }

    }

    /**
     * Only non-draft template saves clear the links; drafts keep fromSoId and fromSiId.
     */
    public void handlerDraftTemplate(SqlEntity entity, List<CheckMsg> msgList, boolean isDraft) {

        if (!isDraft) {
            entity.getMainData().setValue(1, "fromSoId", 0);
            entity.getMainData().setValue(1, "fromSiId", 0);
        }

    }

    /**
     * The two-argument form changes nothing.
     */
    public void handlerDraftTemplate(SqlEntity entity, List<CheckMsg> msgList) {

    }

    /**
     * Row listener attached to each footer table; it carries no state of its own and defers to the
     * outer record.
     */
    class ActionListener implements TableActionListener, Serializable {
        private static final long serialVersionUID = 1L;


        private ActionListener() {
        }

        /**
         * Returning false vetoes the action, and that happens only for add, insert-before, delete
         * or duplicate while isGenFromSISO is set; all other actions pass.
         */
        public boolean beforeAction(TableAction action) {
            if (TableAction.ActionType.addRow.equals(action.getActionType())
                    || TableAction.ActionType.addBeforeRow.equals(action.getActionType())) {

                if (ReceiptRegisterListener.this.isGenFromSISO) {
                    return false;
                }

            } else if (TableAction.ActionType.delRow.equals(action.getActionType())) {

                if (ReceiptRegisterListener.this.isGenFromSISO) {
                    return false;
                }
            } else if (TableAction.ActionType.dupRow.equals(action.getActionType())) {

                if (ReceiptRegisterListener.this.isGenFromSISO) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Adding or inserting a row fills defaults at the new index, deleting refreshes after the
         * delete, and duplicating passes both the original and the new index; other action types
         * do nothing here.
         */
        public void afterAction(TableAction action) {
            EditTable table = action.getEditTable();
            if (!TableAction.ActionType.addRow.equals(action.getActionType()) && !TableAction.ActionType.addBeforeRow.equals(action.getActionType())) {
                if (TableAction.ActionType.delRow.equals(action.getActionType())) {
                    ReceiptRegisterListener.this.afterFooterDelete(table.getTableName());
                } else if (TableAction.ActionType.dupRow.equals(action.getActionType())) {
                    ReceiptRegisterListener.this.afterFooterDupRow(table.getTableName(), table.getOrgIndex(), table.getNewIndex());
                }
            } else {
                ReceiptRegisterListener.this.footerDefault(table.getTableName(), table.getNewIndex());
            }

        }

        public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
            return ReceiptRegisterListener.this.footerCellEditable(tableName, rowIndex, columnName);
        }
    }

    /**
     * When isGenFromSO is set, a cell in the three footer tables is editable only if its whole
     * column name is "AI" followed by digits, so "AI12" passes but "amount" or "xAI1" do not.
     * Every other cell, and every cell in an unlinked record, falls through to the superclass
     * rule.
     */
    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (isGenFromSO) {
            if (tableName.equals("recregdbt")) {
                if (!columnName.matches("AI" + "\\d+$")) {

                    return false;

                }
            } else if (tableName.equals("recregdepo")) {
                if (!columnName.matches("AI" + "\\d+$")) {

                    return false;

                }
            } else if (tableName.equals("recregt")) {
                if (!columnName.matches("AI" + "\\d+$")) {

                    return false;

                }
            }
        }

        return super.footerCellEditable(tableName, rowIndex, columnName);
    }
}
