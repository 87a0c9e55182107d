package com.zaldator.web.handler;

import com.zaldator.cordchat.SyncConfig;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.SearchTableModel;

import java.io.Serializable;

/**
 * Edits how the records of a kind are kept in step with Cordchat: the invitation and removal
 * rows, each with the condition that picks its records, set in a filter dialog.
 */
public class M18CordchatHander implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The page of the condition dialog. */
    public static final String COND_DIALOG_URL = "/view/dialog/filterDialog.faces";

    private SyncConfig cordchatCfg = new SyncConfig();
    private FilterFieldData fields = new FilterFieldData();

    public SyncConfig getCordchatCfg() {
        return cordchatCfg;
    }

    public void setCordchatCfg(SyncConfig cordchatCfg) {
        this.cordchatCfg = cordchatCfg;
    }

    /** Takes a stored configuration; without one the handler keeps its own. */
    public void initCordchatCfg(SyncConfig stored) {
        if (stored != null) {
            if (stored.getSyncType() == null) {
                stored.setSyncType(cordchatCfg.getSyncType());
            }
            cordchatCfg = stored;
        }
    }

    /** The configuration to store. */
    public Object storeCordchatCfg() {
        return cordchatCfg;
    }

    public FilterFieldData getFields() {
        return fields;
    }

    public void setFields(FilterFieldData fields) {
        this.fields = fields;
    }

    /** The fields of the module's search, offered in the condition dialog. */
    public FilterFieldData getFilterField(String module) {
        return new SearchTableModel(module).getFields();
    }

    /**
     * Opens the condition dialog of the row of an invitation table ("...inviteCondBtn") or a
     * removal table ("...kickCondBtn"); its id is the table id and the dialog name.
     */
    public void handleBtnClick(ViewActionEvent event) {
        EditTable table = (EditTable) event.getComponent();
        String dialogName = "inviteCondBtn".equals(event.getActionCommand()) ? "inviteCondDlg" : "kickCondDlg";
        int row = table.getCellRow();
        CawDialog dialog = new CawDialog(COND_DIALOG_URL, dialogName);
        dialog.setDialogID(table.getId() + "_" + dialogName);
        dialog.addParam("fields", fields);
        dialog.addParam("rowIndex", row);
        dialog.addParam("cond", condOf(dialogName, row));
        WebUtil.showDialog(dialog);
    }

    /** Keeps the condition the dialog returned on its row. */
    public void handleDialogCallback(ViewActionEvent event) {
        CawDialog dialog = (CawDialog) event.getSource();
        if (dialog.getCloseStatus() != DialogObject.DialogStatus.OK) {
            return;
        }
        int row = (Integer) dialog.getParams().get("rowIndex");
        Object cond = dialog.getReturn().getResult();
        if ("inviteCondDlg".equals(dialog.getDialogName()) && row >= 1 && row <= cordchatCfg.getInvites().size()) {
            cordchatCfg.getInvites().get(row - 1).setCond(cond);
        } else if ("kickCondDlg".equals(dialog.getDialogName()) && row >= 1 && row <= cordchatCfg.getKicks().size()) {
            cordchatCfg.getKicks().get(row - 1).setCond(cond);
        }
    }

    private Object condOf(String dialogName, int row) {
        if ("inviteCondDlg".equals(dialogName)) {
            return row >= 1 && row <= cordchatCfg.getInvites().size() ? cordchatCfg.getInvites().get(row - 1).getCond() : null;
        }
        return row >= 1 && row <= cordchatCfg.getKicks().size() ? cordchatCfg.getKicks().get(row - 1).getCond() : null;
    }
}
