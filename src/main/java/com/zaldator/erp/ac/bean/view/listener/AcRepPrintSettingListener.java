/*
 * Backs an accounting report print-setting form. Lifecycle hooks, value changes, validation,
 * lookup filtering and button commands all read and write one AcRepJrDto, held in the controller
 * variable "reportDto", and then ask WebUtil to re-render the affected components. The public
 * handlers act only when the controller variable "providerModule" is "prtacrep"; afterMultiBe and
 * refreshFilter run whatever the provider is. Handlers share state through controller variables
 * such as "isBalance", "domCurId" and the debtor and creditor lookup-type keys, which later
 * handlers read back. The form has a main filter (component ids ending in 1) and a compare filter
 * (ending in 2), and most steps update both.
 */
package com.zaldator.erp.ac.bean.view.listener;

import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleData;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.ViewData;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.data.ireport.acrep.AcRepJrDto;
import com.zaldator.erp.ac.share.data.ireport.acrep.AcRepJrFilter;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

/**
 * Listener plugged into a ViewController; it holds no report state of its own beyond the
 * controller reference, so every value lives in the controller's variables or in the report DTO.
 */
public class AcRepPrintSettingListener implements ModuleViewListener {
    /**
     * Set once by controllerInitialized; every other method dereferences it, so none of them can
     * run before that call.
     */
    ViewController controller;

    @Override
    public void controllerInitialized(ViewController controller) {
        // Stores the controller for later callbacks; the report DTO and all shared flags are read
        // through it on demand rather than cached here.
        this.controller = controller;
    }

    @Override
    public void afterCreated(ModuleAction action) {
        // A new record passes true, so prepareData rebuilds both filters and resets the report
        // title, reporting currency, all dates and both extension ids.
        prepareData(true);
    }

    @Override
    public void afterRead(ModuleAction action) {
        // A record that was read passes false, so its loaded filters and dates are kept and only
        // the lookup-type variables are derived again from the stored debtor and creditor types.
        prepareData(false);
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        // A refresh behaves like a read: stored values are kept, and the render state and derived
        // variables are rebuilt.
        prepareData(false);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        // Narrows lookup searches by appending SQL condition fragments to the parameter. The
        // branches are tested in order: the search name acreptem, acRepcash or acApprovedDoctype,
        // then the lookup type nGroupAcc or acrepext, then the component id mLookupBe. The first
        // match wins and later branches are not reached.
        final StParameter param = (StParameter) event.getSource();
        // The list is changed in place, so every condition added below goes straight into the
        // parameter the lookup then executes.
        List<FormatCond> appendConds = param.getAppendConds();
        final String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));
        String compId = event.getComponentId();

        if (MacUtil.isIn(providerModule, new String[]{"prtacrep"})) {
            if("acreptem".equals(event.getStSearch())) {
                // Templates are limited to those whose coaSetId matches the befile row of the
                // current beId, which comes from the DTO or falls back to the view data.
                long beId = ConvertLib.toLong(getBeId());
                appendConds.add(ErpQueryUtil.simpleCond("exists (select null from befile as b where b.coaSetId = #acreptem#.coaSetId and b.beId = "
                        + beId + ")"));
            } else if("acRepcash".equals(event.getStSearch())) {
                // Same restriction as the template search, but against the acRepcash search alias.
                long beId = ConvertLib.toLong(getBeId());
                appendConds.add(ErpQueryUtil.simpleCond("exists (select null from befile as b where b.coaSetId = #acRepcash#.coaSetId and b.beId = "
                        + beId + ")"));
            } else if ("acApprovedDoctype".equals(event.getStSearch())) {
                //Show Approved(required) doctype only
                String tempMenu = "jl";
                // jlTypeList1 is the main filter's doctype list, so it follows dataSource; any
                // other component follows dataSourceCompare. The value "t" selects module "jl" and
                // any other value selects "acBudget"; for example, dataSourceCompare "b" lists
                // only doctypes whose doctypet module is 'acBudget'.
                if(event.getComponentId().equals("jlTypeList1")){
                    tempMenu = getReportDto().getDataSource().equals("t")? "jl": "acBudget";
                }else{
                    tempMenu = getReportDto().getDataSourceCompare().equals("t")? "jl": "acBudget";
                }
                // A doctype is offered only when a doctypet row links to it for that module with
                // required = 1.
                appendConds.add(ErpQueryUtil.simpleCond("exists (select 1 from doctypet where doctypet.hId = #doctype#.id and doctypet.module = '" + tempMenu + "' and doctypet.required = 1)"));
            } else if (event.getLookupAction().getLookupType().equals("nGroupAcc")) {
                long beId = ConvertLib.toLong(getBeId());
                // Accounts are restricted to the coaSetId that MacUtil resolves for the current
                // beId.
                long coaSetId = MacUtil.getCoaSetId(beId);
                appendConds.add(ErpQueryUtil.simpleCond("#account#.coaSetId = " + coaSetId));
            } else if (event.getLookupAction().getLookupType().equals("acrepext")){
                // Extensions must belong to the current beId and to the DTO's reporting currency.
                // This is why the beList and repCur handlers clear any chosen extension ids when
                // either one changes.
                appendConds.add(ErpQueryUtil.simpleCond("#acrepext#.beId = " + getBeId()));
                appendConds.add(ErpQueryUtil.simpleCond("#acrepext#.repCurId = " + getReportDto().getRepCurId()));
            } else if(compId.equals("mLookupBe")) {
                // Extra beId candidates must share both the coaSetId and the domCurId of the
                // current beId, so the combined report stays within one chart set and one
                // currency.
                long coaSetId = MacUtil.getCoaSetId(getBeId());
                long domCurId = MacUtil.getDomCurId(getBeId());
                String cond = "a.id in (select x.beId from befile x where x.coaSetId = " + coaSetId + " and x.domCurId = " + domCurId + ")";
                param.getAppendConds().add(ErpQueryUtil.simpleCond(cond));

                //prevent same value
                StringBuffer beIds = new StringBuffer("-1");
                // The exclusion list starts with -1 so that "not in" never receives an empty list.
                // For example, picked ids 5 and 7 give "-1,5,7". Null entries are skipped.
                for (StLookupDto dto : getReportDto().getBeLookupList()) {
                    if(dto != null) beIds.append("," + dto.getId());
                }
                param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "not in", beIds.toString()));
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // Returning false rejects the new value. Each date pair is checked against its partner
        // only while the partner's show flag is on, and the comparison uses the value already
        // stored in the DTO.
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));

        if (MacUtil.isIn(providerModule, new String[]{"prtacrep"})) {
            if ("sdateDate".equals(component.getId())) {
                // The start date may equal the end date, because compareTo returns 0 and 0 <= 0
                // passes. A start date after the end date fails.
                return !getReportDto().isShowEDate() || ((Date) value).compareTo(getReportDto().geteDate()) <= 0;
            } else if ("edateDate".equals(component.getId())) {
                // This mirrors the start-date rule from the other side: the end date must be on or
                // after the stored start date.
                return !getReportDto().isShowSDate() || ((Date) value).compareTo(getReportDto().getsDate()) >= 0;
            } else if ("scomdateDate".equals(component.getId())) {
                // The compare period follows the same rule, checked against the stored compare end
                // date.
                return !getReportDto().isShowEComDate() || ((Date) value).compareTo(getReportDto().geteDateCompare()) <= 0;
            } else if ("ecomdateDate".equals(component.getId())) {
                return !getReportDto().isShowSComDate() || ((Date) value).compareTo(getReportDto().getsDateCompare()) >= 0;
            } else if ("cdateDate".equals(component.getId()) || "ccomdateDate".equals(component.getId())) {
                // Both closing dates are checked only for emptiness, as decided by
                // DateLib.isEmptyDate; any non-empty date passes.
                return !DateLib.isEmptyDate((Date) value);
            } else if ("periods".equals(component.getId())) {
                // The bounds are inclusive: 2 and 12 pass, while 1 or 13 are rejected.
                int periods = ConvertLib.toInteger(value);
                return periods >= 2 && periods <= 12;
            }
        }
        // Components not listed above, and every provider other than "prtacrep", are always
        // accepted.
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        // Dispatches on the id of the changed component. Each branch adjusts the DTO and the
        // controller variables, then re-renders only the components it affected.
        UIComponent component = vce.getComponent();
        String id = component.getId();
        final String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));

        if (MacUtil.isIn(providerModule, new String[]{"prtacrep"})) {
            if (MacUtil.isIn(id, new String[]{"printsetting_provider"})) {
                // Switching provider is treated like a new record: the full prepareData reset
                // runs.
                prepareData(true);
            } else if (id.equals("beList")) {
                // The old beId is kept so its coaSetId can be compared with the new one.
                long oldBeId = ConvertLib.toLong(vce.getOldValue());
                long beId = ConvertLib.toLong(vce.getNewValue());
                // domCurId is stored for the acrepext branch, which compares it with the reporting
                // currency.
                controller.setVariable("domCurId", MacUtil.getDomCurId(beId));
                getReportDto().setBeId(beId);
                getReportDto().setReportTitle("");
                getReportDto().setRepCurId(MacUtil.getDomCurId(beId));
                // The template is cleared only when the chart set changes. For example, moving
                // between two beIds with the same coaSetId keeps the chosen template, while the
                // extension ids below are always cleared.
                if (MacUtil.getCoaSetId(oldBeId) != MacUtil.getCoaSetId(beId))
                    getReportDto().setAcreptemId(0L);
                getReportDto().setAcrepextId(0L);
                getReportDto().setAcrepextIdCompare(0L);
                // Passing true rebuilds both filters from scratch, so every filter pick made for
                // the previous beId is dropped.
                updateFilterFields(beId, true);
                // Multi-be is switched off, so afterMultiBe then empties the extra beId list,
                // enables the extension fields again and refreshes the filter state.
                getReportDto().setIncMultiBe(false);
                afterMultiBe();
                resetAcRepFormulaDate();
                WebUtil.update("acreptem", "repCur", "domCur", "repTitle", "incMultiBe");
            } else if (id.equals("reportType")) {
                // The template id is cleared first, because an id from one template table has no
                // meaning in the other.
                getReportDto().setAcreptemId(0L);
                // The lookup type of the template field is set to the report type value, so the
                // same field searches the other template source. The instanceof test also rejects
                // a missing component.
                if (WebUtil.findComponent("acreptem") != null &&
                        WebUtil.findComponent("acreptem") instanceof LookupField) {
                    String reportType = getReportDto().getReportType();
                    LookupField acreptem = (LookupField) WebUtil.findComponent("acreptem");
                    acreptem.setLookupType(reportType);
                }
                WebUtil.update("acreptem");
            } else if (id.equals("acreptem")) {
                // Report type "acreptem" reads acmainreptem; any other value reads acmainrepcash.
                // Because the new value is looked up by id, an empty selection finds no row and
                // nothing changes.
                String tableName = getReportDto().getReportType().equals("acreptem")? "acmainreptem": "acmainrepcash";
                // The new value is converted to a long, so a null value is treated as 0.
                SqlTable acreptem = ErpQueryUtil.searchDataByCond(tableName, "id = " + ConvertLib.toLong(vce.getNewValue()));
                if (acreptem != null && acreptem.size() > 0){
                    // Only the first row, at index 1, is used. A repType of "balance" marks a
                    // balance report. The flag is stored both in the DTO and in the controller
                    // variable "isBalance", which updateDate and later handlers read.
                    boolean isBalance = acreptem.getValueStr(1, "repType").equals("balance");
                    controller.setVariable("isBalance", isBalance);
                    getReportDto().setBalance(isBalance);
                    getReportDto().setReportTitle(MacUtil.getI18nValueStr(acreptem,tableName,1,"repName"));
                    // updateDate runs after the flag is set, so the dates it resets follow balance
                    // rules only when this template is a balance one.
                    updateDate(true);
                    getReportDto().setAcrepextId(0L);
                    getReportDto().setAcrepextIdCompare(0L);
                    WebUtil.update("acPrintSetting");
                }
            } else if (id.startsWith("acrepext")) {
                // This branch handles both acrepext and acrepextCompare. Dates are copied from the
                // chosen extension only when an extension is picked (id > 0) and the reporting
                // currency differs from domCurId. Otherwise the current dates stay as they are.
                long acrepextId = ConvertLib.toLong(vce.getNewValue());
                long domCurId = ConvertLib.toLong(controller.getVariable("domCurId"));
                if (acrepextId > 0 && getReportDto().getRepCurId() != domCurId) {
                    SqlTable acrepext = ErpQueryUtil.searchDataByCond("acmainrepext", "id = " + acrepextId);
                    if (acrepext != null && acrepext.size() > 0) {
                        Date sDate = (Date) acrepext.getValue(1, "sDate");
                        Date eDate = (Date) acrepext.getValue(1, "eDate");
                        // The exact id "acrepext" fills the main period; any other id in this
                        // branch fills the compare period.
                        if (id.equals("acrepext")) {
                            getReportDto().setsDate(sDate);
                            getReportDto().seteDate(eDate);
                        } else {
                            getReportDto().setsDateCompare(sDate);
                            getReportDto().seteDateCompare(eDate);
                        }
                    }
                }
                // For a balance report, both start dates are forced to the empty time even if the
                // extension has just supplied them.
                if (ConvertLib.toBoolean(controller.getVariable("isBalance"))){//Balance doc , not using date
                    getReportDto().setsDate(DateLib.getEmptyTime());
                    getReportDto().setsDateCompare(DateLib.getEmptyTime());
                }
                WebUtil.update("acPrintSetting");
            } else if (id.startsWith("repCur")) {
                // Both extension ids are cleared because the extension lookup filters by repCurId,
                // so earlier picks may no longer match.
                getReportDto().setAcrepextId(0L);
                getReportDto().setAcrepextIdCompare(0L);
                WebUtil.update("acPrintSetting");
            } else if (id.equals("requireCompare")) {
                // Turning compare off clears variance, both amount titles and the compare
                // extension. updateDate(false) then resets only the compare dates, and
                // initJrFilter(true) replaces only the compare filter.
                if (!ConvertLib.toBoolean(vce.getNewValue())) {
                    getReportDto().setRequireVariance(false);
                    getReportDto().setTitleAmt("");
                    getReportDto().setTitleAmtCompare("");
                    getReportDto().setAcrepextIdCompare(0L);
                    updateDate(false);
                    initJrFilter(true);
                }
                // Runs on both on and off, so the compare-side list fields are enabled or disabled
                // to follow requireCompare.
                refreshFilter();
                WebUtil.update("acPrintSetting");
            } else if (id.equals("dataSource")) {
                // Doctype picks are cleared because the doctype lookup depends on the data source,
                // so earlier picks may not belong to the new one.
                getReportDto().getFilter().setJlTypeList(new ArrayList<>());
                if (ConvertLib.toBoolean(controller.getVariable("isBalance"))) {
                    // A balance report keeps its start date empty after the data source changes.
                    getReportDto().setsDate(DateLib.getEmptyTime());
                }
                WebUtil.update("dateField", "jlTypeList1");
            } else if (id.equals("dataSourceCompare")) {
                getReportDto().getFilterCompare().setJlTypeList(new ArrayList<>());
                if (ConvertLib.toBoolean(controller.getVariable("isBalance"))) {
                    getReportDto().setsDateCompare(DateLib.getEmptyTime());
                }
                WebUtil.update("dateCompareField", "jlTypeList2");
            } else if (id.startsWith("debtorType")) {
                // debtorType1 works on the main filter and any other debtorType id works on the
                // compare filter. The list is emptied, the lookup-type variable is mapped from the
                // new type, and the list is disabled when the type is "ALL".
                String debtorType = ConvertLib.toString(vce.getNewValue());
                if (id.equals("debtorType1")) {
                    getReportDto().getFilter().setDebtorList(new ArrayList<>());
                    updateLookupType("debtorLookupType1", debtorType, "approvedSalesCus");
                    WebUtil.setDisabled(debtorType.equals("ALL"), "debtorList1");
                } else {
                    getReportDto().getFilterCompare().setDebtorList(new ArrayList<>());
                    updateLookupType("debtorLookupType2", debtorType, "approvedSalesCus");
                    WebUtil.setDisabled(debtorType.equals("ALL"), "debtorList2");
                }
                WebUtil.update("debtorList1", "debtorList2");
            } else if (id.startsWith("creditorType")) {
                // Same flow for creditors, but with "approvedSalesVen" as the lookup-type
                // fallback.
                String debtorType = ConvertLib.toString(vce.getNewValue());
                if (id.equals("creditorType1")) {
                    getReportDto().getFilter().setCreditorList(new ArrayList<>());
                    updateLookupType("creditorLookupType1", debtorType, "approvedSalesVen");
                    WebUtil.setDisabled(debtorType.equals("ALL"), "creditorList1");
                } else {
                    getReportDto().getFilterCompare().setCreditorList(new ArrayList<>());
                    updateLookupType("creditorLookupType2", debtorType, "approvedSalesVen");
                    WebUtil.setDisabled(debtorType.equals("ALL"), "creditorList2");
                }
                WebUtil.update("creditorList1", "creditorList2");
            } else if (id.equals("incMultiBe")) {
                // Adds or removes the current beId in the multi-be list and updates which fields
                // stay enabled.
                afterMultiBe();
            } else if (MacUtil.isIn(id, new String[]{"formatCombo"})) {
                // A format change keeps the stored values (false) but re-derives the render state.
                prepareData(false);
            } else if (MacUtil.isIn(id, new String[]{"showMultiPeriod"})) {
                // These two fields only re-render the panels that depend on them; no DTO values
                // change here.
                WebUtil.update("advOption", "fpMainFooter");
            } else if (MacUtil.isIn(id, new String[]{"periodType"})) {
                WebUtil.update("advOption");
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // Every "...Func" command toggles the matching show flag. Every "...Formula" command opens
        // the formula editor with the current formula text, and only an OK close stores the
        // result; cancelling leaves the formula unchanged.
        String command = vae.getActionCommand();
        final String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));

        if (MacUtil.isIn(providerModule, new String[]{"prtacrep"})) {
            if ("sdateFunc".equals(command)) {
                getReportDto().setShowSDate(!getReportDto().isShowSDate());
                WebUtil.update("sdate");
            } else if ("sdateFormula".equals(command)) {
                // The intersection cast makes the lambda implement Serializable as well as
                // DialogCallback.
                FormulaUtil.openEditor(getReportDto().getsDateFor(), (DialogCallback & Serializable) d -> {
                    if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        getReportDto().setsDateFor(ConvertLib.toString(d.getReturn().getResult()));
                        WebUtil.update("sdate");
                    }
                });
            } else if ("edateFunc".equals(command)) {
                getReportDto().setShowEDate(!getReportDto().isShowEDate());
                WebUtil.update("edate");
            } else if ("edateFormula".equals(command)) {
                // Same editor flow for the end-date formula; the callback writes back through
                // getReportDto at the moment it runs.
                FormulaUtil.openEditor(getReportDto().geteDateFor(), (DialogCallback & Serializable) d -> {
                    if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        getReportDto().seteDateFor(ConvertLib.toString(d.getReturn().getResult()));
                        WebUtil.update("edate");
                    }
                });
            } else if ("cdateFunc".equals(command)) {
                getReportDto().setShowCDate(!getReportDto().isShowCDate());
                WebUtil.update("cdate");
            } else if ("cdateFormula".equals(command)) {
                // Same editor flow for the closing-date formula.
                FormulaUtil.openEditor(getReportDto().getcDateFor(), (DialogCallback & Serializable) d -> {
                    if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        getReportDto().setcDateFor(ConvertLib.toString(d.getReturn().getResult()));
                        WebUtil.update("cdate");
                    }
                });
            } else if ("scomdateFunc".equals(command)) {
                getReportDto().setShowSComDate(!getReportDto().isShowSComDate());
                WebUtil.update("sDateCompare");
            } else if ("scomdateFormula".equals(command)) {
                // Same editor flow for the compare start-date formula.
                FormulaUtil.openEditor(getReportDto().getsComDateFor(), (DialogCallback & Serializable) d -> {
                    if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        getReportDto().setsComDateFor(ConvertLib.toString(d.getReturn().getResult()));
                        WebUtil.update("sDateCompare");
                    }
                });
            } else if ("ecomdateFunc".equals(command)) {
                getReportDto().setShowEComDate(!getReportDto().isShowEComDate());
                WebUtil.update("eDateCompare");
            } else if ("ecomdateFormula".equals(command)) {
                // Same editor flow for the compare end-date formula.
                FormulaUtil.openEditor(getReportDto().geteComDateFor(), (DialogCallback & Serializable) d -> {
                    if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        getReportDto().seteComDateFor(ConvertLib.toString(d.getReturn().getResult()));
                        WebUtil.update("eDateCompare");
                    }
                });
            } else if ("ccomdateFunc".equals(command)) {
                getReportDto().setShowCComDate(!getReportDto().isShowCComDate());
                WebUtil.update("cDateCompare");
            } else if ("ccomdateFormula".equals(command)) {
                // Same editor flow for the compare closing-date formula.
                FormulaUtil.openEditor(getReportDto().getcComDateFor(), (DialogCallback & Serializable) d -> {
                    if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        getReportDto().setcComDateFor(ConvertLib.toString(d.getReturn().getResult()));
                        WebUtil.update("cDateCompare");
                    }
                });
            }
        }
    }

    /**
     * Left empty: dialog results are handled by the lambdas passed to FormulaUtil.openEditor.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
    }

    /**
     * Shared setup for the create, read, refresh, provider and format events. isBalance is always
     * reset to false here, so balance date rules apply again only after a template is chosen. The
     * filter fields are rendered for the current beId before any values are set.
     */
    private void prepareData(boolean updateData) {
        final String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));
        if (MacUtil.isIn(providerModule, new String[]{"prtacrep"})) {
            long beId = getBeId();
            controller.setVariable("isBalance", false);
            getReportDto().setBalance(false);
            controller.setVariable("domCurId", MacUtil.getDomCurId(beId));
            updateFilterFields(beId, updateData);

            // With updateData true, the title, reporting currency, all dates and both extension
            // ids are reset. With false, the four lookup-type variables are derived from the types
            // already stored in the filters.
            if (updateData) {
                getReportDto().setReportTitle("");
                getReportDto().setRepCurId(MacUtil.getDomCurId(getBeId()));
                updateDate(true);
                getReportDto().setAcrepextId(0L);
                getReportDto().setAcrepextIdCompare(0L);
            } else {
                updateLookupType("debtorLookupType1", getReportDto().getFilter().getDebtorType(), "approvedSalesCus");
                updateLookupType("debtorLookupType2", getReportDto().getFilterCompare().getDebtorType(), "approvedSalesCus");
                updateLookupType("creditorLookupType1", getReportDto().getFilter().getCreditorType(), "approvedSalesVen");
                updateLookupType("creditorLookupType2", getReportDto().getFilterCompare().getCreditorType(), "approvedSalesVen");
            }
            if (controller instanceof ModuleController) {
                ModuleController mcontroller = (ModuleController) controller;
                // Only the printOptions menu changes these two fields. A provider code ending in
                // "AcRep2Provider" forces compare and variance on and makes both read-only; any
                // other provider disables variance and makes both editable again.
                if (mcontroller.getMenuCode().equals("printOptions")) {
                    if (ConvertLib.toString(controller.getVariable("providerCode")).endsWith("AcRep2Provider")) {
                        getReportDto().setRequireCompare(true);
                        getReportDto().setRequireVariance(true);
                        WebUtil.setReadonly(true,"requireCompare", "requireVariance");
                        WebUtil.setDisabled(false,"requireVariance");
                    } else {
                        WebUtil.setDisabled(true,"requireVariance");
                        WebUtil.setReadonly(false,"requireCompare", "requireVariance");
                    }
                    WebUtil.update("requireCompare", "requireVariance");
                }
            }

            updateComboOptions();

            String module = getModule();
            // The extension fields are rendered unless the module is "printSetting".
            boolean flag = !"printSetting".equals(module);
            WebUtil.setRendered(flag, "acrepext", "acrepextCompare");
            WebUtil.update("acPrintSetting");

            // The "enableCashSet" variable takes the state of the system flag "E".
            controller.setVariable("enableCashSet", SFUtil.isFlagEnable("E"));

            // Runs last, after beId, dates and the balance flag are settled, so the formula dates
            // are computed from the final state.
            resetAcRepFormulaDate();
        }
    }

    /**
     * Keys off getModule, not providerModule. For the "prtacrep" module, FinanceUtil recomputes
     * the formula dates for the current beId, all six show flags are turned on, and the toggle
     * buttons are hidden so they cannot be flipped off. Any other module hides the four advanced
     * start-date fields instead.
     */
    private void resetAcRepFormulaDate() {
        if (getModule().equals("prtacrep")) {
            AcRepJrDto jrDto = getReportDto();
            FinanceUtil.resetAcRepFormulaDate(getBeId(), jrDto);
            jrDto.setShowSDate(true);
            jrDto.setShowEDate(true);
            jrDto.setShowCDate(true);
            jrDto.setShowSComDate(true);
            jrDto.setShowEComDate(true);
            jrDto.setShowCComDate(true);

            boolean rendered = false;
            WebUtil.setRendered(rendered, "cdateFunc", "edateFunc", "sdateFunc",
                    "scomdateFunc", "ecomdateFunc", "ccomdateFunc");
            WebUtil.update("sdate", "edate", "cdate", "sDateCompare",
                    "eDateCompare", "cDateCompare");
        } else {
            WebUtil.setVisible(false, "advSDate", "advSDateCompare", 
                "advSDateYear", "advSDateCompareYear");
            WebUtil.update("advSDate", "advSDateCompare", 
                "advSDateYear", "advSDateCompareYear");
        }
    }

    /**
     * Returns whatever is stored under "reportDto", so every caller depends on that variable
     * having been set up as an AcRepJrDto.
     */
    private AcRepJrDto getReportDto() {
        return (AcRepJrDto) controller.getVariable("reportDto");
    }

    /**
     * The DTO's beId wins; 0 counts as unset and falls back to the ViewData's beId. If neither is
     * set, the result stays 0.
     */
    private long getBeId() {
        long beId = getReportDto().getBeId();
        Object viewDate = controller.getVariable("com.zaldator.web.viewData");
        if (viewDate != null && viewDate instanceof ViewData && beId == 0) {
            beId = ((ViewData) viewDate).getBeId();
        }
        return beId;
    }

    /**
     * Resolution order: the ModuleController's own module first, then a ModuleData in the
     * view-data variable, then the plain "module" variable.
     */
    private String getModule() {
        if (controller instanceof ModuleController) return ((ModuleController) controller).getModule();
        Object viewDate = controller.getVariable("com.zaldator.web.viewData");
        if (viewDate != null && viewDate instanceof ModuleData) {
            return ((ModuleData) viewDate).getModule();
        }
        return ConvertLib.toString(controller.getVariable("module"));
    }

    /**
     * Rebuilds the main filter first (false) and then the compare filter (true), with the same
     * updateData choice for both.
     */
    private void updateFilterFields(long beId, boolean updateData) {
        updateFilterFields(beId, false, updateData);
        updateFilterFields(beId, true, updateData);
    }

    /**
     * The suffix "1" marks the main filter and "2" the compare filter. For example, code 3 on the
     * compare side shows or hides "AIList32". Each code from 1 to numAICode is rendered according
     * to its entry in the visibility map for this beId.
     */
    private void updateFilterFields(long beId, boolean compare, boolean updateData) {
        Map<Integer, Boolean> visibleMap = MacBeanUtil.getIfAICodeVisible(beId);
        String suffix = !compare ? "1" : "2";
        for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
            WebUtil.setRendered(visibleMap.get(i), "AIList" + i + suffix);
        }
        WebUtil.setRendered(VirDeptUtil.enableVirDept(beId), "virDeptList" + suffix);
        // New filter objects are created only when asked to, so a read record keeps its stored
        // filter picks.
        if (updateData) initJrFilter(compare);
        WebUtil.update("acPrintSetting");
    }

    private void initJrFilter(boolean compare) {
        // Only one side gets a new filter and fresh default lookup types; the other side is left
        // untouched.
        if (!compare) {
            getReportDto().setFilter(new AcRepJrFilter());
            controller.setVariable("debtorLookupType1", "approvedSalesCus");
            controller.setVariable("creditorLookupType1", "approvedSalesVen");
        } else {
            getReportDto().setFilterCompare(new AcRepJrFilter());
            controller.setVariable("debtorLookupType2", "approvedSalesCus");
            controller.setVariable("creditorLookupType2", "approvedSalesVen");
        }
        // The four disabled states are set for both sides, because the side not replaced above
        // still has its own debtor and creditor types.
        WebUtil.setDisabled(getReportDto().getFilter().getDebtorType().equals("ALL"), "debtorList1");
        WebUtil.setDisabled(getReportDto().getFilterCompare().getDebtorType().equals("ALL"), "debtorList2");
        WebUtil.setDisabled(getReportDto().getFilter().getCreditorType().equals("ALL"), "creditorList1");
        WebUtil.setDisabled(getReportDto().getFilterCompare().getCreditorType().equals("ALL"), "creditorList2");
        WebUtil.update("debtorList1", "debtorList2", "creditorList1", "creditorList2");
    }

    /**
     * Maps a debtor or creditor type code to its AIType lookup type. A code that AITypeUtil does
     * not resolve falls back to the given default.
     */
    private void updateLookupType(String lookupTypeKey, String lookupTypeValue, String defaultValue) {
        AIType curAIType = AITypeUtil.getAIType(lookupTypeValue);
        if (curAIType != null) {
            controller.setVariable(lookupTypeKey, curAIType.getLookupType());
        } else {
            controller.setVariable(lookupTypeKey, defaultValue);
        }
    }

    /**
     * all = true resets both periods, while false resets only the compare dates. For a balance
     * report, start dates are empty and end, closing and advanced dates are today, with the
     * compare period one year back.
     */
    private void updateDate(boolean all) {
        if (ConvertLib.toBoolean(controller.getVariable("isBalance"))) {
            if (all) {
                getReportDto().setsDate(DateLib.getEmptyTime());
                getReportDto().seteDate(DateLib.getCurDate());
                getReportDto().setcDate(DateLib.getCurDate());
                getReportDto().setAdvSDate(DateLib.getCurDate());
            }
            getReportDto().setsDateCompare(DateLib.getEmptyTime());
            getReportDto().seteDateCompare(DateLib.dateAdd(DateLib.getCurDate(), -1, DatePart.Year));
            getReportDto().setcDateCompare(DateLib.dateAdd(DateLib.getCurDate(), -1, DatePart.Year));
            getReportDto().setAdvSDateCompare(DateLib.dateAdd(DateLib.getCurDate(), -1, DatePart.Year));
        } else {
            // For other reports, the main start is the first date of the accounting period that
            // contains today, according to MacUtil. The compare start is that same date one year
            // earlier, and the compare end and closing dates are today one year earlier.
            Date firstDate = MacUtil.getAccprdFirstDate(getBeId(), DateLib.getCurDate());
            if (all) {
                getReportDto().setsDate(firstDate);
                getReportDto().seteDate(DateLib.getCurDate());
                getReportDto().setcDate(DateLib.getCurDate());
                getReportDto().setAdvSDate(firstDate);
            }
            getReportDto().setsDateCompare(DateLib.dateAdd(firstDate, -1, DatePart.Year));
            getReportDto().seteDateCompare(DateLib.dateAdd(DateLib.getCurDate(), -1, DatePart.Year));
            getReportDto().setcDateCompare(DateLib.dateAdd(DateLib.getCurDate(), -1, DatePart.Year));
            getReportDto().setAdvSDateCompare(DateLib.dateAdd(firstDate, -1, DatePart.Year));
        }
    }

    /**
     * Builds the debtor and creditor type combos. "ALL" comes first in both lists and is the same
     * option object in each. The "dAIType" pattern items are added to the debtor list and the
     * "cAIType" items to the creditor list.
     */
    private void updateComboOptions() {
        ArrayList<ComboOption> debtorTypeOptions = new ArrayList<>();
        ArrayList<ComboOption> creditorTypeOptions = new ArrayList<>();

        ComboOption option1 = new ComboOption();
        option1.setValue("ALL");
        option1.setValueExpression("label", new MessAttributeDecorator("ce01_core.all"));
        option1.setType("option");
        debtorTypeOptions.add(option1);
        creditorTypeOptions.add(option1);

        OptionsPattern pattern = (OptionsPattern) CawGlobal.getPattern("dAIType");
        for (OptionItem opt : pattern.getItems()) {
            ComboOption option = new ComboOption();
            option.setValue(opt.getValue());
            option.setValueExpression("label", new MessAttributeDecorator(opt.getLabel()));
            option.setType("option");
            debtorTypeOptions.add(option);
        }

        pattern = (OptionsPattern) CawGlobal.getPattern("cAIType");
        for (OptionItem opt : pattern.getItems()) {
            ComboOption option = new ComboOption();
            option.setValue(opt.getValue());
            option.setValueExpression("label", new MessAttributeDecorator(opt.getLabel()));
            option.setType("option");
            creditorTypeOptions.add(option);
        }

        // The lists are published as controller variables, where the combos read them.
        controller.setVariable("debtorTypeOptions", debtorTypeOptions);
        controller.setVariable("creditorTypeOptions", creditorTypeOptions);
    }

    /**
     * With multi-be off, the extra beId list is emptied. With it on, the current beId's lookup
     * entry is added unless contains() already finds it.
     */
    public void afterMultiBe() {
        final AcRepJrDto jrDto = getReportDto();
        if (!jrDto.isIncMultiBe()) {
            jrDto.getBeLookupList().clear();
        } else {
            StLookupDto dto = StLookupLib.getDto("beId", getBeId());
            if (!jrDto.getBeLookupList().contains(dto))
                jrDto.getBeLookupList().add(dto);
        }
        WebUtil.update("mLookupBe");

        // Extension picks cannot be used across several beIds, so both fields are disabled and
        // their ids zeroed. The compare extension is also disabled and zeroed while compare is
        // off.
        boolean disabled = jrDto.isIncMultiBe();
        WebUtil.setDisabled(disabled, "acrepext");
        if (disabled) jrDto.setAcrepextId(0);
        WebUtil.setDisabled(disabled || !jrDto.isRequireCompare(), "acrepextCompare");
        if (disabled || !jrDto.isRequireCompare()) jrDto.setAcrepextIdCompare(0);

        WebUtil.update("acrepext", "acrepextCompare");
        // Passes true so that filter lists left on fields that are now disabled are cleared, not
        // kept hidden.
        refreshFilter(true);
    }

    /**
     * Refreshes the enabled state of every filter field but keeps the lists of fields that become
     * disabled.
     */
    public void refreshFilter() {
        refreshFilter(false);
    }

    /**
     * Builds two maps. The first maps each base component id to the module used for the
     * be-separate check, for example "AIList3" to "analy3". The second maps each full id (base
     * plus 1 or 2) to the DTO list behind that field. Lists for AI codes beyond 30 are absent, and
     * the null checks then skip clearing them.
     */
    public void refreshFilter(boolean needClearLookupList) {
        AcRepJrDto dto = getReportDto();
        String module;
        Map<String, String> compModuleMap = new HashMap<>();
        Map<String, List<StLookupDto>> compDtoListMap = new HashMap<>();

        compModuleMap.put("deptList", "dept");
        compDtoListMap.put("deptList1", getReportDto().getFilter().getDeptList());
        compDtoListMap.put("deptList2", getReportDto().getFilterCompare().getDeptList());

        compModuleMap.put("debtorList", "");
        compDtoListMap.put("debtorList1", getReportDto().getFilter().getDebtorList());
        compDtoListMap.put("debtorList2", getReportDto().getFilterCompare().getDebtorList());

        compModuleMap.put("creditorList", "");
        compDtoListMap.put("creditorList1", getReportDto().getFilter().getCreditorList());
        compDtoListMap.put("creditorList2", getReportDto().getFilterCompare().getCreditorList());

        compModuleMap.put("proList", "pro");
        compDtoListMap.put("proList1", getReportDto().getFilter().getProList());
        compDtoListMap.put("proList2", getReportDto().getFilterCompare().getProList());

        compModuleMap.put("staffList", "staff");
        compDtoListMap.put("staffList1", getReportDto().getFilter().getStaffList());
        compDtoListMap.put("staffList2", getReportDto().getFilterCompare().getStaffList());

        compModuleMap.put("virDeptList", "virDept");
        compDtoListMap.put("virDeptList1", getReportDto().getFilter().getVirDeptList());
        compDtoListMap.put("virDeptList2", getReportDto().getFilterCompare().getVirDeptList());
        
        compModuleMap.put("jlTypeList", "doctype");
        compDtoListMap.put("jlTypeList1", getReportDto().getFilter().getJlTypeList());
        compDtoListMap.put("jlTypeList2", getReportDto().getFilterCompare().getJlTypeList());

        compModuleMap.put("poscoreShopList", "poscoreShop");
        compDtoListMap.put("poscoreShopList1", getReportDto().getFilter().getPoscoreShopList());
        compDtoListMap.put("poscoreShopList2", getReportDto().getFilterCompare().getPoscoreShopList());

        for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
            compModuleMap.put("AIList" + i, "analy" + i);
        }
        compDtoListMap.put("AIList11", getReportDto().getFilter().getAI1List());
        compDtoListMap.put("AIList12", getReportDto().getFilterCompare().getAI1List());
        compDtoListMap.put("AIList21", getReportDto().getFilter().getAI2List());
        compDtoListMap.put("AIList22", getReportDto().getFilterCompare().getAI2List());
        compDtoListMap.put("AIList31", getReportDto().getFilter().getAI3List());
        compDtoListMap.put("AIList32", getReportDto().getFilterCompare().getAI3List());
        compDtoListMap.put("AIList41", getReportDto().getFilter().getAI4List());
        compDtoListMap.put("AIList42", getReportDto().getFilterCompare().getAI4List());
        compDtoListMap.put("AIList51", getReportDto().getFilter().getAI5List());
        compDtoListMap.put("AIList52", getReportDto().getFilterCompare().getAI5List());
        compDtoListMap.put("AIList61", getReportDto().getFilter().getAI6List());
        compDtoListMap.put("AIList62", getReportDto().getFilterCompare().getAI6List());
        compDtoListMap.put("AIList71", getReportDto().getFilter().getAI7List());
        compDtoListMap.put("AIList72", getReportDto().getFilterCompare().getAI7List());
        compDtoListMap.put("AIList81", getReportDto().getFilter().getAI8List());
        compDtoListMap.put("AIList82", getReportDto().getFilterCompare().getAI8List());
        compDtoListMap.put("AIList91", getReportDto().getFilter().getAI9List());
        compDtoListMap.put("AIList92", getReportDto().getFilterCompare().getAI9List());
        compDtoListMap.put("AIList101", getReportDto().getFilter().getAI10List());
        compDtoListMap.put("AIList102", getReportDto().getFilterCompare().getAI10List());
        compDtoListMap.put("AIList111", getReportDto().getFilter().getAI11List());
        compDtoListMap.put("AIList112", getReportDto().getFilterCompare().getAI11List());
        compDtoListMap.put("AIList121", getReportDto().getFilter().getAI12List());
        compDtoListMap.put("AIList122", getReportDto().getFilterCompare().getAI12List());
        compDtoListMap.put("AIList131", getReportDto().getFilter().getAI13List());
        compDtoListMap.put("AIList132", getReportDto().getFilterCompare().getAI13List());
        compDtoListMap.put("AIList141", getReportDto().getFilter().getAI14List());
        compDtoListMap.put("AIList142", getReportDto().getFilterCompare().getAI14List());
        compDtoListMap.put("AIList151", getReportDto().getFilter().getAI15List());
        compDtoListMap.put("AIList152", getReportDto().getFilterCompare().getAI15List());
        compDtoListMap.put("AIList161", getReportDto().getFilter().getAI16List());
        compDtoListMap.put("AIList162", getReportDto().getFilterCompare().getAI16List());
        compDtoListMap.put("AIList171", getReportDto().getFilter().getAI17List());
        compDtoListMap.put("AIList172", getReportDto().getFilterCompare().getAI17List());
        compDtoListMap.put("AIList181", getReportDto().getFilter().getAI18List());
        compDtoListMap.put("AIList182", getReportDto().getFilterCompare().getAI18List());
        compDtoListMap.put("AIList191", getReportDto().getFilter().getAI19List());
        compDtoListMap.put("AIList192", getReportDto().getFilterCompare().getAI19List());
        compDtoListMap.put("AIList201", getReportDto().getFilter().getAI20List());
        compDtoListMap.put("AIList202", getReportDto().getFilterCompare().getAI20List());
        compDtoListMap.put("AIList211", getReportDto().getFilter().getAI21List());
        compDtoListMap.put("AIList212", getReportDto().getFilterCompare().getAI21List());
        compDtoListMap.put("AIList221", getReportDto().getFilter().getAI22List());
        compDtoListMap.put("AIList222", getReportDto().getFilterCompare().getAI22List());
        compDtoListMap.put("AIList231", getReportDto().getFilter().getAI23List());
        compDtoListMap.put("AIList232", getReportDto().getFilterCompare().getAI23List());
        compDtoListMap.put("AIList241", getReportDto().getFilter().getAI24List());
        compDtoListMap.put("AIList242", getReportDto().getFilterCompare().getAI24List());
        compDtoListMap.put("AIList251", getReportDto().getFilter().getAI25List());
        compDtoListMap.put("AIList252", getReportDto().getFilterCompare().getAI25List());
        compDtoListMap.put("AIList261", getReportDto().getFilter().getAI26List());
        compDtoListMap.put("AIList262", getReportDto().getFilterCompare().getAI26List());
        compDtoListMap.put("AIList271", getReportDto().getFilter().getAI27List());
        compDtoListMap.put("AIList272", getReportDto().getFilterCompare().getAI27List());
        compDtoListMap.put("AIList281", getReportDto().getFilter().getAI28List());
        compDtoListMap.put("AIList282", getReportDto().getFilterCompare().getAI28List());
        compDtoListMap.put("AIList291", getReportDto().getFilter().getAI29List());
        compDtoListMap.put("AIList292", getReportDto().getFilterCompare().getAI29List());
        compDtoListMap.put("AIList301", getReportDto().getFilter().getAI30List());
        compDtoListMap.put("AIList302", getReportDto().getFilterCompare().getAI30List());

        // For each base id, the main field is disabled when multi-be is on and its module is
        // be-separate. The compare field is also disabled while compare is off. When
        // needClearLookupList is true, the list of every disabled field is emptied.
        for (String id : compModuleMap.keySet()) {
            boolean disabled, disabled2;
            // Debtor and creditor fields take their module from the AIType of the selected type,
            // not from the map, so their empty map entries are never used. The type "ALL" disables
            // the field on its own.
            if (MacUtil.isIn(id, new String[]{"debtorList", "creditorList"})) {
                String debtorType = id.equals("creditorList") ? getReportDto().getFilter().getCreditorType() : getReportDto().getFilter().getDebtorType();
                disabled = debtorType.equals("ALL");
                if (!debtorType.equals("ALL")) {
                    AIType curAIType = AITypeUtil.getAIType(debtorType);
                    module = curAIType.getModule();
                    disabled = dto.isIncMultiBe() && MacUtil.isBESeparate(module);
                }
                WebUtil.setDisabled(disabled, id + "1");
                if (needClearLookupList && disabled && compDtoListMap.get(id + "1") != null) compDtoListMap.get(id + "1").clear();

                // The compare side reads its type from filterCompare, so the two sides can be
                // enabled differently.
                String debtorType2 = id.equals("creditorList") ? getReportDto().getFilterCompare().getCreditorType() : getReportDto().getFilterCompare().getDebtorType();
                disabled2 = debtorType2.equals("ALL");
                if (!debtorType2.equals("ALL")) {
                    AIType curAIType2 = AITypeUtil.getAIType(debtorType2);
                    String module2 = curAIType2.getModule();
                    disabled2 = dto.isIncMultiBe() && MacUtil.isBESeparate(module2);
                }
                WebUtil.setDisabled(disabled2 || !dto.isRequireCompare(), id + "2");
                if (needClearLookupList && (disabled2 || !dto.isRequireCompare()) && compDtoListMap.get(id + "2") != null) compDtoListMap.get(id + "2").clear();
            } else {
                module = compModuleMap.get(id);
                disabled = dto.isIncMultiBe() && MacUtil.isBESeparate(module);
                WebUtil.setDisabled(disabled, id + "1");
                if (needClearLookupList && disabled && compDtoListMap.get(id + "1") != null) compDtoListMap.get(id + "1").clear();

                WebUtil.setDisabled(disabled || !dto.isRequireCompare(), id + "2");
                if (needClearLookupList && (disabled || !dto.isRequireCompare()) && compDtoListMap.get(id + "2") != null) compDtoListMap.get(id + "2").clear();
            }

            // Both sides are re-rendered on every pass.
            WebUtil.update(id + "1", id + "2");
        }
    }

}
