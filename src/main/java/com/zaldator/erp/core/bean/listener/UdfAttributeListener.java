/*
 * Manages user-defined attributes on a module's main record by listening to the view's lifecycle
 * and events. The attribute set stored in udfATattSetId is expanded into two lists:
 * code-generation buttons and attribute-type fields. Both are published as controller variables
 * and their panels are re-rendered. Switching sets compares the fields of the old and new sets
 * and, when values would be lost, opens a conflict dialog whose callback clears, keeps or reverts.
 * Buttons build codes from JSON rules, and beforeSave hands the advanced serial numbers on as a
 * save parameter. controllerInitialized must run first, since every helper reads the controller it
 * stores.
 */
package com.zaldator.erp.core.bean.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.CawBeanUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.entity.AttSetFieldGenBtn;
import com.zaldator.erp.core.share.entity.AttTypeField;
import com.zaldator.erp.core.share.meta.attset.AttributeSetRule;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfAttributeUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.function.ModuleTagUtils;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

import org.apache.http.HttpResponse;

public class UdfAttributeListener implements ModuleViewListener {

    /**
     * Root controller captured in controllerInitialized; getEntity, getModule and getMTName return
     * null or an empty string until it is set.
     */
    ModuleController controller;

    /**
     * Generation buttons for the current attribute set, cleared and refilled in place by
     * updateAttributeSetButtons; beforeSave reads each button's serial flag and number from it.
     */
    private List<AttSetFieldGenBtn> attSetGenFieldsList = new ArrayList<>();
    /**
     * Attribute-type fields of the current set in the set's row order, so list position plus one
     * is the numeric suffix of the udfAttField_ component ids handled in valueChange;
     * lookupParameter searches it by attribute type id.
     */
    private List<AttTypeField> attTypeFieldsList = new ArrayList<>();
    /**
     * Field names of attTypeFieldsList, rebuilt after every column update; while it is empty,
     * oldAttSetRemovedList reports nothing, so a record with no previous set never opens the
     * conflict dialog.
     */
    private List<String> curAttTypeListCol = new ArrayList<>();

    @Override
    public void controllerInitialized(ViewController rootController) {
        // Stored before anything else because every later call, including the initial attribute
        // load below, reaches the entity and variables through this field.
        this.controller = (ModuleController) rootController;

        String moduleName = "";
        if (controller != null) {
            moduleName = controller.getModule();
            if (!StringLib.isEmpty(moduleName) && MacUtil.isAllowUDFAttribute(moduleName)) {
                Module module = CawGlobal.getModule(moduleName);
                if (module != null) {
                    // Builds both lists for attribute set id 0 before any record data is bound;
                    // the record's actual set is applied later by afterLoadData once data is
                    // loaded.
                    updateAttributeSet(module.getMainTable(), 0);
                    controller.setVariable("attSetGenFieldsList", (Serializable) attSetGenFieldsList);
                    controller.setVariable("attTypeFieldsList", (Serializable) attTypeFieldsList);
                }
            }
        }

        if (MacUtil.isAllowUDFAttribute(getModule())) {
            controller.setVariable("attValueUseAccess", ModuleTagUtils.showAccess("attValue"));
        }
        // When the request carries an id parameter, a client script fires the updateAttributeTab
        // action, which actionPerformed answers by re-rendering udfAttributeTab.
        if (FacesUtil.getRequestParamMap().get("id") != null) {
            FacesAssistant.getCurrentInstance().execute("if(myView) {myView.triggerAction('updateAttributeTab');}");
        }
    }

    private SqlEntity getEntity() {
        if (controller != null) {
            return controller.getEntity();
        }
        return null;
    }

    private void prepareData(ModuleAction action) {
    }

    @Override
    public void afterCreated(ModuleAction action) {
        prepareData(action);
        afterLoadData();
    }

    @Override
    public void afterRead(ModuleAction action) {
        // A missing status parameter defaults to false, so a failed or unreported read leaves the
        // attribute panels untouched.
        if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
            afterLoadData();
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        prepareData(action);
        afterLoadData();
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        // The lookup's parameter object is the event source; conditions added to its appendConds
        // list narrow the lookup results.
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String lookupType = event.getLookupAction().getLookupType();
        String compId = event.getComponentId();
        SqlEntity myEntity = getEntity();
        // Per-type value lookups are named core_attValue_attType_<id>, the same key under which
        // updateAttributeSetColumns caches the current value's lookup entry.
        if (myEntity != null && lookupType.startsWith("core_attValue_attType_")) {
            // For example, lookup type core_attValue_attType_42 yields attribute type id 42, and
            // the first field in attTypeFieldsList with that id supplies the field name.
            long attTypeId = ConvertLib.toLong(lookupType.substring("core_attValue_attType_".length()));
            String fieldName = "";
            for (AttTypeField attTypeField : attTypeFieldsList) {
                if (attTypeField != null && attTypeField.getAttTypeId() == attTypeId) {
                    fieldName = attTypeField.getFieldName();
                    break;
                }
            }
            SqlTable mainTable = getMainData();
            // If no current field has that type id, fieldName stays empty and no value condition
            // is added.
            if (!StringLib.isEmpty(fieldName) && mainTable != null) {
                // Strips the udfAT prefix to get the type code, e.g. udfATcolor gives color, which
                // is passed along with the record's set id and the current field names to build
                // the value conditions.
                String attTypeCode = fieldName.substring("udfAT".length());
                appendConds.addAll(UdfAttributeUtil.getAttributeValueCond(mainTable.getLong(1, "udfATattSetId"), attTypeCode, getModule(), mainTable, curAttTypeListCol));
            }
        }
        // The attribute-set selector itself only offers sets whose appModule equals the current
        // module.
        if (myEntity != null && (getMTName() + "_" + "udfATattSetId").equals(compId)) {
            appendConds.add(ErpQueryUtil.simpleCond("appModule", "=", getModule()));
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {

        // Three kinds of component are handled: the attribute-set selector, the module_useAccess
        // switch, and the generated udfAttField_<n> inputs.
        UIComponent component = vce.getComponent();
        String compId = component.getId();
        SqlEntity myEntity = getEntity();
        if (myEntity != null) {
            SqlTable mainTable = myEntity.getMainData();
            if ((getMTName() + "_" + "udfATattSetId").equals(compId)) {
                long curBeId = mainTable.getLong(1, "beId");
                // Fields of the current set whose names are absent from the new set; their values
                // would be orphaned by the switch.
                List<AttTypeField> diffList = oldAttSetRemovedList(ConvertLib.toLong(vce.getNewValue()));
                if (diffList != null && diffList.size() > 0) {
                    // Rows of this table are shown in the conflict dialog and come back to
                    // dialogCallback, which reads fieldName and colType to clear values.
                    SqlTable diffTable = new SqlTable();
                    diffTable.addField(new SqlTableField("fieldName", String.class));
                    diffTable.addField(new SqlTableField("fieldMess", String.class));
                    diffTable.addField(new SqlTableField("attValueId", Long.class));
                    diffTable.addField(new SqlTableField("attValueDesc", String.class));
                    diffTable.addField(new SqlTableField("colType", String.class));
                    diffTable.addField(new SqlTableField("textValue", String.class));
                    diffTable.addField(new SqlTableField("dateValue", Date.class));
                    diffTable.addField(new SqlTableField("numberValue", Double.class));
                    diffTable.addField(new SqlTableField("valueDesc", String.class));

                    for (AttTypeField attTypeField : diffList) {
                        String fieldName = attTypeField.getFieldName();
                        String colType = attTypeField.getColType();
                        boolean isNotEmpty = false;
                        // A field counts as filled when a lookup holds a non-zero id, a text,
                        // string or image value is non-empty, a date is not the empty date, a
                        // number is non-zero either side of zero, or a boolean is true; unknown
                        // column types never count.
                        switch (colType) {
                            case "lookup":
                                isNotEmpty = mainTable.getLong(1, fieldName) == 0 ? false : true;
                                break;
                            case "string":
                            case "text":
                            case "image":
                                isNotEmpty = StringLib.isEmpty(mainTable.getString(1, fieldName)) ? false : true;
                                break;
                            case "date":
                                isNotEmpty = DateLib.isEmptyDate((Date) mainTable.getObject(1, fieldName)) ? false : true;
                                break;
                            case "number":
                                isNotEmpty = MathLib.abs(mainTable.getValueNum(1, fieldName)) > 0 ? true : false;
                                break;
                            case "boolean":
                                isNotEmpty = mainTable.getBoolean(1, fieldName);
                                break;
                            default:
                                break;
                        }
                        // Only filled fields get a row, so the dialog appears only when switching
                        // sets would discard actual data.
                        if (isNotEmpty) {
                            String valueDesc = "";
                            long attValueId = 0;
                            String attValueDesc = "";
                            int newRowIndex = diffTable.addRow();
                            diffTable.setValue(newRowIndex, "fieldName", fieldName);
                            diffTable.setValue(newRowIndex, "fieldMess", CawGlobal.getMess(attTypeField.getFieldMess()));
                            diffTable.setValue(newRowIndex, "colType", colType);

                            switch (colType) {
                                case "lookup":
                                    attValueId = mainTable.getLong(1, fieldName);
                                    // Lookup values are shown by their description, kept both as
                                    // attValueDesc and as the display text.
                                    attValueDesc = StLookupLib.getDto("attValueDesc", attValueId).getDesc();
                                    valueDesc = attValueDesc;
                                    break;
                                case "text":
                                case "string":
                                    valueDesc = mainTable.getString(1, fieldName);
                                    break;
                                case "image":
                                    valueDesc = "**" + CawGlobal.getMess("udf.type.image") + "**";
                                    break;
                                case "date":
                                    valueDesc = DateLib.dateTimeToString((Date) mainTable.getObject(1, fieldName));
                                    break;
                                case "number":
                                    double numValue = mainTable.getDouble(1, fieldName);
                                    // With no business entity on the record (beId 0) numbers show
                                    // with two decimals; otherwise the entity's amount format is
                                    // used.
                                    if (curBeId == 0) {
                                        valueDesc = MacUtil.jmisNumericToString(numValue, 2);
                                    } else {
                                        valueDesc = MacUtil.rep_amt_format(curBeId, numValue);
                                    }
                                    break;
                                case "boolean":
                                    // Only true booleans reach this point, so the display is
                                    // fixed.
                                    valueDesc = "TRUE";
                                    break;
                                default:
                                    break;
                            }

                            diffTable.setValue(newRowIndex, "attValueId", attValueId);
                            diffTable.setValue(newRowIndex, "attValueDesc", attValueDesc);
                            diffTable.setValue(newRowIndex, "valueDesc", valueDesc);
                            if ("image".equals(colType)) {
                                diffTable.setValue(newRowIndex, "textValue", "**" + CawGlobal.getMess("udf.type.image") + "**");
                            } else {
                                // The remaining value columns take what updateAttributeSetColumns
                                // last copied onto the field object, except images, which show a
                                // placeholder message instead of their content.
                                diffTable.setValue(newRowIndex, "textValue", attTypeField.getTextValue());
                            }
                            diffTable.setValue(newRowIndex, "dateValue", attTypeField.getDateValue());
                            diffTable.setValue(newRowIndex, "numberValue", attTypeField.getNumValue());
                        }

                    }

                    if (diffTable != null && diffTable.size() > 0) {
                        // Kept so that a cancelled dialog can restore the previous set id;
                        // returning here leaves the lists describing the old set until
                        // dialogCallback decides.
                        controller.setVariable("oldAttSetId", ConvertLib.toLong(vce.getOldValue()));
                        CawDialog dialog = CawDialog.createDialog("/view/erp/core/dialog/attSetChangeConflictDialog.faces", "attSetChangeConflictDialog");
                        dialog.addParam("diffTable", diffTable);
                        WebUtil.showDialog(dialog);
                        return;
                    }
                }
                // No filled field would be lost, so the new set is applied at once.
                updateAttributeSet(getMTName(), ConvertLib.toLong(vce.getNewValue()));
            } else if ("module_useAccess".equals(compId)) {
                WebUtil.update("fpUdfAttControl");
            } else if (compId.startsWith("udfAttField_")) {
                // Ids end in a 1-based position: udfAttField_3 gives index 2, the third field, and
                // its value is written into that field of the main row; out-of-range positions are
                // ignored.
                int index = ConvertLib.toInteger(compId.substring(compId.lastIndexOf("_") + 1)) - 1;
                if (attTypeFieldsList != null && index >= 0 && index < attTypeFieldsList.size()) {
                    String fieldName = attTypeFieldsList.get(index).getFieldName();
                    getEntity().getMainData().setValue(1, fieldName, vce.getNewValue());
                }
            }
        }
    }

    @Override
    public void beforeSave(ModuleAction action) {
        // Collects "ruleId-nextSerial" pairs joined by semicolons; e.g. rule 5 that used serial 7
        // and rule 9 that used serial 1 give "5-8;9-2".
        String updateStr = "";
        for (AttSetFieldGenBtn btn : attSetGenFieldsList) {
            long id = btn.getRuleId();
            // The flag is set by getGenResult only when a rule list containing a serialNo rule was
            // evaluated, so buttons never clicked or without serials add nothing.
            if (btn.isGenNextSerialNo()) {
                int nextSerialNo = btn.getNextSerialNo() + 1;
                if (id > 0) {
                    updateStr += StringLib.isEmpty(updateStr) ? id + "-" + nextSerialNo : ";" + id + "-" + nextSerialNo;
                }
            }
        }
        if (!StringLib.isEmpty(updateStr)) {
            // The save action is only given the parameter key when at least one pair was
            // collected; the pairs themselves travel as a controller variable of the same name.
            CawBeanUtil.addActionParamKey("updateRuleNextSerialNo", new ModuleAction.ActionType[]{ModuleAction.ActionType.save});
            controller.setVariable("updateRuleNextSerialNo", updateStr);
        }
    }

    @Override
    public void afterSaved(ModuleAction action) {
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        if ("updateAttributeTab".equals(command)) {
            // Fired from the script queued in controllerInitialized when an existing record is
            // opened.
            WebUtil.update("udfAttributeTab");

        } else if ("afterViewInitAction".equals(command)) {
            afterLoadData();

        } else if ("udfAttBtn".equals(command)) {

            // The clicked button is the row variable of the iterated button list in the view.
            AttSetFieldGenBtn curBtn = (AttSetFieldGenBtn) FacesUtil.getInteratorVar(vae.getComponent());
            if (curBtn != null) {
                String tableName = curBtn.getTableName();
                String fieldName = curBtn.getFieldName();
                String strRuleJsonString = curBtn.getGenRule();
                if (!StringLib.isEmpty(strRuleJsonString)) {
                    List<AttributeSetRule> rules = new ArrayList<AttributeSetRule>();
                    // The button's rule text is a JSON array, each element one segment of the
                    // generated value.
                    rules = JSON.parseArray(strRuleJsonString, AttributeSetRule.class);

                    // Falls back to a column named code when the module is unknown; otherwise the
                    // module decides the code column and whether existing codes are checked.
                    String codeCol = "code";
                    boolean isCheckCodeExist = false;
                    if (getModule() != null) {
                        String moduleName = getModule();
                        Module module = CawGlobal.getModule(moduleName);
                        codeCol = EntityLib.getCodeField(module);
                        isCheckCodeExist = module.isCheckCodeExist();
                    }
                    // Duplicate checking and the existing-record prompt apply only when the button
                    // fills the main table's code column.
                    boolean isMainKey = tableName.equals(getMTName()) && codeCol.equals(fieldName);
                    String tempStr = getGenResult(curBtn, rules);

                    if (isMainKey) {
                        if (curBtn.isGenNextSerialNo()) {
                            boolean duplicated = true;
                            boolean firstTimeCheck = true;
                            int count = 0;
                            // Each retry after the first advances the serial and regenerates,
                            // querying the table for the candidate code with single quotes
                            // doubled; after 1000 attempts the last candidate is kept even if it
                            // still collides.
                            while (duplicated && count < 1000) {
                                if (!firstTimeCheck) {
                                    // next next gen
                                    curBtn.setNextSerialNo(curBtn.getNextSerialNo() + 1);
                                    tempStr = getGenResult(curBtn, rules);
                                }
                                SqlTable exTable = ErpQueryUtil.searchDataByCond(tableName, codeCol + " = '" + tempStr.replaceAll("'", "''") + "'");
                                duplicated = (exTable != null && exTable.size() > 0) ? true : false;
                                firstTimeCheck = false;
                                count++;
                            }
                        }

                        //查找編號重復的記錄,並詢問是否打開
                        if (!StringLib.isEmpty(tempStr) && isCheckCodeExist) {
                            // Asks the server for a record of this module with the generated code,
                            // scoped by menu code and business entity; a non-OK response ends the
                            // handler before the code is written to the field.
                            RestfulWs ws = WsFactory.createWS("entity/getIdByCode/" + getModule(), WsType.get);
                            ws.addQueryParam("menuCode", controller.getMenuCode());
                            ws.addQueryParam("code", tempStr);
                            ws.addQueryParam("beId", ConvertLib.toString(controller.getBeId()));
                            HttpResponse response = ws.sendRequest();
                            if (!WsFactory.isResponseOK(response)) {
                                return;
                            }
                            String resultStr = WsLib.resolveResponse(response);
                            JSONObject result = JSON.parseObject(resultStr);
                            // An id of 0 means no record uses the code, so nothing is shown.
                            long recordId = ConvertLib.toLong(result.getString("id"));
                            if (recordId != 0) {
                                String message = "";
                                // With access rights the user is asked to open the record; without
                                // them the id becomes -1 so the client script gets a value it
                                // cannot open.
                                if (result.getBoolean("withRight")) {
                                    message = tempStr + " " + WebUtil.encodeMess("askOpenExistRecord") + "?";
                                } else {
                                    message = tempStr + " " + WebUtil.encodeMess("existRecordNoRight");
                                    recordId = -1;
                                }
                                UIComponent component = WebUtil.findComponent(tableName + "_" + fieldName);
                                // The client frame receives the record id, the client id of the
                                // target input and the encoded message.
                                FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.afterCheckExistRecord(" + recordId + ",'" + component.getClientId() + "','" + WebUtil.encodeJsText(message) + "');}");
                            }
                        }
                    }

                    SqlEntity myEntity = getEntity();
                    if (myEntity != null) {
                        // Multilingual fields store one column per language, named field plus
                        // underscore plus the user's language, falling back to MessLib.sys_en when
                        // no user is logged in.
                        boolean isI18nEnabled = MessLib.isUseI18n(tableName, fieldName);
                        if (isI18nEnabled) {
                            String thisLang = MessLib.sys_en;
                            UserDto user = CawContext.getUser();
                            if (user != null) {
                                thisLang = user.getLang();
                            }
                            myEntity.getData(tableName).setValue(1, fieldName + "_" + thisLang, tempStr);
                        } else {
                            myEntity.getData(tableName).setValue(1, fieldName, tempStr);
                        }

                        // Only the target input is re-rendered, so the generated value appears
                        // without refreshing the whole form.
                        WebUtil.update(tableName + "_" + fieldName);
                    }
                }
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        SqlTable mainTable = getMainData();

        // The set selector has already put the new set id into the main row, which the NO and YES
        // branches apply.
        if ("attSetChangeConflictDialog".equals(dialogName) && mainTable != null) {
            // NO discards the listed values: each field is reset to its type's empty value (0,
            // empty string, empty time or false) before the new set is applied.
            if (DialogObject.DialogStatus.NO.equals(dialog.getCloseStatus())) {
                @SuppressWarnings("unchecked")
                Map<String, Object> params = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable diffTable = (SqlTable) params.get("diffTable");
                if (diffTable != null && diffTable.size() > 0) {
                    for (int i = 1; i <= diffTable.size(); i++) {
                        String fieldName = diffTable.getString(i, "fieldName");
                        String colType = diffTable.getString(i, "colType");
                        switch (colType) {
                            case "lookup":
                                mainTable.setValue(1, fieldName, 0);
                                break;
                            case "string":
                            case "text":
                            case "image":
                                mainTable.setValue(1, fieldName, "");
                                break;
                            case "date":
                                mainTable.setValue(1, fieldName, DateLib.getEmptyTime());
                                break;
                            case "number":
                                mainTable.setValue(1, fieldName, 0);
                                break;
                            case "boolean":
                                mainTable.setValue(1, fieldName, false);
                                break;
                            default:
                                break;
                        }
                    }
                }
                updateAttributeSet(getMTName(), mainTable.getLong(1, "udfATattSetId"));
            } else if (DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {
                updateAttributeSet(getMTName(), mainTable.getLong(1, "udfATattSetId"));
            } else {
                // Any other close status reverts the selector to the id saved in valueChange and
                // re-renders it; the lists still describe that old set.
                mainTable.setValue(1, "udfATattSetId", ConvertLib.toLong(controller.getVariable("oldAttSetId")));
                WebUtil.update(getMTName() + "_" + "udfATattSetId");
            }
        }
    }

    /**
     * Rebuilds the buttons first and then the fields; each step replaces its list contents,
     * republishes the variable and re-renders its panel.
     */
    public void updateAttributeSet(String mainTableName, long attSetId) {
        updateAttributeSetButtons(attSetId);
        updateAttributeSetColumns(mainTableName, attSetId);
    }

    private String getModule() {
        if (controller != null) {
            return controller.getModule();
        }
        return null;
    }

    private SqlTable getMainData() {
        SqlEntity myEntity = getEntity();
        if (myEntity != null) {
            return myEntity.getMainData();
        }
        return null;
    }

    /**
     * Returns an empty string without an entity, so ids built from it, such as _udfATattSetId,
     * match no real component.
     */
    private String getMTName() {
        SqlEntity myEntity = getEntity();
        if (myEntity != null) {
            return myEntity.getMainTableName();
        }
        return "";
    }

    public List<AttSetFieldGenBtn> getAttSetGenFieldsList() {
        return attSetGenFieldsList;
    }

    public void setAttSetGenFieldsList(List<AttSetFieldGenBtn> attSetGenFieldsList) {
        this.attSetGenFieldsList = attSetGenFieldsList;
    }

    public List<AttTypeField> getAttTypeFieldsList() {
        return attTypeFieldsList;
    }

    public void setAttTypeFieldsList(List<AttTypeField> attTypeFieldsList) {
        this.attTypeFieldsList = attTypeFieldsList;
    }

    /**
     * True when some attribute type of the set has a non-zero long value in the main row; every
     * type is read with getLong whatever its column type, and set id 0 or missing data gives
     * false.
     */
    public boolean isCurrentAttTypeHasValues(long curAttSetId) {
        SqlTable mainTable = getMainData();
        if (mainTable != null && curAttSetId != 0) {
            SqlTable attTypes = UdfAttributeUtil.getAttTypesByAttSetId(curAttSetId);
            if (attTypes != null && attTypes.size() > 0) {
                for (int i = 1; i <= attTypes.size(); i++) {
                    String curAttType = attTypes.getString(i, "attSetFooter.attTypeId.attType.code");
                    String attTypeField = MacUtil.getUDFAttFieldName(curAttType);
                    if (mainTable.getLong(1, attTypeField) != 0) {
                        return true;
                    }
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Each rule row targets a "table.field" string; rows with an empty target are skipped, and the
     * button label comes from that column's data dictionary message.
     */
    private void updateAttributeSetButtons(long attSetId) {
        SqlTable attSetFieldsGen = UdfAttributeUtil.getFieldGenRulesByAttSetId(attSetId);
        attSetGenFieldsList.clear();
        if (attSetFieldsGen != null && attSetFieldsGen.size() > 0) {
            for (int i = 1; i <= attSetFieldsGen.size(); i++) {
                String tarField = attSetFieldsGen.getString(i, "coreSearchAttSet.id.attSetFieldRuleGen.tarField");
                if (!tarField.isEmpty()) {
                    String tableCode = tarField.split("\\.")[0];
                    String fieldCode = tarField.split("\\.")[1];
                    String genRule = attSetFieldsGen.getString(i, "coreSearchAttSet.id.attSetFieldRuleGen.genRule");
                    DdTable ddTable = CawGlobal.getDDTable(tableCode);
                    String fieldMessCode = ddTable.getColumn().get(fieldCode).getMess();
                    // The button id is btnAttSetGenFields_<table>_<field>; the rule id and stored
                    // next serial are copied so getGenResult and beforeSave can continue the
                    // sequence.
                    AttSetFieldGenBtn btn = new AttSetFieldGenBtn(i, "btnAttSetGenFields" + "_" + tableCode + "_" + fieldCode, tableCode, fieldCode, fieldMessCode, genRule);
                    btn.setRuleId(attSetFieldsGen.getLong(i, "coreSearchAttSet.id.attSetFieldRuleGen.id"));
                    btn.setNextSerialNo(attSetFieldsGen.getInteger(i, "coreSearchAttSet.id.attSetFieldRuleGen.nextSerialNo"));
                    attSetGenFieldsList.add(btn);
                }
            }
        }
        if (controller != null) {
            controller.setVariable("attSetGenFieldsList", (Serializable) attSetGenFieldsList);
        }
        WebUtil.update("fpAttSetBtns");
    }

    private void updateAttributeSetColumns(String mainTableName, long attSetId) {
        // Rows describe the set's attribute types, their required flags and formatting limits;
        // each becomes one field object in row order.
        SqlTable attTypes = UdfAttributeUtil.getAttTypesByAttSetId(attSetId, true);

        attTypeFieldsList.clear();
        if (attTypes != null && attTypes.size() > 0) {
            String attTypePath = "attSetFooter.attTypeId.attType.";
            for (int i = 1; i <= attTypes.size(); i++) {
                long attTypeId = attTypes.getLong(i, attTypePath + "id");
                String attTypeCode = attTypes.getString(i, attTypePath + "code");
                String fieldName = MacUtil.getUDFAttFieldName(attTypeCode);
                // The same check for every row: with multilingual descriptions the label is a
                // message code for the type code, otherwise the stored description.
                boolean useI18n = MessLib.isUseI18n("atttype", "desc");
                String attTypeDesc = useI18n ? UdfAttributeUtil.getMessCode(attTypeCode) : attTypes.getString(i, attTypePath + "desc");
                boolean required = attTypes.getBoolean(i, "required");
                String colType = attTypes.getString(i, attTypePath + "colType");
                int textLength = attTypes.getInteger(i, attTypePath + "textLength");
                int numDecimal = attTypes.getInteger(i, attTypePath + "numDecimal");
                int numPoint = attTypes.getInteger(i, attTypePath + "numPoint");
                AttTypeField attTypeField = new AttTypeField(i, fieldName, mainTableName, fieldName, attTypeDesc, required);
                attTypeField.setAttTypeId(attTypeId);
                attTypeField.setColType(colType);
                attTypeField.setTextLength(textLength);

                // The record's current value is copied onto the field object according to column
                // type, so the panel opens showing what the main row holds.
                SqlTable mainTable = getMainData();
                if (mainTable != null) {
                    switch (colType) {
                        case "lookup":
                            long attTypeValue = mainTable.getLong(1, fieldName);
                            attTypeField.setFieldValue(attTypeValue);
                            // cache the current value's lookup dto for this attribute type
                            if (attTypeValue != 0) {
                                StLookupDto dto = StLookupLib.getDto("attValue", attTypeValue);
                                StLookupLib.cacheDto("core_attValue_attType_" + attTypeId, dto);
                            }
                            break;
                        case "string":
                        case "text":
                        case "image":
                            String textValue = mainTable.getString(1, fieldName);
                            attTypeField.setTextValue(textValue);
                            break;
                        case "date":
                            Date dateValue = (Date) mainTable.getObject(1, fieldName);
                            attTypeField.setDateValue(dateValue);
                            break;
                        case "number":
                            double numValue = mainTable.getValueNum(1, fieldName);
                            attTypeField.setNumValue(numValue);
                            attTypeField.setNumDecimal(numDecimal);
                            attTypeField.setNumPoint(numPoint);
                            break;
                        case "boolean":
                            attTypeField.setBooleanValue(mainTable.getBoolean(1, fieldName));
                            break;
                        default:
                            break;
                    }
                }
                attTypeFieldsList.add(attTypeField);
            }
        }

        for (int i = 0; i < curAttTypeListCol.size(); i++) {
            boolean exists = false;
            for (int attTypeFieldsListCounter = 0; attTypeFieldsListCounter < attTypeFieldsList.size(); attTypeFieldsListCounter++) {
                AttTypeField attTypeField = attTypeFieldsList.get(attTypeFieldsListCounter);
                if (curAttTypeListCol.get(i).equals(attTypeField.getFieldName())) {
                    exists = true;
                    break;
                }
            }
        }

        //reset curAttTypeListCol
        curAttTypeListCol.clear();
        // Mirrors the field names just built, keeping the removal check and lookup conditions in
        // step with the displayed set.
        for (int attTypeFieldsListCounter = 0; attTypeFieldsListCounter < attTypeFieldsList.size(); attTypeFieldsListCounter++) {
            AttTypeField attTypeField = attTypeFieldsList.get(attTypeFieldsListCounter);
            curAttTypeListCol.add(attTypeField.getFieldName());
        }
        if (controller != null) {
            controller.setVariable("attTypeFieldsList", (Serializable) attTypeFieldsList);
        }

        WebUtil.update("fpAttTypeFields");
    }

    /**
     * Applies the record's own attribute set only when the module allows attributes and its main
     * table has a udfATattSetId column.
     */
    protected void afterLoadData() {
        SqlTable mainTable = getMainData();
        if (mainTable != null && MacUtil.isAllowUDFAttribute(getModule()) && getMainData().isFieldExist("udfATattSetId")) {
            updateAttributeSet(getMTName(), mainTable.getLong(1, "udfATattSetId"));
        }
    }

    /**
     * True when the field's required flag equals the boolean form of type, letting a view render
     * required and optional fields in separate places.
     */
    public boolean isRendered(AttTypeField item, String type) {
        return item.isRequired() == ConvertLib.toBoolean(type);
    }

    /**
     * Builds the new set's names as udfAT plus type code and returns current fields whose names
     * are not among them; e.g. current udfATcolor and udfATsize against a new set of size and
     * weight gives udfATcolor; a new set with no types returns every current field.
     */
    private List<AttTypeField> oldAttSetRemovedList(long newAttSetId) {
        SqlTable newAttTypes = UdfAttributeUtil.getAttTypesByAttSetId(newAttSetId);
        List<String> newAttTypesList = new ArrayList<String>();
        List<AttTypeField> diffList = new ArrayList<AttTypeField>();

        if (curAttTypeListCol != null && curAttTypeListCol.size() > 0) {
            if (newAttTypes != null && newAttTypes.size() > 0) {
                for (int i = 1; i <= newAttTypes.size(); i++) {
                    String curAttType = newAttTypes.getString(i, "attSetFooter.attTypeId.attType.code");
                    newAttTypesList.add("udfAT" + curAttType);
                }
            }

            for (AttTypeField curAttType : attTypeFieldsList) {
                if (!newAttTypesList.contains(curAttType.getFieldName())) {
                    diffList.add(curAttType);
                }
            }
        }
        return diffList;
    }

    /**
     * Concatenates one segment per rule, each cased and padded or cut by fillupGenStr; an empty or
     * null rule list returns an empty string.
     */
    private String getGenResult(AttSetFieldGenBtn btn, List<AttributeSetRule> rules) {
        String preview = "";

        if (rules == null || rules.isEmpty()) {
            return preview;
        }
        StringBuffer sb = new StringBuffer();
        // All date segments share one current date, so year, month and day come from the same
        // moment.
        Date now = DateLib.getCurDate();

        for (AttributeSetRule rule : rules) {
            int ruleLength = rule.getLength();
            String value = "";
            String fillupStr = rule.getReplenish();
            String itcDir = rule.getItcDir();

            switch (rule.getType()) {
                case "year_gcDate":
                    value = DateLib.dateValue(now, DatePart.Year);
                    break;
                case "month_gcDate":
                    value = DateLib.dateValue(now, DatePart.Month);
                    break;
                case "day_gcDate":
                    value = DateLib.dateValue(now, DatePart.Day_Month);
                    break;
                case "serialNo":
                    // A new rule's next serial of 0 starts at 1, which is then the serial used, so
                    // beforeSave stores 2.
                    if (btn.getNextSerialNo() <= 0) {
                        btn.setNextSerialNo(1);
                    }
                    value = btn.getNextSerialNo() + "";
                    // Clearing the direction sends serials to the default padding branch, so a
                    // serial longer than the rule length is kept whole instead of cut.
                    itcDir = "";
                    btn.setGenNextSerialNo(true);
                    break;
                case "specialStr":
                    value = rule.getRuleStr();
                    break;
                // A rule string naming a record value is resolved by getRuleEntityValue; a null or
                // empty result gives an empty segment.
                case "entityField":
                    String eField = getRuleEntityValue(rule.getRuleStr());
                    if (!StringLib.isEmpty(eField)) {
                        value = eField;
                    } else {
                        value = "";
                    }
                    break;
                case "lineBreak":
                    value = "<br>";
                    // Length 4 equals the tag's length, so the tag is never padded or cut.
                    ruleLength = 4;
                    break;
                default:
                    value = "";
                    // Unknown rule types produce a run of question marks as long as the rule
                    // length, marking the bad rule in the result.
                    fillupStr = "?";
                    break;
            }

            // Only the first character of the fill string is used, so each pad step adds exactly
            // one character.
            if (fillupStr.length() > 1) {
                fillupStr = fillupStr.substring(0, 1);
            }

            // 1 upper-cases and -1 lower-cases both the value and the fill character; any other
            // setting leaves case unchanged.
            if (rule.getUperLower() == 1) {
                fillupStr = fillupStr.toUpperCase();
                value = value.toUpperCase();
            } else if (rule.getUperLower() == -1) {
                fillupStr = fillupStr.toLowerCase();
                value = value.toLowerCase();
            }

            value = fillupGenStr(value, ruleLength, fillupStr, itcDir);
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Fits value to length: right pads on the left or keeps the last characters, left pads on the
     * right or keeps the first characters, and any other direction pads on the left but never
     * cuts. E.g. ("7", 4, "0", right) gives 0007, ("12345", 3, "0", right) gives 345, ("12345", 3,
     * "0", left) gives 123.
     */
    public String fillupGenStr(String value, int length, String fillupStr, String itcDir) {
        StringBuilder preview = new StringBuilder();
        switch (itcDir) {
            case "right":
                if (length > value.length()) {
                    for (int j = 0; j < length - value.length(); j++) {
                        preview.append(fillupStr);
                    }
                    preview.append(value);
                } else {
                    preview.append(value.substring(value.length() - length, value.length()));
                }
                break;
            case "left":

                if (length > value.length()) {
                    preview.append(value);
                    for (int j = 0; j < length - value.length(); j++) {
                        preview.append(fillupStr);
                    }
                } else {
                    preview.append(value.substring(0, length));
                }
                break;
            // A value at or over the length comes back unchanged here; an empty fill string adds
            // nothing in any branch.
            default:
                if (length > value.length()) {
                    for (int j = 0; j < length - value.length(); j++) {
                        preview.append(fillupStr);
                    }
                }
                preview.append(value);
        }
        return preview.toString();
    }

    /**
     * Rule forms: "col" reads col of the main table; "a.b" reads column b of table a when the
     * entity has table a, otherwise column a of the main table with return field b; "t.c.r" names
     * all three. Any other number of parts leaves names empty and gives null.
     */
    private String getRuleEntityValue(String strRule) {
        if (StringLib.isEmpty(strRule)) {
            return null;
        }
        String tableName = "";
        String columnName = "";
        String returnField = "";
        String[] arrRule = strRule.split("\\.");
        if (arrRule.length > 0) {
            if (arrRule.length == 1) {
                tableName = getMTName();
                columnName = arrRule[0];
                returnField = "id";
            } else if (arrRule.length == 2) {
                if (getEntity().getData(arrRule[0]) == null) {
                    tableName = getMTName();
                    columnName = arrRule[0];
                    returnField = arrRule[1];
                } else {
                    tableName = arrRule[0];
                    columnName = arrRule[1];
                    returnField = "id";
                }
            } else if (arrRule.length == 3) {
                tableName = arrRule[0];
                columnName = arrRule[1];
                returnField = arrRule[2];
            }
        } else {
            return null;
        }
        if (StringLib.isEmpty(tableName) || StringLib.isEmpty(columnName) || StringLib.isEmpty(returnField)) {
            return null;
        }
        else {
            // Only the first row of the chosen table is read, and a table with no rows gives null.
            SqlTable table = getEntity().getData(tableName);
            if (table != null && table.size() > 0) {
                DdTable dd = CawGlobal.getDDTable(tableName);
                if (dd.getColumn().containsKey(columnName)) {
                    DdColumn dc = dd.getColumn().get(columnName);
                    if (dc != null) {
                        String defPattern = dc.getDefPattern();
                        CawPattern pattern = CawGlobal.getPattern(defPattern);
                        // Columns whose default pattern is not a lookup return their value as text
                        // whatever the return field.
                        if (!(pattern instanceof LookupPattern)) {
                            return table.getValueStr(1, columnName);
                        } else {
                            long curId = table.getLong(1, columnName);
                            // For lookup columns a zero id gives null; otherwise "id" returns the
                            // id itself, "c" the code, "d" the description, and any other return
                            // field null.
                            if (curId > 0) {
                                if (returnField.equals("id")) {
                                    return curId + "";
                                } else {
                                    StLookupDto dto = StLookupLib.getDto(defPattern, curId);
                                    if (dto != null) {
                                        if (returnField.equals("c")) {
                                            return dto.getCode();
                                        } else if (returnField.equals("d")) {
                                            List<FormatCond> appendConds = new ArrayList<>();
                                            appendConds.add(ErpQueryUtil.simpleCond("id", "=", curId + ""));
                                            List<String> extraFieldList = new ArrayList<>();
                                            extraFieldList.add("desc");
                                            // The description is re-queried so a language-specific
                                            // desc__lang column is preferred when present; an
                                            // empty result falls back to the cached entry's
                                            // description.
                                            SqlTable result = ErpQueryUtil.searchWsData(defPattern, extraFieldList, appendConds);
                                            if (result != null && result.size() > 0) {
                                                if (result.isFieldExist("desc__lang")) {
                                                    return result.getValueStr(1, "desc__lang");
                                                } else {
                                                    return result.getString(1, "desc");
                                                }
                                            } else {
                                                return dto.getDesc();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

}
