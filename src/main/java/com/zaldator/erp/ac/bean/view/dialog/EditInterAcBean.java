/*
 * Lets the user pick a target beId, AIType, AIId and, when enabled, virDeptId, and returns them
 * under tar-prefixed keys on confirm. initialized reads the caller's beId, module and isDebtor,
 * resets the selection through changeBE(0L), then builds the AIType options and labels. isDebtor
 * selects one of two setups: true gives default type "ven", the "cAIType" options, creditor labels
 * and the approvedSalesVen lookup, while false gives "cus", "dAIType", debtor labels and
 * approvedSalesCus. The beId lookup leaves out the caller's own beId, and the AIId and virDeptId
 * lookups are scoped to the selected target beId.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acEditInterAc")
@ViewScoped
public class EditInterAcBean extends MacViewBean {

    private static final long serialVersionUID = 6467100143937359077L;
    /**
     * Caller's beId, kept separate from the "beId" view variable, which holds the selected target.
     */
    private long beId = 0;
    private String module = "";
    private boolean isDebtor = true;

    @Override
    public DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public void initialized() {
        super.initialized();
        beId = ConvertLib.toLong(getController().getParam("beId"));
        module = ConvertLib.toString(getController().getParam("module"));
        isDebtor = ConvertLib.toBoolean(getController().getParam("isDebtor"));

        // Starts with no target selected and every dependent field at its default.
        changeBE(0L);

        initOptions();
        updateLable();
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();

        // initial append condition
        List<FormatCond> appendConds = param.getAppendConds();
        if (appendConds == null) {
            appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }

        if ("beId".equals(compId)) {
            // Uses the caller's beId field, so the target must be a different one.
            appendConds.add(ErpQueryUtil.simpleCond("id", "!=", beId + ""));
        } else if (MacUtil.isIn(compId, new String[]{"AIId", "virDeptId"})) {
            // Scopes these lookups to the target beId currently selected in the view, not to the
            // caller's.
            param.setBeId(ConvertLib.toLong(getVariable("beId")));
            event.getLookupAction().setBeId(ConvertLib.toLong(getVariable("beId")));
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // Always accepts and skips the base validation; required fields are checked only on
        // confirm.
        return true;
    }


    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        String id = vce.getComponent().getId();

        if (id.equals("beId")) {
            // A new target resets AIType, AIId and virDeptId, since earlier picks belong to the
            // old beId.
            changeBE((Long) vce.getNewValue());
        } else if (id.equals("AIType")) {
            AIType curAIType = AITypeUtil.getAIType((String) vce.getNewValue());
            if (curAIType != null) {
                setVariable("AIIdLookup", curAIType.getLookupType());
            } else {
                // An unknown type falls back to the default lookup for the isDebtor side.
                setVariable("AIIdLookup", isDebtor ? "approvedSalesVen" : "approvedSalesCus");
            }
            // AIId is cleared because a value chosen under the previous type's lookup no longer
            // applies.
            setVariable("AIId", 0L);
            WebUtil.update(new String[]{"AIId"});
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String actionCommand = vae.getActionCommand();

        if ("confirm".equals(actionCommand)) {
            // Reads the selected target from the view, which shadows the caller's beId field here.
            long beId = ConvertLib.toLong(getVariable("beId"));
            long AIId = ConvertLib.toLong(getVariable("AIId"));
            String AIType = ConvertLib.toString(getVariable("AIType"));
            long virDeptId = ConvertLib.toLong(getVariable("virDeptId"));
            boolean enableVirDept = ConvertLib.toBoolean(getVariable("enableVirDept"));

            // && binds tighter than ||, so virDeptId is required only when enableVirDept is true;
            // e.g. enableVirDept false with virDeptId 0 passes.
            if (beId == 0 || AIId == 0 || AIType.isEmpty() || enableVirDept && virDeptId == 0) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("msg.requiredFieldMiss"), false, true);
                return;
            } else {
                Map<String, Object> obj = new HashMap<>();
                // The raw view values are returned unconverted.
                obj.put("tarBeId", getVariable("beId"));
                obj.put("tarAIType", getVariable("AIType"));
                obj.put("tarAIId", getVariable("AIId"));
                obj.put("tarVirDeptId", getVariable("virDeptId"));

                ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);
            }

        } else if ("cancel".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
        } else if ("langChanged".equals(actionCommand)) {
            updateLable();
        }
    }

    /**
     * Resets the selection for a new target beId and redraws the whole mainFp panel.
     */
    private void changeBE(long beId) {
        setVariable("beId", beId);
        setVariable("AIType", isDebtor ? "ven" : "cus");
        setVariable("AIId", 0L);
        setVariable("virDeptId", 0L);
        setVariable("enableVirDept", VirDeptUtil.enableVirDept(beId));
        // AIType can be changed only when other AR/AP is enabled for this beId; otherwise it stays
        // at the default set just above.
        WebUtil.setDisabled(!FinanceUtil.isEnabledOtherARAP(beId), new String[]{"AIType"});

        // The lookup is reset here directly because setting AIType does not trigger its value
        // change handling.
        setVariable("AIIdLookup", isDebtor ? "approvedSalesVen" : "approvedSalesCus");
        WebUtil.update(new String[]{"mainFp"});
    }

    private void initOptions() {
        ArrayList<ComboOption> AITypeOptions = new ArrayList<>();
        // The option pattern is chosen by isDebtor and is cast to OptionsPattern.
        OptionsPattern pattern = (OptionsPattern) CawGlobal.getPattern(isDebtor ? "cAIType" : "dAIType");
        for (OptionItem opt : pattern.getItems()) {
            ComboOption option = new ComboOption();
            option.setValue(opt.getValue());
            option.setValueExpression("label", new MessAttributeDecorator(opt.getLabel()));
            option.setType("option");
            AITypeOptions.add(option);
        }
        setVariable("AITypeOptions", AITypeOptions);
    }

    private void updateLable() {
        // Labels follow the same isDebtor choice as the default type, and are rebuilt on
        // "langChanged" so they follow the current language.
        setVariable("AITypeLable", CawGlobal.getMess(isDebtor ? "ce01_core.creditorType" : "ce01_core.debtorType"));
        setVariable("AIIdLable", CawGlobal.getMess(isDebtor ? "ce01_core.creditor" : "ce01_core.debtor"));
    }

}
