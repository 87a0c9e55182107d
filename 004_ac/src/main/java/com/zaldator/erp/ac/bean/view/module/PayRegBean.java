package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.util.DepositApplicationHelper;
import com.zaldator.web.WebUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acPayReg")
@ViewScoped
public class PayRegBean extends MacAcCalcModuleBean {

    private static final long serialVersionUID = 2317815376958298733L;

    public int currentRowIndex = 0;
    private static final String currentTable = "currentTable";

    private Date startDate;
    private Date endDate;
    private Date sDueDate;
    private Date eDueDate;
    private String sStaffCode;
    private String eStaffCode;
    private String drAmtLabel = "";
    private String crAmtLabel = "";
    private String depoAmtLabel = "";
    private String curDepoAmtLabel = "";
    private String footerAmtLabel = "";
    private String footerCurDomAmtLabel = "";
    private String footerDomEdiscAmtLabel = "";
    private String footerCurDomEdiscAmtLabel = "";
    List<Long> accList = new ArrayList<>();
    private SqlTable creditorNameTable = new SqlTable();

    private String sTranType = "";

    private boolean saveRight = false;

    @Override
    protected void initialized() {
        super.initialized();

        updateLabel();

        DepositApplicationHelper depoInfo = new DepositApplicationHelper(getModuleController(), "payregdepo", getAmtDecimal());
        controller.setVariable("DepositApplicationHelper", depoInfo);
        controller.setVariable("allowSave", false);

        creditorNameTable.addField(new SqlTableField("AIType", String.class));
        creditorNameTable.addField(new SqlTableField("id", long.class));
        creditorNameTable.addField(new SqlTableField("code", String.class));
        creditorNameTable.addField(new SqlTableField("desc", String.class));
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);

        // A new record begins in the domestic currency at rate 1 for the main amount and for each
        // of the credit, deposit-applied, settled and received amounts. Any of these can be
        // changed later.
        getMainData().setValue(1, "curId", getDomCurId());
        getMainData().setValue(1, "rate", 1);
        getMainData().setValue(1, "creditAmtCurId", getDomCurId());
        getMainData().setValue(1, "creditAmtRate", 1);
        getMainData().setValue(1, "depoAppliedAmtCurId", getDomCurId());
        getMainData().setValue(1, "depoAppliedAmtRate", 1);
        getMainData().setValue(1, "settledAmtCurId", getDomCurId());
        getMainData().setValue(1, "settledAmtRate", 1);
        getMainData().setValue(1, "receivedAmtCurId", getDomCurId());
        getMainData().setValue(1, "receivedAmtRate", 1);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The reload and the balance recalculation run only when the read reports success. A
        // missing status counts as a failure.
        if ((Boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
            reloadOsBalance();
            reloadOsDepoSettleBalance();
            reloadOsDepoBalance();

            chkReferencedDepositSettlement();
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        // Unlike afterRead, a refresh reloads the balances without checking a status flag.
        prepareData(action);
        reloadOsBalance();
        reloadOsDepoSettleBalance();
        reloadOsDepoBalance();

        chkReferencedDepositSettlement();
    }

    @Override
    public String getFTName() {
        return "payregt";
    }

    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        if (getMainFooter() != null && tableName.equals("payregt")) {
            SqlTable payregt = getMainFooter();
            // The lookup for a settlement line depends on settleType. Deposit rows look up deposit
            // documents, and every other type looks up invoices of that row's sTranType.
            if ("sTranId".equals(columnName)) {
                String sTranType;
                sTranType = payregt.getString(rowIndex, "sTranType");
                if ("deposit".equals(payregt.getString(rowIndex, "settleType"))) {
                    return BsFlowAccUtil.getDepositLookupType(getModule(), sTranType);
                } else {
                    return BsFlowAccUtil.getInvoiceLookupType(getModule(), sTranType);
                }
            } else if ("srcAIId".equals(columnName)) {
                // If the header's AIType does not resolve, the method falls through to the
                // superclass lookup.
                AIType aitype = AITypeUtil.getAIType(getMainData().getString(1, "AIType"));
                if (aitype != null) return aitype.getLookupType();
            } else if ("venInvNo".equals(columnName)) {
                String sTranType;
                sTranType = payregt.getString(rowIndex, "sTranType");
                return BsFlowAccUtil.getInvoiceLookupType(getModule(), sTranType) + "VenInvNo";
            }
        } else if (getDepo() != null && tableName.equals("payregdepo")) {
            SqlTable payregdepo = getDepo();
            if ("sTranId".equals(columnName)) {
                // Only the payReg and dpIni source types have their own lookups. Any other type
                // falls to the superclass.
                if ("payReg".equals(payregdepo.getString(rowIndex, "sTranType"))) return "payRegInfo";
                if ("dpIni".equals(payregdepo.getString(rowIndex, "sTranType"))) return "dpIniInfo";
            } else if ("sorId".equals(columnName)) {
                String refType = payregdepo.getString(rowIndex, "refType");
                return BsFlowAccUtil.getDepositLookupType(getModule(), refType);
            }
        } else if (getMainData() != null && tableName.equals("payregdbt")) {
            if ("bkopNoId".equals(columnName)) {
                final String curAIType = getMainData().getString(1, "AIType");
                // Bank accounts come from the vendor list only for ven. Every other AIType,
                // including an empty one, uses the customer list.
                if ("ven".equals(curAIType)) {
                    return "venbank";
                } else {
                    return "cusbank";
                }
            }
        }
        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    private void prepareData(ModuleAction action) {

        setVariable("receivedAmt", 0.0);
        setVariable("settledAmt", 0.0);
        setVariable("depoAppliedAmt", 0.0);
        setVariable("creditAmt", 0.0);
        setVariable("suspenseAmt", 0.0);
        setVariable("domCurId", getDomCurId());
        setVariable("loadDbNote", true);

        // Saving starts blocked on every create, read and refresh. Any step that later allows a
        // save has to run after this.
        setVariable("allowSave", false);

        prepareUIData(action);

        enableRateField();

        setCurSym();

        // Totals are recalculated only after the currency fields and symbols are set, so the
        // summary uses the current rate state.
        recalSummary();

        // A record that is already referenced keeps its counterparty, currency, rate and date
        // read-only. virDeptId is locked only when the business entity also takes it from the
        // source ID.
        boolean isReferenced = isRecordReferenced();
        WebUtil.setReadonly(isReferenced, new String[]{
                getMTName() + "_AIId",
                getMTName() + "_curId",
                getMTName() + "_rate",
                getMTName() + "_tDate"});
        WebUtil.setDisabled(isReferenced && FinanceUtil.useVirDeptSourceId(getBeId()),
                new String[]{getMTName() + "_virDeptId"});

        getDepositApplicationHelper().prepareData(action);

        // assign_cus and assign_ven run with fromEditInterAc set to true and then reset to false,
        // so the flag reaches only this reassignment. Any AIType other than cus or ven skips the
        // assignment but still toggles the flag.
        if (handlerFromEditInterAc()) {
            setVariable("fromEditInterAc", true);
            final long AIId = getMainData().getLong(1, "AIId");
            final String AIType = getMainData().getString(1, "AIType");
            if ("cus".equals(AIType)) {
                assign_cus(AIId, true);
            } else if ("ven".equals(AIType)) {
                assign_ven(AIId, true);
            }
            setVariable("fromEditInterAc", false);
        }

        // saveRight is taken from the view's rights on each prepare, so it follows the user's
        // current permission.
        saveRight = getViewData().getRight().isSave();

        // Records created from a multi-payment cannot be saved here
        ToolbarStatus ts = (ToolbarStatus) controller.getVariable("ToolbarStatus");
        long multiPayId = getMainData().getLong(1, "multiPayId");
        // Only a positive multiPayId disables Save; a value of 0 leaves the toolbar untouched. The
        // button is never re-enabled here, so another step must clear it when the record changes.
        boolean disabled = multiPayId > 0;
        if (disabled) {
            ts.getSave().setDisable(true);
        }
    }

    public DepositApplicationHelper getDepositApplicationHelper() {
        return (DepositApplicationHelper) getVariable("DepositApplicationHelper");
    }

    private void prepareUIData(ModuleAction action) {
        // The display-only columns are added on every prepare pass before any row is filled, so
        // the loops below can set them on freshly loaded data.
        getMainData().addField(new SqlTableField("multiFlowBeId", Long.class));

        // A linked multi-flow record is looked up only when multiFlowId is positive. If the search
        // returns nothing, multiFlowBeId stays unset.
        if (getMainData().getLong(1, "multiFlowId") > 0) {
            final SqlTable multiFlow = ErpQueryUtil.searchDataByCond("jlmultiflowtrans", "id = " + getMainData().getLong(1, "multiFlowId"));
            if (multiFlow != null && multiFlow.size() > 0) {
                getMainData().setValue(1, "multiFlowBeId", multiFlow.getValue(1, "tarBeId"));
            }
        }


        SqlTable payregt = getMainFooter();
        if (payregt != null) {
            payregt.addField(new SqlTableField("sTranTypeMess", String.class));
            payregt.addField(new SqlTableField("invDate", java.util.Date.class));
            payregt.addField(new SqlTableField("cpDate", java.util.Date.class));
            payregt.addField(new SqlTableField("invNetAmt", Double.class));
            payregt.addField(new SqlTableField("paidAmt", Double.class));
            payregt.addField(new SqlTableField("bal", Double.class));
            payregt.addField(new SqlTableField("eDiscAmtMax", Double.class));
            payregt.addField(new SqlTableField("eDiscAmtUsed", Double.class));
            payregt.addField(new SqlTableField("eDiscAmtAvail", Double.class));
            payregt.addField(new SqlTableField("isRef", Boolean.class));
            payregt.addField(new SqlTableField("venInvNo", String.class));
            for (int i = 1; i <= payregt.size(); i++) {
                payregt.setValue(i, "sTranTypeMess", getSTranTypeMess(payregt.getString(i, "sTranType")));
                payregt.setValue(i, "isRef", false);
            }
        }

        SqlTable payregdbt = getDbt();
        if (payregdbt != null) {
            payregdbt.addField(new SqlTableField("calculate", Boolean.class));
            payregdbt.addField(new SqlTableField("drAmt", Double.class));
            payregdbt.addField(new SqlTableField("crAmt", Double.class));
            payregdbt.addField(new SqlTableField("aDesc", String.class));
            payregdbt.addField(new SqlTableField("slmDesc", String.class));
            payregdbt.addField(new SqlTableField("isFixedCur", Boolean.class));
            for (int i = 1; i <= payregdbt.size(); i++) {
                // The sign of a line decides its column. When c_d is 1, the rounded domAmt goes
                // into crAmt, and any other value goes into drAmt. Only one of the two is set per
                // row.
                if (payregdbt.getInteger(i, "c_d") == 1) {
                    payregdbt.setValue(i, "crAmt", MathLib.round(payregdbt.getDouble(i, "domAmt"), getAmtDecimal()));
                } else {
                    payregdbt.setValue(i, "drAmt", MathLib.round(payregdbt.getDouble(i, "domAmt"), getAmtDecimal()));
                }
            }

            // This runs after the new columns exist, because the account and staff descriptions
            // are written into aDesc and slmDesc.
            updateAccName();
            updateSlmDesc();
        }

        SqlTable payregdepo = getDepo();
        if (payregdepo != null) {
            payregdepo.addField(new SqlTableField("depoReceived", Double.class));
            payregdepo.addField(new SqlTableField("depoUsed", Double.class));
            payregdepo.addField(new SqlTableField("depoBal", Double.class));
            payregdepo.addField(new SqlTableField("sTranTypeMess", String.class));
            payregdepo.addField(new SqlTableField("refTypeMess", String.class));
            payregdepo.addField(new SqlTableField("invDate", java.util.Date.class));
            for (int i = 1; i <= payregdepo.size(); i++) {
                payregdepo.setValue(i, "sTranTypeMess", getSTranTypeMess(payregdepo.getString(i, "sTranType")));
                payregdepo.setValue(i, "refTypeMess", MacBeanUtil.getModuleMess(payregdepo.getString(i, "refType")));
            }
        }

    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("payregt")) {
            SqlTable payregt = getMainFooter();
            // Analysis columns named AI followed by digits are editable on deposit lines and
            // locked on invoice lines. For other settle types the decision goes on to the checks
            // below.
            if (columnName.matches("AI\\d+$")) {
                if ("deposit".equals(payregt.getString(rowIndex, "settleType"))) {
                    return true;
                } else if ("invoice".equals(payregt.getString(rowIndex, "settleType"))) {
                    return false;
                }
            }

            // A deposit line with isRef set locks the fields that identify the settlement, along
            // with its currency and rate.
            if ("deposit".equals(payregt.getString(rowIndex, "settleType")) && payregt.getBoolean(rowIndex, "isRef")) {
                if (isIn(columnName, new String[] {"settle", "settleType", "sTranId", "sTranType", "lot", "curId", "rate"})) return false;
            }

            if (isIn(columnName, new String[] {"curId"})) {
                // Currency can be chosen only on a deposit line that has no source transaction
                // type yet.
                return "deposit".equals(payregt.getString(rowIndex, "settleType")) && "".equals(payregt.getString(rowIndex, "sTranType"));
            } else if (isIn(columnName, new String[] {"rate"})) {
                // The rate is editable only when the line's currency differs from the domestic
                // currency. The debit-note table uses the same rule.
                return payregt.getLong(rowIndex, "curId") != getDomCurId();
            } else if (isIn(columnName, new String[] {"eDiscAmtMax", "eDiscAmtUsed", "eDiscAmtAvail", "eDiscAmt", "domEDiscAmt"})) {
                if ("deposit".equals(payregt.getString(rowIndex, "settleType"))) {
                    return false;
                } else if (isIn(columnName, new String[] {"eDiscAmt"})) {
                    // Early-payment discount can be entered only when cpDate is set and falls on
                    // or after the header tDate. For example, a cpDate of the 10th with a tDate of
                    // the 5th allows it, and with a tDate of the 12th it does not.
                    return payregt.getValue(rowIndex, "cpDate") != null && ((Date) payregt.getValue(rowIndex, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0;
                }
            } else if ("sTranId".equals(columnName)) {
                boolean isContinue = super.footerCellEditable(tableName, rowIndex, columnName);
                if (!isContinue) return false;
                if ("".equals(payregt.getString(rowIndex, "sTranType"))) return false;
                if ("deposit".equals(payregt.getString(rowIndex, "settleType"))) {
                    String AIType = getMainData().getString(1, "AIType");
                    // Picking a source for a deposit line is allowed only for vendors, and only
                    // when the ce01_trdg app is present.
                    return "ven".equals(AIType) && AppManager.getApp("ce01_trdg") != null;
                }
            } else if ("venInvNo".equals(columnName)) {
                return !"deposit".equals(payregt.getString(rowIndex, "settleType"));
            }
        } else if (tableName.equals("payregdbt")) {
            SqlTable payregdbt = getDbt();
            // isDbtEditable is unboxed directly, so the variable has to be set before any
            // debit-note cell is checked.
            if (!(Boolean) controller.getVariable("isDbtEditable")) return false;
            if (isIn(columnName, new String[] {"rate"})) {
                return payregdbt.getLong(rowIndex, "curId") != getDomCurId();
            } else if (isIn(columnName, new String[] {"curId"})) {
                return !payregdbt.getBoolean(rowIndex, "isFixedCur");
            } else if (isIn(columnName, new String[] {"slmId"})) {
                return payregdbt.getLong(rowIndex, "accId") != 0;
            }
        } else if (tableName.equals("payregdepo")) {
            if ("domDepoAmt".equals(columnName)) {
                // Editing the domestic deposit amount depends on the business-entity setting and
                // bypasses the deposit helper. All other deposit columns follow the helper's
                // rules.
                return FinanceUtil.isAllowEditDomAmt(getBeId());
            }
            return getDepositApplicationHelper().footerCellEditable(tableName, rowIndex, columnName);
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

}
