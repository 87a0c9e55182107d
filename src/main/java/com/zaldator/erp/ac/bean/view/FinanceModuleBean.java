/*
 * Drives the screens of finance modules such as receipts, payments and AR/AP transactions on top
 * of the generic module bean. Lifecycle hooks (initialized, prepareForData, afterCreated,
 * afterRead, afterRefresh, beforeSave, handlerDraftTemplate) fill defaults such as transaction
 * date, default accounts and accounting periods, mostly from the business entity's finance setting
 * row. They also set view variables that later calls read back, such as invoiceList, depositList,
 * isDbtEditable and loadGpCoData. Value-change and lookup hooks copy header values into footer
 * rows, switch read-only fields by the selected AI type, and narrow lookups by business entity,
 * module and AI code dependencies. A multi-flow footer table is driven through an EJB from row
 * buttons, and the inter-account flow passes a debit table through the session from one module's
 * dialog callback to the counterpart module, where handlerFromEditInterAc reads it back.
 */
package com.zaldator.erp.ac.bean.view;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.decorator.DraftTemplateDecorator;
import com.zaldator.bean.decorator.ValueChangeDecorator;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleData;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.udflogic.UlUpdateCompDto;
import com.zaldator.core.share.udflogic.ValueChangeDto;
import com.zaldator.core.share.util.ModuleFuncRight;
import com.zaldator.erp.ac.bean.query.ArQueryUtil;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.bean.view.util.FinanceWebUtil;
import com.zaldator.erp.ac.share.aitype.AITypeHandler;
import com.zaldator.erp.ac.share.interfaces.local.AcMultiFlowLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAcc;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.ac.share.util.VoucherUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.MessComboOption;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

/**
 * Implements the draft-template and value-change decorator hooks as well as the module bean
 * overrides; apart from the waitThread field, state lives in view variables and in the entity's
 * tables.
 */
public class FinanceModuleBean  extends MacModuleBean implements DraftTemplateDecorator, ValueChangeDecorator {

    private static final long serialVersionUID = -2020461773134651189L;

    //Void
    private transient Thread waitThread = null;

    /**
     * Starts from the base status and can turn it to false for two separate reasons, each posting
     * an HTML message whose link opens the matching setting screen. The first is that no finance
     * setting exists for the business entity while the module uses business entities and its menu
     * grants SAVE_NEW. The second is that the module posts through a business flow (a BsFlowAcc
     * exists or its udfType param is "finance") but no source setting rows are found. Both checks
     * run, so both messages can appear together.
     */
    @Override
    public boolean isViewStatus(Long beId) {
        boolean status = super.isViewStatus(beId);
        if (FinanceUtil.getFinanceSetting(beId) == null) {
            Module module = CawGlobal.getModule(getModule());
            MenuItemConfig mic = CawGlobal.getNavMenu(getMenuCode());
            if (module != null && module.isUseBe() && mic != null &&
                    mic.getFuncs().contains(ModuleFuncRight.SAVE_NEW.getValue())) {
                Map<String, Object> params = new HashMap<>();
                params.put("beId", beId);
                params.put("postingModuleName", getModule());
                // The JSON params go inside an onclick attribute delimited by double quotes, so
                // their double quotes become single quotes; for example {"beId":5} turns into
                // {'beId':5}.
                String message = CawGlobal.getMess("ce01_core.confNotSet")
                        .replace("%module%", "<a onclick=\"top.myApp.openFrame('financeFile',"
                                + JSONObject.toJSONString(params).replace("\"", "'") + ")\">["
                                + CawGlobal.getMess("ce01_ac.financeSetting") + "]</a>");
                MessageUtil.postHtmlMessage(message, false, true);
                status = false;
            }
        }
        BsFlowAcc flow = BsFlowAccUtil.getBsFlowAcc(getModule());
        Module m = CawGlobal.getModule(getModule());
        if (flow != null || (m != null && m.getParam().containsKey("udfType") && m.getParam().get("udfType").equals("finance"))) {
            // An empty table counts the same as a null one: either means the source mapping for
            // this module and entity is unset.
            SqlTable srcSetting = FinanceUtil.getBsFlowSrcSetting(beId, getModule());
            if (srcSetting == null || srcSetting.size() == 0) {
                Map<String, Object> params = new HashMap<>();
                params.put("beId", beId);
                params.put("postingModuleName", getModule());
                String message = CawGlobal.getMess("ce01_core.confNotSet")
                        .replace("%module%", "<a onclick=\"top.myApp.openFrame('bsFlowAccSource',"
                                + JSONObject.toJSONString(params).replace("\"", "'") + ")\">["
                                + CawGlobal.getMess("ce01_ac.bsFlowAccSource") + "]</a>");
                MessageUtil.postHtmlMessage(message, false, true);
                status = false;
            }
        }
        return status;
    }

    /**
     * Seeds view variables read by the page: footers start editable, and the customer and vendor
     * assignment lookups use the approved-sales searches.
     */
    @Override
    protected void initialized() {
        super.initialized();
        setVariable("isDbtEditable", true);
        setVariable("assginCusLookupType", "approvedSalesCus");
        setVariable("assginVenLookupType", "approvedSalesVen");

        if (FacesUtil.getRequestParamMap().get("fromEditInterAc") != null) {
            // When the screen is opened by the inter-account flow, the controller is switched to
            // the target business entity from the request, so later calls that use getBeId work on
            // that entity; handlerFromEditInterAc then fills the record for the same entity.
            long tarBeId = ConvertLib.toLong(FacesUtil.getRequestParamMap().get("tarBeId"));
            ((FrameController) controller).setBeId(tarBeId);
        }
    }

    /**
     * Builds the settle-type combo sources and the group-company option on each data load;
     * getFooterComboOption and loadDefaultTranType read invoiceList and depositList back from the
     * view variables.
     */
    @Override
    protected void prepareForData() {
        super.prepareForData();

        // multiRec and multiPay take their lists from the recReg and payReg settings, replacing
        // the list built for the module's own name.
        ArrayList<MessComboOption> invoiceList = FinanceBeanUtil.createInvoiceList(getBeId(), getModule());
        if ("multiRec".equals(getModule())) {
            invoiceList = FinanceBeanUtil.createInvoiceList(getBeId(), "recReg");
        } else if ("multiPay".equals(getModule())) {
            invoiceList = FinanceBeanUtil.createInvoiceList(getBeId(), "payReg");
        }
        setVariable("invoiceList", invoiceList);
        ArrayList<MessComboOption> depositList = FinanceBeanUtil.createDepositList(getBeId(), getModule());
        if ("multiRec".equals(getModule())) {
            depositList = FinanceBeanUtil.createDepositList(getBeId(), "recReg");
        } else if ("multiPay".equals(getModule())) {
            depositList = FinanceBeanUtil.createDepositList(getBeId(), "payReg");
        }
        setVariable("depositList", depositList);
        setVariable("enableAcMultiFlow", FinanceUtil.isEnabledAcMultiFlow(getBeId()));
        updateLoadGroupCoOption();

        // The finance helper initialization runs last, after the combo lists and flags are in
        // place.
        FinanceWebUtil.initFinanceModule(getBeId(), getModule(), getMainData(), getEntity());
    }

    /**
     * Applied when a template or draft fills the entity. With a finance setting row, tDate comes
     * from the latest modified record of this module and entity when dateSetting is "lastInput",
     * otherwise today; it is only written, with the rate recomputed for it, when isDraft is false.
     * Periods for the header date are then copied to every footer row, and domAmt is taken from
     * the credit or debit side before the base class runs.
     */
    @Override
    public void handlerDraftTemplate(SqlEntity entity, List<CheckMsg> msgList, boolean isDraft) {
        SqlTable mainData = entity.getMainData();
        if (mainData != null && mainData.size() > 0 && mainData.isFieldExist("tDate")) {
            SqlTable financeFile = FinanceUtil.getFinanceSettingData(getBeId());
            if (!MacSqlTableLib.isEmptyTable(financeFile)) {
                Date tranDate = null;
                if (financeFile.getString(1, "dateSetting").equals("lastInput")) {
                    // Fetches at most one row, the record of the same module and business entity
                    // with the newest lastModifyDate, and borrows its tDate.
                    SqlTable result = ErpQueryUtil.searchDataByCond(getMTName(), "ce01Module = '" + getModule() + "' and beId = "
                            + getBeId() + " order by lastModifyDate desc", 1);
                    if (result != null && result.size() > 0) tranDate = (Date)result.getValue(1, "tDate");
                }
                // Falls back to today when the setting is not "lastInput" or no earlier record
                // exists.
                if (tranDate == null) tranDate = DateLib.getCurDate();

                if (!isDraft) {
                    mainData.setValue(1, "tDate", tranDate);
                    // The rate depends on the date, so it is refreshed right after tDate changes;
                    // a draft keeps its own date and rate.
                    MacBeanUtil.setRateField(mainData, getDomCurId(), "curId", "rate", getMTName() + "_rate", "tDate");
                }
            }

            SqlTable mainFooter = entity.getData(getFTName());
            if (mainFooter != null) {
                // Period ids are looked up from the header date, which for a draft is its saved
                // date, and pushed to each footer row so header and lines share one period.
                if (mainData.isFieldExist("monthlyPeriodId") && mainFooter != null &&
                        mainFooter.isFieldExist("monthlyPeriodId")) {
                    SqlTable myTable = MacUtil.getAccprdTable(getBeId(), (Date)mainData.getValue(1, "tDate"));
                    // When no period covers the date, the header period ids stay as they were but
                    // are still copied to the footer rows below.
                    if (myTable != null && myTable.size() > 0) {
                        mainData.setValue(1, "monthlyPeriodId", myTable.getLong(1, "monthlyPeriodId"));
                        mainData.setValue(1, "weeklyPeriodId", myTable.getLong(1, "weeklyPeriodId"));
                    }
                    for (int i = 1; i <= mainFooter.size(); i++) {
                        mainFooter.setValue(i, "tDate", mainData.getValue(1, "tDate"));
                        mainFooter.setValue(i, "monthlyPeriodId", mainData.getValue(1, "monthlyPeriodId"));
                        mainFooter.setValue(i, "weeklyPeriodId", mainData.getValue(1, "weeklyPeriodId"));
                    }
                }

                if (mainFooter != null && mainFooter.isFieldExist("c_d") && mainFooter.isFieldExist("domAmt")
                        && mainFooter.isFieldExist("crAmt") && mainFooter.isFieldExist("drAmt")) {
                    for (int i=1; i <= mainFooter.size(); i++) {
                        // c_d of 1 takes the credit amount and any other value the debit amount;
                        // for example c_d 1 with crAmt 100 gives domAmt 100, and c_d -1 with drAmt
                        // 40 gives domAmt 40.
                        if (mainFooter.getInteger(i, "c_d") == 1) {
                            mainFooter.setValue(i, "domAmt", mainFooter.getDouble(i,"crAmt"));
                        } else {
                            mainFooter.setValue(i, "domAmt", mainFooter.getDouble(i,"drAmt"));
                        }
                    }
                }
            }
        }
        // The base handling runs after these adjustments, so it sees the updated date, periods and
        // amounts.
        super.handlerDraftTemplate(entity, msgList, isDraft);
    }


    /**
     * Fills defaults for a freshly created record. tDate and the multiRec or multiPay header
     * account only apply while the header id is 0, while recReg and payReg add one debit-table row
     * on the configured other account when that table is empty. The expired reset and footer
     * editability follow at the end.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);

        if (getMainData() != null) {
            SqlTable financeFile = FinanceUtil.getFinanceSettingData(getBeId());
            if (getMainData().isFieldExist("tDate") && getMainData().getLong(1, "id") == 0) {
                Date tranDate = DateLib.getCurDate();
                // Same lastInput rule as in handlerDraftTemplate, but here the default is today
                // even without a finance setting row.
                if (!MacSqlTableLib.isEmptyTable(financeFile) && financeFile.getString(1, "dateSetting").equals("lastInput")) {
                    SqlTable result = ErpQueryUtil.searchDataByCond(getMTName(), "ce01Module = '" + getModule() + "' and beId = "
                            + getBeId() + " order by lastModifyDate desc", 1);
                    if (result != null && result.size() > 0) tranDate = (Date)result.getValue(1, "tDate");
                }
                getMainData().setValue(1, "tDate", tranDate);
            }

            if ("recReg".equals(getModule())) {
                SqlTable recregdbt = getEntity().getData("recregdbt");
                if (recregdbt != null && recregdbt.size() == 0 && !MacSqlTableLib.isEmptyTable(financeFile)
                        && financeFile.getLong(1, "otherDrAccId") != 0) {

                    // addRow appends, so size() addresses the new row, which is row 1 because the
                    // table was empty. The row is a debit (c_d -1) in domestic currency at rate 1,
                    // with receipt false and the cheque date equal to the tDate just set above.
                    recregdbt.addRow();
                    recregdbt.setValue(recregdbt.size(), "accId", financeFile.getLong(1, "otherDrAccId"));
                    recregdbt.setValue(recregdbt.size(), "c_d", -1);
                    recregdbt.setValue(recregdbt.size(), "curId", getDomCurId());
                    recregdbt.setValue(recregdbt.size(), "rate", 1);
                    recregdbt.setValue(recregdbt.size(), "receipt", false);
                    recregdbt.setValue(recregdbt.size(), "chequeDate", getMainData().getValue(1, "tDate"));
                }

            } else if ("payReg".equals(getModule())) {
                SqlTable payregdbt = getEntity().getData("payregdbt");
                if (payregdbt != null && payregdbt.size() == 0 && !MacSqlTableLib.isEmptyTable(financeFile)
                        && financeFile.getLong(1, "otherCrAccId") != 0) {

                    // Mirror of the receipt case: the configured other credit account, c_d 1,
                    // domestic currency at rate 1 and payment false.
                    payregdbt.addRow();
                    payregdbt.setValue(payregdbt.size(), "accId", financeFile.getLong(1, "otherCrAccId"));
                    payregdbt.setValue(payregdbt.size(), "c_d", 1);
                    payregdbt.setValue(payregdbt.size(), "curId", getDomCurId());
                    payregdbt.setValue(payregdbt.size(), "rate", 1);
                    payregdbt.setValue(payregdbt.size(), "payment", false);
                    payregdbt.setValue(payregdbt.size(), "chequeDate", getMainData().getValue(1, "tDate"));
                }

            } else if ("multiRec".equals(getModule())) {
                if (!MacSqlTableLib.isEmptyTable(financeFile) && financeFile.getLong(1, "otherDrAccId") != 0
                        && getMainData().isFieldExist("drAccId") && getMainData().getLong(1, "id") == 0) {
                    getMainData().setValue(1, "drAccId", financeFile.getLong(1, "otherDrAccId"));
                }

            } else if ("multiPay".equals(getModule())) {
                if (!MacSqlTableLib.isEmptyTable(financeFile) && financeFile.getLong(1, "otherCrAccId") != 0
                        && getMainData().isFieldExist("crAccId") && getMainData().getLong(1, "id") == 0) {
                    getMainData().setValue(1, "crAccId", financeFile.getLong(1, "otherCrAccId"));
                }
            }
        }

        // Runs after the defaults so the AI type controls and batch number visibility match the
        // new record, whose debit table is left editable.
        initFinanceModule();
        updateStatus(action);
        setVariable("isDbtEditable", true);
    }

    /**
     * Only acts when the read reported success in its status param. For recReg and payReg the
     * debit table becomes read-only once checkReconciled reports the record id as reconciled.
     */
    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);

        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            initFinanceModule();

            String moduleName = getModule();
            if (MacUtil.isIn(moduleName, new String[]{"recReg", "payReg"})) {
                SqlTable mainData = getMainData();
                if (mainData != null) {
                    long beId = getBeId();
                    setVariable("isDbtEditable", !checkReconciled(moduleName, beId, mainData.getLong(1, "id")));
                }
            }
            updateStatus(action);
        }
    }


    /**
     * Same steps as afterRead but without the status check, so they run on every refresh.
     */
    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        initFinanceModule();

        String moduleName = getModule();
        if (MacUtil.isIn(moduleName, new String[]{"recReg", "payReg"})) {
            SqlTable mainData = getMainData();
            if (mainData != null) {
                long beId = getBeId();
                setVariable("isDbtEditable", !checkReconciled(moduleName, beId, mainData.getLong(1, "id")));
            }
        }
        updateStatus(action);
    }

    /**
     * A copy made by save-as starts with accdfId and accjlId at 0, so it does not keep those links
     * from the record it came from; both fields must exist for either to be reset.
     */
    @Override
    public void handlerSaveAsAction() {
        super.handlerSaveAsAction();
        SqlTable mTable = getMainData();
        if (mTable.isFieldExist("accdfId") && mTable.isFieldExist("accjlId")) {
            mTable.setValue(1, "accdfId", 0L);
            mTable.setValue(1, "accjlId", 0L);
        }
    }

    /**
     * updateStatus resets expired only when this save is a save-as; other save actions leave it as
     * it is.
     */
    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        updateStatus(action);
    }

    /**
     * The outcome is left to the base class.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        ve.getNewValue();
        String id = component.getId();
        if ((getMTName() + "_code").equals(id)) {
        }
        return super.validateValue(ve);
    }

    /**
     * For deposit application lookups (arDepoApp, apDepoApp), the rows found are enriched with
     * detail columns from the lastDepoRecTable view variable, matched on sTranId, sorId and lot;
     * without that variable the base result is left as it is. After filling, the table is sorted
     * by MacBeanUtil.defSortUnusedDepo and then by sortlookupData.
     */
    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);

        String lookupType = event.getLookupAction().getLookupType();
        if ("arDepoApp".equals(lookupType) || "apDepoApp".equals(lookupType)) {
            if (getVariable("lastDepoRecTable") == null) {
                return;
            }
            SqlTable lastarDepoTable = (SqlTable)getVariable("lastDepoRecTable");
            // The index key joins sTranId, sorId and lot with "~^~"; for example 12, 7 and "L1"
            // give "12~^~7~^~L1". The seek in the loop must build its string the same way or no
            // row will match.
            TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastarDepoTable) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "sTranId") + "~^~"
                            + src.getValueStr(srcRow, "sorId") + "~^~"
                            + src.getValueStr(srcRow, "lot");
                }
            };
            // Builds the index over the deposit table before the loop so each lookup row is found
            // by its key.
            footerIndex.action();
            SqlTable myTable = (SqlTable) event.getSource();
            if (myTable != null && myTable.size() > 0) {
                // The new columns are added only when the result has rows, and AI1 to
                // AI<numAICode> follow in the loop below.
                myTable.addField(new SqlTableField("sTranTypeMess", String.class));
                myTable.addField(new SqlTableField("sorCode", String.class));
                myTable.addField(new SqlTableField("AIId", Long.class));
                myTable.addField(new SqlTableField("AICode", String.class));
                myTable.addField(new SqlTableField("curCode", String.class));
                myTable.addField(new SqlTableField("rate", Double.class));
                myTable.addField(new SqlTableField("curId", Long.class));
                myTable.addField(new SqlTableField("AIType", String.class));
                myTable.addField(new SqlTableField("refType", String.class));
                myTable.addField(new SqlTableField("refTypeMess", String.class));
                myTable.addField(new SqlTableField("virDeptId", Long.class));
                myTable.addField(new SqlTableField("virDeptCode", String.class));
                myTable.addField(new SqlTableField("virDeptDesc", String.class));
                for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    myTable.addField(new SqlTableField("AI" + k, Long.class));
                }
                for (int i = 1; i <= myTable.size(); i++) {
                    long sTranId = myTable.getLong(i, "sTranId");
                    long sorId = myTable.getLong(i, "sorId");
                    String lot = myTable.getString(i, "lot");
                    // Rows whose key is not found keep the added columns unset; only a positive
                    // row number copies values across.
                    int rowIndex = footerIndex.seek(sTranId + "~^~" + sorId + "~^~" + lot);
                    if (rowIndex > 0) {
                        myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastarDepoTable.getString(rowIndex, "sTranType")));
                        myTable.setValue(i, "AIId", lastarDepoTable.getLong(rowIndex, "AIId"));
                        myTable.setValue(i, "AICode", getLookupDto(AITypeUtil.getAIType(lastarDepoTable.getString(rowIndex, "AIType")).getModule(), lastarDepoTable.getLong(rowIndex, "AIId")).getCode());
                        // An empty source sorCode is shown as "-".
                        if (StringLib.isEmpty(lastarDepoTable.getValueStr(rowIndex, "sorCode"))) {
                            myTable.setValue(i, "sorCode", "-");
                        } else {
                            myTable.setValue(i, "sorCode", lastarDepoTable.getString(rowIndex, "sorCode"));
                        }
                        myTable.setValue(i, "curCode", lastarDepoTable.getString(rowIndex, "curCode"));
                        myTable.setValue(i, "bal", lastarDepoTable.getValue(rowIndex, "bal"));
                        myTable.setValue(i, "balAmt", lastarDepoTable.getValue(rowIndex, "balAmt"));
                        myTable.setValue(i, "rate", lastarDepoTable.getValue(rowIndex, "rate"));
                        myTable.setValue(i, "curId", lastarDepoTable.getValue(rowIndex, "curId"));
                        myTable.setValue(i, "AIType", lastarDepoTable.getValue(rowIndex, "AIType"));
                        myTable.setValue(i, "refType", lastarDepoTable.getString(rowIndex, "refType"));
                        myTable.setValue(i, "refTypeMess", MacBeanUtil.getModuleMess(lastarDepoTable.getString(rowIndex, "refType")));

                        myTable.setValue(i, "virDeptId", lastarDepoTable.getValue(rowIndex, "virDeptId"));
                        myTable.setValue(i, "virDeptCode", lastarDepoTable.getValue(rowIndex, "virDeptCode"));
                        myTable.setValue(i, "virDeptDesc", lastarDepoTable.getValue(rowIndex, "virDeptDesc"));
                        for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                            myTable.setValue(i, "AI" + k, lastarDepoTable.getValue(rowIndex, "AI" + k));
                        }
                    }
                }
                // Sorting runs after the added columns are filled.
                MacBeanUtil.defSortUnusedDepo(getBeId(), myTable);
                MacBeanUtil.sortlookupData(event, myTable);
            }
        }
    }

    /**
     * Searches for records that share the code within this entity and module. For posting modules
     * and for jl and extjl, the current record's id goes in as sTranId, otherwise 0; uId is 0.
     * Only the first table of the result is returned, or null when there is none.
     */
    private SqlTable getSerialNoDuplicateInfo(String code) {
        long beId = getBeId();
        long uId = 0;
        long sTranId = 0;
        String module = getModule();
        if (FinanceUtil.checkPostingModule(beId, module) || MacUtil.isIn(module, new String[]{"jl", "extjl"})) {
            sTranId = getMainData().getLong(1, "id");
        }
        List<SqlTable> myTables = ArQueryUtil.getDuplicateCode(beId, uId, sTranId, module, code);
        if (myTables != null && myTables.size() > 0) {
            return myTables.get(0);
        }
        return null;
    }

    /**
     * Returns a message naming the module of the duplicate record, or "" when there is no
     * duplicate row or its ce01Module is blank. A duplicate that was batch generated and has
     * sumJLId 0 gets the second message text instead.
     */
    private String checkAccountDuplicateCode(SqlTable duplicateInfo) {
        if (duplicateInfo != null && duplicateInfo.size() > 0) {
            String duplicateModule = duplicateInfo.getString(1, "ce01Module");
            if (!StringLib.isEmpty(duplicateModule)) {
                String retMessage = CawGlobal.getMess("ce01_ac.openDuplicateSerialNoRecord");
                if (duplicateInfo.getBoolean(1, "batchGen") && duplicateInfo.getLong(1, "sumJLId") == 0) {
                    retMessage = CawGlobal.getMess("ce01_ac.openDuplicateSerialNoRecord2");
                }
                String dupModuleMess = "";
                Module dupModule = CawGlobal.getModule(duplicateModule);
                if (dupModule != null) {
                    dupModuleMess = dupModule.getMess();
                }
                // %moduleName% is replaced by the localized text of the duplicate module's own
                // message key.
                return retMessage.replace("%moduleName%", CawGlobal.getMess(dupModuleMess));
            }
        }
        return "";
    }

    /**
     * Asks FinanceBeanUtil whether other data refers to the current record, by module, header id
     * and entity.
     */
    public boolean isRecordReferenced() {
        long sTranId = getMainData().getLong(1, "id");
        String module = getModule();
        long beId = getBeId();
        return FinanceBeanUtil.checkReferenced(module, sTranId, beId);
    }

    /**
     * Searches the module's invoice, deposit and deposit-utilised source lists in that order and
     * returns the first non-empty description, or "" when none of them names sTranType.
     */
    public String getSTranTypeMess(String sTranType) {
        String module = getModule();
        String mess = BsFlowAccUtil.getSourceListMess(module, BsFlowAccUtil.INVOICE, sTranType);
        if (!mess.isEmpty()) {
            return mess;
        } else {
            mess = BsFlowAccUtil.getSourceListMess(module, BsFlowAccUtil.DEPOSIT, sTranType);
            if (!mess.isEmpty()) {
                return mess;
            } else {
                mess = BsFlowAccUtil.getSourceListMess(module, BsFlowAccUtil.DEPUTILISED, sTranType);
                if (!mess.isEmpty()) {
                    return mess;
                }
            }
        }
        return "";
    }

    /**
     * After the base handling, copies changed header fields to footers when the entity's setting
     * asks for it, then branches on the component id. The copy step and the branch chain are
     * independent, so a header staffId change can go through both.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();
        String id = component.getId();

        //Replace Fields From Header To Footers
        if (id.startsWith(getMTName() + "_")
                && FinanceUtil.needRelpaceFieldsFromHeaderToFooters(getBeId(), getModule())) {
            Map<String, String> replaceFields = getRelpaceFieldsFromHeaderToFooters();
            if (replaceFields != null && replaceFields.size() > 0) {
                // Several keys can point at the same header field, one per footer table, so one
                // change can update more than one table.
                for (String key : replaceFields.keySet()) {
                    String mainField = replaceFields.get(key);
                    if (component.getId().equals(getMTName() + "_" + mainField)) {
                        // Keys have the form table_field_componentId; for example "t1_staffId_t1"
                        // gives table t1, field staffId and component t1. Only the first three
                        // parts are used.
                        String[] tableField = key.split("_");
                        if (tableField.length >= 3) {
                            String fTableName = tableField[0];
                            String fFieldName = tableField[1];
                            String fCompId = tableField[2];
                            if (!fTableName.isEmpty() && !fFieldName.isEmpty() && !fCompId.isEmpty()) {
                                SqlTable mFooter = getEntity().getData(fTableName);
                                if (mFooter != null && mFooter.isFieldExist(fFieldName) && mFooter.size() > 0) {
                                    for (int i = 1; i <= mFooter.size(); i++) {
                                        // The previous value goes to
                                        // afterRelpaceFieldsFromHeaderToFooters so an override can
                                        // react per row; the edit table is reloaded once after all
                                        // its rows.
                                        Object oldVal = mFooter.getValue(i, fFieldName);
                                        mFooter.setValue(i, fFieldName, getMainData().getValue(1, mainField));
                                        afterRelpaceFieldsFromHeaderToFooters(mainField, fTableName, fFieldName, i, oldVal);
                                    }
                                    MacWebUtil.reloadEditTable(fCompId);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (id.equals("beSelect")) {
            updateLoadGroupCoOption();
        } else if ((getMTName() + "_tDate").equals(id)) {
            // a change of the transaction date needs no further handling here
        } else if ((getMTName() + "_AIType").equals(id)) {
            // The old and new AIType values are handed to assignAIType as the from and to types.
            String fromModuleName = (String)vce.getOldValue();
            String toModuleName = (String)vce.getNewValue();
            assignAIType(fromModuleName, toModuleName);
        } else if ((getMTName() + "_AIId").equals(id)) {
            // The handler class named by the AI type is created by reflection; if creation fails
            // the stack trace is printed and nothing is assigned. With an AIId of 0, or no search
            // conditions, assignToHeader is still called, with null info.
            String curAIType = getMainData().getString(1, "AIType");
            AIType ai = AITypeUtil.getAIType(curAIType);
            long curAIId = ConvertLib.toLong(vce.getNewValue());
            if (ai != null) {
                AITypeHandler handler = null;
                if (ai.getHandler() != null) {
                    try {
                        handler = (AITypeHandler) ai.getHandler().newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (handler != null) {
                        SqlTable info = null;
                        if (curAIId != 0) {
                            List<FormatCond> conds = handler.getSearchCond(curAIId, getModule());
                            if (conds != null && conds.size() > 0) {
                                info = ErpQueryUtil.searchWsData(ai.getLookupType(), null, conds);
                            }
                        }
                        handler.assignToHeader(info, getEntity(), getModule());
                    }
                }
            }
        } else if (isIn(id, getMTName() + "_staffId", getMTName() + "_cnDeptId", getMTName() + "_virDeptId")) {
            // Strips the main table name and "_" to get the field name, so "<main>_staffId"
            // becomes "staffId".
            String fieldName = id.substring(getMTName().length() + 1);
            if (getMainFooter() != null && getMainFooter().isFieldExist(fieldName)) {
                for (int i=1; i <= getMainFooter().size(); i++) {
                    if (getMainFooter().isFieldExist("accId")) {
                        if (getMainFooter().getLong(i, "accId") <= 0) {
                            getMainFooter().setValue(i, fieldName, getMainData().getValue(1, fieldName));
                        }
                    } else {
                        getMainFooter().setValue(i, fieldName, getMainData().getValue(1, fieldName));
                    }
                }
                if (!StringLib.isEmpty(getMainFooterId())) {
                    MacWebUtil.reloadEditTable(getMainFooterId());
                }
            }
        } else if (AiCodeSettingUtil.isAiCodeName(id, getMTName() + "_AI")) {
            // Clears AI code columns of row 1 that depend on the changed header AI code, then
            // re-renders each header AI component whose number comes back.
            List<Integer> updateAiCodes = AiCodeSettingUtil.clearAiCodeDependCol(getMainData(), 1, id.replace(getMTName() + "_", ""));
            if (updateAiCodes != null && updateAiCodes.size() > 0) {
                for (Integer integer : updateAiCodes) {
                    int aiCode = integer;

                    WebUtil.update(new String[]{getMTName() + "_AI" + aiCode});
                }
            }
        } else if (id.equals("acMultiFlowTable") && component instanceof EditTable) {
            Module module = CawGlobal.getModule(getModule());
            if (module != null && module.getParam().containsKey("acMultiFlowTable")) {
                // The multi-flow table's name comes from the module's acMultiFlowTable param,
                // while the component id is the fixed "acMultiFlowTable".
                SqlTable multiFlowTable = getEntity().getData(ConvertLib.toString(module.getParam().get("acMultiFlowTable")));
                if (multiFlowTable != null) {
                    EditTable eTable = (EditTable)component;
                    int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                    // Choosing a flow stores its id, target entity and target module and resets
                    // tarId and status; the lookup row is cached as an acMultiFlowTran dto so the
                    // chosen flow can be shown. An empty lookup result resets the target fields.
                    if (eTable.getCellColumnName().equals("flowId")) {
                        SqlTable lookList = eTable.getLookupResult();
                        if (lookList != null && lookList.size() > 0) {
                            multiFlowTable.setValue(rowIndex, "flowId", lookList.getValue(1, "hId"));
                            multiFlowTable.setValue(rowIndex, "tarBeId", lookList.getValue(1, "tarBeId"));
                            multiFlowTable.setValue(rowIndex, "tarModule", lookList.getValue(1, "tarModule"));
                            multiFlowTable.setValue(rowIndex, "tarId", 0);
                            multiFlowTable.setValue(rowIndex, "status", "");
                            StLookupDto dto = MacUtil.genLookupDto(true, lookList, 1, "st_");
                            dto.setId(lookList.getLong(1, "hId"));
                            StLookupLib.cacheDto("acMultiFlowTran", dto);
                        } else {
                            multiFlowTable.setValue(rowIndex, "tarBeId", 0);
                            multiFlowTable.setValue(rowIndex, "tarModule", "");
                            multiFlowTable.setValue(rowIndex, "tarId", 0);
                            multiFlowTable.setValue(rowIndex, "status", "");
                        }
                    }
                }
            }
        } else if ("loadGpCoData".equals(component.getId())) {
            // The old checkbox value is kept so dialogCallback can restore it when the change is
            // not confirmed.
            setVariable("oldLoadGpCoData", ((Boolean) vce.getOldValue()).booleanValue());
            if (!loadGpCoData() && hasAcFooterTableData("changeLoadGpCoData")) {
            }
        } else if (component instanceof EditTable) {
            // For other edit tables, a change in an AI code cell clears dependent AI code columns
            // in the same row, and the table is reloaded only if some column was cleared.
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            String columnName = eTable.getCellColumnName();
            if (AiCodeSettingUtil.isAiCodeName(columnName)) {
                SqlTable table = getAiCodeTable(id);
                if (table != null) {
                    List<Integer> updateAiCodes = AiCodeSettingUtil.clearAiCodeDependCol(table, rowIndex, columnName);
                    if (updateAiCodes != null && updateAiCodes.size() > 0) {
                        MacWebUtil.reloadEditTable(id);
                    }
                }
            }
        }
    }

    /**
     * With an entity loaded, the answer always comes from the SqlTable overload, even when that
     * returns null; the base class is asked only when no entity exists.
     */
    @Override
    public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
        if (getEntity() != null) {
            SqlTable footerTable = getEntity().getData(tableName);
            return getFooterComboOption(footerTable, rowIndex, columnName);
        }
        return super.getFooterComboOption(tableName, rowIndex, columnName);
    }

    /**
     * Only the sTranType column of tables with settleType gets options. A settleType of "invoice"
     * uses invoiceList and any other value depositList, both set in prepareForData; the options
     * are then filtered by the row's AIType, or the header's when the table has none. Other cases
     * return null.
     */
    public List<OptionItem> getFooterComboOption(SqlTable footerTable, int rowIndex, String columnName) {
        if (footerTable != null) {
            if (columnName.equals("sTranType") && footerTable.isFieldExist("settleType")) {
                long beId = getBeId();
                String module = getModule();
                String settleType = footerTable.getString(rowIndex, "settleType");
                List<OptionItem> comboList =
                        "invoice".equals(settleType) ? (List<OptionItem>)getVariable("invoiceList") : (List<OptionItem>)getVariable("depositList");
                if (footerTable.isFieldExist("AIType")) {
                    return FinanceBeanUtil.getValidInvoiceCombo(beId, module, settleType, footerTable.getString(rowIndex, "AIType"), comboList);
                } else {
                    String AIType = getMainData().getValueStr(1, "AIType");
                    return FinanceBeanUtil.getValidInvoiceCombo(beId, module, settleType, AIType, comboList);
                }
            }
        }
        return null;
    }

    /**
     * batchNo is shown only when batch numbers are enabled for the entity and the module is an
     * accounting module.
     */
    public void initFinanceModule() {
        if (getMainData() != null) {
            initAIType();
            if (getMainData().isFieldExist("batchNo") && !StringLib.isEmpty(getModule())) {
                WebUtil.setRendered(
                        FinanceUtil.isEnabledBatchNo(getBeId()) && FinanceUtil.checkAccountingModule(getBeId(), getModule())
                        , getMTName() + "_batchNo");
                WebUtil.update(getMTName() + "_batchNo");
            }
        }
    }

    /**
     * Releases every AI type's read-only fields and tab flags first, then locks the ones listed
     * for the header's current AIType, so fields locked by a previously chosen type become
     * editable again. Entries with the "m:" prefix address header components, "t:" entries address
     * tabs, and other entries are used as component ids as they stand.
     */
    public void initAIType() {
        if (getMainData().isFieldExist("AIType")) {
            WebUtil.setDisabled(!FinanceUtil.isEnabledOtherARAP(getBeId()), getMTName() + "_AIType");

            String moduleName = getMainData().getString(1,"AIType");
            AIType curAIType = AITypeUtil.getAIType(moduleName);
            if (curAIType != null) {
                // The AIId lookup uses the current type's search; the contact lookup is salesMan
                // for "cus", venContact for "ven" and blank otherwise.
                controller.setVariable("aiTypeLookupType", curAIType.getLookupType());
                controller.setVariable("contactLookupType", "cus".equals(moduleName) ? "salesMan" : "ven".equals(moduleName) ? "venContact" : "");
                WebUtil.update(getMTName() + "_AIId");
            }

            List<AIType> aiTypes = AITypeUtil.getAllAIType();
            for (AIType aiType : aiTypes) {
                List<String> readOnlyFields = aiType.getReadonlyFields();
                for (int i = 0; i < readOnlyFields.size(); i++) {
                    String fieldId = readOnlyFields.get(i);
                    if (fieldId.contains("m:")) {
                        // The prefix becomes the main table name and "_", so "m:AIId" turns into
                        // "<main>_AIId".
                        fieldId = readOnlyFields.get(i).replaceAll("m:", getMTName() + "_");
                        WebUtil.setReadonly(false, fieldId);
                        WebUtil.update(fieldId);
                    } else if (fieldId.contains("t:")) {
                        fieldId = readOnlyFields.get(i).replaceAll("t:", "");
                        // Stored as disable_<tab> false; isTabDisabledByAIType reads these flags.
                        controller.setVariable("disable_" + fieldId, false);
                    }
                }
            }

            String toModuleName = getMainData().getString(1, "AIType");
            if (!StringLib.isEmpty(toModuleName)) {
                AIType toAIType = AITypeUtil.getAIType(toModuleName);
                List<String> toReadOnlyFields = toAIType != null ? toAIType.getReadonlyFields() : null;
                if (toReadOnlyFields != null && toReadOnlyFields.size() > 0) {
                    for (int i = 0; i < toReadOnlyFields.size(); i++) {
                        String fieldId = toReadOnlyFields.get(i);
                        if (fieldId.contains("m:")) {
                            fieldId = toReadOnlyFields.get(i).replaceAll("m:", getMTName() + "_");
                            WebUtil.setReadonly(true, fieldId);
                            WebUtil.update(fieldId);
                        } else if (fieldId.contains("t:")) {
                            fieldId = toReadOnlyFields.get(i).replaceAll("t:", "");
                            // Tabs of the current type are toggled off through MacWebUtil rather
                            // than through the disable_ flag.
                            MacWebUtil.toggleTab(false, fieldId);
                        } else {
                            WebUtil.setReadonly(true, fieldId);
                            WebUtil.update(fieldId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Narrows lookups before they run. dAICode and cAICode searches get a beId condition when the
     * header's AI type is separated by business entity. The header AIId lookup gets the type
     * handler's conditions and, in the listed AR/AP modules, a source column chosen by type. A
     * flowId lookup in the multi-flow table is switched to acMultiFlowTran for this entity and
     * module, and AI code lookups get the dependency condition for their row.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        StParameter param = (StParameter)event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        String lookupType = event.getLookupAction().getLookupType();

        if(param != null && param.getStSearch()!=null&&MacUtil.isIn(param.getStSearch(),new String[]{"dAICode","cAICode"})
                && getMainData().isFieldExist("AIType")){
            String curAIType = getMainData().getString(1,"AIType");
            if(AITypeUtil.isAITypeExists(curAIType) && MacUtil.isBESeparate(curAIType)){
                param.getAppendConds().add(ErpQueryUtil.simpleCond("beId", "=", getBeId()+""));
            }
        }

        //Lookup AICode
        if (compId != null && compId.equals(getMTName() + "_AIId")) {
            if (getMainData().isFieldExist("AIType")) {
                String curAIType = getMainData().getString(1, "AIType");
                if (AITypeUtil.isAITypeExists(curAIType)) {
                    AITypeHandler handler = AITypeUtil.getAITypeHandler(curAIType);
                    List<FormatCond> tempFormatCond = handler.getSearchCond(getBeId(), getModule());
                    appendConds.addAll(tempFormatCond);
                }

                if (MacUtil.isIn(getModule(), new String[]{"arTran", "recReg", "arIni", "drIni", "apTran", "payReg", "apIni", "dpIni"})){
                    String srcColumn = "";
                    // Maps the AI type to a header column: "cus" to aiCusId, "ven" to aiVenId,
                    // "staff" to aiStaffId, "dept" to aiCnDeptId and "virDept" to aiVirDeptId;
                    // other types set no source column. Both the parameter and the lookup action
                    // get the same table and column.
                    if ("cus".equals(curAIType)) {
                        srcColumn = "aiCusId";
                    } else if ("ven".equals(curAIType)) {
                        srcColumn = "aiVenId";
                    } else if ("staff".equals(curAIType)) {
                        srcColumn = "aiStaffId";
                    } else if ("dept".equals(curAIType)) {
                        srcColumn = "aiCnDeptId";
                    } else if ("virDept".equals(curAIType)) {
                        srcColumn = "aiVirDeptId";
                    }
                    if(!StringLib.isEmpty(srcColumn)) {
                        param.setSrcTable(getMTName());
                        param.setSrcColumn(srcColumn);
                        event.getLookupAction().setSrcTable(getMTName());
                        event.getLookupAction().setSrcColumn(srcColumn);
                    }
                }
            }
        } else if ("acMultiFlowTable".equals(compId)) {
            // flowId
            if (event.getLookupAction().getFrom().equals("flowId")) {
                // The lookup type is replaced on the action and the parameter alike, and results
                // are limited to flows whose source entity and source module are the current ones.
                lookupType = "acMultiFlowTran";
                event.getLookupAction().setLookupType(lookupType);
                param.setStSearch(lookupType);
                param.setFormat(null);
                param.getAppendConds().add(ErpQueryUtil.simpleCond("srcBeId", "=", getBeId() + ""));
                param.getAppendConds().add(ErpQueryUtil.simpleCond("srcModule", "=", getModule()));
            }
        } else if (AiCodeSettingUtil.isAiCodeName(lookupType, "aiCode")) {
            SqlTable table = getAiCodeTable(compId);
            // Header AI code components use row 1; footer components use the row from the lookup
            // action, and without a table rowIndex stays 0 so no condition is added.
            int rowIndex = 0;
            if (AiCodeSettingUtil.isAiCodeName(compId, getMTName() + "_AI")) {
                rowIndex = 1;
            } else {
                if (table != null) {
                    rowIndex = event.getLookupAction().getRowIndex();
                }
            }
            if (table != null && rowIndex > 0) {
                String cond = AiCodeSettingUtil.getAiCodeDependCond(table, rowIndex, event.getLookupAction().getLookupType());
                if (!StringLib.isEmptyStr(cond)) {
                    param.getAppendConds().add(ErpQueryUtil.simpleCond(cond));
                }
            }
        }
    }

    /**
     * After the base reset, FinanceWebUtil adjusts the void button from the header data and
     * module.
     */
    @Override // Void Button
    public void resetVoidButtonStatus() {
        super.resetVoidButtonStatus();
        FinanceWebUtil.financeVoidButtonStatus(getMainData(), getModule());
    }


    /**
     * Command handling and component handling are two separate steps, so an event can match one
     * branch in each. void, afterVoid and langChanged go to the void helpers; the component id
     * then picks the inter-account dialog, the multi-flow frames or the multi-flow row buttons.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if ("void".equals(command)) {
            FinanceWebUtil.voidButtonBehavior(waitThread, getBeId(), getModule(), getEntity());
        } else if ("afterVoid".equals(command)) {
            FinanceWebUtil.afterVoidButtonBehavior(getBeId(), getMenuCode(), getModule(), getEntity());
        } else if ("langChanged".equals(command)){
            resetVoidButtonStatus();
        }

        String compId = ConvertLib.toString(vae.getComponent().getId());
        if (compId.equals("editInterAc")) {
            CawDialog dialog = new CawDialog("/view/erp/ac/dialog/editInterAc.faces", "editInterAc");
            dialog.addParam("beId", getBeId());
            dialog.addParam("module", getModule());
            // isDebtor is true for arTran and recReg and false for other modules.
            dialog.addParam("isDebtor", isIn(getModule(), new String[]{"arTran", "recReg"}));
            WebUtil.showDialog(dialog);
        } else if (compId.equals("viewAcMultiFlow")) {
            Map<String, Object> paras = new HashMap<>();
            paras.put("id", getMainData().getLong(1, "multiFlowFlowId"));
            WebUtil.openFrame("acMultiFlow", paras);
        } else if (compId.equals("viewAcMultiFlowSrcTran")) {
            Map<String, Object> paras = new HashMap<>();
            paras.put("id", getMainData().getLong(1, "multiFlowSrcId"));
            // The source module name held on the header is used as the menu code of the frame to
            // open.
            String menuCode = getMainData().getString(1, "multiFlowSrcModule");
            WebUtil.openFrame(menuCode, paras);
        } else if (compId.equals("acMultiFlowTable")) {
           Module module = CawGlobal.getModule(getModule());
           if (module != null && module.getParam().containsKey("acMultiFlowTable")) {
               EditTable eTable = (EditTable)vae.getComponent();
               int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
               SqlTable multiFlowTable = getEntity().getData(module.getParam().get("acMultiFlowTable"));
               if (command.equals("manualBtn")) {
                   AcMultiFlowLocal ejb = AcEJBLib.getAcMultiFlowEJB();
                   if (ejb != null) {
                       // Generates the flow for this row's itemNo. A null message counts as
                       // success, as does one that passes; either way the record is read again and
                       // the main view re-rendered so the table shows the stored state after the
                       // call.
                       CheckMsg msg = ejb.genMultiFlow(getModule(),
                               getMainData().getLong(1, "id"),
                               multiFlowTable.getString(rowIndex, "itemNo"));
                       List<CheckMsg> msgs = new ArrayList<>();
                       if (msg != null) {
                           msgs.add(msg);
                       }
                       boolean fail = msg != null && !msg.isPass();
                       WebUtil.showMessageInfo(!fail, msgs, "ce01_ac.doFlowSuccess", "ce01_ac.doFlowFail");
                       getModuleController().readRecord(getModuleController().getId());
                       WebUtil.update("mainView");
                   }
               } else if (command.equals("undoFlowBtn")) {
                   AcMultiFlowLocal ejb = AcEJBLib.getAcMultiFlowEJB();
                   if (ejb != null) {
                       // Undoes the flow for this row's target module and id, with the same
                       // message and reload handling as the generate button.
                       CheckMsg msg = ejb.undoMultiFlow(getModule(),
                               getMainData().getLong(1, "id"),
                               multiFlowTable.getString(rowIndex, "tarModule"),
                               multiFlowTable.getLong(rowIndex, "tarId"));
                       List<CheckMsg> msgs = new ArrayList<>();
                       if (msg != null) {
                           msgs.add(msg);
                       }
                       boolean fail = msg != null && !msg.isPass();
                       WebUtil.showMessageInfo(!fail, msgs, "ce01_ac.undoFlowSuccess", "ce01_ac.undoFlowFail");
                       getModuleController().readRecord(getModuleController().getId());
                       WebUtil.update("mainView");
                   }
               } else if (command.equals("viewBtn")) {
                   // Opens the target record in its module, on the target's own business entity.
                   Map<String, Object> paras = new HashMap<>();
                   paras.put("beId", multiFlowTable.getLong(rowIndex, "tarBeId"));
                   paras.put("id", multiFlowTable.getLong(rowIndex, "tarId"));
                   String menuCode = multiFlowTable.getString(rowIndex, "tarModule");
                   WebUtil.openFrame(menuCode, paras);
               }
           }
       }
    }

    /**
     * OK on the inter-account dialog copies the debit rows to the session and opens the
     * counterpart module. For changeLoadGpCoData, YES clears the footer data and any other answer
     * puts back the old checkbox value.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);

        CawDialog dialog = (CawDialog) vae.getSource();
        if ("editInterAc".equals(dialog.getDialogName())) {

            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                // Counterpart mapping: recReg to payReg, payReg to recReg, arTran to apTran and
                // any other module to arTran; dbtName follows the same pattern with each module's
                // own debit table.
                String menuCode = getModule().equals("recReg") ? "payReg" : (
                        getModule().equals("payReg") ? "recReg" : (
                                getModule().equals("arTran") ? "apTran" : "arTran"));
                String dbtName = getModule().equals("recReg") ? "recregdbt" : (
                        getModule().equals("payReg") ? "payregdbt" : (
                                getModule().equals("arTran") ? "artrant" : "aptrant"));

                SqlTable dbtTable = getEntity().getData(dbtName);
                SqlTable dbtTable2 = new SqlTable();
                if (dbtTable.isFieldExist("curId")) {
                    dbtTable2.addField(new SqlTableField("curId", Long.class));
                }
                // recReg and payReg store c_d as a number and flip its sign, so a receipt debit of
                // -1 becomes 1 on the payment side; arTran and apTran keep c_d as it is, in a
                // String column.
                if (isIn(getModule(), new String[]{"recReg", "payReg"})) {
                    dbtTable2.addField(new SqlTableField("c_d", Integer.class));
                } else {
                    dbtTable2.addField(new SqlTableField("c_d", String.class));
                }
                dbtTable2.addField(new SqlTableField("amt", Double.class));

                for (int i=1; i <= dbtTable.size(); i++) {
                    // Rows without an account are left out of the copy.
                    if (dbtTable.getLong(i, "accId") == 0) continue;

                    int rowIndex = dbtTable2.addRow();
                    if (dbtTable.isFieldExist("curId")) {
                        dbtTable2.setValue(rowIndex, "curId", dbtTable.getLong(i, "curId"));
                    }
                    if (isIn(getModule(), new String[]{"recReg", "payReg"})) {
                        dbtTable2.setValue(rowIndex, "c_d", -1 * dbtTable.getInteger(i, "c_d"));
                    } else {
                        dbtTable2.setValue(rowIndex, "c_d", dbtTable.getValue(i, "c_d"));
                    }
                    dbtTable2.setValue(rowIndex, "amt", dbtTable.getValue(i, "amt"));
                }

                Map<String, Object> sessionMap = FacesUtil.getSessionMap(FacesUtil.getContext());
                // handlerFromEditInterAc on the counterpart screen reads the table back from the
                // session under this same key.
                sessionMap.put("editInterAc_DbtTable", dbtTable2);

                // The dialog's result map supplies the target parameters; tDate is added as JSON,
                // and fromEditInterAc marks the opened frame for initialized and
                // handlerFromEditInterAc.
                Map<String, Object> paras = (Map<String, Object>)dialog.getReturn().getResult();
                paras.put("tDate", MacJSONUtil.objectToJson(getMainData().getValue(1, "tDate")));
                paras.put("fromEditInterAc", true);
                WebUtil.openFrame(menuCode, paras);
            }

        } else if ("changeLoadGpCoData".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearAcFooterTableData();
            } else {
                // Restores the value saved in valueChange and re-renders the checkbox.
                setVariable("loadGpCoData", ConvertLib.toBoolean(getVariable("oldLoadGpCoData")));
                WebUtil.update("loadGpCoData");
            }
        }
    }

    /**
     * Runs on the counterpart screen opened by dialogCallback and returns false unless the request
     * carries fromEditInterAc. It moves the controller and header to the target entity, sets AI,
     * virtual department and date from the request, reapplies the AI type rules, and replaces the
     * target debit table with rows built from the session copy.
     */
    public boolean handlerFromEditInterAc() {
        if (FacesUtil.getRequestParamMap().get("fromEditInterAc") != null) {
            long tarBeId = ConvertLib.toLong(FacesUtil.getRequestParamMap().get("tarBeId"));
            long tarAIId = ConvertLib.toLong(FacesUtil.getRequestParamMap().get("tarAIId"));
            String tarAIType = ConvertLib.toString(FacesUtil.getRequestParamMap().get("tarAIType"));
            long tarVirDeptId = ConvertLib.toLong(FacesUtil.getRequestParamMap().get("tarVirDeptId"));
            Date tDate = MacJSONUtil.jsonToObject(FacesUtil.getRequestParamMap().get("tDate"), Date.class);
            SqlTable srcDbtTable = null;
            Map<String, Object> sessionMap = FacesUtil.getSessionMap(FacesUtil.getContext());
            if (sessionMap.containsKey("editInterAc_DbtTable")) {
                srcDbtTable = (SqlTable)sessionMap.get("editInterAc_DbtTable");
            }

            String tarDbtName = getModule().equals("recReg") ? "recregdbt" : (
                    getModule().equals("payReg") ? "payregdbt" : (
                            getModule().equals("arTran") ? "artrant" : "aptrant"));
            SqlEntity tarEntity = getEntity();
            SqlTable tarMainData = tarEntity.getMainData();
            SqlTable tarDbtTable = tarEntity.getData(tarDbtName);

            ((FrameController) controller).setBeId(tarBeId);
            tarMainData.setValue(1, "beId", tarBeId);
            tarMainData.setValue(1, "AIId", tarAIId);
            tarMainData.setValue(1, "AIType", tarAIType);
            tarMainData.setValue(1, "virDeptId", tarVirDeptId);
            tarMainData.setValue(1, "tDate", tDate);

            initAIType();

            int amtDeci = MacUtil.getAmtDecimal(tarBeId);
            // The target table is emptied before rebuilding, so its existing rows are dropped even
            // when no session copy exists, leaving it empty.
            tarDbtTable.clear();
            if (srcDbtTable != null && srcDbtTable.size() > 0) {
                for (int i=1; i <= srcDbtTable.size() ; i++ ) {
                    int rowIndex = tarDbtTable.addRow();
                    // Each row gets the normal footer defaults first, then c_d and amt from the
                    // source overwrite them.
                    footerDefault(tarDbtName, rowIndex);
                    tarDbtTable.setValue(rowIndex, "c_d", srcDbtTable.getValue(i, "c_d"));
                    tarDbtTable.setValue(rowIndex, "amt", srcDbtTable.getValue(i, "amt"));
                    if (srcDbtTable.isFieldExist("curId")) {
                        long curId = srcDbtTable.getLong(i, "curId");
                        // With a currency, the rate is looked up for the target entity on tDate
                        // and domAmt = round(amt × rate, amount decimals); for example amt 100,
                        // rate 7.8 and 2 decimals give 780. c_d 1 fills crAmt, -1 fills drAmt, and
                        // domAmt is set either way.
                        double rate = MacBeanUtil.getRate(tarBeId, curId, DateLib.dateToString(tDate));
                        double domAmt = MathLib.round(tarDbtTable.getDouble(rowIndex, "amt") * rate, amtDeci);
                        tarDbtTable.setValue(rowIndex, "curId", curId);
                        tarDbtTable.setValue(rowIndex, "rate", rate);
                        if (tarDbtTable.getInteger(rowIndex, "c_d") == 1) {
                            tarDbtTable.setValue(rowIndex, "crAmt", domAmt);
                        } else if (tarDbtTable.getInteger(rowIndex, "c_d") == -1) {
                            tarDbtTable.setValue(rowIndex, "drAmt", domAmt);
                        }
                        tarDbtTable.setValue(rowIndex, "domAmt", domAmt);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Recomputes each main footer row's domestic amounts from the header rate, with the same c_d
     * rule as handlerFromEditInterAc; for example amt 50 at rate 0.5 with 2 decimals gives 25 in
     * domAmt and in crAmt or drAmt.
     */
    public void handlerFromEditInterAc2() {
        SqlTable tarDbtTable = getMainFooter();
        int amtDeci = MacUtil.getAmtDecimal(getBeId());
        for (int rowIndex = 1; rowIndex <= tarDbtTable.size() ; rowIndex++ ) {
            double rate = getMainData().getDouble(1, "rate");
            double domAmt = MathLib.round(tarDbtTable.getDouble(rowIndex, "amt") * rate, amtDeci);
            if (tarDbtTable.getInteger(rowIndex, "c_d") == 1) {
                tarDbtTable.setValue(rowIndex, "crAmt", domAmt);
            } else if (tarDbtTable.getInteger(rowIndex, "c_d") == -1) {
                tarDbtTable.setValue(rowIndex, "drAmt", domAmt);
            }
            tarDbtTable.setValue(rowIndex, "domAmt", domAmt);
        }
    }

    /**
     * New rows of the main footer take sourceType from the defaultSourceType view variable; rows
     * of every table then get a default sTranType through financeFooterDefault.
     */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);

        SqlTable footer = getEntity().getData(tableName);
        if (getFTName().equals(tableName)) {
            getMainFooter().setValue(rowIndex, "sourceType", ConvertLib.toString(getVariable("defaultSourceType")));
        }
        financeFooterDefault(footer, rowIndex);
    }

    public void financeFooterDefault(SqlTable footer, int rowIndex) {
        loadDefaultTranType(footer, rowIndex);
    }

    /**
     * AIType is editable in any table only when other AR/AP is enabled. In the multi-flow table,
     * flowId can change only while the row has no target, undo needs a target, and the manual
     * button needs a saved row without target on a header that is not expired and has status "Y".
     */
    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if ("AIType".equals(columnName)) {
            return FinanceUtil.isEnabledOtherARAP(getBeId());
        }

        Module module = CawGlobal.getModule(getModule());
        if (module != null && module.getParam().containsKey("acMultiFlowTable") && tableName.equals(module.getParam().get("acMultiFlowTable"))) {
            SqlTable flowTable = getEntity().getData(tableName);
            if (isIn(columnName, new String[]{"flowId"})) {
                return flowTable.getLong(rowIndex, "tarId") == 0;
            } else if (columnName.equals("undoFlowBtn")) {
                return flowTable.getLong(rowIndex, "tarId") != 0;
            } else if (columnName.equals("manualBtn")) {
                return flowTable.getLong(rowIndex, "id") != 0
                        && flowTable.getLong(rowIndex, "tarId") == 0
                        && !getMainData().getBoolean(1, "expired")
                        && getMainData().getValueStr(1, "status").equals("Y");
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    /**
     * Visibility is per column, not per row, so hasTar looks at row 1 only: a saved first row with
     * a target shows tarId and viewBtn and hides status, and the reverse holds otherwise.
     */
    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        Module module = CawGlobal.getModule(getModule());
        if (module != null && module.getParam().containsKey("acMultiFlowTable") && tableName.equals(module.getParam().get("acMultiFlowTable"))) {
            SqlTable flowTable = getEntity().getData(tableName);
            boolean hasTar = flowTable.size() > 0 && flowTable.getLong(1, "id") != 0 && flowTable.getLong(1, "tarId") != 0;
            if (isIn(columnName, new String[]{"tarId", "viewBtn"})) {
                return hasTar;
            } else if (columnName.equals("status")) {
                return !hasTar;
            }
        }
        return super.footerCellVisible(tableName, columnName);
    }

    /**
     * A tarId cell looks up in the module named by its row's tarModule; other columns return ""
     * rather than the base result.
     */
    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        Module module = CawGlobal.getModule(getModule());
        if (module != null && module.getParam().containsKey("acMultiFlowTable") && tableName.equals(module.getParam().get("acMultiFlowTable"))
                && columnName.equals("tarId")) {
            return getEntity().getData(tableName).getValueStr(rowIndex, "tarModule");
        }
        return "";
    }

    /**
     * Multi-flow rows that already have a target cannot be deleted; rows of other tables can.
     */
    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        Module module = CawGlobal.getModule(getModule());
        if (module != null && module.getParam().containsKey("acMultiFlowTable") && tableName.equals(module.getParam().get("acMultiFlowTable"))) {
            return getEntity().getData(tableName).getLong(rowIndex, "tarId") == 0;
        }
        return true;
    }

    /**
     * Empties the main footer model and fires an addRow table event before reloading, only when
     * the footer component is found.
     */
    public void clearFooter() {
        EditTable eTable = (EditTable) WebUtil.findComponent(getFTName());
        if (eTable != null) {
            getTableModel(getFTName()).clear();
            getTableModel(getFTName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
            MacWebUtil.reloadEditTable(getFTName());
        }
    }

    public String getModulesTranTypeXMLString(String sTranType) {
        return FinanceBeanUtil.getModulesTranTypeXMLString(sTranType, getModule(), getBeId());
    }

    /**
     * Delegates to FinanceBeanUtil; afterRead and afterRefresh use the result to lock the debit
     * table.
     */
    public boolean checkReconciled(String moduleName, long beId, long id) {
        return FinanceBeanUtil.checkReconciled(moduleName, beId, id);
    }

    /**
     * Called from prepareForData and on a beSelect change, so the option follows the selected
     * entity.
     */
    public void updateLoadGroupCoOption() {
        FinanceWebUtil.updateLoadGroupCoOption(getBeId(), getModule(), getMainData());
    }

    /**
     * Only customer and vendor AI types have group-company data; other types, or a header without
     * AIId and AIType, give "".
     */
    public String getGpCoData() {
        SqlTable mainTable = getMainData();
        if (mainTable.isFieldExist("AIId") && mainTable.isFieldExist("AIType")) {
            long cliId = mainTable.getLong(1, "AIId");
            String cliType = mainTable.getString(1, "AIType");
            if(MacUtil.isIn(cliType,new String[]{"cus","ven"})){
                return getGpCoData(cliType, cliId);
            }
        }
        return "";
    }

    public String getGpCoData(String cliType, long cliId) {
        // Whether group-company data is loaded follows the loadGpCoData view variable.
        return FinanceWebUtil.getGpCoData(cliType, cliId, ConvertLib.toBoolean(getVariable("loadGpCoData")));
    }

    /**
     * Delegates to FinanceWebUtil with the entity, module and header data; getReverseVoucher and
     * getVoucher follow the same pattern, the latter with a null last argument.
     */
    public long getOriginalVoucher() {
        return FinanceWebUtil.getOriginalVoucher(getBeId(), getModule(), getMainData());
    }

    public long getReverseVoucher() {
        return FinanceWebUtil.getReverseVoucher(getBeId(), getModule(), getMainData());
    }

    public long getVoucher() {
        return FinanceWebUtil.getVoucher(getBeId(), getModule(), getMainData(), null);
    }

    /**
     * Reads the disable_<tab> flag set in initAIType; an unset flag means the tab is enabled.
     */
    public boolean isTabDisabledByAIType(String tabName) {
        if ( controller.getVariable("disable_" + tabName) != null ) {
            return ConvertLib.toBoolean(controller.getVariable("disable_" + tabName));
        }
        return false;
    }

    /**
     * Called from valueChange with the previous and new AIType; FinanceWebUtil applies the change
     * to the entity.
     */
    public void assignAIType(String fromModuleName, String toModuleName) {
        FinanceWebUtil.assignAIType(fromModuleName, toModuleName, getBeId(), getEntity());
    }

    public void loadDefaultTranType(String tableName, int rowIndex) {
        SqlTable footer = getEntity().getData(tableName);
        loadDefaultTranType(footer, rowIndex);
    }

    /**
     * Picks invoiceList or depositList by settleType as getFooterComboOption does, filters it by
     * the row or header AIType and writes the first option's value into sTranType; with no valid
     * option sTranType keeps its value.
     */
    public void loadDefaultTranType(SqlTable footer, int rowIndex) {
        if (footer != null && footer.isFieldExist("settleType") && footer.isFieldExist("sTranType")) {
            long beId = getBeId();
            String module = getModule();
            String settleType = footer.getString(rowIndex, "settleType");
            List<OptionItem> comboList =
                    "invoice".equals(settleType) ? (List<OptionItem>)getVariable("invoiceList") : (List<OptionItem>)getVariable("depositList");
            List<OptionItem> tranTypeList = ListLib.newList();
            if (footer.isFieldExist("AIType")) {
                tranTypeList = FinanceBeanUtil.getValidInvoiceCombo(beId, module, settleType, footer.getString(rowIndex, "AIType"), comboList);
            } else {
                String AIType = getMainData().getValueStr(1, "AIType");
                tranTypeList = FinanceBeanUtil.getValidInvoiceCombo(beId, module, settleType, AIType, comboList);
            }

            if (tranTypeList.size() > 0) {
                footer.setValue(rowIndex, "sTranType", tranTypeList.get(0).getValue());
            }
        }
    }

    /**
     * For "cus" and "ven" the footer currency comes from the approved customer or vendor with this
     * id and status "Y", the rate from the header tDate, and the lot is regenerated; when no such
     * record is found the row is left as it is. Other types take the domestic currency at rate
     * 1.0.
     */
    public void setAITypeDefaultCur(SqlTable footer, int rowIndex, String AIType, long AIId) {
        if (isIn(AIType, new String[]{"cus", "ven"})) {
            String searchName = AIType.equals("cus") ? "approvedSalesCus" : "approvedSalesVen";
            // Prefix of the currency path in the search result; appending "id" reads the currency
            // id, for example "salesCus.id.cusacc.curId.cur.id".
            String curName = AIType.equals("cus") ? "salesCus.id.cusacc.curId.cur." : "salesVen.id.venacc.curId.cur.";
            List<FormatCond> conds = ListLib.newList();
            conds.add(ErpQueryUtil.simpleCond("id", "=", AIId + ""));
            conds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
            SqlTable cusInfo = ErpQueryUtil.searchWsData(searchName, null, conds);
            if (cusInfo != null && cusInfo.size() > 0) {
                setLookupShow(false, "dcur", cusInfo,
                        1, curName, MacUtil.getCurSuffixs());
                footer.setValue(rowIndex, "curId", cusInfo.getLong(1, curName + "id"));
                footer.setValue(rowIndex, "rate",
                        MacBeanUtil.getRate(getBeId(), footer.getLong(rowIndex, "curId"), getMainData().getValueStr(1, "tDate")));
                footer.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, footer, null, "lot", "sTranId"));
            }
        } else {
            footer.setValue(rowIndex, "curId", getDomCurId());
            footer.setValue(rowIndex, "rate", 1.0);
            footer.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, footer, null, "lot", "sTranId"));
        }
    }

    /**
     * expired goes back to 0 for save-as actions and for reads of a record with id 0, so a copy or
     * a blank record does not carry the expired flag.
     */
    public void updateStatus(ModuleAction action) {
        String actionName = action.getActionType().name();
        if (getMainData() != null && getMainData().isFieldExist("expired") && (actionName.equals("saveAs")
                || (actionName.equals("read") && getMainData().getLong(1, "id") == 0))) {
            getMainData().setValue(1, "expired", 0);
        }
    }

    /**
     * When the module has the void function and the record is expired, save, delete and
     * save-and-submit are disabled. If the unvoid pre-check fails, its message and a disabled flag
     * go into the view controller for the void status control.
     */
    @Override
    public void updateToolbarStatus(ModuleAction action) {
        super.updateToolbarStatus(action);

        ModuleData viewData = (ModuleData) getVariable("com.zaldator.web.viewData");
        if (viewData.withFunc("void") && getMainData() != null && getMainData().isFieldExist("expired")) {
            if (getMainData().getBoolean(1, "expired")) {
                ToolbarStatus ts = (ToolbarStatus) controller.getVariable("ToolbarStatus");
                ts.getSave().setDisable(true);
                ts.getDelete().setDisable(true);
                ts.getSaveAndsubmit().setDisable(true);

                CheckMsg msg = VoucherUtil.preUnvoidVoucherChecking(getBeId(), getEntity(), getModule());
                if (!msg.isPass()) {
                    WebUtil.getViewController().setVariable("voidStatusTitle", msg.getInfo());
                    WebUtil.getViewController().setVariable("voidStatusDisable", true);
                }
            }
        }
    }

    /**
     * Only an AIId change on the header triggers FinanceUtil.assignAI for the header.
     */
    @Override
    public void handlerValueChangeEvent(ValueChangeEvent vce, Map<String, ValueChangeDto> valueChangeMap, SqlEntity entity, ModuleController controller) {
        UIComponent component = vce.getComponent();
        if (component != null && (getMTName() + "_AIId").equals(component.getId())) {
            FinanceUtil.assignAI(getModule(), getMainData());
        }
    }

    @Override
    public void handlerValueChangeList(Map<String, ValueChangeDto> valueChangeMap, SqlEntity entity, ModuleController controller) {

    }

    @Override
    public void handlerUpdateIdList(Map<String, ValueChangeDto> valueChangeMap, List<UlUpdateCompDto> updateIds, SqlEntity entity, ModuleController controller) {

    }

    /**
     * Builds the map from footer keys table_field_componentId to header field names used by
     * valueChange. With an aiTable param, each ';'-separated table is mapped, using the
     * eTableId_<table> controller variable as component id or the table name when unset; otherwise
     * only the main footer and its component. Each table maps staffId, cnDeptId, virDeptId and AI1
     * to AI<numAICode>; for example "a;b" gives keys such as "a_staffId_a" and "b_AI1_b".
     */
    public Map<String, String> getRelpaceFieldsFromHeaderToFooters() {
        Map<String, String> map = new HashMap<>();
        String footerTableName = "";
        String compId = "";
        Module module = CawGlobal.getModule(getModule());
        if (module != null && module.getParam().containsKey("aiTable")) {
            String[] splits = module.getParam().get("aiTable").split(";");
            for (int i = 0; i < splits.length; i++) {
                footerTableName = splits[i];
                compId = ConvertLib.toString(getController().getVariable("eTableId_" + splits[i]));
                if (StringLib.isEmpty(compId)) compId = splits[i];
                map.put(footerTableName + "_staffId_" + compId, "staffId");
                map.put(footerTableName + "_cnDeptId_" + compId, "cnDeptId");
                map.put(footerTableName + "_virDeptId_" + compId, "virDeptId");
                for (int index = 1; index <= ErpStaticVar.AICode.numAICode; index++) {
                    map.put(footerTableName + "_AI" + index + "_" + compId, "AI" + index);
                }
            }
        } else {
            footerTableName = getFTName();
            compId = getMainFooterId();
            map.put(footerTableName + "_staffId_" + compId, "staffId");
            map.put(footerTableName + "_cnDeptId_" + compId, "cnDeptId");
            map.put(footerTableName + "_virDeptId_" + compId, "virDeptId");
            for (int index = 1; index <= ErpStaticVar.AICode.numAICode; index++) {
                map.put(footerTableName + "_AI" + index + "_" + compId, "AI" + index);
            }
        }
        return map;
    }

    /**
     * Called by valueChange for each footer row after the copy, with the row's previous value;
     * does nothing in this class.
     */
    public void afterRelpaceFieldsFromHeaderToFooters(String headField, String footerTableName, String footerField, int row, Object oldVal) {
    }

    public void clearAcFooterTableData() {
    }

    public boolean hasAcFooterTableData(String dialogName) {
        return false;
    }

    /**
     * Reads the loadGpCoData view variable, which dialogCallback restores when a change is
     * declined.
     */
    public boolean loadGpCoData() {
        return ConvertLib.toBoolean(getVariable("loadGpCoData"));
    }

    /**
     * Header AI code components map to the main data table; any other id is taken as the name of
     * an entity table.
     */
    public SqlTable getAiCodeTable(String compId) {
        if (AiCodeSettingUtil.isAiCodeName(compId, getMTName() + "_AI")) {
            return getMainData();
        }
        return getEntity().getData(compId);
    }
}
