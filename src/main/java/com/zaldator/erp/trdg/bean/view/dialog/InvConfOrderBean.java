/*
 * Lets the user reorder the rows of a table handed in as the "data" param by editing each row's
 * fifoOrder priority. initialized passes the table to MacSqlTableLib.changeOrder on fifoOrder and
 * attaches a listener that vetoes adding and deleting rows. A fifoOrder edit stores the row index
 * and the old value in controller variables, then opens a priority-insert dialog. The callback of
 * that dialog either applies the chosen insert action or restores the old value, then reloads the
 * table. Confirm returns the table under "data", and cancel returns nothing.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgInvConfOrder")
@ViewScoped
public class InvConfOrderBean extends ViewBean {
    private static final long serialVersionUID = 357551922148717558L;
    private SqlTable table;

    public DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public void initialized() {
        // The table comes from the opener's "data" param; the edit table and the confirm result
        // both work on this table.
        this.table = (SqlTable) this.getController().getParam("data");
        this.getTableModel("orderTable").addListener(new InvConfOrderBean.ActionListener());
        MacSqlTableLib.changeOrder(this.table, "fifoOrder");
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        if (vce.getComponent().getId().equals("orderTable")) {
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = this.getTableModel("orderTable");
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            if ("fifoOrder".equals(columnName)) {
                // These two variables are the only link between this edit and dialogCallback, so
                // they must be set before the priority dialog is opened.
                this.controller.setVariable("rowIndex", rowIndex);
                this.controller.setVariable("oldPriority", ConvertLib.toInteger(vce.getOldValue()));
                // Only the fifoOrder column triggers the priority dialog; edits to other columns
                // are left to the table.
                MacBeanUtil.showPriorityInsertDialog(this.getTable(), rowIndex, new String[]{"fifoOrder"}, "moduleMess");
            }

        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // No extra checks beyond the base class.
        return super.validateValue(ve);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String actionCommand = vae.getActionCommand();
        if ("confirm".equals(actionCommand)) {
            Map<String, Object> obj = new HashMap<>();
            obj.put("data", this.getTable());
            ((DialogController) this.controller).closeDialog(DialogObject.DialogStatus.OK, obj);
            return;
        } else if ("cancel".equals(actionCommand)) {
            ((DialogController) this.controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
            return;
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        // The base callback runs first; only the "priorityInsert" dialog is handled here.
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("priorityInsert".equals(dialogName)) {
            int rowIndex = ConvertLib.toInteger(this.getController().getVariable("rowIndex"));
            int oldPriority = ConvertLib.toInteger(this.getController().getVariable("oldPriority"));
            // Any non-OK close puts the old priority back. For example, if row 2 was changed from
            // 3 to 1 and the dialog was cancelled, the cell returns to 3.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                // The dialog result is expected to be a map whose "action" entry is passed on to
                // orderPriorityInsert with the edited row.
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                String action = ConvertLib.toString(retMap.get("action"));
                MacBeanUtil.orderPriorityInsert(this.getTable(), rowIndex, new String[]{"fifoOrder"}, action);
            } else {
                this.getTable().setValue(rowIndex, "fifoOrder", oldPriority);
            }

            // Reloading shows the renumbered or restored priorities in either case.
            MacWebUtil.reloadEditTable("orderTable");
        }

    }

    public SqlTable getTable() {
        return this.table;
    }

    public void setTable(SqlTable table) {
        this.table = table;
    }

    /**
     * Keeps the set of rows fixed so that editing only reorders them.
     */
    class ActionListener implements TableActionListener, Serializable {
        private static final long serialVersionUID = -8247283352038390575L;

        /**
         * Returns false, vetoing the action, for delRow, addRow and addBeforeRow; every other
         * action type is allowed.
         */
        public boolean beforeAction(TableAction action) {
            return !TableAction.ActionType.delRow.equals(action.getActionType()) && !TableAction.ActionType.addRow.equals(action.getActionType()) && !TableAction.ActionType.addBeforeRow.equals(action.getActionType());
        }
    }
}
