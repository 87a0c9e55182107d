/*
 * Runs the dialog that collects the settings for turning a customer record into a prospect: a
 * prospect code or auto generation, curId, beId, whether to copy data guard, an attribute set and
 * its attribute values. initialized reads the entity and paramObject dialog params and sets the
 * view flags genCodeAvailable, dataGuardAvailable and needBeId from the autoGenCode web service,
 * module access control and business entity separation. Picking an attribute set rebuilds
 * attTypeFieldsList through updateAttributeSetColumns, and lookupParameter then uses that list to
 * narrow each attribute value lookup. On confirm the collected values are put into paramObject in
 * place, and the dialog closes with OK only if every required value is present.
 */
package com.zaldator.erp.crm.bean.view.dialog;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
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

@ManagedBean(name = "cusToProspect")
@ViewScoped
public class CusToProspect extends ViewBean implements DialogViewListener {
    private static final long serialVersionUID = 1L;
    private SqlEntity entity;
    /**
     * Received as a dialog param and written to in place on confirm; closeDialog is given a null
     * result, so these put calls are the dialog's only output.
     */
    private JSONObject paramObject;
    /**
     * Rebuilt by updateAttributeSetColumns whenever the set changes, with one AttTypeField per
     * lookup-type attribute; valueChange edits the values in place, and confirm sends the list
     * when it is not empty.
     */
    private List<AttTypeField> attTypeFieldsList = new ArrayList<>();
    /**
     * Field names of attTypeFieldsList as of the last rebuild, passed to getAttributeValueCond
     * when value lookups are narrowed.
     */
    private List<String> curAttTypeListCol = new ArrayList<>();

    @Override
    protected void initialized() {
        // entity must be supplied, since row 1 of its main data is read right below.
        entity = (SqlEntity) getController().getParam("entity");
        paramObject = (JSONObject) getController().getParam("paramObject");
        getController().setVariable("prospectId",entity.getMainData().getLong(1,"prospectId"));
        // Asks the autoGenCode service for the id of the prospect code rule; if the call fails
        // autoGenCodeInfo stays null and genCodeAvailable stays false.
        WsParameter wsParameter = WsLib.createWsParam("autoGenCode/getInfoId/prospect", WsType.get);
        HttpResponse httpResponse = WsLib.callWs(wsParameter);
        // isGenCode starts false, so confirm demands a typed prospectCode until the view sets it
        // true.
        getController().setVariable("isGenCode",false);
        SqlTable autoGenCodeInfo = null;
        if(WsLib.isResponseOK(httpResponse)){
            String genCodeId = WsLib.resolveResponse(httpResponse);
            List<FormatCond> appendConds = new ArrayList<>();
            appendConds.add(ErpQueryUtil.simpleCond("id", "=", genCodeId));
            List<String> extraFields = new ArrayList<>();
            extraFields.add("useAutoGen");
            autoGenCodeInfo = ErpQueryUtil.searchWsData("autoGenCode", extraFields, appendConds);
        }
        getController().setVariable("genCodeAvailable",false);
        // Generation is offered only when the rule is found and its useAutoGen is set.
        if(autoGenCodeInfo != null && autoGenCodeInfo.getBoolean(1,"useAutoGen")){
            getController().setVariable("genCodeAvailable",true);
        }
        // Copying data guard is offered only when the customer uses access control and both the
        // prospect and cus modules have it on; for example, cus on and prospect off gives false.
        if(entity.getMainData().getBoolean(1,"useAccess") ){
            if(ModuleUtil.getAccessControl("prospect").isUseAccess() && ModuleUtil.getAccessControl("cus").isUseAccess()){
                getController().setVariable("dataGuardAvailable", true);
            }else{
                getController().setVariable("dataGuardAvailable", false);
            }
        }else{
            getController().setVariable("dataGuardAvailable", false);
        }
        // A business entity must be picked only when customers are not separated by business
        // entity but prospects are; confirm then rejects an absent or zero beId.
        if(!MacUtil.isBESeparate("cus") && MacUtil.isBESeparate("prospect")){
            getController().setVariable("needBeId",true);
        }else{
            getController().setVariable("needBeId",false);
        }
    }

    private DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String compId = component.getId();
        // Turning auto generation on clears any typed code, so confirm sends no prospectCode; the
        // value is compared through String.valueOf, so Boolean true and the string "true" both
        // match. The header is redrawn in either case.
        if(vce.getComponent().getId().equals("isAutoGenProspectCode")){
            if("true".equals(String.valueOf(vce.getNewValue()))){
                getController().setVariable("prospectCode", null);
            }
            WebUtil.update(new String[] {  "header" });
        }

        if(getEntity() != null){
            if((getEntity().getMainTableName()+"_toProspectAttSetId").equals(compId)){
                // A pick in its lookup sets the variable of the field's id; confirm reads attSetValue.
                getController().setVariable("attSetValue", ConvertLib.toLong(vce.getNewValue()));
                // Rebuilds the attribute fields for the picked set under the table name prospect.
                updateAttributeSet("prospect", ConvertLib.toLong(vce.getNewValue()));
            }else if("module_useAccess".equals(compId)){
                // Redraws the attribute control panel when the access toggle changes.
                WebUtil.update(new String[]{"fpUdfAttControl"});
            }else if (compId.startsWith("udfAttField_")) {
                // Dynamic attribute fields repeat over attTypeFieldsList. The iterator variable
                // tells which AttTypeField was edited; the value is the prospect's, which the copy
                // reads from the field (the customer's own record keeps its values).
                // A pick in a field's lookup ("...") names the field: udfAttField_ and its field name.
                AttTypeField attTypeField = (AttTypeField) FacesUtil.getInteratorVar(vce.getComponent());
                // With no iterator variable, the field whose name follows udfAttField_ in the
                // component id is used instead.
                for (AttTypeField field : attTypeFieldsList) {
                    if (attTypeField == null && compId.equals("udfAttField_" + field.getFieldName())) {
                        attTypeField = field;
                    }
                }
                // Stores the picked value id and caches its lookup DTO under attValue_ plus the
                // field name, so the field can show the pick.
                attTypeField.setFieldValue(ConvertLib.toLong(vce.getNewValue()));
                StLookupLib.cacheDto("attValue_" + attTypeField.getFieldName(), StLookupLib.getDto("attValue", attTypeField.getFieldValue()));
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        CawDialog dialog = (CawDialog)vae.getSource();
        String dialogName = dialog.getDialogName();
        // Handles the conflict dialog of a set change: NO zeroes each field named in diffTable and
        // then rebuilds, YES rebuilds and keeps the values, and any other close puts back the id
        // saved in oldAttSetId and redraws the set field.
        if("attSetChangeConflictDialog".equals(dialogName)){
            if(DialogObject.DialogStatus.NO.equals(dialog.getCloseStatus())){
                Map<String, Object> params = (Map<String, Object>)dialog.getReturn().getResult();
                SqlTable diffTable = (SqlTable)params.get("diffTable");
                if(diffTable != null && diffTable.size() > 0){
                    // SqlTable rows are 1-based, so the loop runs from 1 to size.
                    for(int i = 1; i <= diffTable.size(); i++){
                        String fieldName = diffTable.getString(i, "fieldName");
                        getMainData().setValue(1, fieldName, 0);
                    }
                }
                updateAttributeSet(getEntity().getMainTableName(), getMainData().getLong(1, "udfATattSetId"));
            }else if(DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())){
                updateAttributeSet(getEntity().getMainTableName(), getMainData().getLong(1, "udfATattSetId"));
            }else{
                getMainData().setValue(1, "udfATattSetId", ConvertLib.toLong(controller.getVariable("oldAttSetId")));
                WebUtil.update(new String[]{"prospect_udfATattSetId"});
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String actionCommand = vae.getActionCommand();
        // Required values are checked in turn; the first one missing shows msg.requiredFieldMiss
        // and later ones only clear isPass, so at most one message appears.
        if ("confirm".equals(actionCommand)) {
            boolean isPass = true;
            // A non-blank prospectCode is always sent; a blank one passes only when isGenCode is
            // true.
            if(getController().getVariable("prospectCode") != null && !StringLib.isEmpty(ConvertLib.toString(getController().getVariable("prospectCode")))){
                paramObject.put("prospectCode", ConvertLib.toString(getController().getVariable("prospectCode")));
            }else{
                if(!(Boolean)getController().getVariable("isGenCode")){
                    WebUtil.showMessage(CawGlobal.getMess("msg.requiredFieldMiss"));
                    isPass = false;
                }
            }
            if(getController().getVariable("isGenCode") != null){
                paramObject.put("isGenCode", Boolean.parseBoolean(getController().getVariable("isGenCode").toString()));
            }
            if(getController().getVariable("isCopyDataGuard") != null){
                paramObject.put("isCopyDataGuard", Boolean.parseBoolean(getController().getVariable("isCopyDataGuard").toString()));
            }


            // curId must be present and non-zero; the test goes through ConvertLib.toLong and the
            // sent value through Long.parseLong of its text.
            if(getController().getVariable("curId") != null && ConvertLib.toLong(getController().getVariable("curId")) != 0){
                paramObject.put("curId", Long.parseLong(getController().getVariable("curId").toString()));
            }else{
                if(isPass) {
                    WebUtil.showMessage(CawGlobal.getMess("msg.requiredFieldMiss"));
                }
                isPass = false;
            }

            if(getController().getVariable("beId") != null && (Long)getController().getVariable("beId") != 0){
                paramObject.put("beId", Long.parseLong(getController().getVariable("beId").toString()));
            }else if((Boolean)getController().getVariable("needBeId")){
                if(isPass) {
                    WebUtil.showMessage(CawGlobal.getMess("msg.requiredFieldMiss"));
                }
                isPass = false;
            }
            // attSetValue defaults to 0L, so the key is present even when no set was picked.
            paramObject.put("attSetValue", 0L);
            if(getController().getVariable("attSetValue")!= null){
                paramObject.put("attSetValue", Long.parseLong(getController().getVariable("attSetValue").toString()));
            }

            // The list is sent only when the picked set has lookup-type attributes.
            if(attTypeFieldsList.size() > 0){
                paramObject.put("attTypeFieldsList", attTypeFieldsList);
            }

            // When a check fails the dialog stays open with the message shown, though values
            // already put stay in paramObject.
            if(isPass){
                ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, null);
            }

            return;
        }

        // Cancel closes without writing to paramObject.
        if ("cancel".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
            return;
        }

    }

    @Override
    @SuppressWarnings("unchecked")
    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String lookupType = event.getLookupAction().getLookupType();
        String compId = event.getComponentId();
        if (getEntity() != null && lookupType.startsWith("attValue_")) {
            String curAttTypePrefix = "attValue_udfAT";
            if (lookupType.startsWith(curAttTypePrefix)) {
                // For example, a lookup type of attValue_udfATCOLOR yields the code COLOR.
                String attTypeCode = lookupType.substring(curAttTypePrefix.length());
                event.getLookupAction().setLookupType("attValue");
                appendConds.addAll(UdfAttributeUtil.getAttributeValueCond(ConvertLib.toLong(getController().getVariable("attSetValue")), attTypeCode,
                        "prospect", UdfAttributeUtil.getAttTypeFieldValues(attTypeFieldsList), curAttTypeListCol));
                param.setStSearch("attValue");
            }
        }
        // The attribute set lookup lists only sets whose appModule is prospect.
        if (getEntity() != null && "cus_toProspectAttSetId".equals(compId)) {
            appendConds.add(ErpQueryUtil.simpleCond("appModule", "=", "prospect"));
        }

    }

    public SqlEntity getEntity() {
        return entity;
    }

    public void setEntity(SqlEntity entity) {
        this.entity = entity;
    }

    /**
     * Closing is never blocked.
     */
    public boolean beforeClose(DialogObject returnObject) {
        return true;
    }

    /**
     * Returns the entity's main data, or null when no entity is set.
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

    @SuppressWarnings("unchecked")
    private void updateAttributeSetColumns(String mainTableName, long attSetId) {
        // The list is cleared first, so a set with no types, or a null result, leaves it empty.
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
                // Descriptions come from message codes when i18n is on for the atttype desc,
                // otherwise from the set's own desc column.
                boolean useI18n = MessLib.isUseI18n("atttype", "desc");
                String attTypeDesc = useI18n ? UdfAttributeUtil.getMessCode(attTypeCode) : attTypes.getString(i,
                        "attSetFooter.attTypeId.attType.desc");
                boolean required = attTypes.getBoolean(i, "required");
                AttTypeField attTypeField = new AttTypeField(i, fieldName, mainTableName,
                        fieldName, attTypeDesc, required);
                // A type of the other side only has no field in the record copied, and no value to start from.
                if (getMainData() != null && getMainData().isFieldExist(fieldName)) {
                    long attTypeValue = getMainData().getLong(1, fieldName);
                    attTypeField.setFieldValue(attTypeValue);
                    // Zero means no value chosen, so nothing is cached.
                    if (attTypeValue != 0) {
                        StLookupDto dto = StLookupLib.getDto("attValue",
                                attTypeValue);
                        StLookupLib.cacheDto("attValue_" + fieldName, dto);
                    }
                }
                attTypeFieldsList.add(attTypeField);
            }
        }
        for (int i = 0; i < curAttTypeListCol.size(); i++) {
            boolean exists = false;
            for (int attTypeFieldsListCounter = 0; attTypeFieldsListCounter < attTypeFieldsList
                    .size(); attTypeFieldsListCounter++) {
                AttTypeField attTypeField = attTypeFieldsList
                        .get(attTypeFieldsListCounter);
                if (curAttTypeListCol.get(i).equals(
                        attTypeField.getFieldName())) {
                    exists = true;
                    break;
                }
            }
        }
        // Refilled from the new list so the next lookup narrowing sees the current field names.
        curAttTypeListCol.clear();
        for (int attTypeFieldsListCounter = 0; attTypeFieldsListCounter < attTypeFieldsList
                .size(); attTypeFieldsListCounter++) {
            AttTypeField attTypeField = attTypeFieldsList
                    .get(attTypeFieldsListCounter);
            curAttTypeListCol.add(attTypeField.getFieldName());
        }
        // Published as the view variable attTypeFieldsList for the page, then the fpAttTypeFields
        // panel is redrawn.
        if (controller != null) {
            controller.setVariable("attTypeFieldsList",
                    (Serializable) attTypeFieldsList);
        }
        WebUtil.update(new String[]{"fpAttTypeFields"});

    }

}
