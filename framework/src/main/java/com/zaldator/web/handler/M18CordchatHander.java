package com.zaldator.web.handler;

import com.alibaba.fastjson.JSON;
import com.zaldator.cordchat.InviteConfig;
import com.zaldator.cordchat.KickConfig;
import com.zaldator.cordchat.SyncConfig;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.SearchTableModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Edits how the records of a kind are kept in step with Cordchat: the invitation and removal
 * rows, each with the condition that picks its records, set in a filter dialog. The page edits the
 * rows in two grids (inviteTable: team, a comma separated list, role and cond; kickTable: team and
 * cond, the condition as JSON), which the configuration to store is built from.
 */
public class M18CordchatHander implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The page of the condition dialog. */
    public static final String COND_DIALOG_URL = "/view/dialog/filterDialog.faces";

    private SyncConfig cordchatCfg = new SyncConfig();
    private FilterFieldData fields = new FilterFieldData();
    private SqlTable inviteTable;
    private SqlTable kickTable;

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
            inviteTable = null;
            kickTable = null;
        }
    }

    /** The configuration to store, with the rows of the grids. */
    public Object storeCordchatCfg() {
        List<InviteConfig> invites = new ArrayList<>();
        for (int row = 1; row <= getInviteTable().size(); row++) {
            InviteConfig invite = new InviteConfig();
            invite.setTeam(teamOf(inviteTable, row));
            invite.setRole(inviteTable.getValueStr(row, "role"));
            invite.setCond(condOf(inviteTable, row));
            invites.add(invite);
        }
        List<KickConfig> kicks = new ArrayList<>();
        for (int row = 1; row <= getKickTable().size(); row++) {
            KickConfig kick = new KickConfig();
            kick.setTeam(teamOf(kickTable, row));
            kick.setCond(condOf(kickTable, row));
            kicks.add(kick);
        }
        cordchatCfg.setInvites(invites);
        cordchatCfg.setKicks(kicks);
        return cordchatCfg;
    }

    /** The invitation rows of the grid. */
    public SqlTable getInviteTable() {
        if (inviteTable == null) {
            inviteTable = newTable(true);
            for (InviteConfig invite : cordchatCfg.getInvites()) {
                int row = inviteTable.addRow();
                inviteTable.setValue(row, "team", StringUtils.join(invite.getTeam(), ","));
                inviteTable.setValue(row, "role", invite.getRole());
                inviteTable.setValue(row, "cond", invite.getCond() == null ? "" : JSON.toJSONString(invite.getCond()));
            }
        }
        return inviteTable;
    }

    /** The removal rows of the grid. */
    public SqlTable getKickTable() {
        if (kickTable == null) {
            kickTable = newTable(false);
            for (KickConfig kick : cordchatCfg.getKicks()) {
                int row = kickTable.addRow();
                kickTable.setValue(row, "team", StringUtils.join(kick.getTeam(), ","));
                kickTable.setValue(row, "cond", kick.getCond() == null ? "" : JSON.toJSONString(kick.getCond()));
            }
        }
        return kickTable;
    }

    private static SqlTable newTable(boolean invite) {
        SqlTable table = new SqlTable();
        table.addField(new SqlTableField("team", String.class));
        if (invite) {
            table.addField(new SqlTableField("role", String.class));
        }
        table.addField(new SqlTableField("cond", String.class));
        return table;
    }

    private static List teamOf(SqlTable table, int row) {
        List<String> team = new ArrayList<>();
        for (String name : table.getValueStr(row, "team").split(",")) {
            if (!name.trim().isEmpty()) {
                team.add(name.trim());
            }
        }
        return team;
    }

    private static FilterGroupDto condOf(SqlTable table, int row) {
        String cond = table.getValueStr(row, "cond");
        return cond.isEmpty() ? null : JSON.parseObject(cond, FilterGroupDto.class);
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
        SqlTable rows = "inviteCondDlg".equals(dialogName) ? getInviteTable() : getKickTable();
        dialog.addParam("cond", row >= 1 && row <= rows.size() ? condOf(rows, row) : null);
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
        SqlTable rows = "inviteCondDlg".equals(dialog.getDialogName()) ? getInviteTable() : getKickTable();
        if (row >= 1 && row <= rows.size()) {
            rows.setValue(row, "cond", cond == null ? "" : JSON.toJSONString(cond));
        }
    }
}
