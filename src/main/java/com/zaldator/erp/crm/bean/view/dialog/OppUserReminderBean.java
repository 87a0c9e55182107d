/*
 * Runs the dialog that edits the list of users to be reminded, working directly on the user
 * SqlTable passed in as a param, which userTable wraps for the page's edit table. lookupParameter
 * keeps the user lookup from offering users already listed, and valueChange fills rows from the
 * lookup pick, adding a row for each extra user picked. Confirm and cancel only close the dialog
 * with a status and a null result, so all edits stay in that passed-in table.
 */
package com.zaldator.erp.crm.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.TableData;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.DialogObject;

import java.util.List;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "crmOppUserReminder")
@ViewScoped
public class OppUserReminderBean extends ViewBean implements DialogViewListener {
    private static final long serialVersionUID = 1L;

    /**
     * Passed in as the user param and changed in place by valueChange; its rows are 1-based and
     * carry userId, desc, email, isEMailReminder, isSysReminder, isExtUser and itemNo.
     */
    private SqlTable user;
    private String tableName;
    private TableData userTable;

    @Override
    protected void initialized() {
        setTableName((String) getController().getParam("tableName"));
        user = (SqlTable) getController().getParam("user");
        // isExt is unboxed from the param, so the opener must supply it; it is also kept as a view
        // variable.
        getController().setVariable("isExt", ((Boolean)getController().getParam("isExt")).booleanValue());
        userTable = new TableData(user);
    }

    /**
     * Returns the table's model, used here to map a row id to its index and to add rows.
     */
    protected EditTableModel getPhotoModel(final EditTable eTable) {
        return eTable.getModel();
    }

    private DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public void lookupParameter(final LookupDecorateEvent event) {
        final String compId = event.getComponentId();
        final StParameter param = (StParameter) event.getSource();
        // Only the userId lookup of the user table is narrowed: it also fetches email and leaves
        // out users already in the table.
        if (compId.equals("user") && "userId".equals(event.getLookupAction().getFrom())) {
            final List<FormatCond> appendConds = param.getAppendConds();
            final Set<String> extraFields = param.getExtraFields();
            extraFields.add("email");

            // Builds a comma-separated id list that skips zero ids; for example, rows with ids 5,
            // 0 and 9 give "5, 9". With no ids at all, no condition is added.
            StringBuffer sb = new StringBuffer();
            boolean first = true;
            for(int i = 1 ; i <= user.size(); i ++) {
                long userId = user.getLong(i, "userId");
                if (userId != 0) {
                    if (first) {
                        first = false;
                    }else{
                        sb.append(", ");
                    }
                    sb.append(userId);
                }
            }
            if (sb.length() != 0){
                appendConds.add(ErpQueryUtil.simpleCond("user.id", "not in", sb.toString()));
            }
        }
    }

    @Override
    public void valueChange(final ValueChangeEvent vce) {
        final UIComponent component = vce.getComponent();
        if (component instanceof EditTable) {
            final EditTable eTable = (EditTable) component;
            final int rowIndex = getPhotoModel(eTable).getRowIndex(eTable.getCellRowid());
            if ("userId".equals(eTable.getCellColumnName())) {
                final SqlTable userList = eTable.getLookupResult();

                // An empty pick clears the row's desc.
                if (userList == null || userList.size() == 0) {
                    user.setString(rowIndex, "desc", "");
                } else {
                    // The first picked user fills the edited row; each further user gets a new row
                    // from the model at getNewIndex, and is skipped if adding fails. Picking three
                    // users thus adds two rows.
                    int currentIndex = rowIndex;
                    for (int i = 1; i <= userList.size(); i++) {
                        if (i != 1) {
                            final boolean flag = getPhotoModel(eTable)
                                    .triggerTableEvent(eTable, TableAction.ActionType.addRow);
                            if (!flag) {
                                continue;
                            }
                            currentIndex = eTable.getNewIndex();
                        }
                        user.setValue(currentIndex, "userId", userList.getValue(i, "id"));
                        String username = MacBeanUtil.getI18nValueStr("user", userList, i, "desc");
                        user.setString(currentIndex, "desc", username);
                        user.setString(currentIndex, "email", userList.getString(i, "email"));
                        // Both reminder flags start off for a newly picked user, isExtUser copies
                        // the isExt param and itemNo is set to the row index.
                        user.setBoolean(currentIndex, "isEMailReminder", false);
                        user.setBoolean(currentIndex, "isSysReminder",false);
                        user.setBoolean(currentIndex, "isExtUser", (Boolean) getController().getParam("isExt"));
                        user.setValue(currentIndex,"itemNo",currentIndex);
                    }
                    // Redraws the edited row once all picks are written.
                    eTable.fireTableRowUpdate(eTable.getCellRowid());
                }
            } else if ("desc".equals(eTable.getCellColumnName())) {
                // Typing desc or email by hand also marks the row with isExt and sets itemNo to
                // its index.
                user.setBoolean(rowIndex, "isExtUser", (Boolean)getController().getParam("isExt"));
                user.setValue(rowIndex,"itemNo",rowIndex);
            } else if ("email".equals(eTable.getCellColumnName())) {
                user.setBoolean(rowIndex, "isExtUser", (Boolean)getController().getParam("isExt"));
                user.setValue(rowIndex,"itemNo",rowIndex);
            }
        }
    }

    @Override
    public void actionPerformed(final ViewActionEvent vae) {
        super.actionPerformed(vae);
        final String actionCommand = vae.getActionCommand();
        // Both commands close with a null result; the edits already live in the user table.
        if ("confirm".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, null);
            return;
        }
        if ("cancel".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
            return;
        }
    }

    public TableData getUserTable() {
        return userTable;
    }

    public void setUserTable(final TableData userTable) {
        this.userTable = userTable;
    }

    public String getTableName() {
        // Falls back to the tableName request parameter when no name was set from the dialog
        // param.
        if (StringLib.isEmpty(tableName)) {
            return ConvertLib.toString(FacesUtil.getRequestParamMap().get("tableName"));
        }
        return tableName;
    }

    public void setTableName(final String tableName) {
        this.tableName = tableName;
    }

    @Override
    public boolean beforeClose(final DialogObject returnObject) {
        return true;
    }
}
