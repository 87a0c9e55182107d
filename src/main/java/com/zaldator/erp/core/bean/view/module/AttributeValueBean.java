/*
 * Backs the attribute-value screen: one main row with attTypeId, code and useAccess, a footer grid
 * "attvaluet" of sub type and sub value pairs, and white and black access lists. The create, read
 * and refresh hooks all lead into prepareData, which rebuilds the footer's sub type options and
 * fills display descriptions. A save passes through beforeSaveAction, which may stop it and open a
 * conflict dialog or an access-update dialog. dialogCallback handles the answer and then clicks
 * the page's save button again. The needBeforeSaveChecking flag and the controller variables
 * needUpdateAccessAfterSave and updateAccessTable carry state between the two save passes, and
 * resetSaveFlag sets them back.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.CawBeanUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfAttributeUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.component.SelectItem;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.MessComboOption;
import com.zaldator.web.function.ModuleTagUtils;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View-scoped, so the fields below live across the requests of one screen; a dialog answer in one
 * request can therefore change how the next save request behaves.
 */
@ManagedBean(name = "coreAttValue")
@ViewScoped
public class AttributeValueBean extends MacModuleBean {

    private static final long serialVersionUID = 1L;

    /**
     * Options for the footer's subAttTypeId combo. initialized fills it with every atttype row,
     * loadSubAttTypeOption later replaces it with the sub types of the main type, and
     * getFooterComboOption and footerDefault read whatever it holds at that moment.
     */
    private List<ComboOption> footerAttTypeOptions = new ArrayList<>();

    /**
     * Gates the role-change check in beforeSaveAction. It is set to false once the user answers
     * Yes or No in the access-update dialog, so the save re-triggered from the browser skips that
     * dialog; resetSaveFlag sets it back to true after a save or on Cancel.
     */
    private boolean needBeforeSaveChecking = true;

    /**
     * This method is invoked after object creation, for initialization purpose.
     */
    @Override
    protected void initialized() {
        super.initialized();

        //Initialize combobox option

        SqlTable atttype = ErpQueryUtil.searchDataByCond("atttype", "1=1");
        // The condition "1=1" selects all atttype rows. Rows are 1-based, so the loop runs from 1
        // to size inclusive, and each row becomes one option labelled by desc and valued by id.
        if (atttype != null && atttype.size() > 0) {
            for (int i = 1; i <= atttype.size(); i++) {
                ComboOption option = new ComboOption();
                option.setLabel(atttype.getString(i, "desc"));
                option.setValue(atttype.getLong(i, "id"));
                option.setType("option");
                footerAttTypeOptions.add(option);
            }
        }
    }

    /**
     * This method is invoked when a new object is being created.
     *
     * @param action The action that trigger this method
     */
    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);

        prepareData(action);
    }

    /**
     * This method is invoked after an object had been read.
     */
    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);

        // prepareData runs after a read only when the action carries a true status parameter; a
        // missing parameter defaults to false, so such a read leaves the footer as it is.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    /**
     * This method is invoked after the module data is refreshed.
     */
    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);

        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        // Sub type options are loaded first so the footer combo matches this record's main type; a
        // main type of 0 leaves the option list empty.
        loadSubAttTypeOption(getMainData().getLong(1, "attTypeId"));

        SqlTable attvaluet = getEntity().getData("attvaluet");

        // The main type is locked once the record has an id: a saved record with id 42 gets a
        // disabled attTypeId field, while a new record with id 0 keeps it editable.
        WebUtil.setDisabled(getMainData().getLong(1, "id") != 0L, new String[]{getMTName() + "_attTypeId"});


        if (attvaluet != null) {

            // subAttValueDesc is a display column added to the loaded table; it is filled row by
            // row from a lookup on each row's subAttValueId.
            attvaluet.addField(new SqlTableField("subAttValueDesc", String.class));

            if (attvaluet.size() > 0) {
                for (int i = 1; i <= attvaluet.size(); i++) {

                    String attTypeDesc = getAttValueDesc(i);

                    attvaluet.setString(i, "subAttValueDesc", attTypeDesc);
                }
            }
        }

        // The edit table is reloaded after the new column and descriptions are in place, so the
        // grid shows them.
        MacWebUtil.reloadEditTable("attvaluet");
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
    }

    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        // A value id of 0 means the record has not been saved yet, so both checks below run only
        // when an existing value is edited.
        long curAttValueId = getMainData().getLong(1, "id");

        if (action.getActionType().equals(ModuleAction.ActionType.save)) {

            if (curAttValueId != 0L) {
                // Check delete atttype potential conflict
                SqlTable conflictData = UdfAttributeUtil.getDeleteAttValueConflict(curAttValueId, getEntity().getData("attvaluet"));
                // UdfAttributeUtil builds the conflict table from this value id and the current
                // footer rows. Any row in it stops the save here and passes the table to the
                // conflict dialog; dialogCallback handles that dialog's OK answer.
                if (conflictData != null && conflictData.size() > 0) {
                    CawDialog dialog = CawDialog.createDialog("/view/erp/core/dialog/attValueConflictDialog.faces");
                    dialog.addParam("conflictTable", conflictData);
                    WebUtil.showDialog(dialog);
                    return false;
                }

                // Check footer flag role
                if (needBeforeSaveChecking && isRoleChanged()) {
                    // If useAccess is not checked, then clear whiteList and blackList.
                    if (!getEntity().getMainData().getBoolean(1, "useAccess")) {
                        // With access control switched off, both lists are emptied so the record
                        // is saved without leftover white or black entries.
                        getEntity().getData("attvalue_white").clear();
                        getEntity().getData("attvalue_black").clear();
                    }

                    // Proceed to auto update flag
                    // Step1. Search all module using the att value
                    long attTypeId = getMainData().getLong(1, "attTypeId");

                    // Step 1 asks coreSearchAttType for the main attribute type where its footer
                    // is marked required. Through the extra field, each returned row names one app
                    // module that uses this type.
                    List<FormatCond> appendConds = new ArrayList<>();
                    appendConds.add(ErpQueryUtil.simpleCond("id", "=", attTypeId + ""));
                    appendConds.add(ErpQueryUtil.simpleCond("coreSearchAttType.id.attTypeFooter.required", "=", "1"));
                    List<String> extraFields = new ArrayList<>();
                    extraFields.add("coreSearchAttType.id.attTypeFooter.appModule");
                    SqlTable attTypeModules = ErpQueryUtil.searchWsData("coreSearchAttType", extraFields, appendConds);

                    if (attTypeModules != null && attTypeModules.size() > 0) {
                        SqlTable autoUpdateTable = new SqlTable();
                        autoUpdateTable.addField(new SqlTableField("selected", Boolean.class));
                        autoUpdateTable.addField(new SqlTableField("module", String.class));
                        autoUpdateTable.addField(new SqlTableField("moduleMess", String.class));
                        autoUpdateTable.addField(new SqlTableField("id", Long.class));
                        autoUpdateTable.addField(new SqlTableField("code", String.class));
                        autoUpdateTable.addField(new SqlTableField("desc", String.class));

                        // Step2. Get all data in the module
                        String attTypeCode = attTypeModules.getString(1, "code");
                        // Every row is filtered to the one attribute type id, so the code is read
                        // once from row 1 and turned into the UDF field name under which modules
                        // store this type's value.
                        String attTypeFieldName = MacUtil.getUDFAttFieldName(attTypeCode);

                        for (int i = 1; i <= attTypeModules.size(); i++) {
                            String curModuleName = attTypeModules.getString(i, "coreSearchAttType.id.attTypeFooter.appModule");

                            // A module is skipped unless it allows UDF attributes and the current
                            // user has access to it.
                            if (MacUtil.isAllowUDFAttribute(curModuleName)
                                    && ModuleTagUtils.showAccess(curModuleName)) {
                                Module module = CawGlobal.getModule(curModuleName);
                                String moduleMess = module.getMess();

                                // Get all data in module with current value would be updated.
                                List<FormatCond> moduleAppendConds = new ArrayList<>();
                                // Picks the module records whose UDF field equals this value's id
                                // and whose useAccess and udfATupdateAccess are both 1.
                                moduleAppendConds.add(ErpQueryUtil.simpleCond(attTypeFieldName, "=", curAttValueId + ""));
                                moduleAppendConds.add(ErpQueryUtil.simpleCond("useAccess", "=", "1"));
                                moduleAppendConds.add(ErpQueryUtil.simpleCond("udfATupdateAccess", "=", "1"));


                                SqlTable curModuleTable = ErpQueryUtil.searchWsData(curModuleName, null, moduleAppendConds);
                                if (curModuleTable != null && curModuleTable.size() > 0) {
                                    for (int rec = 1; rec <= curModuleTable.size(); rec++) {
                                        // Each matching record becomes one unselected row, written
                                        // at index size() right after addRow. For example, two
                                        // modules with three and one matching records give a
                                        // four-row table.
                                        autoUpdateTable.addRow();
                                        autoUpdateTable.setValue(autoUpdateTable.size(), "selected", false);
                                        autoUpdateTable.setValue(autoUpdateTable.size(), "module", curModuleName);
                                        autoUpdateTable.setValue(autoUpdateTable.size(), "moduleMess", CawGlobal.getMess(moduleMess));
                                        autoUpdateTable.setValue(autoUpdateTable.size(), "id", curModuleTable.getValue(rec, "id"));
                                        autoUpdateTable.setValue(autoUpdateTable.size(), "code", curModuleTable.getValue(rec, "code"));
                                        autoUpdateTable.setValue(autoUpdateTable.size(), "desc", MacBeanUtil.getI18nValueStr(module.getMainTable(), curModuleTable, rec, "desc"));

                                    }
                                }
                            }
                        }

                        // Step3. If there is data, then show dialog, else call save
                        if (autoUpdateTable != null && autoUpdateTable.size() > 0) {
                            // Ask whether user wants to proceed
                            CawDialog dialog = CawDialog.createDialog("/view/erp/core/dialog/attValueUpdateAccessDialog.faces");
                            // A non-empty table stops the save and asks the user; the answer
                            // returns to dialogCallback under attValueUpdateAccessDialog. When no
                            // module has matching records, control falls through to the parent's
                            // check.
                            dialog.addParam("conflictTable", autoUpdateTable);
                            WebUtil.showDialog(dialog);
                            return false;
                        }

                    }

                }
            }
        }

        return super.beforeSaveAction(action);
    }

    @Override
    public void afterSaved(ModuleAction action) {
        super.afterSaved(action);

        // Clears the per-save state so the next save runs the role check again and starts with no
        // pending access update.
        resetSaveFlag();
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        // The callback's source is the closed dialog, and its name selects which of the three
        // flows below runs.
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();

        if ("attValueConflictDialog".equals(dialogName)) {
            // Any close status other than OK on the conflict dialog leaves the record unsaved and
            // posts a cannot-save message.
            if (!DialogObject.DialogStatus.OK.equals(dialog.getCloseStatus())) {
                MessageUtil.postMessage(CawGlobal.getMess("ce01_core.settingCannotSave"), false, true);
                return;
            }

            // Clear flag and save it again
            Map<String, Object> params = (Map<String, Object>) dialog.getReturn().getResult();
            // Each returned row names a module, a record id and a sub attribute type code. That
            // record is read, its UDF field for the type is set to 0, and the record is saved
            // again.
            SqlTable conflictTable = (SqlTable) params.get("conflictTable");
            if (conflictTable != null && conflictTable.size() > 0) {
                for (int i = 1; i <= conflictTable.size(); i++) {
                    String moduleName = conflictTable.getString(i, "moduleName");
                    long dataId = conflictTable.getLong(i, "id");
                    String attTypeCode = conflictTable.getString(i, "subAttTypeCode");

                    SqlEntity tempEntity = MacBeanUtil.readModuleEntity(moduleName, dataId);

                    tempEntity.getMainData().setValue(1, MacUtil.getUDFAttFieldName(attTypeCode), 0);

                    // A save result of 0 counts as failure. The message names the type, module and
                    // code, and the loop stops before the remaining rows and before save is
                    // re-triggered, so rows already saved stay cleared.
                    if (MacBeanUtil.saveModuleEntity(moduleName, tempEntity) == 0L) {
                        String moduleMess = conflictTable.getString(i, "moduleMess");
                        String code = conflictTable.getString(i, "code");
                        MessageUtil.postMessage("Attribute Type (" + attTypeCode + ") in module ( " + moduleMess + ") with code ( " + code + ") cannot be deleted.", false, true);
                        return;
                    }
                }
            }
            // Queues a script that clicks the page's first save button if one exists, which starts
            // a new save pass through beforeSaveAction.
            FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='save']\").length>0 ){ $(\"button[data-action='save']\")[0].click() }");

        } else if ("attValueUpdateAccessDialog".equals(dialogName)) {

            if (DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {
                // Yes means save and offer to update access; the flag is cleared so the next pass
                // does not reopen this dialog.
                needBeforeSaveChecking = false;
                FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='save']\").length>0 ){ $(\"button[data-action='save']\")[0].click() }");

                // Need to get data on the table.
                Map<String, Object> params = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable conflictTable = (SqlTable) params.get("conflictTable");
                if (conflictTable != null && conflictTable.size() > 0) {
                    boolean needUpdate = false;
                    // Stops at the first selected row; the updates below are registered only when
                    // the user ticked at least one record.
                    for (int i = 1; i <= conflictTable.size(); i++) {
                        if (conflictTable.getBoolean(i, "selected")) {
                            needUpdate = true;
                            break;
                        }
                    }

                    if (needUpdate) {
                        // The returned table goes into controller variables, and both keys are
                        // registered as action parameters of the save action type.
                        controller.setVariable("autoUpdateAccessTable", conflictTable);

                        CawBeanUtil.addActionParamKey("needUpdateAccessAfterSave", new ModuleAction.ActionType[]{ModuleAction.ActionType.save});
                        controller.setVariable("needUpdateAccessAfterSave", true);

                        CawBeanUtil.addActionParamKey("updateAccessTable", new ModuleAction.ActionType[]{ModuleAction.ActionType.save});
                        controller.setVariable("updateAccessTable", conflictTable);
                    }
                }

            } else if (DialogObject.DialogStatus.NO.equals(dialog.getCloseStatus())) {
                // No still re-triggers the save, but needUpdateAccessAfterSave is registered for
                // the save action as false and no update table is stored.
                CawBeanUtil.addActionParamKey("needUpdateAccessAfterSave", new ModuleAction.ActionType[]{ModuleAction.ActionType.save});
                controller.setVariable("needUpdateAccessAfterSave", false);
                FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='save']\").length>0 ){ $(\"button[data-action='save']\")[0].click() }");
                needBeforeSaveChecking = false;

            } else if (DialogObject.DialogStatus.CANCEL.equals(dialog.getCloseStatus())) {

                // Cancel leaves the record unsaved and restores the defaults, so the next save
                // runs the role check again.
                resetSaveFlag();

            }

        } else if ("askOpen".equals(dialogName)) {
            // valueChange raises askOpen when the entered code already exists. Yes clears the
            // frame's modified state and reads the existing record by the id stored in newValue;
            // any other answer empties the code field and refreshes it.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(false);myFrame.updateFrameTitle();};");
                FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.triggerAction('read', { id: " + ConvertLib.toLong(getVariable("newValue")) + "  });}");
            } else {
                getMainData().setString(1, "code", "");
                WebUtil.update(new String[]{getMTName() + "_code"});
            }
        }
    }

    /**
     * Provides the combo options of the footer table. For the sub attribute type column, the option
     * equal to the main attribute type is disabled.
     *
     * @param tableName  The footer table name.
     * @param rowIndex   The row index.
     * @param columnName The column name.
     */
    @Override
    public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("attvaluet")
                && columnName.equals("subAttTypeId")) {
            List<OptionItem> optionItems = new ArrayList<>();
            // The list is new but holds the same option objects, so the disabled flag set here
            // stays on the shared options until the next call sets it again.
            optionItems.addAll(footerAttTypeOptions);

            for (OptionItem option : optionItems) {
                // Only the option equal to the main attTypeId is disabled, so a row cannot take
                // the main type as its own sub type.
                if (option.getValue().equals(getMainData().getValue(1, "attTypeId"))) {
                    ((SelectItem) option).setDisabled(true);
                } else {
                    ((SelectItem) option).setDisabled(false);
                }
            }

            return optionItems;
        }
        return super.getFooterComboOption(tableName, rowIndex, columnName);
    }


    /**
     * This method is invoked multiple times when a dynamic lookup dialog is trying to open, decorate the StParameter to provide Appended Condition and/or Business Rules.
     *
     * @param event the event object that allow access to the source StParameter.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();

        if ("attvaluet".equals(compId)) {
            String columnName = event.getLookupAction().getFrom();
            int rowIndex = event.getLookupAction().getRowIndex();
            SqlTable attvaluet = getEntity().getData("attvaluet");

            if ("subAttValueId".equals(columnName)) {
                // Remove available option by condition and by selected value.
                // By Condition , only those value belong to the attribute type can be selected.
                // By Dynamic, those selected value cannot be selected again.
                long curRowAttTypeId = attvaluet.getLong(rowIndex, "subAttTypeId");
                // A row's value lookup is limited to values that belong to that row's sub type.
                param.getAppendConds().add(ErpQueryUtil.simpleCond("attTypeId", "=", curRowAttTypeId + ""));

                // Builds a quoted, comma-separated list of the values in every other row. With
                // rows holding 5, 7 and 9 and rowIndex 2, the result is '5','9'; a row with no
                // value adds '0'.
                String curAttValue = "";
                if (attvaluet.size() > 0) {
                    for (int i = 1; i <= attvaluet.size(); i++) {
                        if (i == rowIndex) continue;

                        curAttValue += StringLib.isEmpty(curAttValue) ? "'" + attvaluet.getLong(i, "subAttValueId") + "'" : ",'" + attvaluet.getLong(i, "subAttValueId") + "'";
                    }
                }

                // With a single row the list stays empty, and no not-in condition is added.
                if (!StringLib.isEmpty(curAttValue)) {
                    param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "not in", curAttValue + ""));
                }
            }

        } else if ((getMTName() + "_attTypeId").equals(compId)) {
            // The main attTypeId lookup offers only attribute types whose colType is lookup.
            param.getAppendConds().add(MacUtil.simpleCond("colType", "=", "lookup"));
        }

    }

    /**
     * This method is invoked when Grid table trigger event add row. Default action of Grid Table is Add row.
     * Override to change the default value.
     *
     * @param tableName The table name that trigger the row add.
     * @param rowIndex  The row index that trigger the row add.
     */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);

        if ("attvaluet".equals(tableName)) {
            SqlTable attvaluet = getEntity().getData("attvaluet");
            // A new footer row takes the first sub type option as its default; with no options,
            // the column keeps whatever the parent set.
            if (footerAttTypeOptions.size() > 0) {
                attvaluet.setValue(rowIndex, "subAttTypeId", footerAttTypeOptions.get(0).getValue());
            }
        }

    }


    /**
     * This method is invoked when event value change.
     *
     * @param vce ValueChangeEvent object
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();
        String comId = component.getId();

        if ((getMTName() + "_attTypeId").equals(comId)) {

            // check whether there is conflict, if there is then ask whether open it
            String code = getMainData().getString(1, "code");
            // A duplicate is a record with the same attTypeId and code. checkSameCode stores its
            // id in newValue, which checkCodeRight and the askOpen callback then read.
            if (!StringLib.isEmpty(code) && checkSameCode()) {
                // if there is conflict but no access right to open.
                if (!checkCodeRight()) {
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, code + " " + CawGlobal.getMess("existRecordNoRight"), false, true);
                    // Without the right to open the duplicate, the main type is reset to 0 and the
                    // field refreshed, so the duplicate pair does not stay on screen.
                    getMainData().setValue(1, "attTypeId", 0);
                    WebUtil.update(new String[]{getMTName() + "_attTypeId"});
                    return;
                }

                WebUtil.askif("askOpen", code + " " + CawGlobal.getMess("askOpenExistRecord"), "");
                return;
            }
            // if other case, reload sub attribute type option.
            loadSubAttTypeOption(ConvertLib.toLong(vce.getNewValue()));
            EditTable eTable = (EditTable) WebUtil.findComponent("attvaluet");
            if (eTable != null) {
                getTableModel("attvaluet").clear();
                getTableModel("attvaluet").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                MacWebUtil.reloadEditTable("attvaluet");
            }

        } else if ("attvaluet".equals(comId)) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();

            // The row index and column name come from the edit table's current cell.
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            String columnName = eTable.getCellColumnName();
            SqlTable attvaluet = getEntity().getData("attvaluet");

            if ("subAttValueId".equals(columnName)) {
                long attTypeId = attvaluet.getLong(rowIndex, "subAttTypeId");
                // A positive id means one or more values were picked in the lookup.
                if (ConvertLib.toLong(vce.getNewValue()) > 0L) {
                    SqlTable lookupResult = eTable.getLookupResult();

                    if (lookupResult != null && lookupResult.size() > 0) {
                        for (int i = 1; i <= lookupResult.size(); i++) {
                            // The first lookup row fills the cell's own row. Each further row adds
                            // a grid row and writes into its new index, and a refused addRow skips
                            // that result. For example, three picks at row 2 fill row 2 and two
                            // new rows.
                            if (i != 1) {
                                boolean flag = getTableModel(tableName).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                if (!flag) continue;
                                rowIndex = eTable.getNewIndex();
                            }

                            attvaluet.setValue(rowIndex, "subAttTypeId", attTypeId);
                            attvaluet.setValue(rowIndex, "subAttValueId", lookupResult.getValue(i, "id"));
                            attvaluet.setValue(rowIndex, "subAttValueDesc", MacUtil.getI18nValueStr(lookupResult, "attvalue", i, "desc"));
                        }
                    }

                } else {
                    // reset default value in other table
                    attvaluet.setValue(rowIndex, "subAttValueId", 0);
                    attvaluet.setValue(rowIndex, "subAttValueDesc", "");
                }

            } else if ("subAttTypeId".equals(columnName)) {
                // reset default value in other table
                attvaluet.setValue(rowIndex, "subAttValueId", 0);
                attvaluet.setValue(rowIndex, "subAttValueDesc", "");
            }

        } else if ((getMTName() + "_code").equals(comId)) {
            // check whether there is conflict, if there is then ask whether open it
            String code = getMainData().getString(1, "code");

            // Same duplicate check as for the main type, except that here the code is cleared
            // instead of the type, and the sub type options are not reloaded.
            if (!StringLib.isEmpty(code) && checkSameCode()) {
                // if there is conflict but no access right to open.
                if (!checkCodeRight()) {
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, code + " " + CawGlobal.getMess("existRecordNoRight"), false, true);
                    getMainData().setString(1, "code", "");
                    WebUtil.update(new String[]{getMTName() + "_code"});
                    return;
                }

                WebUtil.askif("askOpen", code + " " + CawGlobal.getMess("askOpenExistRecord"), "");
            }
        }

    }

    /**
     * Queries attvalue with a condition string built from the main row's type and code. On a
     * match, the first row's id is stored in the view variable newValue and true is returned.
     */
    private boolean checkSameCode() {
        boolean isSame = false;

        long attTypeId = getMainData().getLong(1, "attTypeId");
        String code = getMainData().getString(1, "code");

        // escape backslashes and quotes so the code cannot break out of the literal
        String safeCode = code == null ? null : code.replace("\\", "\\\\").replace("'", "''");
        // Example: attTypeId 3 and code A'B give the condition attTypeId = 3 and code = 'A''B'.
        String cond = "attTypeId = " + attTypeId + " and code = '" + safeCode + "'";
        SqlTable attValue = ErpQueryUtil.searchDataByCond("attvalue", cond);

        if (attValue != null && attValue.size() > 0) {
            setVariable("newValue", attValue.getLong(1, "id"));
            isSame = true;
        }

        return isSame;
    }

    /**
     * Must run after checkSameCode has returned true, because it reads newValue as a Long. It
     * searches attValue through searchWsData by that id, type and code, and any returned row
     * counts as the right to open the record.
     */
    private boolean checkCodeRight() {
        boolean hasRight = false;

        long attTypeId = getMainData().getLong(1, "attTypeId");
        String code = getMainData().getString(1, "code");

        List<FormatCond> conds = ListLib.newList();
        conds.add(ErpQueryUtil.simpleCond("id", "=", ((Long) getVariable("newValue")).longValue() + ""));
        conds.add(ErpQueryUtil.simpleCond("attTypeId", "=", attTypeId + ""));
        conds.add(ErpQueryUtil.simpleCond("code", "=", code));

        SqlTable accountInfo = ErpQueryUtil.searchWsData("attValue", null, conds);

        if (accountInfo != null && accountInfo.size() > 0) {
            hasRight = true;
        }

        return hasRight;
    }

    /**
     * Reads the row's subAttValueId and returns the desc from the attValueDesc lookup for that id;
     * prepareData calls it once per footer row.
     */
    private String getAttValueDesc(int rowIndex) {
        SqlTable attvaluet = getEntity().getData("attvaluet");

        long curId = attvaluet.getLong(rowIndex, "subAttValueId");

        StLookupDto dto = getLookupDto("attValueDesc", Long.valueOf(curId));
        return dto.getDesc();
    }

    private void loadSubAttTypeOption(long attTypeId) {
        // The options are cleared first, so a type id of 0, or a type with no sub types, leaves
        // the combo empty.
        footerAttTypeOptions.clear();

        if (attTypeId != 0L) {
            List<FormatCond> appendConds = new ArrayList<>();
            // Sub types are the attType rows whose supAttType equals the given id. Each becomes an
            // option valued by its id, with a message code derived from its code.
            appendConds.add(ErpQueryUtil.simpleCond("attType.supAttType", "=", attTypeId + ""));
            SqlTable subAttType = ErpQueryUtil.searchWsData("attType", null, appendConds);

            if (subAttType != null && subAttType.size() > 0) {
                for (int i = 1; i <= subAttType.size(); i++) {
                    MessComboOption option = new MessComboOption();
                    option.setMessCode(UdfAttributeUtil.getMessCode(subAttType.getString(i, "code")));
                    option.setValue(subAttType.getLong(i, "id"));
                    option.setType("option");

                    ((List) footerAttTypeOptions).add(option);
                }
            }
        }
    }

    /**
     * Compares the current access settings with the stored record. It returns false for an unsaved
     * record (id 0) and when the stored record cannot be read.
     */
    private boolean isRoleChanged() {
        long curId = getMainData().getLong(1, "id");

        if (curId > 0L) {
            SqlEntity dbEntity = MacBeanUtil.readModuleEntity("attValue", curId);

            if (dbEntity != null) {
                boolean oldUseAccess = dbEntity.getMainData().getBoolean(1, "useAccess");
                boolean newUseAccess = getMainData().getBoolean(1, "useAccess");

                // Flipping useAccess either way counts as a change without comparing lists; when
                // both the stored and current values are off, false is returned.
                if (oldUseAccess != newUseAccess) {
                    return true;
                }

                if (newUseAccess) {

                    SqlTable oldWhiteList = dbEntity.getData("attvalue_white");
                    SqlTable oldBlackList = dbEntity.getData("attvalue_black");

                    // The current grids are rebuilt as tables holding only userId and roleId, with
                    // one row per non-zero id. A grid row with user 3 and role 4 yields two rows,
                    // one for each id.
                    SqlTable newWhiteList = new SqlTable();
                    newWhiteList.addField(new SqlTableField("userId", Long.class));
                    newWhiteList.addField(new SqlTableField("roleId", Long.class));

                    SqlTable newBlackList = new SqlTable();
                    newBlackList.addField(new SqlTableField("userId", Long.class));
                    newBlackList.addField(new SqlTableField("roleId", Long.class));

                    // The lists as the screen's grids of the value hold them (its attvalue_white / attvalue_black rows).
                    List<Long> curUserDtoWhiteList = getListIds("attvalue_white", "userId");
                    List<Long> curRoleDtoWhiteList = getListIds("attvalue_white", "roleId");
                    List<Long> curUserDtoBlackList = getListIds("attvalue_black", "userId");
                    List<Long> curRoleDtoBlackList = getListIds("attvalue_black", "roleId");

                    for (int i = 0; i < curUserDtoWhiteList.size(); i++) {
                        long userId = curUserDtoWhiteList.get(i).longValue();

                        if (userId == 0L) continue;

                        newWhiteList.addRow();
                        newWhiteList.setValue(newWhiteList.size(), "userId", userId);
                    }
                    for (int i = 0; i < curRoleDtoWhiteList.size(); i++) {
                        long roleId = curRoleDtoWhiteList.get(i).longValue();

                        if (roleId == 0L) continue;

                        newWhiteList.addRow();
                        newWhiteList.setValue(newWhiteList.size(), "roleId", roleId);
                    }

                    for (int i = 0; i < curUserDtoBlackList.size(); i++) {
                        long userId = curUserDtoBlackList.get(i).longValue();

                        if (userId == 0L) continue;

                        newBlackList.addRow();
                        newBlackList.setValue(newBlackList.size(), "userId", userId);
                    }
                    for (int i = 0; i < curRoleDtoBlackList.size(); i++) {
                        long roleId = curRoleDtoBlackList.get(i).longValue();

                        if (roleId == 0L) continue;

                        newBlackList.addRow();
                        newBlackList.setValue(newBlackList.size(), "roleId", roleId);
                    }

                    return MacUtil.isRoleChanged("attValue", oldUseAccess, newUseAccess, oldWhiteList, newWhiteList, oldBlackList, newBlackList);
                }
            }
        }

        return false;
    }

    /**
     * Collects the field from each row of the named table in row order, zeros included; a missing
     * table gives an empty list.
     */
    private List<Long> getListIds(String tableName, String fieldName) {
        List<Long> ids = new ArrayList<>();
        SqlTable list = getEntity().getData(tableName);
        for (int i = 1; list != null && i <= list.size(); i++) {
            ids.add(list.getLong(i, fieldName));
        }
        return ids;
    }

    /**
     * Used after a save and on a cancelled access dialog: checking goes back on, no update is
     * pending, and the update table is empty.
     */
    private void resetSaveFlag() {
        // reset temp variable
        needBeforeSaveChecking = true;
        controller.setVariable("needUpdateAccessAfterSave", false);
        controller.setVariable("updateAccessTable", new SqlTable());
    }
}
