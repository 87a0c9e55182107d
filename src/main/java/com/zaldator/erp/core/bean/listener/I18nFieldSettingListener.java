/*
 * Keeps the "enabled" flag of i18n field rows consistent across groups of linked fields, where
 * each group is a semicolon-separated value in a module parameter whose key starts with
 * "i18nField_consist_". A change to one row's enabled cell, or to the table's select-all, collects
 * the whole linked group and applies the flag to the bean's enabled column list and to every
 * matching show-table row. Before switching a group off, a web service is asked whether
 * translations already exist; if so, the affected row indexes wait in tempIndexList while a yes/no
 * dialog named "i18nExistField" is shown. dialogCallback then switches the group off on YES or
 * back on otherwise. controllerInitialized must run first, because it sets controller and
 * sourceBean and registers the select-all listener.
 */
package com.zaldator.erp.core.bean.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.module.i18n.I18nFieldSettingBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;
import com.zaldator.web.util.ModuleUtil;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class I18nFieldSettingListener implements ModuleViewListener {

    /**
     * Set in controllerInitialized; used to find the module whose parameters define the linked
     * field groups.
     */
    ModuleController controller;
    /**
     * Bean holding the show table and the enabled column list that every refresh edits.
     */
    I18nFieldSettingBean sourceBean = null;
    /**
     * Show-table row indexes that are waiting for the user's answer; filled by valueChange or the
     * select-all listener and read by dialogCallback.
     */
    private List<Integer> tempIndexList = ListLib.newList();


    public void controllerInitialized(ViewController rootController) {
        controller = (ModuleController) rootController;
        sourceBean = (I18nFieldSettingBean) MacBeanUtil.getCurrentBeanInstance("i18nFieldSetting");
        // Needs the "mymesslang" model to exist, since addListener is called on the result without
        // a null check.
        getTableModel("mymesslang").addListener(new ActionListener());
    }

    /**
     * Looks up the table model in the map stored under the controller variable "cawTableModel";
     * returns null when that variable is missing or the table name is not in it.
     */
    public EditTableModel getTableModel(String tableName) {
        Map<String, EditTableModel> map = (Map<String, EditTableModel>) controller.getVariable("cawTableModel");

        if (map == null) {
            return null;
        }
        return map.get(tableName);
    }


    private void prepareData(ModuleAction action) {

    }

    public void lookupParameter(LookupDecorateEvent event) {

    }

    public void afterCreated(ModuleAction action) {
        prepareData(action);
    }

    public void afterRead(ModuleAction action) {
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {//当 success 为 true 时才执行 prepareData
            prepareData(action);
        }
    }

    public void afterRefresh(ModuleAction action) {
        prepareData(action);
    }


    public void valueChange(ValueChangeEvent vce) {
        String ac = vce.getActionCommand();
        if (ac != null && vce.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            // Only edits in the "enabled" column are handled; the row index is resolved from the
            // event table's row id.
            String colName = eTable.getCellColumnName();
            EditTableModel tableModel = eTable.getModel();
            int ind = tableModel.getRowIndex(eTable.getCellRowid());
            if ("enabled".equals(colName)) {
                boolean enabled = sourceBean.getShowTable().getBoolean(ind, "enabled");
                String field = sourceBean.getShowTable().getValueStr(ind, "colKey");
                List<String> consistFieldList = getAllI18nConsistField(field);
                // A field that appears in no group returns early and changes nothing else.
                if (consistFieldList == null || consistFieldList.size() <= 0) return;
                if (enabled) {
                    refreshConsistField(field, enabled, consistFieldList);
                } else {
                    String tableName = sourceBean.getShowTable().getString(ind, "tableName");
                    String colName1 = sourceBean.getShowTable().getString(ind, "colName");
                    // When translations already exist, the user is asked and the cascade waits for
                    // the answer in dialogCallback instead of switching off at once.
                    if (checkI18nExist(tableName, colName1)) {
                        tempIndexList.clear();
                        tempIndexList.add(ind);
                        WebUtil.askif("i18nExistField", CawGlobal.getMess("ce01_core.i18nExistField"), "");
                    } else refreshConsistField(field, enabled, consistFieldList);
                }
            }
        }
    }


    public void beforeSave(ModuleAction action) {

    }

    public void afterSaved(ModuleAction action) {

    }

    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    public void actionPerformed(ViewActionEvent vae) {

    }

    /**
     * Any close status other than YES re-enables the group, which restores the checkbox the user
     * had cleared.
     */
    public void dialogCallback(ViewActionEvent vae) {
        CawDialog dialog = (CawDialog) vae.getSource();
        if ("i18nExistField".equals(dialog.getDialogName())) {
            for (int index : tempIndexList) {
                if (DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {
                    refreshConsistField(sourceBean.getShowTable().getString(index, "colKey"), false);
                } else refreshConsistField(sourceBean.getShowTable().getString(index, "colKey"), true);
            }
        }
    }


    /**
     * Starts a fresh collection for the given field.
     */
    public List<String> getAllI18nConsistField(String field) {
        return getAllI18nConsistField(field, null);
    }


    /**
     * Builds the transitive closure of linked fields by recursing on each newly added member; the
     * contains check stops the recursion on cycles and prevents duplicates. A member matches only
     * when a semicolon follows it, so the last entry of a value is found only if the value ends
     * with ";". Example: groups "name;desc;" and "desc;remark;", field "name": adds name,
     * recurses, adds desc, recurses on desc, the second group now matches and remark is added,
     * giving [name, desc, remark].
     */
    public List<String> getAllI18nConsistField(String field, List<String> fieldList) {
        if (fieldList == null) {
            fieldList = ListLib.newList();
        }
        Module module = CawGlobal.getModule(controller.getModule());
        if (module != null) {
            Map<String, String> paramMap = module.getParam();
            if (paramMap != null) {
                for (String key : paramMap.keySet()) {
                    if (key.startsWith("i18nField_consist_")) {
                        String value = paramMap.get(key);
                        // Prefixing ";" lets the first entry of the value match the same ";field;"
                        // pattern as the others.
                        if ((";" + value).contains(";" + field + ";")) {
                            String[] fields = value.split(";");
                            if (fields != null) {
                                for (int i = 0; i < fields.length; i++) {
                                    if (!fieldList.contains(fields[i])) {
                                        fieldList.add(fields[i]);
                                        getAllI18nConsistField(fields[i], fieldList);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return fieldList;
    }


    /**
     * Computes the linked group itself before applying the flag.
     */
    public void refreshConsistField(String field, boolean enabled) {
        refreshConsistField(field, enabled, null);
    }

    /**
     * A null list is computed from field; the changed row is part of its own group, so it is set
     * again along with the others.
     */
    public void refreshConsistField(String field, boolean enabled, List<String> consistFieldList) {
        if (consistFieldList == null) consistFieldList = getAllI18nConsistField(field);
        if (consistFieldList != null && consistFieldList.size() > 0) {
            for (String consistField : consistFieldList) {

                if (enabled) {
                    // The contains checks keep each column at most once in the enabled list.
                    if (!sourceBean.getEnabledColumns().contains(consistField)) {
                        sourceBean.getEnabledColumns().add(consistField);
                    }
                } else {
                    if (sourceBean.getEnabledColumns().contains(consistField)) {
                        sourceBean.getEnabledColumns().remove(consistField);
                    }
                }

                // Every show-table row whose colKey matches is updated and redrawn through
                // updateEditTableRow, so the page shows the new checkbox state.
                for (int i : sourceBean.getShowTable()) {
                    if (sourceBean.getShowTable().getValueStr(i, "colKey").equals(consistField)) {
                        sourceBean.getShowTable().setValue(i, "enabled", enabled);
                        ModuleUtil.updateEditTableRow("showTable", i);
                    }
                }
            }
        }
    }


    /**
     * Sends a GET to "i18nFieldSetting/checkI18nExist" with the table and column names and
     * converts the body to a boolean. On a failed call, each error is posted as a message and
     * false is returned, so the caller switches the group off without asking.
     */
    private boolean checkI18nExist(String tableName, String colName) {
        WsParameter wsParam = WsLib.createWsParam("i18nFieldSetting/checkI18nExist", "get");
        wsParam.addQueryParam("tableName", tableName);
        wsParam.addQueryParam("colName", colName);
        final HttpResponse response = WsLib.callWs(wsParam);
        if (WsLib.isResponseOK(response)) {
            return ConvertLib.toBoolean(WsLib.resolveResponse(response));
        } else {
            for (CheckMsg msg : WsLib.getError(response)) {
                MessageUtil.postMessage(MessageUtil.createMessage(msg));
            }
        }
        return false;
    }


    /**
     * Refreshes the consistent fields of every row
     * when the select-all state of the table changes.
     */
    class ActionListener implements TableActionListener, Serializable {

        private static final long serialVersionUID = 1L;


        /**
         * Only select-all changes are handled.
         */
        public void afterAction(TableAction action) {
            if (TableAction.ActionType.selectAllChange.equals(action.getActionType())) {
                // The state of row 1 is taken as the new select-all state for the whole table.
                boolean enabled = sourceBean.getShowTable().getBoolean(1, "enabled");
                // Rows without translations are switched off at once; rows with translations are
                // collected so that one dialog covers all of them.
                tempIndexList.clear();
                for (int i : sourceBean.getShowTable()) {
                    String colKey = sourceBean.getShowTable().getString(i, "colKey");
                    if (enabled) {
                        refreshConsistField(colKey, true);
                    } else {
                        String tableName = sourceBean.getShowTable().getString(i, "tableName");
                        String colName1 = sourceBean.getShowTable().getString(i, "colName");
                        if (checkI18nExist(tableName, colName1)) {
                            tempIndexList.add(i);
                        } else {
                            refreshConsistField(colKey, false);
                        }

                    }
                }
                if (tempIndexList.size() > 0) {
                    WebUtil.askif("i18nExistField", CawGlobal.getMess("ce01_core.i18nExistField"), "");
                }
            }
        }

    }


}
