/*
 * Runs the dialog that gathers the options for turning a prospect record into a customer.
 * `initialized` reads the prospect entity and a JSON parameter object from the dialog controller.
 * It then sets the view variables that the page and the confirm step rely on: `curId`,
 * `isGenCode`, `genCodeAvailable`, `dataGuardAvailable` and `needBeId`. `valueChange` handles
 * edits: the auto-code toggle, the choice of attribute set (which rebuilds `attTypeFieldsList`)
 * and picks of each attribute's value, while `lookupParameter` narrows the lookups behind those
 * fields. On confirm, `actionPerformed` checks the required values, writes them into `paramObject`
 * and closes the dialog with OK only when every check passes.
 */
package com.zaldator.erp.crm.bean.view.dialog;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.restful.base.WsType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.entity.AttTypeField;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfAttributeUtil;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.ModuleUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import org.apache.http.HttpResponse;

@ManagedBean(name = "prospectToCus")
@ViewScoped
public class ProspectToCus extends ViewBean implements DialogViewListener {

    private static final long serialVersionUID = 1L;

    /**
     * The prospect record handed in as the "entity" parameter; row 1 of its main data supplies
     * `curId`, `useAccess`, `udfATattSetId` and the starting attribute values.
     */
    private SqlEntity entity;

    /**
     * Object received as the "paramObject" parameter; confirm puts `cusCode`, `isGenCode`,
     * `isCopyDataGuard`, `curId`, `beId`, `attSetValue` and `attTypeFieldsList` into it.
     */
    private JSONObject paramObject;

    /**
     * Lookup-type attribute fields of the chosen attribute set, rebuilt by
     * `updateAttributeSetColumns`; `valueChange` writes the picked value ids into them.
     */
    private List<AttTypeField> attTypeFieldsList = new ArrayList<>();
    /**
     * Field names from the last rebuild, passed to `getAttributeValueCond` when an attribute value
     * lookup is narrowed.
     */
    private List<String> curAttTypeListCol = new ArrayList<>();

    protected void initialized() {
        entity = (SqlEntity) getController().getParam("entity");
        paramObject = (JSONObject) getController().getParam("paramObject");

        // Seeds `curId` from the prospect; confirm treats a missing or zero `curId` as a required
        // field left empty.
        getController().setVariable("curId", entity.getMainData().getLong(1, "curId"));

        //check if autoGenCode is on
        WsParameter autoGenCodeParam = WsLib.createWsParam("autoGenCode/getInfoId/cus", WsType.get);
        // Asks the web service for the id of the auto-code setup for "cus"; on a response that is
        // not OK, `autoGenCodeInfo` stays null and `genCodeAvailable` stays false.
        HttpResponse response = WsLib.callWs(autoGenCodeParam);
        // Must be set before confirm, which casts `isGenCode` straight to boolean.
        getController().setVariable("isGenCode", false);
        SqlTable autoGenCodeInfo = null;
        if (WsLib.isResponseOK(response)) {
            String genCodeId = WsLib.resolveResponse(response);
            List<FormatCond> appendConds = new ArrayList<>();
            appendConds.add(ErpQueryUtil.simpleCond("id", "=", genCodeId));
            List<String> extraFields = new ArrayList<>();
            extraFields.add("useAutoGen");
            // Looks up the autoGenCode record with that id, with `useAutoGen` requested as an
            // extra field.
            autoGenCodeInfo = ErpQueryUtil.searchWsData("autoGenCode", extraFields, appendConds);
        }
        getController().setVariable("genCodeAvailable", false);
        if (autoGenCodeInfo != null && autoGenCodeInfo.getBoolean(1, "useAutoGen")) {
            getController().setVariable("genCodeAvailable", true);
        }
        //check if dataGuard is available
        if (entity.getMainData().getBoolean(1, "useAccess")) {
            if (ModuleUtil.getAccessControl("prospect").isUseAccess() && ModuleUtil.getAccessControl("cus").isUseAccess()) {
                getController().setVariable("dataGuardAvailable", true);
            } else {
                getController().setVariable("dataGuardAvailable", false);
            }
        } else {
            getController().setVariable("dataGuardAvailable", false);
        }
        // `needBeId` is true only when prospects are not BE-separate but customers are. For
        // example, prospect shared and cus separate gives true, while both separate gives false.
        // When true, confirm demands a non-zero `beId`.
        if (!MacUtil.isBESeparate("prospect") && MacUtil.isBESeparate("cus")) {
            getController().setVariable("needBeId", true);
        } else {
            getController().setVariable("needBeId", false);
        }
    }

    private DialogController getController() {
        return (DialogController) this.controller;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();
        String compId = component.getId();
        // Comparing `String.valueOf` of the new value matches both a Boolean true and the string
        // "true". Clearing `cusCode` stops confirm from sending a typed code alongside
        // auto-generation, and the header is refreshed either way.
        if (vce.getComponent().getId().equals("isAutoGenCusCode")) {
            if ("true".equals(String.valueOf(vce.getNewValue()))) {
                getController().setVariable("cusCode", null);
            }
            WebUtil.update(new String[]{"header"});
        }

        //select attributeset
        if (getEntity() != null) {
            if ((getEntity().getMainTableName() + "_toCusAttSetId").equals(compId)) {
                // A pick in its lookup sets the variable of the field's id; confirm reads attSetValue.
                getController().setVariable("attSetValue", ConvertLib.toLong(vce.getNewValue()));
                // Attribute fields are rebuilt for the customer module, whatever the prospect's
                // own table name is.
                updateAttributeSet("cus", ConvertLib.toLong(vce.getNewValue()));
            } else if ("module_useAccess".equals(compId)) {
                WebUtil.update(new String[]{"fpUdfAttControl"});
            } else if (compId.startsWith("udfAttField_")) {
                // The row variable of the repeated component gives the attribute field. Its value
                // is the customer's, which the copy reads from the field (the prospect's own
                // record keeps its values).
                // A pick in a field's lookup ("...") names the field: udfAttField_ and its field name.
                AttTypeField attTypeField = (AttTypeField) FacesUtil.getInteratorVar(vce.getComponent());
                // Fallback when the component gives no row variable: the first field whose
                // `udfAttField_` id matches is taken, because the null check stops later matches.
                for (AttTypeField field : attTypeFieldsList) {
                    if (attTypeField == null && compId.equals("udfAttField_" + field.getFieldName())) {
                        attTypeField = field;
                    }
                }
                attTypeField.setFieldValue(ConvertLib.toLong(vce.getNewValue()));
                // Caches the chosen value's lookup entry under `attValue_<fieldName>` so the field
                // can show the pick.
                StLookupLib.cacheDto("attValue_" + attTypeField.getFieldName(), StLookupLib.getDto("attValue", attTypeField.getFieldValue()));
            }
        }
    }

    /**
     * Handles the closing of `attSetChangeConflictDialog`. NO clears each field listed in
     * `diffTable` to 0 and then rebuilds the fields, YES rebuilds without clearing, and any other
     * status restores `oldAttSetId` into `udfATattSetId`.
     */
    public void dialogCallback(ViewActionEvent vae) {
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("attSetChangeConflictDialog".equals(dialogName)) {
            if (DialogObject.DialogStatus.NO.equals(dialog.getCloseStatus())) {
                @SuppressWarnings("unchecked")
                Map<String, Object> params = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable diffTable = (SqlTable) params.get("diffTable");

                if (diffTable != null && diffTable.size() > 0) {
                    // SqlTable rows are 1-based, so the loop runs from 1 to `size()`.
                    for (int i = 1; i <= diffTable.size(); i++) {
                        String fieldName = diffTable.getString(i, "fieldName");

                        //clear lookup values
                        getMainData().setValue(1, fieldName, 0);
                    }
                }

                updateAttributeSet(getEntity().getMainTableName(), getMainData().getLong(1, "udfATattSetId"));
            } else if (DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {
                updateAttributeSet(getEntity().getMainTableName(), getMainData().getLong(1, "udfATattSetId"));
            } else {

                getMainData().setValue(1, "udfATattSetId", ConvertLib.toLong(controller.getVariable("oldAttSetId")));
                WebUtil.update(new String[]{"cus_udfATattSetId"});
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String actionCommand = vae.getActionCommand();
        if ("confirm".equals(actionCommand)) {
            // `isPass` collects every check, but a message is shown only while it is still true,
            // so the user sees just the first missing field. Example: an empty `cusCode` with
            // `isGenCode` false and `curId` 0 gives one message and the dialog stays open.
            boolean isPass = true;
            // An empty code is accepted only when `isGenCode` is true.
            if (getController().getVariable("cusCode") != null && !getController().getVariable("cusCode").toString().equals("")) {
                paramObject.put("cusCode", getController().getVariable("cusCode").toString());
            } else if (!(boolean) getController().getVariable("isGenCode")) {
                WebUtil.showMessage(CawGlobal.getMess("msg.requiredFieldMiss"));
                isPass = false;
            }

            if (getController().getVariable("isGenCode") != null) {
                paramObject.put("isGenCode", Boolean.parseBoolean(getController().getVariable("isGenCode").toString()));
            }

            if (getController().getVariable("isCopyDataGuard") != null) {
                paramObject.put("isCopyDataGuard", Boolean.parseBoolean(getController().getVariable("isCopyDataGuard").toString()));
            }

            // A `curId` of 0 counts as missing.
            if (getController().getVariable("curId") != null && (long)getController().getVariable("curId") != 0) {
                paramObject.put("curId", Long.parseLong(getController().getVariable("curId").toString()));
            } else {
                if (isPass) {
                    WebUtil.showMessage(CawGlobal.getMess("msg.requiredFieldMiss"));
                }
                isPass = false;
            }

            // `beId` is required only when `needBeId` is true; otherwise a missing one is simply
            // not sent.
            if (getController().getVariable("beId") != null && (long)getController().getVariable("beId") != 0) {
                paramObject.put("beId", Long.parseLong(getController().getVariable("beId").toString()));
            } else if ((boolean)getController().getVariable("needBeId")) {
                if (isPass) {
                    WebUtil.showMessage(CawGlobal.getMess("msg.requiredFieldMiss"));
                }
                isPass = false;
            }

            // Defaults to 0L so `attSetValue` is always present, even when no set was chosen.
            paramObject.put("attSetValue", 0L);
            if (getController().getVariable("attSetValue") != null) {
                paramObject.put("attSetValue", Long.parseLong(getController().getVariable("attSetValue").toString()));
            }

            // The field list is added only when the chosen set produced at least one lookup field.
            if (attTypeFieldsList.size() > 0) {

                paramObject.put("attTypeFieldsList", attTypeFieldsList);
            }

            // Results travel in `paramObject`, so the dialog closes with a null return value.
            if (isPass) {
                ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, null);
            }
            return;
        }

        if ("cancel".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
        }
    }

    /**
     * Runs before a lookup searches. Attribute value lookups typed `attValue_udfAT<code>` are
     * switched to the plain `attValue` search and filtered by the chosen set, that code, module
     * "cus", the current field values and `curAttTypeListCol`. For example, type
     * "attValue_udfATK1" gives code "K1".
     */
    public void lookupParameter(LookupDecorateEvent event) {

        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();

        String lookupType = event.getLookupAction().getLookupType();
        String compId = event.getComponentId();

        if (getEntity() != null) {
            if (lookupType.startsWith("attValue_")) {
                String curAttTypePrefix = "attValue_udfAT";
                if (lookupType.startsWith(curAttTypePrefix)) {
                    String attTypeCode = lookupType.substring(curAttTypePrefix.length());
                    event.getLookupAction().setLookupType("attValue");
                    appendConds.addAll(UdfAttributeUtil.getAttributeValueCond(ConvertLib.toLong(getController().getVariable("attSetValue")), attTypeCode, "cus", UdfAttributeUtil.getAttTypeFieldValues(attTypeFieldsList), curAttTypeListCol));
                    param.setStSearch("attValue");
                }
            }
        }

        if (getEntity() != null) {
            // Attribute set choices are limited to sets of the "cus" module.
            if ("prospect_toCusAttSetId".equals(compId)) {
                appendConds.add(ErpQueryUtil.simpleCond("appModule", "=", "cus"));
            }
        }
    }

    public SqlEntity getEntity() {
        return entity;
    }

    public void setEntity(SqlEntity entity) {
        this.entity = entity;
    }

    /**
     * Closing is never vetoed.
     */
    public boolean beforeClose(DialogObject returnObject) {
        return true;
    }

    /**
     * Returns null when no entity was given, so callers must check before use.
     */
    private SqlTable getMainData() {
        if (getEntity() != null) {
            return getEntity().getMainData();
        }
        return null;
    }

    private void updateAttributeSet(String mainTableName, long attSetId) {
        updateAttributeSetColumns(mainTableName, attSetId);
    }

    /**
     * Rebuilds `attTypeFieldsList` from the set's attribute types, keeping only lookup columns and
     * taking each starting value from the prospect row. It then replaces `curAttTypeListCol` with
     * the new names, stores the list as a view variable and refreshes `fpAttTypeFields`. Attribute
     * set id 0 or a set with no types leaves the list empty.
     */
    private void updateAttributeSetColumns(String mainTableName, long attSetId) {

        SqlTable attTypes = UdfAttributeUtil.getAttTypesByAttSetId(attSetId);
        attTypeFieldsList.clear();
        if (attTypes != null && attTypes.size() > 0) {
            for (int i = 1; i <= attTypes.size(); i++) {
                String attTypeCode = attTypes.getString(i, "attSetFooter.attTypeId.attType.code");
                // The fields take attribute values (the lookups of attValue_udfAT<code>); a type of another column
                // type, a generated text say, gets none, so that the copy writes no value's id into its column.
                if (!"lookup".equals(attTypes.getString(i, "attSetFooter.attTypeId.attType.colType"))) {
                    continue;
                }

                String fieldName = MacUtil.getUDFAttFieldName(attTypeCode);

                // The description comes from the message code when `atttype` descriptions use
                // i18n, otherwise from the row's `desc`.
                boolean useI18n = MessLib.isUseI18n("atttype", "desc");
                String attTypeDesc = useI18n ? UdfAttributeUtil.getMessCode(attTypeCode)
                        : attTypes.getString(i, "attSetFooter.attTypeId.attType.desc");
                boolean required = attTypes.getBoolean(i, "required");

                // The 1-based row index `i` is passed as the first argument, so positions follow
                // the set's row order, gaps included for skipped types.
                AttTypeField attTypeField = new AttTypeField(i, fieldName, mainTableName, fieldName, attTypeDesc, required);

                // A type of the other side only has no field in the record copied, and no value to start from.
                if (getMainData() != null && getMainData().isFieldExist(fieldName)) {
                    long attTypeValue = getMainData().getLong(1, fieldName);
                    attTypeField.setFieldValue(attTypeValue);
                    // A zero value means no pick, so nothing is cached for it.
                    if (attTypeValue != 0) {
                        StLookupDto dto = StLookupLib.getDto("attValue", attTypeValue);
                        StLookupLib.cacheDto("attValue_" + fieldName, dto);
                    }
                }

                attTypeFieldsList.add(attTypeField);
            }
        }

        //check which previous columns are still present
        for (int i = 0; i < curAttTypeListCol.size(); i++) {
            boolean exists = false;
            for (int attTypeFieldsListCounter=0;attTypeFieldsListCounter<attTypeFieldsList.size();attTypeFieldsListCounter++) {
                AttTypeField attTypeField = attTypeFieldsList.get(attTypeFieldsListCounter);

                if (curAttTypeListCol.get(i).equals(attTypeField.getFieldName())) {
                    exists = true;
                    break;
                }
            }
            
        }

        // Replaced only after the list is rebuilt, so the names always match the list just built.
        curAttTypeListCol.clear();
        for (int attTypeFieldsListCounter=0;attTypeFieldsListCounter<attTypeFieldsList.size();attTypeFieldsListCounter++) {
            AttTypeField attTypeField = attTypeFieldsList.get(attTypeFieldsListCounter);
            curAttTypeListCol.add(attTypeField.getFieldName());
        }
        
        if (controller != null) {
            // The list is stored as a view variable for the page, cast to Serializable to suit
            // `setVariable`.
            controller.setVariable("attTypeFieldsList", (Serializable) attTypeFieldsList);
        }

        WebUtil.update(new String[]{"fpAttTypeFields"});
    }

}
