/*
 * Keeps the opportunity form in step with its inProgress value. After create, read and refresh,
 * and after the user edits the inProgress field, it clears the fields that the chosen value
 * excludes and switches the soId lookup between editable-and-required and read-only. It also
 * copies the value into controller and listener variables and re-renders the hideHeader region.
 * For the soId and quId lookups, it narrows results to customers linked to the record's prospect,
 * or to the record's own customer when no prospect is set.
 */
package com.zaldator.erp.crmtrdg.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;

import java.util.List;

import javax.faces.component.UIComponent;

public class CrmtrdgBusinessOpportunityListener extends MacModuleRecordViewListener {
    /**
     * Returning true lets every action go ahead unchecked.
     */
    public boolean beforeAction(ModuleAction action) {
        return true;
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // All three lifecycle hooks run the same sequence, so a new, loaded or refreshed record
        // gets identical field states and variables.
        assignInProgress();
        assignVarInProgress();
        setInProgress();
        WebUtil.update("hideHeader");
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        assignInProgress();
        assignVarInProgress();
        setInProgress();
        WebUtil.update("hideHeader");
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        assignInProgress();
        assignVarInProgress();
        setInProgress();
        WebUtil.update("hideHeader");
    }

    public void valueChange(ValueChangeEvent vce) {
        UIComponent component = vce.getComponent();
        if((getMTName()+"_inProgress").equals(component.getId())){
            // Integer.parseInt throws NumberFormatException if the new value is not an integer
            // string. The two calls below read inProgress from main data row 1, not from this
            // variable.
            getController().setVariable("inProgress", Integer.parseInt(vce.getNewValue().toString()));
            assignInProgress();
            setInProgress();
            WebUtil.update("hideHeader");
        }
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String compId = event.getComponentId();

        if("maincrmopp_soId".equals(compId)){
            param.setStSearch("multiso");
            // With a prospect set, sales orders are limited to customers linked to it in
            // prospectlinkcus. For example, prospectId 42 adds the condition "exists(... hId =
            // 42)".
            if(getMainData().getLong(1, "prospectId") > 0){
                appendConds.add(ErpQueryUtil.simpleCond(
                        "exists(select 1 from prospectlinkcus" +
                                " where prospectlinkcus.cusId = #multiso#.cusId" +
                                " and prospectlinkcus.hId = " + getMainData().getLong(1, "prospectId") + ")"));
            } else {
                // With no prospect, only orders of the record's own customer match. cusId 0
                // produces the condition "cusId = 0".
                appendConds.add(ErpQueryUtil.simpleCond("#multiso#.cusId = "+getMainData().getLong(1, "cusId")));
            }
        }
        else if("maincrmopp_quId".equals(compId)){
            param.setStSearch("crmtrdgMultiqu");
            if(getMainData().getLong(1, "prospectId") > 0) {
                // A quotation matches if it belongs to the prospect directly, or if its customer
                // is linked to that prospect.
                appendConds.add(ErpQueryUtil.simpleCond(
                        "#crmtrdgMultiqu#.prospectId = " + getMainData().getLong(1, "prospectId") +
                                " or exists(select 1 from prospectlinkcus" +
                                " where prospectlinkcus.cusId = #crmtrdgMultiqu#.cusId" +
                                " and prospectlinkcus.hId = " + getMainData().getLong(1, "prospectId") + ")"));
            } else {
                // Without a prospect, two conditions are appended: the quotation must have a
                // customer, and that customer must be the record's cusId.
                appendConds.add(ErpQueryUtil.simpleCond("#crmtrdgMultiqu#.cusId != 0"));
                appendConds.add(ErpQueryUtil.simpleCond("#crmtrdgMultiqu#.cusId = "+getMainData().getLong(1, "cusId")));
            }
        }
    }

    /**
     * Publishes the stored inProgress to the controller as a long, whereas valueChange stores an
     * int parsed from the field.
     */
    private void assignVarInProgress(){
        SqlTable mainData = getEntity().getMainData();
        long inProgress = mainData.getLong(1, "inProgress");
        getController().setVariable("inProgress", inProgress);
        WebUtil.update("hideHeader");
    }

    /**
     * Exposes the same row-1 inProgress under two names: "<mainTable>_inProgress" on the
     * controller and "inProgress" on this listener.
     */
    public void setInProgress() {
        controller.setVariable(getMTName()+"_inProgress", getMainData().getInteger(1, "inProgress"));
        setVariable("inProgress", getMainData().getInteger(1, "inProgress"));
    }

    /**
     * Value 1 clears soId and locks it. Value 2 clears actionId, unlocks soId and sets the
     * fs-requiredMark style. Value 3 clears both and locks soId. Any other value changes nothing.
     */
    private void assignInProgress(){
        SqlTable mainData = getEntity().getMainData();
        int inProgress = mainData.getInteger(1, "inProgress");

        if(inProgress == 1){
            mainData.setValue(1, "soId", 0);
            // An empty style string removes the required marker from the soId/quId label.
            setVariable("setSOQURequired", "");
            WebUtil.setReadonly(true, "maincrmopp_soId");
        }else if(inProgress == 2){
            mainData.setValue(1, "actionId", 0);
            setVariable("setSOQURequired", "fs-requiredMark");
            WebUtil.setReadonly(false, "maincrmopp_soId");
        }else if(inProgress == 3){
            mainData.setValue(1, "actionId", 0);
            mainData.setValue(1, "soId", 0);
            setVariable("setSOQURequired", "");
            WebUtil.setReadonly(true, "maincrmopp_soId");
        }
    }
}
