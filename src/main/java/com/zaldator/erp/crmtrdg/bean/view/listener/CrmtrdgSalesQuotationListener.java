/*
 * Handles a sales quotation header whose customer and prospect exclude each other: a non-zero id
 * in either makes the other field read-only, and the isCusIdEmpty/isProspectIdEmpty controller
 * variables track the state. Picking a prospect copies its staff, department and currency and
 * loads its default contact. Changing the contact refreshes the position from the prospect's or
 * the customer's contacts. The manId lookup switches between the prospectMan and salesMan searches
 * to match whichever party is set.
 */
package com.zaldator.erp.crmtrdg.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;

public class CrmtrdgSalesQuotationListener extends MacModuleRecordViewListener {
    /**
     * Returning true lets every action go ahead.
     */
    public boolean beforeAction(ModuleAction action) {
        return true;
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // A new record starts with both parties empty and both fields editable; prepareData then
        // recomputes the flags from the data.
        getController().setVariable("isCusIdEmpty", true);
        getController().setVariable("isProspectIdEmpty", true);
        WebUtil.setReadonly(false, getMTName() + "_prospectId");
        WebUtil.setReadonly(false, getMTName() + "_cusId");
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // prepareData runs here only if the action's status parameter converts to true; a missing
        // parameter defaults to false.
        if (ConvertLib.toBoolean(action.getDataOrDefault(ModuleAction.ActionParam.status, false))){
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    private void prepareData(ModuleAction action){
        // The customer is tested first here, unlike the rest of this class. If neither id is set,
        // manPattern keeps its earlier value.
        if(!isCusIdEmpty()){
            getController().setVariable("manPattern", "salesMan");
        }else if(!isProspectIdEmpty()){
            getController().setVariable("manPattern", "prospectMan");
        }
        // Each id decides the other field's lock on its own, so if both are non-zero, both fields
        // end up read-only.
        if (getMainData().getLong(1, "prospectId") == 0) {
            getController().setVariable("isProspectIdEmpty", true);
            WebUtil.setReadonly(false, getMTName() + "_cusId");
        } else {
            getController().setVariable("isProspectIdEmpty", false);
            WebUtil.setReadonly(true, getMTName() + "_cusId");
        }
        if (getMainData().getLong(1, "cusId") == 0) {
            getController().setVariable("isCusIdEmpty", true);
            WebUtil.setReadonly(false, getMTName() + "_prospectId");
        } else {
            getController().setVariable("isCusIdEmpty", false);
            WebUtil.setReadonly(true, getMTName() + "_prospectId");
        }

        WebUtil.update(getMTName() + "_prospectId");
        WebUtil.update(getMTName() + "_cusId");
    }

    public void valueChange(ValueChangeEvent vce) {
        UIComponent component = vce.getComponent();
        String compId = component.getId();

        if ((getMTName() + "_prospectId").equals(compId)) {
            // parseLong throws if the new value is not numeric.
            if(Long.parseLong(vce.getNewValue().toString()) == 0){
                getController().setVariable("isProspectIdEmpty", true);
                WebUtil.setReadonly(false, getMTName() + "_cusId");
                List<FormatCond> appendConds = new ArrayList<>();
                // The query is built from the prospectId currently in main data and asks for the
                // default contact.
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "prospectId") + ""));
                appendConds.add(ErpQueryUtil.simpleCond("default", "=", "1"));
                SqlTable contact = ErpQueryUtil.searchWsData("prospectMan", null, appendConds, true);
                // An empty result resets manId and position. A null result leaves them as they
                // were.
                if(contact != null && contact.size() == 0){
                    getMainData().setLong(1, "manId", 0);
                    getMainData().setString(1, "position", "");
                        MacBeanUtil.setI18nTextFieldValue(getMainData(), contact,
                                "cust", "mainqu", "position");
                }
                WebUtil.update(getMTName() + "_manId", getMTName() + "_position");
            }else{
                List<FormatCond> conds = new ArrayList<>();
                conds.add(MacUtil.simpleCond("id", "=", getMainData().getLong(1, "prospectId")+""));
                List<String> extraFields = new ArrayList<>();
                extraFields.add("staffId");
                extraFields.add("curId");
                // Staff and currency are copied only when exactly one prospect row comes back.
                SqlTable prospect = ErpQueryUtil.searchWsData("prospect", extraFields, conds, true);
                if(prospect != null && prospect.size() == 1){
                    long staffId = prospect.getLong(1, "staffId");
                    // A staffId of 0 leaves the quotation's staff and department unchanged.
                    if(staffId != 0){
                        getMainData().setLong(1, "staffId", staffId);
                        SqlTable staffInfo = ErpQueryUtil.searchData("staffInfo", prospect.getLong(1, "staffId"));
                        if(staffInfo != null && staffInfo.size() > 0){
                            // This prefix is used both to show the department lookup and to read
                            // its id, as "staffInfo.dept.dept.id".
                            String deptName = "staffInfo" + ".dept" + ".dept.";
                            setLookupShow(false, "cnDept", staffInfo, 1, deptName);
                            getMainData().setValue(1, "cnDeptId", staffInfo.getLong(1, deptName+"id"));
                            WebUtil.update("mainqu_cnDeptId");
                        }
                    }
                    // The currency is copied even when it is 0. The exchange rate and currency
                    // symbol are then recomputed from the new curId.
                    getMainData().setLong(1, "curId", prospect.getLong(1, "curId"));
                    setRateField();
                    setCurSym();
                    WebUtil.update(getMTName() + "_curId", getMTName() + "_staffId");
                }

                // Loads the default contact for the prospect before the customer field is locked.
                load_position();

                getController().setVariable("isProspectIdEmpty", false);
                WebUtil.setReadonly(true, getMTName() + "_cusId");
            }
            WebUtil.update(getMTName() + "_prospectId");
            WebUtil.update(getMTName() + "_cusId");
        } else if ((getMTName() + "_cusId").equals(compId)) {
            // Clearing the customer unlocks prospectId; setting one locks it. In both cases the
            // default contact is reloaded.
            if(Long.parseLong(vce.getNewValue().toString()) == 0){
                getController().setVariable("isCusIdEmpty", true);
                WebUtil.setReadonly(false, getMTName() + "_prospectId");
            }else{
                getController().setVariable("isCusIdEmpty", false);
                WebUtil.setReadonly(true, getMTName() + "_prospectId");
            }

            load_position();
            WebUtil.update(getMTName() + "_prospectId", getMTName() + "_cusId");
        } else if ((getMTName() + "_manId").equals(compId)) {
            // The new contact's position is looked up using the set party's id as hId and manId as
            // id, with the prospect taking precedence. No match blanks the position; if neither
            // party is set, the position is left alone.
            if(!isProspectIdEmpty()){
                List<FormatCond> appendConds = new ArrayList<>();
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "prospectId") + ""));
                appendConds.add(ErpQueryUtil.simpleCond("id", "=", getMainData().getLong(1, "manId") + ""));
                SqlTable contact = ErpQueryUtil.searchWsData("prospectMan", null, appendConds, true);
                if(contact != null && contact.size() > 0){
                    getMainData().setString(1, "position", contact.getString(1, "position"));
                    MacBeanUtil.setI18nTextFieldValue(getMainData(), contact,
                            "cust", "mainqu", "position");
                }else{
                    getMainData().setString(1, "position", "");
                }
            }else if(!isCusIdEmpty()) {
                List<FormatCond> appendConds = new ArrayList<>();
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
                appendConds.add(ErpQueryUtil.simpleCond("id", "=", getMainData().getLong(1, "manId") + ""));
                SqlTable contact = ErpQueryUtil.searchWsData("salesMan", null, appendConds, true);
                if(contact != null && contact.size() > 0){
                    getMainData().setString(1, "position", contact.getString(1, "position"));
                    MacBeanUtil.setI18nTextFieldValue(getMainData(), contact,
                            "cust", "mainqu", "position");
                }else{
                    getMainData().setString(1, "position", "");
                }
            }
            WebUtil.update(getMTName() + "_position");
        }
    }

    @Override
    public String getMTName() {
        // With no entity, an empty prefix is returned, so component ids become, for example,
        // "_cusId".
        if (getEntity() == null) {
            return "";
        }
        return getEntity().getMainTableName();
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String compId = event.getComponentId();
        // Makes sure a condition list exists before anything is added to it.
        if(appendConds == null){
            appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }

        if ("mainqu_prospectId".equals(compId)) {
            // Prospect lookups skip the approval check and exclude prospects whose expired flag is
            // 1.
            param.setCheckApv(false);
            appendConds.add(ErpQueryUtil.simpleCond("expired", "!=", "1"));
        } else if ("mainqu_manId".equals(compId)) {
            if(!isProspectIdEmpty()){
                event.getLookupAction().setLookupType("prospectMan");
                param.setStSearch("prospectMan");
                param.setFormat(null);
                // A fresh list replaces any inherited conditions, so only the hId filter applies.
                // The salesMan branch keeps the existing conditions and adds none.
                appendConds = ListLib.newList();
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "prospectId") + ""));
                param.setAppendConds(appendConds);
            }else if(!isCusIdEmpty()) {
                event.getLookupAction().setLookupType("salesMan");
                param.setStSearch("salesMan");
                param.setFormat(null);
            }
        }
    }

    /**
     * A cusId of 0 counts as no customer.
     */
    public boolean isCusIdEmpty(){
        if(getMainData().getLong(1, "cusId") == 0){
            return true;
        }
        return false;
    }

    /**
     * A prospectId of 0 counts as no prospect.
     */
    public boolean isProspectIdEmpty() {
        if (getMainData().getLong(1, "prospectId") == 0) {
            return true;
        }
        return false;
    }

    /**
     * Loads the default contact (default = 1) of the prospect, or of the customer if no prospect
     * is set, taking the first row returned. When none is found, the prospect branch resets manId
     * to 0 while the customer branch keeps manId and blanks only the position.
     */
    public void load_position() {
        if(!isProspectIdEmpty()){
            List<FormatCond> appendConds = new ArrayList<>();
            appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "prospectId") + ""));
            appendConds.add(ErpQueryUtil.simpleCond("default", "=", "1"));
            SqlTable contact = ErpQueryUtil.searchWsData("prospectMan", null, appendConds, true);
            if(contact != null && contact.size() > 0){
                getController().setVariable("manPattern", "prospectMan");
                // Fills the manId lookup display from the contact's id, code and man columns.
                setLookupShow(true, "prospectMan", contact, 1, "",
                        new String[]{"id", "code", "man"});
                getMainData().setLong(1, "manId", contact.getLong(1, "id"));
                getMainData().setString(1, "position", contact.getString(1, "position"));
                MacBeanUtil.setI18nTextFieldValue(getMainData(), contact,
                        "cust", "mainqu", "position");
            } else {
                getMainData().setLong(1, "manId", 0);
                getMainData().setString(1, "position", "");
                MacBeanUtil.setI18nTextFieldValue(getMainData(), contact,
                        "cust", "mainqu", "position");
            }
        } else if(!isCusIdEmpty()){
            List<FormatCond> appendConds = new ArrayList<>();
            appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
            appendConds.add(ErpQueryUtil.simpleCond("default", "=", "1"));
            SqlTable contact = ErpQueryUtil.searchWsData("salesMan", null, appendConds, true);
            if(contact != null && contact.size() > 0){
                getController().setVariable("manPattern", "salesMan");
                setLookupShow(true, "salesMan", contact, 1, "",
                        new String[]{"id", "code", "man"});
                getMainData().setLong(1, "manId", contact.getLong(1, "id"));
                getMainData().setString(1, "position", contact.getString(1, "position"));
                MacBeanUtil.setI18nTextFieldValue(getMainData(), contact,
                        "cust", "mainqu", "position");
            } else {
                getMainData().setString(1, "position", "");
            }
        }
        WebUtil.update(getMTName() + "_manId", getMTName() + "_position");
    }

    public void setCurSym(){
        MacWebUtil.setCurSym(getMainData().getLong(1, "curId"));
    }

    /**
     * Default chain: curId and tDate feed the "rate" field with component id "<mainTable>_rate",
     * converted against the domestic currency.
     */
    public void setRateField() {
        setRateField("curId", "tDate");
    }

    public void setRateField(String curFieldName, String dateField) {
        setRateField(curFieldName, "rate", getMTName() + "_rate", dateField);
    }

    public void setRateField(String curFieldName, String rateFieldName, String rateFieldId, String dateField) {
        MacBeanUtil.setRateField(getMainData(), getDomCurId(), curFieldName, rateFieldName, rateFieldId, dateField);
    }
}
