/*
 * Drives the payment register screen: a header row plus three footer tables. payregt holds
 * settlement rows of settle type invoice or deposit, payregdbt holds account and bank lines with a
 * debit or credit side, and payregdepo holds deposits applied. Read, refresh and create hooks run
 * prepareData, which adds display columns and recomputes five summary variables; read and refresh
 * also reload outstanding balances. lookupParameter narrows lookups to outstanding records it
 * caches, and lookupData joins those cached rows onto lookup results. valueChange keeps row
 * amounts consistent, and askif confirmations finish in dialogCallback using values stashed
 * beforehand.
 */
package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lang.enums.ApvStatus;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.ApQueryUtil;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.bean.view.util.FinanceWebUtil;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.util.DepositApplicationHelper;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View-scoped managed bean for the payment register view, registered as acPayReg. Its fields
 * (current row, search range, label texts, caches) stay in step across postbacks of one view. It
 * overrides the hooks of the accounting calculation module bean that the screen's tables and
 * dialogs call into.
 */
@ManagedBean(name = "acPayReg")
@ViewScoped
public class PayRegBean extends MacAcCalcModuleBean {

    private static final long serialVersionUID = 2317815376958298733L;

    /**
     * Row of the footer table currently being looked up or filled. lookupParameter, valueChange,
     * dialogCallback and the auto-load methods set it. assign_footer, assign_depositfooter and
     * assign_depofooter write their first lookup item into this row, then move it to the blank row
     * they append after the last filled one.
     */
    public int currentRowIndex = 0;
    private static final String currentTable = "currentTable";

    // #region variables
    private Date startDate;
    /**
     * With startDate above, these dates and the two staff codes form the search range that
     * load_outstandingInvoice sends to the outstanding-invoice query. lookupParameter,
     * reloadOsBalance and autoLoadApInvoice reset them to the widest range: empty time up to the
     * header tDate, and due dates from empty time to the maximum date, with blank staff codes. The
     * loadApInvoice dialog callback fills them from the user's choices instead.
     */
    private Date endDate;
    private Date sDueDate;
    private Date eDueDate;
    private String sStaffCode; // (opt)
    private String eStaffCode; // (opt)
    /**
     * Column headings for amounts in the domestic currency. updateLabel rebuilds all eight from
     * message texts plus the domestic currency symbol, on initialization, on a language change and
     * on a business entity change.
     */
    private String drAmtLabel = "";
    private String crAmtLabel = "";
    private String depoAmtLabel = "";
    private String curDepoAmtLabel = "";
    private String footerAmtLabel = "";
    private String footerCurDomAmtLabel = "";
    private String footerDomEdiscAmtLabel = "";
    private String footerCurDomEdiscAmtLabel = "";
    /**
     * Accounts still to be placed on following bank lines. When an account is chosen, valueChange
     * stores the list MacBeanUtil.getAccountList returns. The tablelookup callback for
     * payregdbt_accDesc passes it to assignAccount, starting one row below the current one, and
     * keeps the list that call returns.
     */
    List<Long> accList = new ArrayList<>();
    /**
     * Cache of creditor code and description per AIType and id, filled by getCreditorName so
     * deposit receipt loads do not query once per row. Its four columns are added in initialized
     * and must exist before the first row is appended.
     */
    private SqlTable creditorNameTable = new SqlTable();

    /**
     * Source transaction type filter, turned into XML by getModulesTranTypeXMLString inside
     * load_outstandingInvoice. lookupParameter sets it from the row being looked up.
     * reloadOsBalance and autoLoadApInvoice set it to an empty string before their loads.
     */
    private String sTranType = ""; // (opt)

    /**
     * Whether the view grants the save right; prepareData refreshes it each time a record is
     * prepared.
     */
    private boolean saveRight = false;

    /**
     * Runs after the superclass setup and before any record is prepared. It creates the deposit
     * application helper, starts allowSave as false, and gives the creditor name cache its
     * columns.
     */
    @Override
    protected void initialized() {
        super.initialized();

        updateLabel();

        // The deposit application helper serves the payregdepo table with the module's amount
        // decimals. It is stored under its class name and read back by
        // getDepositApplicationHelper, which prepareData, actionPerformed, validateValue,
        // valueChange and footerCellEditable all delegate to. allowSave starting false sends the
        // first save through the imbalance check in beforeSaveAction.
        DepositApplicationHelper depoInfo = new DepositApplicationHelper(getModuleController(), "payregdepo", getAmtDecimal());
        controller.setVariable("DepositApplicationHelper", depoInfo);
        controller.setVariable("allowSave", false);

        creditorNameTable.addField(new SqlTableField("AIType", String.class));
        creditorNameTable.addField(new SqlTableField("id", long.class));
        creditorNameTable.addField(new SqlTableField("code", String.class));
        creditorNameTable.addField(new SqlTableField("desc", String.class));
    }

    /**
     * Gives a new record its header defaults, then prepares it like a loaded one.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);

        // A new record starts in the domestic currency at rate 1. Each of the four summary totals
        // (credit, deposit applied, settled, received) also starts in the domestic currency at
        // rate 1, so the summary methods add row amounts as they stand until the user picks
        // another summary currency.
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
        // prepareData runs after the defaults so its summaries and locks see them.
        prepareData(action);
    }

    /**
     * Finishes a read. Nothing beyond the superclass happens unless the read reported success.
     */
    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The status parameter counts as false when absent. prepareData comes first because it
        // adds the invDate, bal, isRef and other display columns that the three reload methods
        // then fill. chkReferencedDepositSettlement runs last so it can mark deposit rows already
        // applied elsewhere.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
            reloadOsBalance();
            reloadOsDepoSettleBalance();
            reloadOsDepoBalance();

            chkReferencedDepositSettlement();
        }
    }

    /**
     * Same preparation, balance reloads and reference marking as after a successful read, with no
     * status check.
     */
    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
        reloadOsBalance();
        reloadOsDepoSettleBalance();
        reloadOsDepoBalance();

        chkReferencedDepositSettlement();
    }

    /**
     * Names payregt as the footer table; the code below treats getMainFooter() as that settlement
     * table.
     */
    @Override
    public String getFTName() {
        return "payregt";
    }

    /**
     * Chooses the lookup type for a footer cell from the row's own data, so one column can point
     * at different source modules row by row. Cases not handled here fall back to the superclass.
     * For payregt, sTranId depends on settle type and source type, srcAIId follows the header
     * AIType, and venInvNo reuses the invoice lookup type with a suffix.
     */
    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        if (getMainFooter() != null && tableName.equals("payregt")) {
            SqlTable payregt = getMainFooter();
            if ("sTranId".equals(columnName)) {
                String sTranType;
                sTranType = payregt.getString(rowIndex, "sTranType");
                if ("deposit".equals(payregt.getString(rowIndex, "settleType"))) {
                    String depositLookup = BsFlowAccUtil.getDepositLookupType(getModule(), sTranType);
                    // a deposit paid in advance (a receipt's, a payment's, an opening balance's) is its own module's record
                    return depositLookup.isEmpty() ? sTranType : depositLookup;
                } else {
                    return BsFlowAccUtil.getInvoiceLookupType(getModule(), sTranType);
                }
            } else if ("srcAIId".equals(columnName)) {
                // When the header AIType resolves to no AIType, nothing is returned here and the
                // superclass decides.
                AIType aitype = AITypeUtil.getAIType(getMainData().getString(1, "AIType"));
                if (aitype != null) return aitype.getLookupType();
            } else if ("venInvNo".equals(columnName)) {
                String sTranType;
                sTranType = payregt.getString(rowIndex, "sTranType");
                // The VenInvNo suffix marks a lookup by vendor invoice number, and lookupData
                // strips it again. For example, if the invoice lookup type were invPi, this cell
                // would use invPiVenInvNo, which lookupData reads back as invPi.
                return BsFlowAccUtil.getInvoiceLookupType(getModule(), sTranType) + "VenInvNo";
            }
        } else if (getDepo() != null && tableName.equals("payregdepo")) {
            SqlTable payregdepo = getDepo();
            if ("sTranId".equals(columnName)) {
                // Only deposit rows from a payReg or dpIni source get a lookup of that same name.
                // Other source types fall through to the superclass.
                if ("payReg".equals(payregdepo.getString(rowIndex, "sTranType"))) return "payReg";
                if ("dpIni".equals(payregdepo.getString(rowIndex, "sTranType"))) return "dpIni";
            } else if ("sorId".equals(columnName)) {
                String refType = payregdepo.getString(rowIndex, "refType");
                // The source order column follows the deposit lookup type of the row's refType.
                return BsFlowAccUtil.getDepositLookupType(getModule(), refType);
            }
        } else if (getMainData() != null && tableName.equals("payregdbt")) {
            if ("bkopNoId".equals(columnName)) {
                // Bank account numbers come from the vendor bank list for a vendor header and from
                // the customer bank list for any other AIType, including an empty one.
                final String curAIType = getMainData().getString(1, "AIType");
                if ("ven".equals(curAIType)) {
                    return "venbank";
                } else {
                    return "cusbank";
                }
            }
        }
        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    /**
     * Brings a loaded or new record into editing shape. It zeroes the summary variables, adds and
     * fills display columns, sets rate and symbol state and recomputes the summaries. It then
     * locks header fields of a referenced record and lets the deposit helper prepare. Order
     * matters: calCreditAmt inside recalSummary reads the drAmt and crAmt columns that
     * prepareUIData adds and fills.
     */
    private void prepareData(ModuleAction action) {

        // These zeros only seed the variables; recalSummary below replaces them. Setting
        // loadDbNote to true makes load_outstandingInvoice pass 1 for it.
        setVariable("receivedAmt", 0.0);
        setVariable("settledAmt", 0.0);
        setVariable("depoAppliedAmt", 0.0);
        setVariable("creditAmt", 0.0);
        setVariable("suspenseAmt", 0.0);
        setVariable("domCurId", getDomCurId());
        setVariable("loadDbNote", true);

        // allowSave is reset on every preparation, so a save confirmed for an earlier record does
        // not carry over to a newly loaded one.
        setVariable("allowSave", false);

        prepareUIData(action);

        enableRateField();

        setCurSym();

        recalSummary();

        // Once another record references this one, the customer or vendor, currency, rate and
        // transaction date become read-only. The virtual department field is disabled only when
        // the business entity also takes departments from the source transaction
        // (useVirDeptSourceId).
        boolean isReferenced = isRecordReferenced();
        WebUtil.setReadonly(isReferenced, new String[]{
                getMTName() + "_AIId",
                getMTName() + "_curId",
                getMTName() + "_rate",
                getMTName() + "_tDate"});
        WebUtil.setDisabled(isReferenced && FinanceUtil.useVirDeptSourceId(getBeId()),
                new String[]{getMTName() + "_virDeptId"});

        // The deposit helper prepares its own table state for the same action after the header
        // locks are set.
        getDepositApplicationHelper().prepareData(action);

        // When handlerFromEditInterAc reports true, the customer or vendor is assigned again with
        // fromEditInterAc set. That makes assign_cus and assign_ven skip the bank line defaults,
        // and makes assign_footer and assign_depositfooter append rows directly instead of through
        // table events. The flag is cleared straight after, so later edits take the normal path.
        // An AIType other than cus or ven assigns nothing.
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

        saveRight = getViewData().getRight().isSave();

        // Records created from a multi-payment cannot be saved here
        ToolbarStatus ts = (ToolbarStatus) controller.getVariable("ToolbarStatus");
        // The toolbar status is read from a controller variable and cast without a null check, so
        // it must be set before prepareData runs. A multiPayId above zero disables the save
        // button. A zero value leaves the button as it was, because nothing here enables it again.
        long multiPayId = getMainData().getLong(1, "multiPayId");
        boolean disabled = multiPayId > 0;
        if (disabled) {
            ts.getSave().setDisable(true);
        }
    }

    /**
     * Returns the helper stored by initialized.
     */
    public DepositApplicationHelper getDepositApplicationHelper() {
        return (DepositApplicationHelper) getVariable("DepositApplicationHelper");
    }

    /**
     * Adds display columns to the three tables and fills those that need no outstanding-balance
     * query. These are the target business entity of a linked multi-flow transaction, each row's
     * source-type text, and the debit or credit split of bank lines. Figures such as bal and
     * invNetAmt stay empty until a reload method or a lookup pick fills them.
     */
    private void prepareUIData(ModuleAction action) {
        getMainData().addField(new SqlTableField("multiFlowBeId", Long.class));

        // multiFlowBeId is read from the jlmultiflowtrans row whose id is the header's
        // multiFlowId. It stays empty when there is no link or no such row. The multiFlowId lookup
        // in lookupParameter filters on it as tarBeId.
        if (getMainData().getLong(1, "multiFlowId") > 0) {
            final SqlTable multiFlow = ErpQueryUtil.searchDataByCond("jlmultiflowtrans", "id = " + getMainData().getLong(1, "multiFlowId"));
            if (multiFlow != null && multiFlow.size() > 0) {
                getMainData().setValue(1, "multiFlowBeId", multiFlow.getValue(1, "tarBeId"));
            }
        }


        // Settlement rows gain the invoice date, discount date, net, paid, balance,
        // discount-limit, reference and vendor invoice number columns that reloadOsBalance,
        // reloadOsDepoSettleBalance and the assign methods fill.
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
                // isRef starts false on every row. chkReferencedDepositSettlement later sets it on
                // deposit rows another record has applied, and footerCellEditable then locks their
                // identity columns.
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
                // A c_d of 1 marks a credit line, so the stored domestic amount goes into crAmt;
                // any other value, such as -1, goes into drAmt. With two amount decimals, c_d -1
                // and domAmt 100.456 give drAmt 100.46 and leave crAmt empty.
                if (payregdbt.getInteger(i, "c_d") == 1) {
                    payregdbt.setValue(i, "crAmt", MathLib.round(payregdbt.getDouble(i, "domAmt"), getAmtDecimal()));
                } else {
                    payregdbt.setValue(i, "drAmt", MathLib.round(payregdbt.getDouble(i, "domAmt"), getAmtDecimal()));
                }
            }

            // Each fills from one query: updateAccName sets aDesc and isFixedCur per account, and
            // updateSlmDesc sets slmDesc per settlement method. Both need the columns added just
            // above.
            updateAccName();
            updateSlmDesc();
        }

        SqlTable payregdepo = getDepo();
        if (payregdepo != null) {
            // Deposit rows gain received, used and balance columns, filled later by
            // reloadOsDepoBalance or assign_depofooter, plus the type texts filled in the loop
            // below.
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

    /**
     * Decides whether a footer cell can be edited. Several checks return early. A column the
     * checks leave open goes to the superclass, except on payregdepo, where the deposit helper
     * decides last.
     */
    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("payregt")) {
            SqlTable payregt = getMainFooter();
            // Columns named AI followed by digits (AI1, AI2 and so on) are editable on deposit
            // rows and locked on invoice rows. Any other settle type goes on to the checks below.
            if (columnName.matches("AI\\d+$")) {
                if ("deposit".equals(payregt.getString(rowIndex, "settleType"))) {
                    return true;
                } else if ("invoice".equals(payregt.getString(rowIndex, "settleType"))) {
                    return false;
                }
            }

            // A deposit row that another record has applied (isRef) keeps its identity: settle,
            // settle type, source, source type, lot, currency and rate are locked.
            if ("deposit".equals(payregt.getString(rowIndex, "settleType")) && payregt.getBoolean(rowIndex, "isRef")) {
                if (isIn(columnName, new String[] {"settle", "settleType", "sTranId", "sTranType", "lot", "curId", "rate"})) return false;
            }

            if (isIn(columnName, new String[] {"curId"})) {
                // Currency is editable only on a deposit row with no source type. Rows with a
                // source take the source's currency.
                return "deposit".equals(payregt.getString(rowIndex, "settleType")) && "".equals(payregt.getString(rowIndex, "sTranType"));
            } else if (isIn(columnName, new String[] {"rate"})) {
                // Rate is editable only for a currency other than the domestic one, which getRate
                // fixes at 1.
                return payregt.getLong(rowIndex, "curId") != getDomCurId();
            } else if (isIn(columnName, new String[] {"eDiscAmtMax", "eDiscAmtUsed", "eDiscAmtAvail", "eDiscAmt", "domEDiscAmt"})) {
                if ("deposit".equals(payregt.getString(rowIndex, "settleType"))) {
                    return false;
                } else if (isIn(columnName, new String[] {"eDiscAmt"})) {
                    return payregt.getValue(rowIndex, "cpDate") != null && ((Date) payregt.getValue(rowIndex, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0;
                }
            } else if ("sTranId".equals(columnName)) {
                // A source can be picked only where the superclass allows it and the row has a
                // source type. On deposit rows it also needs a vendor header and the ce01_trdg app
                // to be present.
                boolean isContinue = super.footerCellEditable(tableName, rowIndex, columnName);
                if (!isContinue) return false;
                if ("".equals(payregt.getString(rowIndex, "sTranType"))) return false;
                if ("deposit".equals(payregt.getString(rowIndex, "settleType"))) {
                    String AIType = getMainData().getString(1, "AIType");
                    return "ven".equals(AIType) && AppManager.getApp("ce01_trdg") != null;
                }
            } else if ("venInvNo".equals(columnName)) {
                // A vendor invoice number can be typed on any row except a deposit row.
                return !"deposit".equals(payregt.getString(rowIndex, "settleType"));
            }
        } else if (tableName.equals("payregdbt")) {
            SqlTable payregdbt = getDbt();
            // isDbtEditable is read as a Boolean controller variable and unboxed, so it must be
            // set. When it is false, every bank line cell is locked.
            if (!(Boolean) controller.getVariable("isDbtEditable")) return false;
            // On bank lines, rate follows the same domestic rule as settlement rows. Currency
            // locks once the chosen account fixes one through isFixedCur, and a settlement method
            // needs an account first.
            if (isIn(columnName, new String[] {"rate"})) {
                return payregdbt.getLong(rowIndex, "curId") != getDomCurId();
            } else if (isIn(columnName, new String[] {"curId"})) {
                return !payregdbt.getBoolean(rowIndex, "isFixedCur");
            } else if (isIn(columnName, new String[] {"slmId"})) {
                return payregdbt.getLong(rowIndex, "accId") != 0;
            }
        } else if (tableName.equals("payregdepo")) {
            // The domestic deposit amount is editable only where the business entity allows
            // editing domestic amounts. Every other payregdepo column is left to the deposit
            // helper, and its answer is final.
            if ("domDepoAmt".equals(columnName)) {
                return FinanceUtil.isAllowEditDomAmt(getBeId());
            }
            return getDepositApplicationHelper().footerCellEditable(tableName, rowIndex, columnName);
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

  /**
   * Narrows each lookup before it runs by adding conditions to the lookup parameter, chosen by
   * component id, lookup type and column. For settlement and deposit rows it first loads the
   * outstanding records itself, keeps those the user may access, caches them for lookupData and
   * limits the lookup to their ids. Where nothing qualifies it adds the always-false 1 = 2, so the
   * lookup returns nothing.
   */
  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);

    StParameter param = (StParameter) event.getSource();
    String compId = event.getComponentId();

    // Guarantees a condition list. The branches below that call param.getAppendConds() directly
    // get this same list.
    List<FormatCond> appendConds = param.getAppendConds();
    if (appendConds == null) {
      appendConds = ListLib.newList();
      param.setAppendConds(appendConds);
    }

    // A dcur lookup is handled first, whichever component opened it.
    if ("dcur".equals(event.getLookupAction().getLookupType())) {
      setlookupParameter(param, "dcur");
    } else if ((getMTName() + "_manId").equals(compId)) {
      // Contact persons are limited to the header customer or vendor, matched through hId.
      appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "AIId") + ""));
    } else if ((getMTName() + "_multiFlowBeId").equals(compId)) {
      // Target business entities exclude the current one and must have accounting multi-flow
      // enabled, checked against befile.
      param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "!=", getBeId() + ""));
      param.getAppendConds()
          .add(ErpQueryUtil.simpleCond(" exists (select 1 from befile where #dept#.id = befile.beId and befile.enableAcMultiFlow = 1)"));
    } else if ((getMTName() + "_multiFlowId").equals(compId)) {
      // The multi-flow field switches to the jlMultiFlowTran lookup and search. Results are
      // limited to transactions from this business entity to the target chosen in multiFlowBeId.
      String lookupType = "jlMultiFlowTran";
      event.getLookupAction().setLookupType(lookupType);
      param.setStSearch(lookupType);
      param.setFormat(null);
      param.getAppendConds().add(ErpQueryUtil.simpleCond("srcBeId", "=", getBeId() + ""));
      param.getAppendConds()
          .add(ErpQueryUtil.simpleCond("tarBeId", "=", getMainData().getLong(1, "multiFlowBeId") + ""));
    } else if (compId.equals("payregt")) {
      // set lookup restriction
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      // The looked-up row is remembered so the value change or dialog callback that follows fills
      // that same row.
      currentRowIndex = index;
      SqlTable payregt = getMainFooter();
      if ("sTranId".equals(columnName) || "payregt_sTranId".equals(columnName)
          || "venInvNo".equals(columnName)) {
        // get param (Load invoices, payregt_sTranId, keeps those its dialog set)
        if (!"payregt_sTranId".equals(columnName)) {
          startDate = DateLib.getEmptyTime();
          endDate = (Date) getMainData().getValue(1, "tDate");
          sDueDate = DateLib.getEmptyTime();
          eDueDate = DateLib.getMaxDate();
          sStaffCode = "";
          eStaffCode = "";
        }
        // The row's source type becomes the filter load_outstandingInvoice passes on.
        sTranType = payregt.getString(index, "sTranType");

        // set format and table id

        param.setFormat(null);
        param.setBeId(getBeId());

        // Deposit rows from po, pdcoreSjob or prodSpjob sources are limited to orders that still
        // have a deposit balance. The balances are cached as lastDepoBalTable for the depoPo
        // branch of lookupData. Deposit rows of other source types get no id limit here.
        if ("deposit".equals(payregt.getString(index, "settleType"))) {
          if (!"--".equals(payregt.getString(index, "sTranType")) && MacUtil.isIn(
              payregt.getString(index, "sTranType"),
              new String[]{"po", "pdcoreSjob", "prodSpjob"})) {
            String idListStr = "";
            SqlTable depoBalTable = removeRecordWithoutAccessRight(load_depositBalance("", true));
            controller.setVariable("lastDepoBalTable", depoBalTable);
            if (depoBalTable != null && depoBalTable.size() > 0) {
              for (int i = 1; i <= depoBalTable.size(); i++) {
                long id = depoBalTable.getLong(i, "sTranId");
                // Builds a comma list of source ids: ids 5 and 9 give 5,9 and so the condition id
                // in 5,9.
                idListStr += (StringLib.isEmpty(idListStr) ? id + "" : "," + id);
              }
            }
            if (!StringLib.isEmpty(idListStr)) {
              appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
            } else {
              appendConds.add(ErpQueryUtil.simpleCond("1 =  2"));
            }
          }
        } else {
          // Invoice rows ask for the sTranId extra field. The supported invoice types are limited
          // to outstanding invoices; any other type, including a blank one, gets 1 = 2.
          param.addExtraField("sTranId");
          if (!StringLib.isEmpty(payregt.getString(index, "sTranType")) && MacUtil.isIn(
              payregt.getString(index, "sTranType"),
              new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
            String idListStr = "";
            SqlTable outstandingTable = removeRecordWithoutAccessRight(load_outstandingInvoice());
            // For a lookup by vendor invoice number, rows without a number are dropped. The walk
            // goes from the last row down so deletions do not shift rows not yet visited. A result
            // with no venInvNo column at all is emptied.
            if ("venInvNo".equals(columnName)) {
              if (outstandingTable.isFieldExist(columnName)) {
                for (int i = outstandingTable.size(); i >= 1; i--) {
                  if (outstandingTable.getValueStr(i, columnName).isEmpty()) {
                    outstandingTable.deleteRow(i);
                  }
                }
              } else {
                outstandingTable.clear();
              }
            }
            // Cached as lastOsTable. lookupData copies balances, codes and departments from it
            // onto the rows the lookup returns.
            controller.setVariable("lastOsTable", outstandingTable);
            if (outstandingTable != null && outstandingTable.size() > 0) {
              for (int i = 1; i <= outstandingTable.size(); i++) {
                long id = outstandingTable.getLong(i, "sTranId");
                idListStr += (StringLib.isEmpty(idListStr) ? id + "" : "," + id);
              }
            }
            if (!StringLib.isEmpty(idListStr)) {
              appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
            } else {
              appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
            }
          } else {
            appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
          }
        }

        // With virtual departments enabled and taken from the source, a header without a
        // department finds nothing, and a header with one sees only sources of that department.
        long virDeptId = getMainData().getLong(1, "virDeptId");
        if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil
            .useVirDeptSourceId(getBeId())) {
          if (virDeptId == 0) {
            appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
          } else {
            appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + virDeptId));
          }
        }
      }
    } else if (compId.equals("payregdbt")) {
      // set lookup restriction
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      currentRowIndex = index;
      // Accounts are limited to the entity's chart of accounts set. This check comes before the
      // lookup-type checks, so a bjm lookup opened from the accId column is handled here, not in
      // the bjm branch.
      if ("accId".equals(columnName)) {
        Long coaSetId = getCoaSetId();
        appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", coaSetId + ""));
      } else if (event.getLookupAction().getFrom().equals("curId")) {
        // A bank line's currency lookup uses the dcur setup with the header date.
        setlookupParameter(param, new String[]{"dcur", getMainData().getValueStr(1, "tDate")});
      } else if (columnName.equals("payregdbt_accId")) {
        // Account lookups opened as payregdbt_accId get conditions derived from the line's
        // description through loadAcctCondFromBjm.
        loadAcctCondFromBjm(param, getDbt().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
      } else if ("bkopNoId".equals(columnName)) {
        // Bank account numbers are limited to those of the header customer or vendor.
        appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "AIId") + ""));
      } else if (event.getLookupAction().getLookupType().equals("bjm")) {
        setlookupParameter(param, "bjm");
        loadBjmCondFromAcct(param, getDbt().getLong(index, "accId"));
      } else if (event.getLookupAction().getLookupType().equals("venpayee")) {
        // params for lookup venpayee
        String AIType = getMainData().getString(1, "AIType");
        // Payees are offered only when the header is a vendor and one is chosen; otherwise 1 = 2
        // returns nothing.
        long AIId = getMainData().getLong(1, "AIId");
        if (AIType.equals("ven") && AIId > 0) {
          appendConds.add(ErpQueryUtil.simpleCond("hId", "=", AIId + ""));
        } else {
          appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
        }
      }
    } else if (compId.equals("payregdepo")) {
      // set lookup restriction
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      currentRowIndex = index;
      // Deposit application lookups switch to apDepoApp and request the extra source fields that
      // assign_depofooter copies into the row.
      if ("sTranId".equals(columnName) || "sorId".equals(columnName)
          || "payregdepo_sTranId".equals(columnName)) {
        // set format and table id
        param.setFormat(null);
        param.setBeId(getBeId());
        param.setStSearch("apDepoApp");
        event.getLookupAction().setLookupType("apDepoApp");
        param.getExtraFields().add("sorId");
        param.getExtraFields().add("sTranType");
        param.getExtraFields().add("sTranId");
        param.getExtraFields().add("sTranCode");
        param.getExtraFields().add("sTranDesc");

        // Deposit receipts the user may access are cached as lastDepoRecTable and also become the
        // tuple list below.
        SqlTable depoRecTable = load_depositReceipt();
        SqlTable validDepoRecTable = removeRecordWithoutAccessRight(depoRecTable);
        controller.setVariable("lastDepoRecTable", validDepoRecTable);

        String idList = "";
        // Each deposit becomes a five-part tuple, with single quotes doubled inside text values. A
        // row of type X, id 12, refType R, sorId 30 and lot L1 gives ('X', 12, 'R', 30, 'L1'), and
        // tuples are joined with commas.
        for (int i = 1; i <= validDepoRecTable.size(); i++) {
          idList += ("".equals(idList) ? "" : ", ") + "('" + validDepoRecTable.getValueStr(i,
              "sTranType").replace("'", "''") + "', " + validDepoRecTable.getLong(i, "sTranId") + ", '"
              + validDepoRecTable.getValueStr(i, "refType").replace("'", "''") + "', " + validDepoRecTable.getLong(i,
              "sorId") + ", '" + validDepoRecTable.getValueStr(i, "lot").replace("'", "''") + "')";
        }

        // Only rows for which the database function calc_fin_outstand2 returns more than zero are
        // offered. The function is given this record's id, the row's five keys and the header
        // date.
        appendConds.add(ErpQueryUtil.simpleCond(
            "calc_fin_outstand2('depo', 'payReg', "
                + getMainData().getLong(1, "id")
                + ",  #apDepoApp#.sTranType,  #apDepoApp#.sTranId, #apDepoApp#.refType, "
                + "#apDepoApp#.sorId, #apDepoApp#.lot, '" + getMainData().getValueStr(1, "tDate")
                + "') > 0"));
        // Further limits: the header's AIType, this business entity, source types from
        // getDepUtilisedSQLList, and one of the cached tuples, or 1 = 2 when none are cached.
        appendConds
            .add(ErpQueryUtil.simpleCond("AIType", "=", getMainData().getString(1, "AIType")));
        appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
        appendConds
            .add(ErpQueryUtil.simpleCond("sTranType", "in", BsFlowAccUtil
                .getDepUtilisedSQLList(getBeId(), getModule())));
        if (!"".equals(idList)) {
          appendConds.add(ErpQueryUtil.simpleCond(
              "(a.sTranType, a.sTranId, a.refType, a.sorId, a.lot) in (" + idList
                  + ")"));
        } else {
          appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
        }

        // Once a customer or vendor is chosen, rows are limited to the ids getGpCoData returns,
        // when it returns any.
        if (getMainData().getLong(1, "AIId") != 0) {
          String AIIds = getGpCoData();
          if (!StringLib.isEmpty(AIIds)) {
            appendConds.add(ErpQueryUtil.simpleCond("AIId", "in", AIIds));
          }
        }

        // The department rule follows useVirDeptDepo here, and only deposits with status Y are
        // offered.
        long virDeptId = getMainData().getLong(1, "virDeptId");
        if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil
            .useVirDeptDepo(getBeId())) {
          if (virDeptId == 0) {
            appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
          } else {
            appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + virDeptId));
          }
        }
        appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
      }
    }
  }

  /**
   * Completes rows returned by invoice and order-deposit lookups. Each returned row gets the
   * balance, currency, department and analysis code columns of the matching row in the table
   * lookupParameter cached. Rows are matched through an index keyed on source type and id.
   */
  @Override
  public void lookupData(LookupDecorateEvent event) {
    super.lookupData(event);

    String lookupType;

    lookupType = event.getLookupAction().getLookupType();
    if ("invApTran".equals(lookupType) || "invApIni".equals(lookupType) || "invPi".equals(lookupType)
        || lookupType.endsWith("VenInvNo")) {
      // A lookup by vendor invoice number is treated as the plain invoice lookup, so invPiVenInvNo
      // becomes invPi.
      if (lookupType.endsWith("VenInvNo")) {
        lookupType = lookupType.substring(0, lookupType.length() - "VenInvNo".length());
      }

      String tranType = "";
      String dataTableName = "";
      // Each handled lookup type maps to the source type used in the index key: invApTran to
      // apTran, invApIni to apIni, invPi to pi.
      switch (lookupType) {
        case "invApTran": {
          tranType = "apTran";
          dataTableName = "lastOsTable";
          break;
        }
        case "invApIni": {
          tranType = "apIni";
          dataTableName = "lastOsTable";
          break;
        }
        case "invPi": {
          tranType = "pi";
          dataTableName = "lastOsTable";
          break;
        }
        default:
          break;
      }

      // Without a cached table, the result is left as the lookup returned it.
      if (getVariable(dataTableName) == null) {
        return;
      }
      SqlTable lastOsTable = (SqlTable) getVariable(dataTableName);
      // The index key joins source type and id with ~^~. A cached pi row with sTranId 42 is found
      // under pi~^~42, which the loop below builds from the lookup row's id.
      TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastOsTable) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
        }
      };
      footerIndex.action();
      SqlTable myTable = (SqlTable) event.getSource();

      if (myTable != null && myTable.size() > 0) {
        myTable.addField(new SqlTableField("AIId", Long.class));
        myTable.addField(new SqlTableField("AIType", String.class));
        myTable.addField(new SqlTableField("sTranId", Long.class));
        myTable.addField(new SqlTableField("sTranType", String.class));
        myTable.addField(new SqlTableField("sTranTypeMess", String.class));
        myTable.addField(new SqlTableField("sTranCode", String.class));
        myTable.addField(new SqlTableField("AICode", String.class));
        myTable.addField(new SqlTableField("curId", Long.class));
        myTable.addField(new SqlTableField("curCode", String.class));
        myTable.addField(new SqlTableField("rate", Double.class));
        myTable.addField(new SqlTableField("bal", Double.class));
        myTable.addField(new SqlTableField("balAmt", Double.class));
        myTable.addField(new SqlTableField("eDiscAmt", Double.class));
        myTable.addField(new SqlTableField("eDiscRate", Double.class));
        myTable.addField(new SqlTableField("virDeptId", Long.class));
        myTable.addField(new SqlTableField("virDeptCode", String.class));
        myTable.addField(new SqlTableField("virDeptDesc", String.class));
        myTable.addField(new SqlTableField("venInvNo", String.class));
        myTable.addField(new SqlTableField("accDesc", String.class));

        // One column per configured analysis code, AI1 up to ErpStaticVar.AICode.numAICode.
        for (int k = 1; k <= ErpStaticVar.AICode.numAICode.intValue(); k++) {
          myTable.addField(new SqlTableField("AI" + k, Long.class));
        }

        // Rows without a match in the cache keep the added columns empty.
        for (int i = 1; i <= myTable.size(); i++) {
          long curId = myTable.getLong(i, "id");
          int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
          if (rowIndex > 0) {
            myTable.setValue(i, "AIId", lastOsTable.getLong(rowIndex, "AIId"));
            myTable.setValue(i, "AIType", lastOsTable.getString(rowIndex, "AIType"));
            myTable.setValue(i, "sTranId", lastOsTable.getLong(rowIndex, "sTranId"));
            myTable.setValue(i, "sTranType", lastOsTable.getString(rowIndex, "sTranType"));
            myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(
                lastOsTable.getString(rowIndex, "sTranType")));
            myTable.setValue(i, "sTranCode", lastOsTable.getString(rowIndex, "code"));
            // AICode comes from the lookup record of the module that belongs to the cached row's
            // AIType, so that type must resolve.
            myTable.setValue(i, "AICode", getLookupDto(
                AITypeUtil.getAIType(lastOsTable
                    .getString(rowIndex, "AIType")).getModule(), lastOsTable
                    .getLong(rowIndex, "AIId")).getCode());
            myTable.setValue(i, "curId", lastOsTable.getValue(rowIndex, "curId"));
            myTable.setValue(i, "curCode", lastOsTable.getString(rowIndex, "curCode"));
            myTable.setValue(i, "rate", lastOsTable.getValue(rowIndex, "rate"));
            myTable.setValue(i, "bal", lastOsTable.getValue(rowIndex, "bal"));
            myTable.setValue(i, "balAmt", lastOsTable.getValue(rowIndex, "balAmt"));
            myTable.setValue(i, "eDiscAmt", lastOsTable.getValue(rowIndex, "eDiscAmt"));
            myTable.setValue(i, "eDiscRate", lastOsTable.getValue(rowIndex, "eDiscRate"));
            myTable.setValue(i, "virDeptId", lastOsTable.getValue(rowIndex, "virDeptId"));
            myTable.setValue(i, "virDeptCode", lastOsTable.getValue(rowIndex, "virDeptCode"));
            myTable.setValue(i, "virDeptDesc", lastOsTable.getValue(rowIndex, "virDeptDesc"));

            myTable.setValue(i, "venInvNo", lastOsTable.getValue(rowIndex, "venInvNo"));
            myTable.setValue(i, "accDesc", lastOsTable.getValue(rowIndex, "accDesc"));

            for (int k = 1; k <= ErpStaticVar.AICode.numAICode.intValue(); k++) {
              myTable.setValue(i, "AI" + k, lastOsTable.getValue(rowIndex, "AI" + k));
            }
          }
        }

        // Rows are first put in the default outstanding order, then in the lookup's own sort.
        FinanceUtil.defSortOutInvoDepo(getBeId(), myTable);
        MacBeanUtil.sortlookupData(event, myTable);
      }
    } else if ("depoPo".equals(lookupType)) {
      // Order deposit lookups match cached balances under po~^~id. load_depositBalance returns
      // data only for a vendor header, so AIType is set to ven and AICode is taken from the vendor
      // lookup.
      String tranType = "po";

      SqlTable lastDepoBalTable = (SqlTable) getVariable("lastDepoBalTable");
      TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastDepoBalTable) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
        }
      };
      footerIndex.action();
      SqlTable myTable = (SqlTable) event.getSource();

      if (myTable != null && myTable.size() > 0) {
        myTable.addField(new SqlTableField("sTranId", Long.class));
        myTable.addField(new SqlTableField("sTranType", String.class));
        myTable.addField(new SqlTableField("sTranTypeMess", String.class));
        myTable.addField(new SqlTableField("sTranCode", String.class));
        myTable.addField(new SqlTableField("AIId", Long.class));
        myTable.addField(new SqlTableField("AIType", String.class));
        myTable.addField(new SqlTableField("AICode", String.class));
        myTable.addField(new SqlTableField("curId", Long.class));
        myTable.addField(new SqlTableField("curCode", String.class));
        myTable.addField(new SqlTableField("rate", Double.class));
        myTable.addField(new SqlTableField("bal", Double.class));
        myTable.addField(new SqlTableField("balAmt", Double.class));
        myTable.addField(new SqlTableField("deposit", Double.class));
        myTable.addField(new SqlTableField("virDeptId", Long.class));
        myTable.addField(new SqlTableField("virDeptCode", String.class));
        myTable.addField(new SqlTableField("virDeptDesc", String.class));
        for (int i = 1; i <= myTable.size(); i++) {
          long curId = myTable.getLong(i, "id");
          int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
          if (rowIndex > 0) {
            myTable.setValue(i, "sTranId", lastDepoBalTable.getLong(rowIndex, "sTranId"));
            myTable.setValue(i, "sTranType", lastDepoBalTable.getString(rowIndex, "sTranType"));
            myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(
                lastDepoBalTable.getString(rowIndex, "sTranType")));
            myTable.setValue(i, "sTranCode", lastDepoBalTable.getString(rowIndex, "code"));
            myTable.setValue(i, "AIId", lastDepoBalTable.getLong(rowIndex, "AIId"));
            myTable.setValue(i, "AIType", "ven");
            myTable.setValue(i, "AICode", getLookupDto("ven", lastDepoBalTable
                .getLong(rowIndex, "AIId")).getCode());
            myTable.setValue(i, "curId", lastDepoBalTable.getLong(rowIndex, "curId"));
            myTable.setValue(i, "curCode", lastDepoBalTable.getString(rowIndex, "curCode"));
            myTable.setValue(i, "rate", lastDepoBalTable.getValue(rowIndex, "rate"));
            myTable.setValue(i, "bal", lastDepoBalTable.getValue(rowIndex, "bal"));
            myTable.setValue(i, "balAmt", lastDepoBalTable.getValue(rowIndex, "balAmt"));
            myTable.setValue(i, "deposit", lastDepoBalTable.getValue(rowIndex, "deposit"));
            myTable.setValue(i, "virDeptId", lastDepoBalTable.getValue(rowIndex, "virDeptId"));
            myTable.setValue(i, "virDeptCode", lastDepoBalTable.getValue(rowIndex, "virDeptCode"));
            myTable.setValue(i, "virDeptDesc", lastDepoBalTable.getValue(rowIndex, "virDeptDesc"));
          }
        }
      }

      MacBeanUtil.sortlookupData(event, myTable);
    }
  }

    /**
     * Outstanding invoices with no list of specific invoices.
     */
    private SqlTable load_outstandingInvoice() {
        return load_outstandingInvoice(""); // default is no order, as not yet
        // allocate
    }

    /**
     * Queries ApQueryUtil.getOsInvoice with the header party, this record's id, a multi-payment id
     * of 0 and the search range held in the fields. A non-empty invList (XML of source ids and
     * types) limits the query to those invoices and turns group-company data on, so reloading
     * existing rows does not depend on loadGpCoData. Returns the first result table with type
     * texts and default order, or null when the query returns null.
     */
    private SqlTable load_outstandingInvoice(String invList) {
        final UserDto user = CawContext.getUser();
        final long uId = user.getUid();
        final long beId = this.getBeId();
        final long payRegId = this.getMainData().getLong(1, "id");
        final long multiPayId = 0; // as payReg, no multiPay
        final String AIType = this.getMainData().getString(1, "AIType");
        final long AIId = this.getMainData().getLong(1, "AIId");
        final String sDate = DateLib.dateToString(startDate);
        final String eDate = DateLib.dateToString(endDate);
        final String sDDate = DateLib.dateToString(sDueDate);
        final String eDDate = DateLib.dateToString(eDueDate);
        final String sStaff = sStaffCode;
        final String eStaff = eStaffCode;
        final String sTranTypeXML = this.getModulesTranTypeXMLString(sTranType);
        // The loadDbNote view variable becomes 1 or 0 for the query.
        final int loadDbNote = ConvertLib
                .toBoolean(this.getVariable("loadDbNote")) ? 1 : 0;
        boolean loadGpCo = ConvertLib
                .toBoolean(controller.getVariable("loadGpCoData"));
        if (!invList.equals("")) {
            loadGpCo = true;
        }
        String AITypeStr = AIType;
        // if not specify creditor, it will show all outstanding invoice of all
        // creditor.
        if (AIId == 0l && FinanceUtil.isEnabledOtherARAP(this.getBeId())) {
            AITypeStr = "all";
        }
        final List<SqlTable> myTables = ApQueryUtil.getOsInvoice(beId, uId,
                AITypeUtil.getAITypeXMLString(AITypeStr), AIId, payRegId,
                multiPayId, sDate, eDate, sDDate, eDDate, sStaff, eStaff,
                loadDbNote, invList, "", sTranTypeXML, this.getModule(),
                loadGpCo);
        if (myTables != null) {
            final SqlTable myResult = myTables.get(0);
            for (int i = 1; i <= myResult.size(); i++) {
                myResult.setString(i, "sTranTypeMess",
                        this.getSTranTypeMess(myResult.getString(i, "sTranType")));
            }
            FinanceUtil.defSortOutInvoDepo(this.getBeId(), myResult);
            return myResult;
        }
        return null;
    }

    /**
     * Order deposit balances with no order list.
     */
    private SqlTable load_depositBalance() {
        return load_depositBalance(""); // default is no order, as not yet
        // allocate
    }

    /**
     * Order deposit balances for the given list, without loadAll.
     */
    private SqlTable load_depositBalance(String orderList) {
        return load_depositBalance(orderList, false);
    }

    /**
     * Loads order deposit balances at the header date, and only for a vendor header; any other
     * AIType returns null. loadAll is passed through. A non-empty orderList turns group-company
     * data on, as invList does for invoices. Results get type texts and the default unused-deposit
     * order.
     */
    private SqlTable load_depositBalance(String orderList, boolean loadAll) {
        final UserDto user = CawContext.getUser();
        final long uId = user.getUid();
        final long beId = this.getBeId();
        final long payRegId = this.getMainData().getLong(1, "id");
        final Long AIId = this.getMainData().getLong(1, "AIId");
        final String AIType = this.getMainData().getString(1, "AIType");
        final String tDate = DateLib
                .dateToString((Date) this.getMainData().getObject(1, "tDate"));
        boolean loadGpCo = ConvertLib
                .toBoolean(controller.getVariable("loadGpCoData"));
        if (!"ven".equals(AIType)) {
            return null;
        }
        if (!orderList.equals("")) {
            loadGpCo = true;
        }
        final List<SqlTable> myTables = ApQueryUtil.getDepositBalance(beId, uId,
                AIId, this.getModule(), payRegId, tDate, orderList, loadGpCo,
                loadAll);
        if (myTables != null) {
            final SqlTable myResult = myTables.get(0);
            for (int i = 1; i <= myResult.size(); i++) {
                myResult.setString(i, "sTranTypeMess",
                        this.getSTranTypeMess(myResult.getString(i, "sTranType")));
            }
            MacBeanUtil.defSortUnusedDepo(this.getBeId(), myResult);
            return myResult;
        }
        return null;
    }

    /**
     * Deposit receipts with no order list.
     */
    private SqlTable load_depositReceipt() {
        return load_depositReceipt(""); // default is no order, as not yet
        // allocate
    }

    /**
     * Deposit receipts available to apply, queried for the header party at the header date with
     * payReg as the module. All AITypes are searched when no party is chosen and other AR/AP is
     * enabled. A non-empty orderList turns group-company data on. Rows get AICode and AIDesc, the
     * description coming through the getCreditorName cache.
     */
    private SqlTable load_depositReceipt(String orderList) {
        final UserDto user = CawContext.getUser();
        final long uId = user.getUid();
        final long beId = this.getBeId();
        final long payRegId = this.getMainData().getLong(1, "id");
        final long AIId = this.getMainData().getLong(1, "AIId");
        String AIType = this.getMainData().getString(1, "AIType");
        String tDate = DateLib
                .dateToString((Date) this.getMainData().getObject(1, "tDate"));
        boolean loadGpCo = ConvertLib
                .toBoolean(this.controller.getVariable("loadGpCoData"));
        if (!orderList.equals("")) {
            loadGpCo = true;
        }
        if (AIId == 0l && FinanceUtil.isEnabledOtherARAP(this.getBeId())) {
            AIType = "all";
        }
        final List<SqlTable> myTables = ErpQueryUtil.getDepositReceipt(beId, uId,
                AITypeUtil.getAITypeXMLString(AIType), AIId, payRegId, tDate,
                orderList, "payReg", loadGpCo);
        if (myTables != null) {
            SqlTable myResult = myTables.get(0);
            // The code columns are added only to a non-empty result, so an empty table comes back
            // without them.
            if (myResult != null && myResult.size() > 0) {
                myResult.addField(new SqlTableField("AICode", String.class));
                myResult.addField(new SqlTableField("AIDesc", String.class));
                for (int i = 1; i <= myResult.size(); i++) {
                    myResult.setString(i, "sTranTypeMess",
                            this.getSTranTypeMess(myResult.getString(i, "sTranType")));

                    String curAIType = myResult.getString(i, "AIType");
                    long curAiId = myResult.getLong(i, "AIId");

                    // update AICode, as obtain id only and it used for lookup
                    if (!StringLib.isEmpty(curAIType)) {
                        AIType aitype = AITypeUtil.getAIType(curAIType);
                        StLookupDto dto = this.getLookupDto(aitype.getFooterLookupType(),
                                curAiId);
                        myResult.setString(i, "AICode", dto.getCode());
                        myResult.setString(i, "AIDesc",
                                this.getCreditorName(curAIType, curAiId));
                    }
                }
            }
            return myResult;
        }
        return null;
    }

    // #endregion

    // #region Action event - Override

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // After the superclass, it handles remark adds, opening the invoice load dialog, language
        // changes and the space key on bank lines. The deposit helper then sees every command.
        super.actionPerformed(vae);
        final String command = vae.getActionCommand();

        if (command.startsWith("add_")) {
            // Remark commands have the form add_<a>_<b>; the second and third parts go to
            // addRemark with the rempayreg table.
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1],
                    this.getEntity().getData("rempayreg"), "rempayreg", splits[2],
                    this.getBeId());

        } else if ("loadApInvoice".equals(command)) {
            // The dialog's answer returns through dialogCallback under the name loadApInvoice.
            WebUtil.showDialog(new CawDialog("/view/erp/ac/dialog/loadInvoice.faces", "loadApInvoice"));
        } else if ("langChanged".equals(command)) {
            // Labels embed message texts, so they are rebuilt and the two tables redrawn.
            this.updateLabel();
            WebUtil.update(new String[] { "payregdbt", "payregdepo" });
        }

        else if (vae.getActionCommand().equals("FooterKeySpaceEvent")
                && vae.getComponent().getId().equals("payregdbt")) {
            EditTable eTable = (EditTable) vae.getComponent();
            final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            final String columnName = eTable.getCellColumnName();

            SqlTable payregdbt = this.getDbt();
            if (columnName.equals("drAmt") || columnName.equals("crAmt")) {
                // Space on either amount cell swaps debit and credit and flips c_d. drAmt 0, crAmt
                // 50 and c_d 1 become drAmt 50, crAmt 0 and c_d -1. amt is left as it is, so only
                // the side moves.
                double tempAmt = payregdbt.getDouble(rowIndex, "drAmt");
                payregdbt.setValue(rowIndex, "drAmt",
                        payregdbt.getDouble(rowIndex, "crAmt"));
                payregdbt.setValue(rowIndex, "crAmt", tempAmt);
                payregdbt.setValue(rowIndex, "c_d",
                        payregdbt.getInteger(rowIndex, "c_d") * -1);

                eTable.fireTableRowUpdate(
                        eTable.getModel().getRowId(rowIndex));

                // The swap changes the net bank amount, so credit and suspense totals are redone.
                this.calCreditAmt();
                this.calSuspenseAmt();
            }
        }

        this.getDepositApplicationHelper().actionPerformed(vae);
    }

    // #endregion

    // #region Validate event

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // Checks a new value before it is applied. The deposit helper is asked first and can
        // reject anything. The checks here return false, mostly with an error message, or let the
        // value through to the superclass. Header rate, settlement and bank line rate, settlement
        // amount and early discount decide here without the superclass.
        final UIComponent component = ve.getComponent();
        final String id = component.getId();

        if (!this.getDepositApplicationHelper().validateValue(ve)) {
            return false;
        }

        if ((this.getMTName() + "_rate").equals(id)) {
            // Exchange rates must be above zero. Zero or a negative value is refused without a
            // message.
            return ConvertLib.toDouble(ve.getNewValue()) > 0;
        }

        else if (component instanceof EditTable) {
            final EditTable eTable = (EditTable) component;
            final String tableName = eTable.getTableName();
            final String columnName = eTable.getCellColumnName();
            final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

            if ("payregt".equals(tableName)) {
                final SqlTable payregt = this.getMainFooter();

                if ("rate".equals(columnName)) {
                    return ConvertLib.toDouble(ve.getNewValue()) > 0;
                }

                else if ("amt".equals(columnName)) {
                    // A deposit amount only needs to be zero or more. The test is a negated
                    // comparison, so a NaN value fails it too.
                    if ("deposit"
                            .equals(payregt.getString(rowIndex, "settleType"))) {
                        if (!(ConvertLib.toDouble(ve.getNewValue()) >= 0)) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                    CawGlobal.getMess("ce01_core.invalid_input"),
                                    false, true);
                            return false;
                        }
                        return true;
                    }
                    // An invoice amount must lie between zero and the outstanding bal, on the
                    // invoice's side. With bal 80, 50 passes while 90 and -1 fail. For a negative
                    // invoice (invNetAmt below zero) with bal -30, -10 passes and -40 fails.
                    if (payregt.getDouble(rowIndex, "invNetAmt") >= 0) {
                        if (!((ConvertLib.toDouble(ve.getNewValue()) >= 0) && (ConvertLib
                                .toDouble(ve.getNewValue()) <= payregt.getDouble(
                                        rowIndex, "bal")))) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                    CawGlobal.getMess("ce01_core.invalid_input"),
                                    false, true);
                            return false;
                        }
                    } else {
                        if (!((ConvertLib.toDouble(ve.getNewValue()) <= 0) && (ConvertLib
                                .toDouble(ve.getNewValue()) >= payregt.getDouble(
                                        rowIndex, "bal")))) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                    CawGlobal.getMess("ce01_core.invalid_input"),
                                    false, true);
                            return false;
                        }
                    }
                    return true;
                }

                else if ("eDiscAmt".equals(columnName)) {
                    // The early discount follows the same rule against eDiscAmtAvail. With 15
                    // available, 0 to 15 passes; with -6 available, -6 to 0 passes; with 0
                    // available, only 0 passes.
                    if (payregt.getDouble(rowIndex, "eDiscAmtAvail") >= 0) {
                        if ((ConvertLib.toDouble(ve.getNewValue()) >= 0) && (ConvertLib
                                .toDouble(ve.getNewValue()) <= payregt.getDouble(
                                        rowIndex, "eDiscAmtAvail"))) {
                            return true;
                        }
                    } else {
                        if ((ConvertLib.toDouble(ve.getNewValue()) <= 0) && (ConvertLib
                                .toDouble(ve.getNewValue()) >= payregt.getDouble(
                                        rowIndex, "eDiscAmtAvail"))) {
                            return true;
                        }
                    }
                    MessageUtil.clearMessage();
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                            CawGlobal.getMess("ce01_core.invalid_input"), false,
                            true);
                    return false;
                }

                else if ("sTranId".equals(columnName)) {
                    // Sources picked from the lookup may be several rows. When the header has no
                    // party yet, all picks must share one AIId. All picks must share one AIType.
                    // When departments come from the source, all picks must share one virDeptId.
                    SqlTable resultSet = eTable.getLookupResult();

                    // Validate the Source documents belong to one supliier
                    if (resultSet != null && resultSet.size() > 0) {
                        SqlTable aiTypeDistinctTable = MacSqlTableLib
                                .selectDistinctTable(resultSet, "AIId");

                        // No addr selected, all source trans must belong to one
                        // supplier
                        if (this.getMainData().getLong(1, "AIId") == 0l
                                && (aiTypeDistinctTable == null
                                        || aiTypeDistinctTable.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    new String[] { "ce01_ac.multipleCreditorCodeWarning" });
                            return false;
                        }

                        SqlTable curList = MacSqlTableLib
                                .selectDistinctTable(resultSet, "AIType");

                        // all source trans must share one creditor type
                        if (curList == null || curList.size() > 1) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    new String[] { "ce01_ac.multipleCreditorTypeWarning" });
                            return false;
                        }
                        SqlTable virDeptList = MacSqlTableLib
                                .selectDistinctTable(resultSet, "virDeptId");
                        if (FinanceUtil.useVirDeptSourceId(this.getBeId())
                                && (virDeptList == null
                                        || virDeptList.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    new String[] { "ce01_core.differentVirDept" });
                            return false;
                        }
                    }
                }

                else if ("settle".equals(columnName)) {
                    // Ticking settle on an invoice row that has no source is refused without a
                    // message.
                    if (ConvertLib.toBoolean(ve.getNewValue())
                            && "invoice"
                                    .equals(payregt.getString(rowIndex, "settleType"))
                            && payregt.getLong(rowIndex, "sTranId") == 0) {
                        return false;
                    }
                }

                else if ("domAmt".equals(columnName)) {
                    // A typed domestic amount is checked only on rows with a source type. It must
                    // not oppose the sign of bal; with bal 0 either sign passes.
                    // FinanceUtil.isValidWithTolerenceLevel then judges it against bal, amt and
                    // the invoice rate invRate, and a failure is reported as exceeding the
                    // balance.
                    double newDomAmt = ConvertLib.toDouble(ve.getNewValue());
                    String sTranType = payregt.getString(rowIndex, "sTranType");

                    if (!StringLib.isEmpty(sTranType)) {
                        if ((payregt.getDouble(rowIndex, "bal") > 0
                                && newDomAmt < 0)
                                || (payregt.getDouble(rowIndex, "bal") < 0
                                        && newDomAmt > 0)) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                    CawGlobal.getMess("ce01_core.invalid_input"),
                                    false, true);
                            return false;
                        }

                        if (!FinanceUtil.isValidWithTolerenceLevel(this.getBeId(),
                                payregt.getDouble(rowIndex, "bal"),
                                payregt.getDouble(rowIndex, "amt"),
                                payregt.getDouble(rowIndex, "invRate"),
                                newDomAmt)) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                    CawGlobal.getMess("ce01_core.depositExceedBalance"),
                                    false, true);
                            return false;
                        }
                    }
                }

                else if ("curDomAmt".equals(columnName)) {
                    // The same checks apply to the current-rate domestic amount, measured with the
                    // row's current rate instead of invRate.
                    double newCurDomAmt = ConvertLib.toDouble(ve.getNewValue());
                    String sTranType = payregt.getString(rowIndex, "sTranType");

                    if (!StringLib.isEmpty(sTranType)) {
                        if ((payregt.getDouble(rowIndex, "bal") > 0
                                && newCurDomAmt < 0)
                                || (payregt.getDouble(rowIndex, "bal") < 0
                                        && newCurDomAmt > 0)) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                    CawGlobal.getMess("ce01_core.invalid_input"),
                                    false, true);
                            return false;
                        }

                        if (!FinanceUtil.isValidWithTolerenceLevel(this.getBeId(),
                                payregt.getDouble(rowIndex, "bal"),
                                payregt.getDouble(rowIndex, "amt"),
                                payregt.getDouble(rowIndex, "rate"),
                                newCurDomAmt)) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                    CawGlobal.getMess("ce01_core.depositExceedBalance"),
                                    false, true);
                            return false;
                        }
                    }
                }
            }

            else if ("payregdbt".equals(tableName)) {
                if ("rate".equals(columnName)) {
                    return ConvertLib.toDouble(ve.getNewValue()) > 0;
                }
            }

            else if ("payregdepo".equals(tableName)) {
                // This is the same payregdepo table that getDepo returns.
                SqlTable payregdepo = this.getEntity().getData("payregdepo");

                // Picked deposits follow the same single-party and single-type rules as settlement
                // picks, with the department rule tied to useVirDeptDepo.
                if ("sTranId".equals(columnName) || "sorId".equals(columnName)) {
                    SqlTable resultSet = eTable.getLookupResult();

                    if (resultSet != null && resultSet.size() > 0) {
                        SqlTable aiDistinctTable = MacSqlTableLib
                                .selectDistinctTable(resultSet, "AIId");

                        // No addr selected, all source trans must belong to one
                        // supplier
                        if (this.getMainData().getLong(1, "AIId") == 0l
                                && (aiDistinctTable == null
                                        || aiDistinctTable.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    new String[] { "ce01_ac.multipleCreditorCodeWarning" });
                            return false;
                        }

                        SqlTable curList = MacSqlTableLib
                                .selectDistinctTable(resultSet, "AIType");

                        // all source trans must share one creditor type
                        if (curList == null || curList.size() > 1) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    new String[] { "ce01_ac.multipleCreditorTypeWarning" });
                            return false;
                        }

                        SqlTable virDeptList = MacSqlTableLib
                                .selectDistinctTable(resultSet, "virDeptId");
                        if (FinanceUtil.useVirDeptDepo(this.getBeId())
                                && (virDeptList == null
                                        || virDeptList.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    new String[] { "ce01_core.differentVirDept" });
                            return false;
                        }
                    }
                }

                else if ("domDepoAmt".equals(columnName)) {
                    // A domestic deposit amount is judged against the remaining deposit balance
                    // depoBal and depoAmt. domDepoAmt uses the deposit's own rate depositRate and
                    // curDomDepoAmt the current rate.
                    if (!FinanceUtil.isValidWithTolerenceLevel(this.getBeId(),
                            payregdepo.getDouble(rowIndex, "depoBal"),
                            payregdepo.getDouble(rowIndex, "depoAmt"),
                            payregdepo.getDouble(rowIndex, "depositRate"),
                            ConvertLib.toDouble(ve.getNewValue()))) {
                        MessageUtil.clearMessage();
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                CawGlobal.getMess("ce01_core.depositExceedBalance"),
                                false, true);
                        return false;
                    }
                }

                else if ("curDomDepoAmt".equals(columnName)) {
                    if (!FinanceUtil.isValidWithTolerenceLevel(this.getBeId(),
                            payregdepo.getDouble(rowIndex, "depoBal"),
                            payregdepo.getDouble(rowIndex, "depoAmt"),
                            payregdepo.getDouble(rowIndex, "rate"),
                            ConvertLib.toDouble(ve.getNewValue()))) {
                        MessageUtil.clearMessage();
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                CawGlobal.getMess("ce01_core.depositExceedBalance"),
                                false, true);
                        return false;
                    }
                }
            }
        }

        return super.validateValue(ve);
    }

    // #endregion

    @Override
    public void valueChange(ValueChangeEvent vce) {
        // Reacts to an applied value change. The superclass and the deposit helper run first for
        // every component. Header fields and the three tables are then handled by component id,
        // and table edits end by recalculating the totals that read that table.
        super.valueChange(vce);
        getDepositApplicationHelper().valueChange(vce);
        UIComponent component = vce.getComponent();
        String id = component.getId();
        // A business entity switch can change the domestic symbol in the labels.
        if (id.equals("beSelect")) {
            updateLabel();
            WebUtil.update(new String[]{"payregdbt", "payregdepo"});
        } else if ((getMTName() + "_AIId").equals(id)) {
            // A new customer or vendor clears the tables and loads its items only when it is not
            // blocked and the tables hold nothing. Otherwise isBlackStatus or hasTableData has
            // opened a confirmation, and the old id and lookup type are stashed for
            // dialogCallback. A blocked party stops the && before the table check runs.
            // hasTableData reads lookupType before this change stores it, so it sees the value
            // left by the previous change.
            String curAIType = getMainData().getString(1, "AIType");
            if ("ven".equals(curAIType)) {
                if(!isBlackStatus()&&!hasTableData()) {
                    clearTableData();
                    assign_ven(ConvertLib.toLong(vce.getNewValue()));
                }else {
                    // existing data: keep the old value so the change can be confirmed or reverted
                    setVariable("oldValue", (long) vce.getOldValue());
                    setVariable("lookupType", "ven");
                }
            } else if ("cus".equals(curAIType)) {
                if(!isBlackStatus()&&!hasTableData()) {
                    clearTableData();
                    assign_cus(ConvertLib.toLong(vce.getNewValue()));
                } else {
                    setVariable("oldValue", (long) vce.getOldValue());
                    setVariable("lookupType", "cus");
                }
            } else {
                // For other AITypes no party is assigned, and items load only for an id above
                // zero.
                if(!isBlackStatus()&&!hasTableData()) {
                    clearTableData();
                    if (ConvertLib.toLong(vce.getNewValue())>0) {
                        autoLoadApInvoice();
                        autoLoadDepoUtilised();
                    }
                } else {
                    setVariable("oldValue", (long) vce.getOldValue());
                    setVariable("lookupType", curAIType);
                }
            }
        } else if (id.startsWith(getMTName() + "_AI")) {
            // Header analysis code fields are copied to deposit rows that have no source or no
            // value of their own for that code, and columns depending on that code are cleared.
            // Only fields MacUtil.isAIField accepts are handled. AIId never gets here because its
            // branch comes first. For example, header AI2 set to 7 gives AI2 7 on a deposit row
            // with sTranId 0.
            String fieldName = id.replace(getMTName()+"_", "");
            if (MacUtil.isAIField(fieldName)) {
                SqlTable payregt = getMainFooter();
                for (int i : payregt) {
                    if ("deposit".equals(payregt.getString(i, "settleType"))
                            && (payregt.getLong(i, "sTranId") <= 0 || payregt.getLong(i, fieldName) <= 0)) {
                        payregt.setValue(i, fieldName,
                                getMainData().getValue(1, fieldName));
                        AiCodeSettingUtil.clearAiCodeDependCol(payregt, i, fieldName);
                    }
                }
                MacWebUtil.reloadEditTable("payregt");
            }
        } else if ((getMTName()+"_virDeptId").equals(id)) {
            // A department change stashes the old id as oldVirDeptId and sets lookupType to
            // virDept. hasTableData then opens the cleartable confirmation if relevant rows exist,
            // and a No there restores the old department. With no relevant rows, the new
            // department simply stays.
            setVariable("oldVirDeptId",(long) vce.getOldValue());
            setVariable("lookupType","virDept");
            hasTableData();
        } else if ((getMTName() + "_manId").equals(id)) {
            // The chosen contact's details are filled through the contact table of the header
            // AIType.
            MacBeanUtil.assignContact(getMainData(), getMTName(), getMainData().getString(1,"AIType")+"t",(Long) vce.getNewValue(), true);
        } else if ((getMTName() + "_tDate").equals(id)) {
            // A date earlier than any footer invoice date opens the dateChange confirmation, and
            // the old date is stashed for a No answer. Otherwise assign_date redoes rates and
            // discounts at once.
            if (isDateInvalid()) {
                setVariable("oldDate",(Date) vce.getOldValue());
            } else {
                assign_date();
            }
        } else if ((getMTName() + "_curId").equals(id)) {
            assign_cur();
        } else if ((getMTName() + "_multiFlowBeId").equals(id)) {
            // The multi-flow lookup filters on the target entity, so a new target clears the
            // linked transaction.
            getMainData().setValue(1, "multiFlowId", 0L);
            WebUtil.update(new String[]{getMTName() + "_multiFlowId"});
        } else if ((getMTName() + "_creditAmtCurId").equals(id)) {
            // Changing any of the four summary currency fields moves all four to the chosen
            // currency.
            changeHeaderCurrency(getMainData().getLong(1, "creditAmtCurId"));
        } else if ((getMTName() + "_depoAppliedAmtCurId").equals(id)) {
            changeHeaderCurrency(getMainData().getLong(1, "depoAppliedAmtCurId"));
        } else if ((getMTName() + "_settledAmtCurId").equals(id)) {
            changeHeaderCurrency(getMainData().getLong(1, "settledAmtCurId"));
        } else if ((getMTName() + "_receivedAmtCurId").equals(id)) {
            changeHeaderCurrency(getMainData().getLong(1, "receivedAmtCurId"));
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            // The lookup result of the edited cell, read by the source, vendor invoice number and
            // bank currency branches; the edited row becomes currentRowIndex.
            SqlTable myTable = eTable.getLookupResult();
            currentRowIndex = rowIndex;

            if ("payregt".equals(id)) {
                SqlTable payregt = getMainFooter();
                if ("settleType".equals(columnName)) {
                    // A real change of settle type empties the row and reloads its default source
                    // type. A deposit row left without a source type then takes the default
                    // currency for the header party, and invRate copies its rate so both domestic
                    // figures use one rate.
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        clearMainFooter(rowIndex, true);
                        if (payregt.getString(rowIndex, "settleType").equals("deposit")
                                && payregt.getString(rowIndex, "sTranType").isEmpty()) {
                            setAITypeDefaultCur(payregt, rowIndex, getMainData().getString(1, "AIType"), getMainData().getLong(1, "AIId"));
                            payregt.setValue(rowIndex, "invRate", payregt.getValue(rowIndex, "rate"));
                        }
                    }
                } else if ("sTranType".equals(columnName)) {
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        // A change of source type empties the row but keeps the new type, because
                        // clearMainFooter runs without its reset flag.
                        clearMainFooter(rowIndex);
                        if (payregt.getString(rowIndex, "settleType").equals("deposit")
                                && payregt.getString(rowIndex, "sTranType").isEmpty()) {
                            setAITypeDefaultCur(payregt, rowIndex, getMainData().getString(1, "AIType"), getMainData().getLong(1, "AIId"));
                            payregt.setValue(rowIndex, "invRate", payregt.getValue(rowIndex, "rate"));
                        }
                    }
                } else if ("settle".equals(columnName)) {
                    handleSettle(rowIndex);
                } else if ("amt".equals(columnName)) {
                    // settle follows whether amt is non-zero. domAmt is recomputed from amt unless
                    // domestic editing is allowed and the stored domAmt is within tolerance.
                    // Invoice rows use the invoice's own rate invRate, so amt 100 at invRate 7.8
                    // gives 780.00, and then redo the early discount. Other rows use the current
                    // rate.
                    payregt.setBoolean(rowIndex, "settle", payregt.getDouble(rowIndex, "amt") != 0);
                    
                    if ("invoice".equals(payregt.getString(rowIndex, "settleType"))) { // for invoice settleType
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId())
                        		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregt, rowIndex,"amt","invRate","domAmt"))) {
                        	double domAmt = 0.0;
                            domAmt = MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "invRate"), getAmtDecimal());
                            payregt.setValue(rowIndex, "domAmt", domAmt);
						}
                        reCalEarlyDiscountAmt(rowIndex);
                    } else { // for other settleTypes
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId())
                        		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregt, rowIndex,"amt","rate","domAmt"))) {
                            payregt.setValue(rowIndex, "domAmt", MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
						}
					}
					// curDomAmt follows the same rule at the current rate for every settle type.
					if (!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregt, rowIndex, "amt", "rate", "curDomAmt"))) {
						payregt.setValue(rowIndex, "curDomAmt", MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}
				} else if ("domAmt".equals(columnName)) {
					// Editing domAmt works backwards. settle follows it, and amt becomes domAmt
					// divided by invRate for invoices or by rate otherwise, under the same
					// tolerance rule and skipped when that rate is 0. domAmt 780 at invRate 7.8
					// gives amt 100.
					payregt.setBoolean(rowIndex, "settle", payregt.getDouble(rowIndex, "domAmt") != 0);
					if ("invoice".equals(payregt.getString(rowIndex, "settleType"))) {// for invoice settleType
						if ((!FinanceUtil.isAllowEditDomAmt(getBeId())
								|| (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(),payregt, rowIndex, "amt", "invRate", "domAmt")))
								&& payregt.getDouble(rowIndex, "invRate") != 0) {
							payregt.setValue(rowIndex, "amt", MathLib.round(payregt.getDouble(rowIndex, "domAmt") / payregt.getDouble(rowIndex, "invRate"), getAmtDecimal()));
						}
						reCalEarlyDiscountAmt(rowIndex);
					} else {// for other settleTypes
						if ((!FinanceUtil.isAllowEditDomAmt(getBeId())
								|| (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(),payregt, rowIndex, "amt", "rate", "domAmt")))
								&& payregt.getDouble(rowIndex, "rate") != 0) {
							payregt.setValue(rowIndex, "amt",MathLib.round(payregt.getDouble(rowIndex, "domAmt") / payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
						}
					}

					// Here curDomAmt is redone only when out of tolerance, without the
					// allow-editing test used above.
					if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregt, rowIndex, "amt", "rate", "curDomAmt")) {
						payregt.setValue(rowIndex, "curDomAmt",MathLib.round(payregt.getDouble(rowIndex, "amt")* payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}

				} else if ("curDomAmt".equals(columnName)) {
					// Editing curDomAmt sets amt to curDomAmt divided by rate when out of
					// tolerance and rate is non-zero. domAmt then follows amt as in the amt
					// branch.
					payregt.setBoolean(rowIndex, "settle", payregt.getDouble(rowIndex, "curDomAmt") != 0);
					if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregt, rowIndex, "amt", "rate", "curDomAmt") && payregt.getDouble(rowIndex, "rate") != 0) {
						payregt.setValue(rowIndex, "amt", MathLib.round(payregt.getDouble(rowIndex, "curDomAmt") / payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}
					if ("invoice".equals(payregt.getString(rowIndex, "settleType"))) {// for invoice settleType
						if (!FinanceUtil.isAllowEditDomAmt(getBeId())|| (FinanceUtil.isAllowEditDomAmt(getBeId())&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregt, rowIndex,"amt", "invRate", "domAmt"))) {
							double domAmt = 0.0;
							domAmt = MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "invRate"), getAmtDecimal());
							payregt.setValue(rowIndex, "domAmt", domAmt);
						}
						reCalEarlyDiscountAmt(rowIndex);
					} else {// for other settleTypes
						if (!FinanceUtil.isAllowEditDomAmt(getBeId())|| (FinanceUtil.isAllowEditDomAmt(getBeId())&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregt, rowIndex,"amt", "rate", "domAmt"))) {
							payregt.setValue(rowIndex, "domAmt",MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
						}
					}
                } else if ("curId".equals(columnName)) {
                    // A new currency takes its rate at the header date from getRate: 0 for no
                    // currency, 1 for domestic. Deposit rows also set invRate and domAmt from it
                    // and get a generated lot when they have none. curDomAmt is redone on every
                    // row, and a cleared currency clears the lot after any generation above.
                    long curId = (Long) vce.getNewValue();
                    payregt.setDouble(rowIndex, "rate", getRate(curId));
                    if ("deposit".equals(payregt.getString(rowIndex, "settleType"))) {
                        payregt.setValue(rowIndex, "invRate", payregt.getValue(rowIndex, "rate"));
                        payregt.setValue(rowIndex, "domAmt", MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        if (payregt.getValueStr(rowIndex, "lot").isEmpty()) {
                            payregt.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, payregt, null, "lot", "sTranId"));
                        }
                    }
                    payregt.setValue(rowIndex, "curDomAmt", MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    if (curId == 0) payregt.setValue(rowIndex, "lot", "");
                } else if ("rate".equals(columnName)) {
                    // A typed rate redoes the row's domestic amounts through
                    // afterChagneFooterRate.
                    afterChagneFooterRate("payregt",payregt,rowIndex);
                } else if ("eDiscAmt".equals(columnName)) {
                    // The early discount is converted both ways: eDiscAmt 2 at invRate 7.8 gives
                    // domEDiscAmt 15.60, and at rate 7.85 curDomEDiscAmt 15.70.
                    payregt.setValue(rowIndex, "domEDiscAmt", MathLib.round((double) payregt.getValue(rowIndex, "eDiscAmt") * payregt.getDouble(rowIndex, "invRate"), getAmtDecimal()));
                    payregt.setValue(rowIndex, "curDomEDiscAmt", MathLib.round((double) payregt.getValue(rowIndex, "eDiscAmt") * payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                } else if ("sTranId".equals(columnName)) {
                    // Clearing the source empties the row. Picking one fills the header from the
                    // picks when no party is set yet. Settle type, source type and id are read
                    // before that header call and written back after it, so the row keeps the
                    // picked values. The row and any further picks are then filled by
                    // assign_depositfooter or assign_footer for the supported types.
                    if (payregt.getLong(rowIndex, "sTranId") == 0) {
                        clearMainFooter(rowIndex);
                    } else {
                        String settleType = payregt.getString(rowIndex, "settleType");
                        String sTranType = payregt.getString(rowIndex, "sTranType");
                        long sTranId = payregt.getLong(rowIndex, "sTranId");
                        if (getMainData().getLong(1, "AIId") == 0) {
                            assign_header(myTable);
                        }
                        payregt.setValue(rowIndex, "settleType", settleType);
                        payregt.setValue(rowIndex, "sTranType", sTranType);
                        payregt.setValue(rowIndex, "sTranId", sTranId);
                        if ("deposit".equals(settleType)) { // for deposit settleType
                            if (!"--".equals(sTranType) && MacUtil.isIn(sTranType,new String[]{"po", "pdcoreSjob", "prodSpjob"})) {
                                assign_depositfooter(eTable,myTable);
                            }
                        } else { // for invoice settleType
                            if (MacUtil.isIn(sTranType,new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
                            	assign_footer(eTable,myTable);
                            }
                        }
                    }
                } else if ("venInvNo".equals(columnName)) {
                    // Looking up by vendor invoice number fills the row the same way as choosing a
                    // source transaction; a number typed on a row of no invoice type is kept as text.
                    if (!ConvertLib.toString(vce.getNewValue()).isEmpty() && myTable != null) {
                        if (getMainData().getLong(1, "AIId") == 0) {
                            assign_header(myTable);
                        }
                        // st_code and st_desc are removed from the result before assign_footer
                        // copies it, so setLookupShow and assignedLookupData do not receive those
                        // columns.
                        myTable.deleteField("st_code");
                        myTable.deleteField("st_desc");
                        assign_footer(eTable,myTable);
                    }
                }
                // Every settlement edit ends by redoing the received, settled and suspense totals.
                calReceivedAmt();
                calSettledAmt();
                calSuspenseAmt();
            } else if ("payregdepo".equals(id)) {
                SqlTable payregdepo = getEntity().getData("payregdepo");
                // A deposit amount has two domestic forms: domDepoAmt at the deposit's own rate
                // depositRate and curDomDepoAmt at the current rate. depoAmt 100 with depositRate
                // 7.75 and rate 7.8 gives 775.00 and 780.00. Each is redone unless domestic
                // editing is allowed and that value is within tolerance.
                if ("depoAmt".equals(columnName)) {
                    if (!FinanceUtil.isAllowEditDomAmt(getBeId())
                    		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdepo, rowIndex,"depoAmt", "depositRate", "domDepoAmt"))) {
                    	payregdepo.setValue(rowIndex, "domDepoAmt", MathLib.round(payregdepo.getDouble(rowIndex, "depoAmt") * payregdepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
					}
                    if (!FinanceUtil.isAllowEditDomAmt(getBeId())
                    		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdepo, rowIndex,"depoAmt", "rate", "curDomDepoAmt"))) {
                    	payregdepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round(payregdepo.getDouble(rowIndex, "depoAmt") * payregdepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}
                } else if ("domDepoAmt".equals(columnName)) {
                    // Editing either domestic form works back to depoAmt through its own rate,
                    // skipped at rate 0, and then the other form is redone from the new depoAmt.
                    if ((!FinanceUtil.isAllowEditDomAmt(getBeId())
                    		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdepo, rowIndex,"depoAmt", "depositRate", "domDepoAmt")))
                    && payregdepo.getDouble(rowIndex, "depositRate") != 0) {
                    	payregdepo.setValue(rowIndex, "depoAmt", MathLib.round(payregdepo.getDouble(rowIndex, "domDepoAmt") / payregdepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
					}
                    if (!FinanceUtil.isAllowEditDomAmt(getBeId())
                    		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdepo, rowIndex,"depoAmt", "rate", "curDomDepoAmt"))) {
                    	payregdepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round(payregdepo.getDouble(rowIndex, "depoAmt") * payregdepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}
                } else if ("curDomDepoAmt".equals(columnName)) {
                    if ((!FinanceUtil.isAllowEditDomAmt(getBeId())
                    		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdepo, rowIndex,"depoAmt", "rate", "curDomDepoAmt")))
                    && payregdepo.getDouble(rowIndex, "rate") != 0) {
                    	payregdepo.setValue(rowIndex, "depoAmt", MathLib.round(payregdepo.getDouble(rowIndex, "curDomDepoAmt") / payregdepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}
                    if (!FinanceUtil.isAllowEditDomAmt(getBeId())
                    		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdepo, rowIndex,"depoAmt", "depositRate", "domDepoAmt"))) {
                    	payregdepo.setValue(rowIndex, "domDepoAmt", MathLib.round(payregdepo.getDouble(rowIndex, "depoAmt") * payregdepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
					}
                } else if ("sTranId".equals(columnName)) {
                    if (payregdepo.getLong(rowIndex, "sTranId") == 0) {
                        // reset the deposit row's source fields
                        payregdepo.setValue(rowIndex, 	"sTranType", 		"");
                        payregdepo.setValue(rowIndex, 	"sTranTypeMess", 	"");
                        payregdepo.setValue(rowIndex, 	"refType", 			"");
                        payregdepo.setValue(rowIndex, 	"refTypeMess", 		"");
                        payregdepo.setValue(rowIndex, 	"curId", 			0);
                        payregdepo.setValue(rowIndex, 	"rate", 			0);
                        payregdepo.setValue(rowIndex, 	"depositRate", 		0);
                        payregdepo.setValue(rowIndex, 	"depoReceived", 	0);
                        payregdepo.setValue(rowIndex, 	"depoUsed", 		0);
                        payregdepo.setValue(rowIndex, 	"depoBal", 			0);
                        payregdepo.setValue(rowIndex, 	"depoAmt", 			0);
                        payregdepo.setValue(rowIndex, 	"domDepoAmt", 		0);
                        payregdepo.setValue(rowIndex,	"curDomDepoAmt", 	0);
                    } else {
                        // A picked deposit fills the header first when no party is set.
                        // assign_depofooter then copies it, and any further picks, into rows.
                        if (getMainData().getLong(1, "AIId") == 0) {
                            assign_header(myTable);
                        }
                        assign_depofooter(eTable,myTable);
                    }
                } else if ("rate".equals(columnName)) {
                    afterChagneFooterRate("payregdepo",payregdepo,rowIndex);
                }
                // The row is redrawn before the deposit-applied and suspense totals are redone.
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                calDepoAppliedAmt();
                calSuspenseAmt();
            } else if ("payregdbt".equals(id)) {
                SqlTable payregdbt = getEntity().getData("payregdbt");
                if ("curId".equals(columnName)) {
                    // A new bank line currency is applied only when it came from the currency
                    // lookup. Its rate from getRate then sets crAmt for c_d 1 or drAmt for c_d -1,
                    // and the other side is left as it was.
                    SqlTable dcurList = eTable.getLookupResult();
                    if (dcurList != null && dcurList.size() > 0) {
                        long curId = (Long) vce.getNewValue();
                        payregdbt.setDouble(rowIndex, "rate", getRate(curId));
						if (payregdbt.getInteger(rowIndex, "c_d") == 1) {
                    		payregdbt.setValue(rowIndex, "crAmt", MathLib.round(payregdbt.getDouble(rowIndex, "amt") * payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
						} else if (payregdbt.getInteger(rowIndex, "c_d") == -1) {
							payregdbt.setValue(rowIndex, "drAmt", MathLib.round(payregdbt.getDouble(rowIndex, "amt") * payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
						}
				    }
                } else if ("rate".equals(columnName)) {
                	// The row whose rate changed is stored as rowIndex. The RateField dialog
                	// callback reads it to copy the rate to later lines of the same currency.
                	afterChagneFooterRate("payregdbt",payregdbt,rowIndex);
                    setVariable("rowIndex", rowIndex);
                }else if ("amt".equals(columnName)) {
                	// The domestic column follows c_d: -1 writes drAmt and zeroes crAmt, anything
                	// else writes crAmt and zeroes drAmt. amt 50 at rate 7.8 with c_d -1 gives
                	// drAmt 390.00, unless domestic editing is allowed and the amounts are within
                	// tolerance.
                	String crDrField = "crAmt";
					if (payregdbt.getInteger(rowIndex, "c_d") == -1) {
						crDrField = "drAmt";
						payregdbt.setValue(rowIndex,"crAmt", 0);
					}else {
						payregdbt.setValue(rowIndex,"drAmt", 0);
					}
					if (!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdbt, rowIndex, "amt", "rate", "c_d", "crAmt", "drAmt"))) {
							payregdbt.setValue(rowIndex,crDrField, MathLib.round(payregdbt.getDouble(rowIndex, "amt") * payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));

					} 
                }else if ("drAmt".equals(columnName)) {
					// Typing a debit makes the line a debit (c_d -1, crAmt 0) and derives amt as
					// drAmt divided by rate. udf values depending on amt are redone only when amt
					// was derived.
					payregdbt.setValue(rowIndex, "crAmt", 0);
					payregdbt.setValue(rowIndex, "c_d", -1);
					if ((!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdbt, rowIndex,"amt", "rate", "c_d", "crAmt", "drAmt")))
							&& payregdbt.getDouble(rowIndex, "rate") != 0) {
						payregdbt.setValue(rowIndex, "amt",
								MathLib.round(payregdbt.getDouble(rowIndex, "drAmt") / payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
					    // amt changed: recalculate the udf values of the record
						MacWebUtil.runUdfUpdate(eTable, "amt",getModuleController());
					}
                }else if ("crAmt".equals(columnName)) {
                	// Typing a credit is the mirror case: c_d 1, drAmt 0, and amt as crAmt divided
                	// by rate.
                	payregdbt.setValue(rowIndex, "drAmt", 0);
					payregdbt.setValue(rowIndex, "c_d", 1);
					if ((!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdbt, rowIndex,"amt","rate","c_d","crAmt","drAmt")))
							&& payregdbt.getDouble(rowIndex, "rate") != 0) {
                		payregdbt.setValue(rowIndex, "amt",
                				MathLib.round(payregdbt.getDouble(rowIndex, "crAmt") / payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
    					// amt changed: recalculate the udf values of the record
    					MacWebUtil.runUdfUpdate(eTable, "amt",getModuleController());
					}
                    
                } else if ("bkopNoId".equals(columnName)) {
                    // The bank record is fetched through the same lookup type the cell uses,
                    // venbank or cusbank, and its bkopAc copied to the line.
                    SqlTable bankInfo = ErpQueryUtil.searchData(getFooterLookupType("payregdbt", rowIndex, "bkopNoId"), (long) vce.getNewValue());
                    if (bankInfo != null && bankInfo.size() > 0)
                        payregdbt.setValue(rowIndex, "bkopAc", bankInfo.getValue(1, "bkopAc"));
                } else if ("slmId".equals(columnName)) {
                	// The settlement method text comes from the lookup row in the user's language,
                	// or is blanked when the method was cleared.
                	SqlTable slmInfo=eTable.getLookupResult();
                    if (slmInfo != null && slmInfo.size() > 0) {
                        payregdbt.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
                    } else {
                        payregdbt.setValue(rowIndex, "slmDesc", "");
                    }
                } else if ("accId".equals(columnName)) {
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {
                        // A chosen account may bring further accounts for following lines, kept in
                        // accList. A line with a currency and a positive rate but no amount is
                        // then filled with the current imbalance by autoSettleBottomUp. Clearing
                        // the account also clears its description, settlement method and
                        // fixed-currency lock.
                        accList = MacBeanUtil.getAccountList(getTableModel("payregdbt"),payregdbt,"payregdbt",accInfo,eTable,rowIndex,"accId","accDesc",getBeId(),getMainData().getValueStr(1, "tDate"));
                        if (payregdbt.getDouble(rowIndex, "amt") == 0 && payregdbt.getLong(rowIndex, "curId") > 0 && payregdbt.getDouble(rowIndex, "rate") > 0) {
                            payregdbt.setValue(rowIndex, "amt", 0);
                            payregdbt.setValue(rowIndex, "drAmt", 0);
                            payregdbt.setValue(rowIndex, "crAmt", 0);
                            autoSettleBottomUp(rowIndex);
                        }
                    } else {
                        payregdbt.setValue(rowIndex, "aDesc", "");
                        payregdbt.setValue(rowIndex, "slmId", 0L);
                        payregdbt.setValue(rowIndex, "slmDesc", "");
                        payregdbt.setValue(rowIndex, "isFixedCur", false);
                    }
                } else if ("accDesc".equals(columnName)) {
                    // ".." copies the previous row's description, "//" copies the first row's
                    if (vce.getNewValue().equals("..")) {
                        // On the first row, .. leaves the description as typed.
                        if (rowIndex>1)
                        payregdbt.setValue(rowIndex, "accDesc", payregdbt.getValue(rowIndex-1, "accDesc"));
                    } else if (vce.getNewValue().equals("//")) {
                        payregdbt.setValue(rowIndex, "accDesc", payregdbt.getValue(1, "accDesc"));
                    }
                    // After any shortcut, loadAccIdFromBjm resolves an account from the
                    // description.
                    List<FormatCond> bjmtConds = ListLib.newList();
					loadAccIdFromBjm(payregdbt,"payregdbt",rowIndex,"accId","accDesc",getCoaSetId(),bjmtConds,getBeId());
				} else if ("calculate".equals(columnName)) {
                    // Ticking calculate on a line with a currency and a positive rate zeroes its
                    // amounts and fills them with the current imbalance. Unticking changes
                    // nothing.
                    if (ConvertLib.toBoolean(vce.getNewValue()) && payregdbt.getLong(rowIndex, "curId") > 0 && payregdbt.getDouble(rowIndex,"rate")>0) {
                        payregdbt.setValue(rowIndex, "amt", 0);
                        payregdbt.setValue(rowIndex, "drAmt", 0);
                        payregdbt.setValue(rowIndex, "crAmt", 0);
                        autoSettleBottomUp(rowIndex);
                    }
                } else if ("chequeDate".equals(columnName)) {
                	// A new cheque date refreshes the line's rate at the later of the cheque date
                	// and the header date.
                	afterChangeFooterTDate("payregdbt",rowIndex);
				}
                // Every bank line edit ends by redrawing the row and redoing the credit and
                // suspense totals.
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                calCreditAmt();
                calSuspenseAmt();
            }
        }
    }

    /**
     * After the superclass agrees, a save, save-as or rename that is not yet confirmed is checked
     * for imbalance. suspenseAmt is recomputed; if the entity uses an adjustment account and the
     * rounded difference is above zero, askSaveDiff shows it, the action type is stashed and the
     * save stops. allowSave is reset on every save that goes ahead, so the next save is checked
     * again.
     */
    @Override
    protected boolean beforeSaveAction(ModuleAction action)   {
        boolean ok = super.beforeSaveAction(action);
        if (!ok) {
            return ok;
        }
        if (!ConvertLib.toBoolean(getVariable("allowSave")) && (action.getActionType().equals(ModuleAction.ActionType.save) || action.getActionType().equals(ModuleAction.ActionType.saveAs) || action.getActionType().equals(ModuleAction.ActionType.rename))) {
            calSuspenseAmt();
            double diff = MathLib.abs(ConvertLib.toDouble(getVariable("suspenseAmt")));
            // A suspense of -0.004 with two decimals rounds to 0.00 and saves. A suspense of 0.05
            // asks, with the currency symbol followed by 0.05 in place of %diff%.
            if (FinanceUtil.useAdjExAcc(getBeId()) && MathLib.round(diff, MacUtil.getAmtDecimal(getBeId())) > 0) {
                String diffString = getDomSym() + MacUtil.rep_amt_format(getBeId(), diff);
                String errorMess = CawGlobal.getMess("ce01_ac.imBalSaveAskIf");
                errorMess = errorMess.replace("%diff%", diffString);
                WebUtil.askif("askSaveDiff", null, errorMess, "");
                setVariable("saveAction", action.getActionType());
                return false;
            }
        }
        setVariable("allowSave", false);
        return true;
    }

    /**
     * Completes confirmations and lookup dialogs opened elsewhere, by dialog name, after the
     * superclass. Yes answers finish the pending change. Other answers restore the value stashed
     * before asking.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);

        final CawDialog dialog = (CawDialog) vae.getSource();
        final String dialogName = dialog.getDialogName();

        if ("blackStatus".equals(dialogName)) {
            // Accepting a blocked party still goes through the table check, which may open the
            // cleartable confirmation instead. Only with empty tables are they cleared and the
            // party assigned by the stashed lookupType. A refusal restores the old AIId.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if (!hasTableData()) {
                    clearTableData();
                    String lookupType = getVariable("lookupType").toString();
                    if ("cus".equals(lookupType)) {
                        assign_cus(getMainData().getLong((1), "AIId"));//long id
                    } else if ("ven".equals(lookupType)) {
                        assign_ven(getMainData().getLong((1), "AIId"));//long id
                    }
                }
            } else {
                getMainData().setLong(1, "AIId", (Long) getVariable("oldValue"));
                WebUtil.update(new String[]{getMTName() + "_AIId"});
            }
        } else if ("dateChange".equals(dialogName)) {
            // Accepting the new date deletes settlement and deposit rows dated after it, then
            // redoes rates and discounts. A refusal restores oldDate.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                removeInvalidDateFooterRecord();
                assign_date();
            } else {
                getMainData().setValue(1, "tDate", getVariable("oldDate"));
                WebUtil.update(new String[]{getMTName() + "_tDate"});
            }
        } else if ("cleartable".equals(dialogName)) {
            // A Yes clears the tables and, for ven or cus, assigns the current party again with
            // auto-loading. A No restores the department when the pending change was virDept, and
            // the old AIId otherwise.
            String lookupType = getVariable("lookupType").toString();
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearTableData();

                if ("ven".equals(lookupType)) {
                    assign_ven(getMainData().getLong((1), "AIId"));//long id
                } else if ("cus".equals(lookupType)) {
                    assign_cus(getMainData().getLong((1), "AIId"));//long id
                }
            } else if ("virDept".equals(lookupType)) {
                getMainData().setLong(1, "virDeptId", ((Long) getVariable("oldVirDeptId")));
                WebUtil.update(new String[]{getMTName() + "_virDeptId"});
            } else {
                getMainData().setLong(1, "AIId", (Long) getVariable("oldValue"));
                WebUtil.update(new String[]{getMTName() + "_AIId"});
            }
        } else if (dialogName.startsWith("rempayreg_")) {
            // Remark dialogs, named rempayreg_ plus a suffix, load their result into the rempayreg
            // table on OK.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("rempayreg"), dialogName, dialog.getReturn().getResult());
            }
        } else if ("loadApInvoice".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> params = (Map<String, Object>) dialog.getReturn().getResult();
                // The dialog supplies the start date, the due dates and the staff range. The end
                // date is taken from the header date, not from the dialog.
                startDate = (Date) params.get("startDate");
                endDate = (Date) getMainData().getValue(1, "tDate");
                sDueDate = (Date) params.get("sDueDate");
                eDueDate = (Date) params.get("eDueDate");
                sStaffCode = (String) params.get("sStaffCode");
                eStaffCode = (String) params.get("eStaffCode");
                // The picked invoices go to the last blank row, or to a new one, as invoices of the row's type (AP transactions where it has none).
                SqlTable payregt = getMainFooter();
                EditTable eTable = (EditTable) WebUtil.findComponent("payregt");
                currentRowIndex = payregt.size();
                if (currentRowIndex <= 0 || payregt.getLong(currentRowIndex, "sTranId") != 0L || payregt.getDouble(currentRowIndex, "amt") != 0) {
                    getTableModel("payregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    currentRowIndex = eTable.getNewIndex();
                }
                if (!"invoice".equals(payregt.getString(currentRowIndex, "settleType")) || StringLib.isEmpty(payregt.getString(currentRowIndex, "sTranType"))) {
                    payregt.setValue(currentRowIndex, "settleType", "invoice");
                    payregt.setValue(currentRowIndex, "sTranType", "apTran");
                }
                // browseData opens the source lookup as payregt_sTranId. lookupParameter then
                // keeps the range set above, and the picks come back through the tablelookup
                // branch.
                MacWebUtil.browseData(eTable, "sTranId", "payregt_sTranId", true, currentRowIndex);
            }
        } else if ("RateField".equals(dialogName)) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if ("YES".equals(status.name())) {
                // On Yes, the rate of the stashed row is copied to every later line with the same
                // currency, and their domestic side is redone from the absolute amount. amt -50 at
                // rate 7.8 with c_d 1 gives crAmt 390.00. Lines above the stashed row are left
                // alone.
                int rowIndex = Integer.parseInt((getVariable("rowIndex")).toString());
                SqlTable payregdbt = getEntity().getData("payregdbt");
                for (int i = rowIndex + 1; i <= payregdbt.size(); i++) {
                    if (payregdbt.getLong(i, "curId") == (payregdbt.getLong(rowIndex, "curId"))) {
                        payregdbt.setValue(i, "rate", payregdbt.getValue(rowIndex, "rate"));

                        if (payregdbt.getInteger(i, "c_d") == 1) {
                            payregdbt.setValue(i, "crAmt", MathLib.round(MathLib.abs(payregdbt.getDouble(i, "amt")) * payregdbt.getDouble(i, "rate"), getAmtDecimal()));
                        } else if (payregdbt.getInteger(i, "c_d") == -1) {
                            payregdbt.setValue(i, "drAmt", MathLib.round(MathLib.abs(payregdbt.getDouble(i, "amt")) * payregdbt.getDouble(i, "rate"), getAmtDecimal()));
                        }
                    }
                }
                MacWebUtil.reloadEditTable("payregdbt");
            }
        } else if ("askSaveDiff".equals(dialogName)) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if ("YES".equals(status.name())) {
                // Yes marks the save as confirmed and clicks the matching toolbar control again in
                // the browser: a button for save, a link for save-as or rename. beforeSaveAction
                // then skips the imbalance question once.
                controller.setVariable("allowSave", true);
                ModuleAction.ActionType saveAction = (ModuleAction.ActionType) controller.getVariable("saveAction");
                if (saveAction.name().equals("save")) {
                    FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='" + saveAction.name() + "']\").length>0 ){ $(\"button[data-action='" + saveAction.name() + "']\")[0].click() }");
                } else {
                    FacesAssistant.getCurrentInstance().execute("if( $(\"a[data-action='" + saveAction.name() + "']\").length>0 ){$(\"a[data-action='" + saveAction.name() + "']\")[0].click() }");
                }
            } else {
                // No clears the confirmation and redraws the form with the record unsaved.
                controller.setVariable("allowSave", false);
                WebUtil.update(new String[]{"payRegForm"});
            }
        } else if ("tablelookup".equals(dialogName)) {
            // Table lookup dialogs return their rows in a map under data. The row they were opened
            // for comes from browseDataParam, the result is kept in the currentTable variable, and
            // the from entry tells which cell opened the dialog.
            final Map<String, Object> params = (Map<String, Object>) this.getModuleController().getVariable("browseDataParam");
            if (params != null) {
                currentRowIndex = ConvertLib.toInteger(params.get("rowIndex"));
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = null;
                if (retMap != null) {
                    lookupResult = (SqlTable) retMap.get("data");
                }
                setVariable("currentTable", lookupResult);
                if (params.containsKey("from")) {
                    if (params.get("from").equals("payregdbt_accDesc")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            loadBjmFromDialog(dialog, getDbt(), "payregdbt", currentRowIndex, "accDesc");
                        }

                        // After the description lookup, accounts still pending in accList are
                        // assigned from the next row down.
                        if (!(accList == null || accList.isEmpty())) {
                            SqlTable payregdbt = getEntity().getData("payregdbt");
                            accList = MacBeanUtil.assignAccount(payregdbt, "payregdbt", currentRowIndex + 1, accList, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
                        }
                        MacWebUtil.reloadEditTable("payregdbt");
                    } else if (params.get("from").equals("payregdbt_accId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            // Rows changed by the account dialog are redrawn one by one before the
                            // whole table reloads.
                            List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getDbt(), "payregdbt", currentRowIndex, "accId", "aDesc");
                            EditTable eTable = (EditTable) WebUtil.findComponent("payregdbt");
                            for (int i : updatedRowIndexes) {
                                eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                            }
                            MacWebUtil.reloadEditTable("payregdbt");
                        }
                    } else if (params.get("from").equals("payregt_sTranId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK && lookupResult != null && lookupResult.size() > 0) {
                            SqlTable payregt = getMainFooter();
                            EditTable eTable = (EditTable) WebUtil.findComponent("payregt");
                            // An invoice that already stands in another row is refused 'Data is dup', as on the multi screens.
                            for (int i = lookupResult.size(); i > 0; i--) {
                                // The current row is not compared with itself, so a pick can
                                // replace the source of the row the lookup was opened for. Picks
                                // are scanned from the last one, so deleting one does not skip the
                                // next.
                                for (int k = 1; k <= payregt.size(); k++) {
                                    if (k != currentRowIndex && payregt.getLong(k, "sTranId") == lookupResult.getLong(i, "sTranId")
                                            && payregt.getString(k, "sTranType").equals(lookupResult.getString(i, "sTranType"))) {
                                        lookupResult.deleteRow(i);
                                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("dataIsDup"));
                                        break;
                                    }
                                }
                            }
                            // The remaining picks fill rows exactly as a single pick does in
                            // valueChange.
                            if ("deposit".equals(payregt.getString(currentRowIndex, "settleType"))) {
                                if (!"--".equals(payregt.getString(currentRowIndex, "sTranType")) && MacUtil.isIn(payregt.getString(currentRowIndex, "sTranType"), new String[]{"po", "pdcoreSjob", "prodSpjob"})) {
                                    assign_depositfooter(eTable, lookupResult);
                                }
                            } else {
                                if (lookupResult.size() > 0 && MacUtil.isIn(payregt.getString(currentRowIndex, "sTranType"), new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
                                    assign_footer(eTable, lookupResult);
                                }
                            }
                            MacWebUtil.reloadEditTable("payregt");


                        }
                    } else if (params.get("from").equals("payregdepo_sTranId")) {
                        // Deposit picks fill deposit application rows through assign_depofooter.
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK && lookupResult != null && lookupResult.size() > 0) {
                            EditTable eTable = (EditTable) WebUtil.findComponent("payregdepo");
                            assign_depofooter(eTable, lookupResult);
                            MacWebUtil.reloadEditTable("payregdepo");
                        }
                    }
                }
            }
        } else if ("changeLoadGpCoData".equals(dialog.getDialogName())) {
            // On Yes, outstanding invoices and deposits are loaded again for the current party.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                autoLoadApInvoice();
                autoLoadDepoUtilised();
            }
        }
    }

    /**
     * New settlement rows start unticked as invoice rows, with no lot and no reference. New bank
     * lines start as a credit (c_d 1), not a payment, without a fixed currency and with the header
     * date as cheque date. New deposit rows get only the superclass defaults.
     */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        if ("payregt".equals(tableName)) {
            footer.setValue(rowIndex, "settle", false);//default
            footer.setValue(rowIndex, "settleType", "invoice");//default
            footer.setValue(rowIndex, "isRef", false);//default
            
            footer.setValue(rowIndex, "lot", "");//default
        } else if ("payregdbt".equals(tableName)) {
            footer.setValue(rowIndex, "c_d", 1);//default
            footer.setValue(rowIndex, "payment", false);//default
            footer.setValue(rowIndex, "isFixedCur", false);//default
            footer.setValue(rowIndex, "chequeDate", getMainData().getValue(1, "tDate"));//default
            // Each bank line starts in the domestic currency at rate 1; choosing the vendor or
            // another currency gives row 1 or the line its own.
            footer.setValue(rowIndex, "curId", getDomCurId());
            footer.setValue(rowIndex, "rate", 1);
        } else if ("payregdepo".equals(tableName)) {
        }
    }

    /**
     * A deletion redoes the totals that read the affected table: settlement rows affect settled,
     * received and suspense; bank lines affect credit and suspense; deposits affect deposit
     * applied and suspense.
     */
    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if ("payregt".equals(tableName)) {//update
            calSettledAmt();
            calReceivedAmt();
            calSuspenseAmt();
            MacWebUtil.reloadEditTable("payregt");
        } else if ("payregdbt".equals(tableName)) {//update
            calCreditAmt();
            calSuspenseAmt();
        } else if ("payregdepo".equals(tableName)) {//update
            calDepoAppliedAmt();
            calSuspenseAmt();
        }
    }

    /**
     * Select all on the settle column settles rows in two passes, then redoes the totals and
     * redraws the table.
     */
    @Override
    public void afterFooterAction(final String tableName, TableAction.ActionType actionType) {
        super.afterFooterAction(tableName, actionType);
        if (tableName.equals("payregt") && actionType.equals(TableAction.ActionType.selectAllChange)) {
            EditTable eTable = (EditTable) WebUtil.findComponent("payregt");
            String columnName = eTable.getCellColumnName();
            final SqlTable payregt = getMainFooter();
            if ("settle".equals(columnName)) {
                // Rows with a negative balance go first, so their negative amounts reduce the
                // settled total, and so add to what is available, before positive rows draw on it.
                for (int i = 1; i <= payregt.size(); i++) {
                    if (payregt.getValueNum(i, "bal") < 0) {
                        handleSettle(i, true);
                    }
                }
                // The second pass visits every row. Rows that already received an amount are
                // skipped inside autoSettleTopDown.
                for (int i = 1; i <= payregt.size(); i++) {
                    handleSettle(i, true);
                }
                calReceivedAmt();
                calSettledAmt();
                calSuspenseAmt();
            }
            eTable.fireTableDataChanged();
        }
    }

    /**
     * Returns true when the header has a customer or vendor that efe_check_cli_status flags. It
     * then opens the blackStatus confirmation with the party type text and code in place of %1 and
     * %2. A header with no party returns false.
     */
    public boolean isBlackStatus() {
        long aiId = getMainData().getLong(1, "AIId");
        String curAIType = getMainData().getString(1, "AIType");
        if (aiId != 0 && ErpQueryUtil.efe_check_cli_status(curAIType, aiId)) {
            StLookupDto dto = getLookupDto(curAIType, aiId);
            WebUtil.askif("blackStatus", CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess(AITypeUtil.getAIType(curAIType).getMessCode())).replace("%2", dto.getCode()), "");
            return true;
        } else {
            return false;
        }
    }

    // checks whether any footer invoice date is later than the transaction date
    private boolean isDateInvalid() {
        // Rows without an invoice date are ignored, and the deposit loop runs only while nothing
        // invalid has been found. A tDate of the 10th with an invoice dated the 12th opens
        // dateChange.
        boolean isInvalid = false;
        Date tDate = (Date) getMainData().getValue(1, "tDate");
        SqlTable payregt = getMainFooter();//footer
        for (int i = 1; i <= payregt.size(); i++) {
            if (payregt.getValue(i, "invDate") != null
                    && tDate.compareTo((Date) payregt.getValue(i, "invDate")) < 0) {
                isInvalid = true;
                break;
            }
        }
        SqlTable payregdepo = getDepo();//footer
        for (int i = 1; i <= payregdepo.size() && isInvalid == false; i++) {
            if (payregdepo.getValue(i, "invDate") != null && tDate.compareTo((Date) payregdepo.getValue(i, "invDate")) < 0) {
                isInvalid = true;
                break;
            }
        }
        if (isInvalid) {
            WebUtil.askif("dateChange", CawGlobal.getMess("ce01_core.clearIncorrectDateData") + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
        }
        return isInvalid;
    }

    /**
     * Redoes everything the header date drives: the header rate, each line's rate and the amounts
     * that depend on it, then the totals. One rate cache is shared across all three tables, so
     * each currency and date pair is fetched once.
     */
    private void assign_date() {
        setRateField();
        SqlTable payregdbt = getDbt();
        Map<String, Double> rateMap = new HashMap<>();
        for (int i = 1; i <= payregdbt.size(); i++) {
            // Bank lines without an account take the new date as cheque date; lines with an
            // account keep theirs.
            if (payregdbt.getLong(i, "accId") == 0) {
                payregdbt.setValue(i, "chequeDate", getMainData().getValue(1, "tDate"));
            }
            afterChangeFooterTDate("payregdbt", i, rateMap);
        }
        SqlTable payregt = getMainFooter();
        for (int i = 1; i <= payregt.size(); i++) {
            // Settlement rows whose discount date now falls before the transaction date lose their
            // early discount in all three forms.
            if (payregt.getValue(i, "cpDate") != null
                    && ((Date) payregt.getValue(i, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) < 0) {
                payregt.setValue(i, "eDiscAmt", 0);
                payregt.setValue(i, "domEDiscAmt", 0);
                payregt.setValue(i, "curDomEDiscAmt", 0);
            }
            afterChangeFooterTDate("payregt", i, rateMap);
        }
        SqlTable payregdepo = getDepo();
        for (int i = 1; i <= payregdepo.size(); i++) {
            afterChangeFooterTDate("payregdepo", i, rateMap);
        }

        MacWebUtil.reloadEditTable("payregdbt");
        MacWebUtil.reloadEditTable("payregt");
        MacWebUtil.reloadEditTable("payregdepo");
        calReceivedAmt();
        calSettledAmt();
        calSuspenseAmt();
    }

    /**
     * Deletes settlement and deposit rows whose invDate is after the header date. Each table is
     * walked from the last row, so deletions do not skip rows.
     */
    private void removeInvalidDateFooterRecord() {
        Date tDate = (Date) getMainData().getValue(1, "tDate");
        SqlTable payregt = getMainFooter();//footer
        if (payregt != null && payregt.size() > 0) {
            for (int i = payregt.size(); i >= 1; i--) {
                if (payregt.getValue(i, "invDate") != null
                        && tDate.compareTo((Date) payregt.getValue(i, "invDate")) < 0) {
                    payregt.deleteRow(i);
                }
            }
        }
        SqlTable payregdepo = getDepo();//footer
        if (payregdepo != null && payregdepo.size() > 0) {
            for (int i = payregdepo.size(); i >= 1; i--) {
                if (payregdepo.getValue(i, "invDate") != null
                        && tDate.compareTo((Date) payregdepo.getValue(i, "invDate")) < 0) {
                    payregdepo.deleteRow(i);
                }
            }
        }
        MacWebUtil.reloadEditTable("payregt");
        MacWebUtil.reloadEditTable("payregdepo");
    }

    /**
     * Uses cleartable as the confirmation name.
     */
    @Override
    public boolean hasTableData() {

        return hasAcFooterTableData("cleartable");

    }

    /**
     * Opens the given confirmation and returns true at the first settlement row with a source or a
     * rate, or the first deposit row with a source, rate or amount. For a department change
     * (lookupType virDept), a table is checked only if it takes departments from the source:
     * useVirDeptSourceId for settlement, useVirDeptDepo for deposits. Any other change checks both
     * tables.
     */
    @Override
    public boolean hasAcFooterTableData(final String dialogName) {
        if (!ConvertLib.toString(getVariable("lookupType")).equals("virDept") || FinanceUtil.useVirDeptSourceId(getBeId())) {
            SqlTable payregt = getMainFooter();
            for (int i = 1; i <= payregt.size(); i++) {
                if (payregt.getLong(i, "sTranId") != 0 || payregt.getDouble(i, "rate") != 0) {
                    WebUtil.askif(dialogName, CawGlobal.getMess("ce01_core.clearTableData") + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
                    return true;
                }
            }
        }
        if (!ConvertLib.toString(getVariable("lookupType")).equals("virDept") || FinanceUtil.useVirDeptDepo(getBeId())) {
            SqlTable payregdepo = getDepo();
            for (int i = 1; i <= payregdepo.size(); i++) {
                if ((payregdepo.getLong(i, "sTranId") != 0 || payregdepo.getDouble(i, "rate") != 0 || payregdepo.getDouble(i, "depoAmt") != 0)) {
                    WebUtil.askif(dialogName,
                            CawGlobal.getMess("ce01_core.clearTableData") + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Assigns a vendor and loads its outstanding items.
     */
    private boolean assign_ven(long venId) {
        return assign_ven(venId, true);
    }

	private boolean assign_ven(long venId, boolean autoLoadApInvoice) {
		if(getVariable("extend_param_autoLoadApInvoice") != null) {
			autoLoadApInvoice = ConvertLib.toBoolean(getVariable("extend_param_autoLoadApInvoice"));
		}
		List<FormatCond> conds = ListLib.newList();
		conds.add(ErpQueryUtil.simpleCond("id", "=", venId + ""));
		conds.add(ErpQueryUtil.simpleCond("status", "=", ApvStatus.Approved.getValue()));
		SqlTable venInfo = ErpQueryUtil.searchWsData("approvedSalesVen", null, conds);
		//validate 
		if(venInfo != null && venInfo.size() > 0) {
			
		}else {
			getMainData().setLong(1, "manId", 0);
			getMainData().setString(1, "position", "");
			WebUtil.update(new String[]{getMTName() + "_manId", getMTName() + "_position"});
			return false;
		}
		assignStaff(venInfo, "salesVen.staffId.staff.");
		
		MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", venId, false);
		
		if(!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
			SqlTable payregdbt = getDbt();
			
			if(payregdbt.size() == 0)
				footerDefault("payregdbt", payregdbt.addRow());
			
			if(payregdbt.getLong(1, "accId") == 0) {
				long curId = venInfo.getLong(1, "salesVen.id.venacc.curId.cur.id");
				if (curId == 0) {
					curId = getDomCurId();
				}
				payregdbt.setValue(1, "curId", curId);
				payregdbt.setValue(1, "rate", getRate(curId));
			}
			//default bkopNoId and bkopAc from vendor bank, row 1 
			List<FormatCond> appendConds = new ArrayList<>();
			//find venbank by AIId
			appendConds = new ArrayList<>();
			// The bank search uses the header AIId, not venId, so it finds the vendor's bank only
			// when the header already holds that vendor.
			appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getValueStr(1, "AIId")));
			appendConds.add(ErpQueryUtil.simpleCond("itemNo = 1"));
			SqlTable bank = ErpQueryUtil.searchWsData("venbank", null, appendConds);
			if(bank != null && bank.size() > 0) {
				if(payregdbt.size() == 0)
					footerDefault("payregdbt", payregdbt.addRow());
				payregdbt.setLong(1, "bkopNoId", bank.getLong(1,"id"));
				payregdbt.setString(1, "bkopAc", bank.getString(1,"bkopAc"));
				setLookupShow(false, "venbank", bank, 1, null, 
						new String[] {"id", "bkopNo", "bkopName"});
			}
			
			MacWebUtil.reloadEditTable("payregdbt");
		}
		if (autoLoadApInvoice) {
			autoLoadApInvoice();
			autoLoadDepoUtilised();
		}
		return true;
	}

	/**
	 * Assigns a customer and loads its outstanding items.
	 */
	private boolean assign_cus(long cusId) {
		return assign_cus(cusId, true);
	}

	/**
	 * The customer counterpart of assign_ven, through approvedSalesCus and cusbank. Unlike
	 * assign_ven, it has no extend_param override of the auto-load argument.
	 */
	private boolean assign_cus(long cusId, boolean autoLoadApInvoice) {
		List<FormatCond> conds = ListLib.newList();
		conds.add(ErpQueryUtil.simpleCond("id", "=", cusId + ""));
		conds.add(ErpQueryUtil.simpleCond("status", "=", ApvStatus.Approved.getValue()));
		SqlTable cusInfo = ErpQueryUtil.searchWsData("approvedSalesCus", null, conds);
		//validate
		if(cusInfo != null && cusInfo.size() > 0) {
			
		}else {
			getMainData().setLong(1, "manId", 0);
			getMainData().setString(1, "position", "");
			WebUtil.update(new String[]{getMTName() + "_manId", getMTName() + "_position"});
			return false;
		}
		assignStaff(cusInfo, "salesCus.staffId.staff.");
		
		MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", cusId, false);
		
		if(!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
			SqlTable payregdbt = getDbt();
			
			if(payregdbt.size() == 0)
				footerDefault("payregdbt", payregdbt.addRow());
			
			if(payregdbt.getLong(1, "accId") == 0) {
				long curId = cusInfo.getLong(1, "salesCus.id.cusacc.curId.cur.id");
				if (curId == 0) {
					curId = getDomCurId();
				}
				payregdbt.setValue(1, "curId", curId);
				payregdbt.setValue(1, "rate", getRate(curId));
			}
			//default bkopNoId and bkopAc from customer bank, row 1 
			List<FormatCond> appendConds = new ArrayList<>();
			//find cusbank by AIId
			appendConds = new ArrayList<>();
			appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getValueStr(1, "AIId")));
			appendConds.add(ErpQueryUtil.simpleCond("itemNo = 1"));
			SqlTable bank = ErpQueryUtil.searchWsData("cusbank", null, appendConds);
			if(bank != null && bank.size() > 0) {
				if(payregdbt.size() == 0)
					footerDefault("payregdbt", payregdbt.addRow());
				payregdbt.setLong(1, "bkopNoId", bank.getLong(1,"id"));
				payregdbt.setString(1, "bkopAc", bank.getString(1,"bkopAc"));
				setLookupShow(false, "cusbank", bank, 1, null, 
						new String[] {"id", "bkopNo", "bkopName"});
			}
			
			MacWebUtil.reloadEditTable("payregdbt");
		}
		if (autoLoadApInvoice) {
			autoLoadApInvoice();
			autoLoadDepoUtilised();
		}
		return true;
	}

	/**
	 * Pushes the five summary fields to the page; each total calculation ends by calling it.
	 */
	public void updateSummaryUI() {
		WebUtil.update(new String[] {
			"receivedAmt",
			"settledAmt",
			"depoAppliedAmt",
			"creditAmt",
			"suspenseAmt"
		});
	}

	private void clearTableData() {
		clearAcFooterTableData();
	}

	/**
	 * Empties the settlement rows. Deposit rows go to FinanceWebUtil.clearUnmatchCliFooter with
	 * the header and the group-company flag instead of being emptied outright. Each of the two
	 * tables then gets one fresh row through the add-row event, and all totals are redone. Bank
	 * lines are not touched.
	 */
	@Override
	public void clearAcFooterTableData() {
		EditTable payregt = (EditTable)WebUtil.findComponent("payregt");
		EditTable payregdepo = (EditTable)WebUtil.findComponent("payregdepo");
		getTableModel("payregt").clear();
		FinanceWebUtil.clearUnmatchCliFooter(getModule(), getMainData(), 
				"payregdepo", "payregdepo", getDepo(), loadGpCoData());
		getTableModel("payregt").triggerTableEvent(payregt, TableAction.ActionType.addRow);
		getTableModel("payregdepo").triggerTableEvent(payregdepo, TableAction.ActionType.addRow);
		MacWebUtil.reloadEditTable("payregt");
		MacWebUtil.reloadEditTable("payregdepo");
		recalSummary();
	}

	/**
	 * null before the entity exists, here and in getDbt.
	 */
	public SqlTable getDepo() {
		if (getEntity() == null)
			return null;

		return getEntity().getData("payregdepo");
	}

	public SqlTable getDbt() {
		if (getEntity() == null)
			return null;

		return getEntity().getData("payregdbt");
	}

	/**
	 * Rate of a currency against the domestic one at the header date: 0 for no currency, 1 for the
	 * domestic currency, otherwise openRate of the first rate row, or 0 when no row is found.
	 * Callers that divide by a rate check it for zero first.
	 */
	private double getRate(long curId) {
		if (curId == 0)
			return 0;
		if (curId == getDomCurId())
			return 1;

		SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), getMainData().getValueStr(1, "tDate"));

		if(rateInfo != null && rateInfo.size() > 0)
			return rateInfo.getDouble(1, "openRate");
		
		return 0;
	}

	/**
	 * Total received through deposit rows, in the received-amount currency. Rows already in that
	 * currency add amt, and others convert curDomAmt by receivedAmtRate, so curDomAmt 780 at rate
	 * 7.8 adds 100.00. A rate of 0 leaves the total at 0.
	 */
	public void calReceivedAmt() {
		
		SqlTable payregt = getMainFooter();
		long receivedAmtCurId = getMainData().getLong(1, "receivedAmtCurId");
		double receivedAmtRate = getMainData().getDouble(1, "receivedAmtRate");
		double ttlReceivedAmt = 0;
		if(payregt != null 
				&& payregt.size() > 0 
				&& receivedAmtRate != 0) {
			
			for(int i = 1; i <= payregt.size(); i++) {
				if("deposit".equals(payregt.getString(i, "settleType"))) {
					if(payregt.getLong(i, "curId") == receivedAmtCurId) {
						ttlReceivedAmt += payregt.getDouble(i, "amt");
					}else {
						ttlReceivedAmt += MathLib.round(
								payregt.getDouble(i, "curDomAmt") / receivedAmtRate, 
								getAmtDecimal());
					}
				}
			}
		}
		
		setVariable("receivedAmt", ttlReceivedAmt);
		updateSummaryUI();
	}

	/**
	 * Total settled on invoice rows, net of early discount. Same-currency rows add amt minus
	 * eDiscAmt. Other rows add curDomAmt minus curDomEDiscAmt, divided by settledAmtRate: (780 -
	 * 15.6) / 7.8 gives 98.00.
	 */
	public void calSettledAmt() {

		SqlTable payregt = getMainFooter();
		long settledAmtCurId = getMainData().getLong(1, "settledAmtCurId");
		double settledAmtRate = getMainData().getDouble(1, "settledAmtRate");
		double ttlSettledAmt = 0;
		if(payregt != null 
				&& payregt.size() > 0 
				&& settledAmtRate != 0) {
			
			for(int i = 1; i <= payregt.size(); i++) {
				if("invoice".equals(payregt.getString(i, "settleType"))) {
					if(payregt.getLong(i, "curId") == settledAmtCurId) {
						ttlSettledAmt += payregt.getDouble(i, "amt");
						ttlSettledAmt -= payregt.getDouble(i, "eDiscAmt");
					}else {
						ttlSettledAmt += MathLib.round(
								(payregt.getDouble(i, "curDomAmt") 
										- payregt.getDouble(i, "curDomEDiscAmt"))
								/ settledAmtRate, 
								getAmtDecimal());
					}
				}
			}
		}
		
		setVariable("settledAmt", ttlSettledAmt);
		updateSummaryUI();
	}

	/**
	 * Deposits applied in the chosen currency, counting only rows with a source and a currency.
	 * The conversion from curDomDepoAmt works as in calReceivedAmt.
	 */
	public void calDepoAppliedAmt() {

		SqlTable payregdepo = getDepo();
		long depoAppliedAmtCurId = getMainData().getLong(1, "depoAppliedAmtCurId");
		double depoAppliedAmtRate = getMainData().getDouble(1, "depoAppliedAmtRate");
		double ttlDepoAppliedAmt = 0;
		if(payregdepo != null 
				&& payregdepo.size() > 0 
				&& depoAppliedAmtRate != 0) {
			
			for(int i = 1; i <= payregdepo.size(); i++) {
				if(payregdepo.getLong(i, "sTranId") != 0
						&&payregdepo.getLong(i, "curId") != 0) {
					
					if(payregdepo.getLong(i, "curId") == depoAppliedAmtCurId) {
						ttlDepoAppliedAmt += payregdepo.getDouble(i, "depoAmt");
					}else {
						ttlDepoAppliedAmt += MathLib.round(
								payregdepo.getDouble(i, "curDomDepoAmt") 
								/ depoAppliedAmtRate, 
								getAmtDecimal());
					}
				}
			}
		}
		
		setVariable("depoAppliedAmt", ttlDepoAppliedAmt);
		updateSummaryUI();
	}

	/**
	 * Net bank lines in the chosen currency, counting only lines with an account and a currency;
	 * credits (c_d 1) add and all others subtract. Same-currency lines use amt. Other lines use
	 * crAmt or drAmt divided by creditAmtRate, so crAmt 780 at 7.8 adds 100.00 and drAmt 390
	 * subtracts 50.00.
	 */
	public void calCreditAmt() {

		SqlTable payregdbt = getDbt();
		long creditAmtCurId = getMainData().getLong(1, "creditAmtCurId");
		double creditAmtRate = getMainData().getDouble(1, "creditAmtRate");
		double ttlCreditAmt = 0;
		if(payregdbt != null 
				&& payregdbt.size() > 0 
				&& creditAmtRate != 0) {
			
			for(int i = 1; i <= payregdbt.size(); i++) {
				if(payregdbt.getLong(i, "accId") != 0
						&&payregdbt.getLong(i, "curId") != 0) {
					if(payregdbt.getLong(i, "curId") == creditAmtCurId) {
						if(payregdbt.getInteger(i, "c_d") == 1) {
							ttlCreditAmt += payregdbt.getDouble(i, "amt");
						}else {
							ttlCreditAmt -= payregdbt.getDouble(i, "amt");
						}
					}else {
						if(payregdbt.getInteger(i, "c_d") == 1) {
							ttlCreditAmt += MathLib.round(
									payregdbt.getDouble(i, "crAmt") 
									/ creditAmtRate, 
									getAmtDecimal());
						}else {
							ttlCreditAmt -= MathLib.round(
									payregdbt.getDouble(i, "drAmt") 
									/ creditAmtRate, 
									getAmtDecimal());
						}
					}
				}
			}
		}
		
		setVariable("creditAmt", ttlCreditAmt);
		updateSummaryUI();
	}

	/**
	 * Domestic imbalance: net bank money plus deposits applied, minus settlement rows of any
	 * settle type net of discount. Every deposit and settlement row counts, whether or not apply
	 * or settle is ticked. crAmt 1000, curDomDepoAmt 200 and a settlement of 1250 with a discount
	 * of 10 give 1000 + 200 - 1240 = -40.
	 */
	public void calSuspenseAmt() {
		double ttlDebitAmt = calNetDebitAmt();
		double ttlDepositUsed = calNetDepositUsed(false);
		double ttlInvoiceSettled = calNetInvoiceSettled(false);
		double suspenseAmt = ttlDebitAmt + ttlDepositUsed - ttlInvoiceSettled;
		
		setVariable("suspenseAmt", MathLib.round(suspenseAmt, getAmtDecimal()));
		updateSummaryUI();
	}

	/**
	 * The four totals in header summary currencies come first. Suspense is computed in domestic
	 * amounts and does not depend on them.
	 */
	public void recalSummary() {
		calReceivedAmt();//1. receivedAmt
		calSettledAmt();//2. settledAmt
		calDepoAppliedAmt();//3. deposit
		calCreditAmt();//4. credit
		
		calSuspenseAmt();
	}

	public void generateFirstDbtRecord() {
		SqlTable payregdbt = getDbt();
		if(payregdbt.size() == 0) {
			payregdbt.addRow();
		}
		payregdbt.setValue(1, "c_d", 1);
		payregdbt.setLong(1, "curId", getDomCurId());
		payregdbt.setDouble(1, "rate", 1);
		
		payregdbt.setDouble(1, "amt", 0);
		payregdbt.setDouble(1, "drAmt", 0);
		payregdbt.setDouble(1, "crAmt", 0);
		
		payregdbt.setBoolean(1, "payment", true);
		for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
			payregdbt.setLong(1, "AI"+i, getMainData().getLong(1, "AI"+i));
		}

		MacWebUtil.reloadEditTable("payregdbt");
	}

	/**
	 * The no-argument form passes row 0, which calAvailableBalance measures in domestic currency
	 * at rate 1.
	 */
	public void updateFirstDbtRecord() {
		updateFirstDbtRecord(0);
	}

	public void updateFirstDbtRecord(int rowIndex) {
		SqlTable payregdbt = getDbt();
		SqlTable payregt = getMainFooter();
		if(payregdbt.size() == 0) {
			generateFirstDbtRecord();
		}
		
		long curId = payregdbt.getLong(1, "curId");
		double rate = payregdbt.getDouble(1, "rate");
		
		double availBal = calAvailableBalance(true, false, rowIndex);
		double amt = 0;
		if(payregt != null && payregt.size() >= rowIndex) {
			if(payregt.getLong(rowIndex, "curId") == curId) 
				amt = MathLib.abs(availBal);
			else {
				amt = MathLib.round(MathLib.abs(availBal) * payregt.getDouble(rowIndex, "rate") / rate, getAmtDecimal());
			}
		}
		
		double crAmt = availBal <= 0 ? MathLib.round(amt * rate, getAmtDecimal()) : 0;
		double drAmt = availBal > 0 ? MathLib.round(amt * rate, getAmtDecimal()) : 0;
		
		//update dbt
		if(rate != 0) {
			payregdbt.setValue(1, "c_d", availBal <= 0 ? 1 : -1);
			payregdbt.setDouble(1, "amt", amt);
			payregdbt.setDouble(1, "drAmt", drAmt);
			payregdbt.setDouble(1, "crAmt", crAmt);
		}
		
		MacWebUtil.reloadEditTable("payregdbt");
	}

	/**
	 * Copies picked outstanding invoices into settlement rows, starting at currentRowIndex. Each
	 * further pick gets a row added through the table event, and a refused add skips that pick.
	 * With fromEditInterAc every pick gets a directly appended row. A header without a department
	 * takes the first pick's, and when departments come from the source, picks of another
	 * department are skipped.
	 */
	public void assign_footer(EditTable eTable, SqlTable lookupResult) {
		SqlTable payregt = getMainFooter();
		int rowIndex = currentRowIndex;
		
		// default mainData from 1st item
		if (getMainData().getLong(1, "virDeptId") == 0 && lookupResult.isFieldExist("virDeptId") ) {
			getMainData().setValue(1, "virDeptId", lookupResult.getValue(1, "virDeptId"));
			MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1, "virDept");
			WebUtil.update(new String[]{getMTName() + "_virDeptId"});
		}
		
		int count = 1;
		for (int i = 1; i <= lookupResult.size(); i++) {
			//skip items of another virtual department
			if (FinanceUtil.useVirDeptSourceId(getBeId()) && lookupResult.isFieldExist("virDeptId") ) {
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if (lookupResult.getLong(i, "virDeptId") != virDeptId)
					continue;
			}
			
			if(ConvertLib.toBoolean(getVariable("fromEditInterAc"))){
				rowIndex = payregt.addRow();
			}else {
				if(count != 1){
					boolean flag = getTableModel("payregt").triggerTableEvent(
							eTable, TableAction.ActionType.addRow);
					if(!flag) {
						continue;
					}
					rowIndex = eTable.getNewIndex();
				}
			}
			payregt.setValue(rowIndex, "settle", false);
			payregt.setValue(rowIndex, "settleType", "invoice");
			payregt.setValue(rowIndex, "sTranType", 
					lookupResult.getValue(i, "sTranType"));
			payregt.setValue(rowIndex, "sTranTypeMess", 
					lookupResult.getString(i, "sTranTypeMess"));
			// The lookup type is read after sTranType is set, because getFooterLookupType chooses
			// it from that row's type.
			String sTranLookup = getFooterLookupType("payregt", rowIndex, "sTranId");
			payregt.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));
			payregt.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
			setLookupShow(true, sTranLookup, lookupResult, i, "sTran");
			payregt.setValue(rowIndex, "invDate", 
					lookupResult.getValue(i, "tDate"));
			payregt.setValue(rowIndex, "cpDate", 
					lookupResult.getValue(i, "cpDate"));
			// invRate keeps the invoice's own rate, while rate is today's rate from getRate. The
			// lookup's amt, bal and balAmt become invNetAmt, paidAmt and bal.
			payregt.setValue(rowIndex, "curId", 
					lookupResult.getValue(i, "curId"));
			payregt.setValue(rowIndex, "invRate", 
					lookupResult.getValue(i, "rate"));
			payregt.setValue(rowIndex, "rate", 
					getRate(lookupResult.getLong(i, "curId")));
			
			// Settled amounts start at zero; the user, a tick or select-all fills them.
			payregt.setValue(rowIndex, "amt", 0);
			payregt.setValue(rowIndex, "domAmt", 0);
			payregt.setValue(rowIndex, "curDomAmt", 0);
			payregt.setValue(rowIndex, "invNetAmt", 
					lookupResult.getValue(i, "amt"));
			payregt.setValue(rowIndex, "paidAmt", 
					lookupResult.getValue(i, "bal"));
			payregt.setValue(rowIndex, "bal", 
					lookupResult.getValue(i, "balAmt"));
			// The maximum early discount is amt times eDiscRate / 100: 1000 at 2 gives 20.00, and
			// with 5 already used, 15.00 remains available.
			payregt.setValue(rowIndex, "eDiscAmtMax", 
					MathLib.round(
							lookupResult.getDouble(i, "amt")
							* lookupResult.getDouble(i, "eDiscRate")/100d, 
							getAmtDecimal())
					);
			payregt.setValue(rowIndex, "eDiscAmtUsed", 
					lookupResult.getValue(i, "eDiscAmt"));
			payregt.setValue(rowIndex, "eDiscAmtAvail", 
					MathLib.round(payregt.getDouble(rowIndex, "eDiscAmtMax") 
					- payregt.getDouble(rowIndex, "eDiscAmtUsed"), getAmtDecimal()));
			payregt.setValue(rowIndex, "eDiscRate", 
					lookupResult.getValue(i, "eDiscRate"));
			payregt.setValue(rowIndex, "eDiscAmt", 0);
			payregt.setValue(rowIndex, "domEDiscAmt", 0);
			payregt.setValue(rowIndex, "curDomEDiscAmt", 0);
			payregt.setValue(rowIndex, "venInvNo",
					lookupResult.getValue(i, "venInvNo"));
					
			payregt.setValue(rowIndex, "accDesc",
					lookupResult.getValue(i, "accDesc"));

			for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
				payregt.setValue(rowIndex, "AI"+k, 
						lookupResult.getValue(i, "AI"+k));
			}
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(),
					rowIndex, lookupResult, i);
			
			count++;
		}
		
		
		// A blank row is added and made current when the last filled row holds a source, and the
		// table's own add-row trigger is switched off for this change.
		if(!ConvertLib.toBoolean(getVariable("fromEditInterAc")) 
				&&payregt.getLong(rowIndex, "sTranId") != 0) {
			//add a new line for next entry
			getTableModel("payregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
			currentRowIndex =eTable.getNewIndex();
			eTable.setTriggerAddRow(false);
		}
	}

  /**
   * Refreshes outstanding figures on invoice rows of the supported types from a fresh query
   * limited to their ids, with the search range reset to the widest. Matching rows get dates, net,
   * paid, balance, discount limits and vendor invoice number again. Typed amounts are left as they
   * are, and rows the query no longer returns keep their old figures.
   */
  public void reloadOsBalance() {

    SqlTable payregt = getMainFooter();

    SqlTable invSetList = payregt.genEmptyTable();
    int row = 0;

    for (int i = 1; i <= payregt.size(); i++) {
      if (payregt.getLong(i, "sTranId") != 0 && "invoice".equals(payregt.getString(i, "settleType"))
              && MacUtil.isIn(payregt.getString(i, "sTranType"), new String[] {"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
        row = invSetList.addRow();
        invSetList.setLong(row, "sTranId", payregt.getLong(i, "sTranId"));
        invSetList.setString(row, "sTranType", payregt.getString(i, "sTranType"));
      }
    }

    if (invSetList != null && invSetList.size() > 0) {
      String invList = MacXMLUtil.buildXmlString(invSetList, new String[] {"sTranId", "sTranType"},
              new String[] {"sTranId", "sTranType"});

      startDate = DateLib.getEmptyTime();
      endDate = (Date) getMainData().getValue(1, "tDate");
      sDueDate = DateLib.getEmptyTime();
      eDueDate = DateLib.getMaxDate();
      sStaffCode = "";
      eStaffCode = "";
      sTranType = "";

      SqlTable invInfo = load_outstandingInvoice(invList);

      if (invInfo != null && invInfo.size() > 0) {
        for (int i = 1; i <= payregt.size(); i++) {
          // only apTran,apIni,pi,pdcoreSpi,prodSi can be set as invoice type
          if (payregt.getLong(i, "sTranId") != 0 && "invoice".equals(payregt.getString(i, "settleType"))
                  && MacUtil.isIn(payregt.getString(i, "sTranType"), new String[] {"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
            // Rows are matched to query rows on sTranId and sTranType; -1 means not found.
            int rec =
                    MacSqlTableLib.seek(invInfo, new String[] {"sTranId", "sTranType"}, payregt, new String[] {"sTranId", "sTranType"}, i);
            if (rec != -1) {
              payregt.setValue(i, "invDate", invInfo.getValue(rec, "tDate"));
              payregt.setValue(i, "cpDate", invInfo.getValue(rec, "cpDate"));
              payregt.setValue(i, "invNetAmt", invInfo.getValue(rec, "amt"));
              payregt.setValue(i, "paidAmt", invInfo.getValue(rec, "bal"));
              payregt.setValue(i, "bal", invInfo.getValue(rec, "balAmt"));

              payregt.setValue(i, "eDiscAmtMax",
                      MathLib.round(invInfo.getDouble(rec, "amt") * invInfo.getDouble(rec, "eDiscRate") / 100, getAmtDecimal()));
              payregt.setValue(i, "eDiscAmtUsed", invInfo.getValue(rec, "eDiscAmt"));
              payregt.setValue(i, "eDiscAmtAvail", MathLib.round(payregt.getDouble(i, "eDiscAmtMax") - payregt.getDouble(i, "eDiscAmtUsed"), getAmtDecimal()));

              payregt.setValue(i, "venInvNo", invInfo.getValue(rec, "venInvNo"));
            }
          }
        }
      }
    }
  }

  /**
   * Works like assign_footer but for order deposits. Rows become deposit rows, rate equals the
   * deposit's own rate instead of a fresh one, the deposit amount becomes invNetAmt, each row gets
   * a generated lot and discounts are zeroed. Department filtering follows useVirDeptDepo instead
   * of useVirDeptSourceId.
   */
  public void assign_depositfooter(EditTable eTable, SqlTable lookupResult) {

    SqlTable payregt = getMainFooter();

    int rowHeader = 1;
    int rowIndex = currentRowIndex;

    if (getMainData().getLong(rowHeader, "virDeptId") == 0 && lookupResult.isFieldExist("virDeptId")) {
      getMainData().setValue(rowHeader, "virDeptId", lookupResult.getValue(1, "virDeptId"));
      MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1, "virDept");
      WebUtil.update(new String[] {getMTName() + "_virDeptId"});
    }

    int count = 1;
    for (int i = 1; i <= lookupResult.size(); i++) {
      if (FinanceUtil.useVirDeptDepo(getBeId())) {
        if (lookupResult.isFieldExist("virDeptId")) {
          long virDeptId = getMainData().getLong(rowHeader, "virDeptId");
          if (lookupResult.getLong(i, "virDeptId") != virDeptId) {
            continue;
          }
        }
      }
      if (ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
        rowIndex = payregt.addRow();
      } else if (count != 1) {
        boolean flag = getTableModel("payregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);

        if (flag) {
          rowIndex = eTable.getNewIndex();
        } else {
          continue;
        }
      }

      payregt.setValue(rowIndex, "settle", false);
      payregt.setValue(rowIndex, "settleType", "deposit");

      payregt.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
      payregt.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));

      String sTranLookup = getFooterLookupType("payregt", rowIndex, "sTranId");
      payregt.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));
      payregt.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
      setLookupShow(true, sTranLookup, lookupResult, i, "");

      payregt.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
      payregt.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
      payregt.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
      payregt.setValue(rowIndex, "rate", payregt.getValue(rowIndex, "invRate"));
      payregt.setValue(rowIndex, "amt", 0);
      payregt.setValue(rowIndex, "domAmt", 0);
      payregt.setValue(rowIndex, "curDomAmt", 0);

      payregt.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "deposit"));
      payregt.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));
      payregt.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));

      payregt.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, payregt, null, "lot", "sTranId"));

      payregt.setValue(rowIndex, "eDiscAmtMax", 0);
      payregt.setValue(rowIndex, "eDiscAmtUsed", 0);
      payregt.setValue(rowIndex, "eDiscAmtAvail", 0);
      payregt.setValue(rowIndex, "eDiscRate", 0);

      getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
      count++;
    }
    if (!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
      if (payregt.getLong(rowIndex, "sTranId") != 0) {
        getTableModel("payregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
        currentRowIndex = eTable.getNewIndex();
        eTable.setTriggerAddRow(false);
      }
    }

  }

  /**
   * Refreshes date, deposit amount, paid and balance on order-deposit settlement rows from
   * load_depositBalance limited to their keys. With a non-vendor header that load returns null, so
   * nothing is refreshed.
   */
  public void reloadOsDepoSettleBalance() {

    SqlTable payregt = getMainFooter();

    SqlTable depoSetList = payregt.genEmptyTable();
    int row = 0;

    for (int i = 1; i <= payregt.size(); i++) {
      if (payregt.getLong(i, "sTranId") != 0 && "deposit".equals(payregt.getString(i, "settleType"))
              && !"--".equals(payregt.getString(i, "sTranType"))
              && MacUtil.isIn(payregt.getString(i, "sTranType"), new String[] {"po", "pdcoreSjob", "prodSpjob"})) {
        row = depoSetList.addRow();
        depoSetList.setValue(row, "sTranType", payregt.getValueStr(i, "sTranType"));
        depoSetList.setLong(row, "sTranId", payregt.getLong(i, "sTranId"));
      }
    }

    if (depoSetList != null && depoSetList.size() > 0) {
      String orderList = MacXMLUtil.buildXmlString(depoSetList, new String[] {"sTranType", "sTranId"}, new String[] {"sTranType", "sTranId"});
      SqlTable orderInfo = load_depositBalance(orderList);

      if (orderInfo != null && orderInfo.size() > 0) {
        for (int i = 1; i <= payregt.size(); i++) {
          if (payregt.getLong(i, "sTranId") != 0 && "deposit".equals(payregt.getString(i, "settleType"))
                  && !"--".equals(payregt.getString(i, "sTranType"))
                  && MacUtil.isIn(payregt.getString(i, "sTranType"), new String[] {"po", "pdcoreSjob", "prodSpjob"})) {
            int rec = MacSqlTableLib.seek(orderInfo, new String[] {"sTranType", "sTranId"}, payregt, i);
            if (rec != -1) {
              payregt.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
              payregt.setValue(i, "invNetAmt", orderInfo.getValue(rec, "deposit"));
              payregt.setValue(i, "paidAmt", orderInfo.getValue(rec, "bal"));
              payregt.setValue(i, "bal", orderInfo.getValue(rec, "balAmt"));
            }
          }
        }
      }

    }
  }

  /**
   * Copies picked deposit receipts into deposit application rows from currentRowIndex. Further
   * picks get rows through the table event even when fromEditInterAc is set, and picks are not
   * filtered by department. rate is today's rate for the currency and depositRate the receipt's
   * own. The receipt's amt, bal and balAmt become depoReceived, depoUsed and depoBal.
   */
  public void assign_depofooter(EditTable eTable, SqlTable lookupResult) {

    SqlTable payregdepo = getDepo();

    int rowHeader = 1;
    int rowIndex = currentRowIndex;

    if (getMainData().getLong(rowHeader, "virDeptId") == 0 && lookupResult.isFieldExist("virDeptId")) {
      getMainData().setValue(rowHeader, "virDeptId", lookupResult.getValue(1, "virDeptId"));
      MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1, "virDept");
      WebUtil.update(new String[] {getMTName() + "_virDeptId"});
    }

    for (int i = 1; i <= lookupResult.size(); i++) {
      if (i != 1) {
        boolean flag = getTableModel("payregdepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);

        if (flag) {
          rowIndex = eTable.getNewIndex();
        } else {
          continue;
        }
      }

      payregdepo.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
      payregdepo.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
      payregdepo.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));

      String sTranLookup = getFooterLookupType("payregdepo", rowIndex, "sTranId");
      payregdepo.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
      setLookupShow(true, sTranLookup, lookupResult, i, "sTran");

      String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
      payregdepo.setValue(rowIndex, "sorId", lookupResult.getValue(i, "sorId"));
      setLookupShow(true, sorLookup, lookupResult, i, "sor");

      payregdepo.setValue(rowIndex, "refType", lookupResult.getValue(i, "refType"));
      payregdepo.setValue(rowIndex, "refTypeMess", lookupResult.getValue(i, "refTypeMess"));

      payregdepo.setValue(rowIndex, "lot", lookupResult.getValue(i, "lot"));
      payregdepo.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
      payregdepo.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
      payregdepo.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));

      payregdepo.setValue(rowIndex, "depositRate", lookupResult.getValue(i, "rate"));
      payregdepo.setValue(rowIndex, "depoReceived", lookupResult.getValue(i, "amt"));
      payregdepo.setValue(rowIndex, "depoUsed", lookupResult.getValue(i, "bal"));
      payregdepo.setValue(rowIndex, "depoBal", lookupResult.getValue(i, "balAmt"));

      for (int j = 1; j <= ErpStaticVar.AICode.numAICode; j++) {
        payregdepo.setValue(rowIndex, "AI" + j, lookupResult.getValue(i, "AI" + j));
      }

      payregdepo.setValue(rowIndex, "depoAmt", 0);
      payregdepo.setValue(rowIndex, "domDepoAmt", 0);
      payregdepo.setValue(rowIndex, "curDomDepoAmt", 0);

      getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);

    }

    // add a new row if the last row holds a transaction
    if (!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
      if (payregdepo.getLong(rowIndex, "sTranId") != 0) {
        getTableModel("payregdepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
        currentRowIndex = eTable.getNewIndex();
        eTable.setTriggerAddRow(false);
      }
    }
  }

  /**
   * Refreshes lookup display, received, used, balance and date of each deposit application row
   * that has a source. The receipt query is keyed by the five identifying fields of all rows,
   * blank rows included.
   */
  public void reloadOsDepoBalance() {

    SqlTable payregdepo = getDepo();

    EditTable eTable = (EditTable) WebUtil.findComponent("payregdepo");

    if (payregdepo != null && payregdepo.size() > 0) {

      String orderList = MacXMLUtil.buildXmlString(payregdepo, new String[] {"sTranType", "sTranId", "refType", "sorId", "lot"},
              new String[] {"sTranType", "sTranId", "refType", "sorId", "lot"});

      SqlTable orderInfo = load_depositReceipt(orderList);

      if (orderInfo != null && orderInfo.size() > 0) {
        for (int i = 1; i <= payregdepo.size(); i++) {
          if (payregdepo.getLong(i, "sTranId") != 0) {
            // Matching uses sTranType, sTranId, refType, sorId and lot, the same keys as the
            // query key list.
            int rec = MacSqlTableLib.seek(orderInfo, new String[] {"sTranType", "sTranId", "refType", "sorId", "lot"}, payregdepo, i);
            if (rec != -1) {
              String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId");
              String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
              setLookupShow(true, sTranLookup, orderInfo, rec, "sTran");
              setLookupShow(true, sorLookup, orderInfo, rec, "sor");

              payregdepo.setValue(i, "depoReceived", orderInfo.getValue(rec, "amt"));
              payregdepo.setValue(i, "depoUsed", orderInfo.getValue(rec, "bal"));
              payregdepo.setValue(i, "depoBal", orderInfo.getValue(rec, "balAmt"));
              payregdepo.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
            }
          }
        }
      }
    }
  }

  /**
   * Remaining domestic balance of one source transaction for this record and its multi-payment at
   * the header date, read from bal of the first result row. Returns 0 without a source id and
   * type, or when the query returns nothing.
   */
  public double getActualRemainDomBalance(long sTranId, String sTranType) {
    UserDto user = CawContext.getUser();

    long uId = user.getUid();
    double domRemainBalance = 0.0;


    long beId = getBeId();
    long multiPayId = getMainData().getLong(1, "multiPayId");
    long payRegId = getMainData().getLong(1, "id");
    Long AIId = getMainData().getLong(1, "AIId");
    String AIType = getMainData().getString(1, "AIType");

    String tdate = DateLib.dateToString((Date) getMainData().getValue(1, "tDate"));

    if (sTranId != 0 && !"".equals(sTranType)) {
      List<SqlTable> myTables =
              ApQueryUtil.getActualRemainDomBalance(beId, uId, AIType, AIId, payRegId, sTranId, multiPayId, sTranType, tdate, getModule());

      if (myTables != null) {
        SqlTable arBalance = myTables.get(0);

        if (arBalance != null && arBalance.size() > 0) {
          domRemainBalance = arBalance.getDouble(1, "bal");
        }

      }
      return domRemainBalance;
    } else {
      return 0.0;
    }
  }

  /**
   * Builds each label as message text with the domestic symbol in brackets. Current-rate columns
   * add the exchange-rate text, so with symbol S the settled label reads settled text (S) (rate
   * text).
   */
  public void updateLabel() {
    String sym = getDomSym();
    setDrAmtLabel(CawGlobal.getMess("ce01_core.debit") + "(" + sym + ")");
    setCrAmtLabel(CawGlobal.getMess("ce01_core.credit") + "(" + sym + ")");
    setDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ")");
    setCurDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
    setFooterAmtLabel(CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ")");
    setFooterCurDomAmtLabel(CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
    setFooterDomEdiscAmtLabel(CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ")");
    setFooterCurDomEdiscAmtLabel(
            CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
  }

  /**
   * Domestic currency symbol from the cur record fetched by id through the web data path. It is
   * empty when there is no domestic currency or no record.
   */
  public String getDomSym() {
    String curSym = "";
    if (getDomCurId().longValue() != 0L) {
      SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
      if (cur != null && cur.size() > 0) {
        curSym = cur.getValueStr(1, "sym");
      }
    }
    return curSym;
  }

  public String getDrAmtLabel() {
    return drAmtLabel;
  }

  public void setDrAmtLabel(String drAmtLabel) {
    this.drAmtLabel = drAmtLabel;
  }

  public String getCrAmtLabel() {
    return crAmtLabel;
  }

  public void setCrAmtLabel(String crAmtLabel) {
    this.crAmtLabel = crAmtLabel;
  }

  public String getDepoAmtLabel() {
    return depoAmtLabel;
  }

  public void setDepoAmtLabel(String depoAmtLabel) {
    this.depoAmtLabel = depoAmtLabel;
  }

  public String getFooterAmtLabel() {
    return footerAmtLabel;
  }

  public void setFooterAmtLabel(String footerAmtLabel) {
    this.footerAmtLabel = footerAmtLabel;
  }

  public String getFooterDomEdiscAmtLabel() {
    return footerDomEdiscAmtLabel;
  }

  public void setFooterDomEdiscAmtLabel(String footerDomEdiscAmtLabel) {
    this.footerDomEdiscAmtLabel = footerDomEdiscAmtLabel;
  }

  public String getFooterCurDomEdiscAmtLabel() {
    return footerCurDomEdiscAmtLabel;
  }

  public void setFooterCurDomEdiscAmtLabel(String footerCurDomEdiscAmtLabel) {
    this.footerCurDomEdiscAmtLabel = footerCurDomEdiscAmtLabel;
  }

    /**
     * Looks up every distinct non-zero account of the bank lines in one query and indexes the
     * result by id. Each line gets aDesc, and lines whose account has its own currency get
     * isFixedCur, which footerCellEditable uses to lock the line's currency.
     */
    private void updateAccName(){
        SqlTable payregdbt = getDbt();
        SqlTable account = MacSqlTableLib.selectDistinctTable(payregdbt, "accId");
        if (account != null && account.size() > 0){
            List<Long> idList = new ArrayList<>();
            for (int i = 1; i <= account.size(); i++){
                if (account.getLong(i, "accId") != 0){
                    idList.add(account.getLong(i, "accId"));
                }
            }
            if (idList.size() > 0){
                List<String> extraFields = ListLib.newList();
                extraFields.add("curId");
                SqlTable accList = ErpQueryUtil.searchData("nGroupAcc", idList, extraFields);
                TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accList) {
                    @Override
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "id");
                    }
                };
                accStaticIndex.action();
                int accIndex = 0;

                for (int i = 1; i <= payregdbt.size(); i++){
                    accIndex = accStaticIndex.seek(payregdbt.getValueStr(i, "accId"));
                    if (accIndex > 0){
                        payregdbt.setValue(i, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
                        if (accList.getLong(accIndex,"curId") != 0){
                            payregdbt.setValue(i, "isFixedCur", true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills slmDesc for every line from one query over the distinct non-zero settlement method
     * ids, matched through an id index.
     */
    private void updateSlmDesc(){
        SqlTable payregdbt = getDbt();
        SqlTable slmInfo = MacSqlTableLib.selectDistinctTable(payregdbt, "slmId");
        if (slmInfo != null && slmInfo.size() > 0){
            List<Long> idList = new ArrayList<>();
            for (int i = 1; i <= slmInfo.size(); i++){
                if (slmInfo.getLong(i, "slmId") != 0){
                    idList.add(slmInfo.getLong(i, "slmId"));
                }
            }
            if (idList.size() > 0) {
                SqlTable slmList = ErpQueryUtil.searchData("settlemth", idList);
                TableStaticIndexAdapter slmStaticIndex = new TableStaticIndexAdapter(slmList) {
                    @Override
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "id");
                    }
                };
                slmStaticIndex.action();
                int slmIndex = 0;

                for (int i = 1; i <= payregdbt.size(); i++){
                    slmIndex = slmStaticIndex.seek(payregdbt.getValueStr(i, "slmId"));
                    if (slmIndex > 0){
                        payregdbt.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex, "desc"));
                    }
                }
            }
        }
    }

    /**
     * Empties a settlement row but keeps its source type.
     */
    public void clearMainFooter(int rowIndex){
        clearMainFooter(rowIndex, false);
    }

    /**
     * Resets a row's source, dates, currency, rates, balances, amounts, discounts and vendor
     * invoice number; settle type and source type are kept. With clearStranType, the source type
     * is reloaded from its default. Both dates are set to the empty time rather than null.
     */
    public void clearMainFooter(int rowIndex, boolean clearStranType){
        SqlTable payregt = getMainFooter();
        payregt.setValue(rowIndex, "settle", false);
        payregt.setValue(rowIndex, "sTranId", 0L);
        payregt.setValue(rowIndex, "sTranTypeMess", "");
        payregt.setValue(rowIndex, "srcAIId", 0L);
        payregt.setValue(rowIndex, "lot", "");
        payregt.setValue(rowIndex, "invDate", DateLib.getEmptyTime());
        payregt.setValue(rowIndex, "cpDate", DateLib.getEmptyTime());
        payregt.setValue(rowIndex, "curId", 0);
        payregt.setValue(rowIndex, "invRate", 0);
        payregt.setValue(rowIndex, "rate", 0);
        payregt.setValue(rowIndex, "invNetAmt", 0);
        payregt.setValue(rowIndex, "paidAmt", 0);
        payregt.setValue(rowIndex, "bal", 0);
        payregt.setValue(rowIndex, "amt", 0);
        payregt.setValue(rowIndex, "domAmt", 0);
        payregt.setValue(rowIndex, "curDomAmt", 0);
        payregt.setValue(rowIndex, "eDiscAmtMax", 0);
        payregt.setValue(rowIndex, "eDiscAmtUsed", 0);
        payregt.setValue(rowIndex, "eDiscAmtAvail", 0);
        payregt.setValue(rowIndex, "eDiscAmt", 0);
        payregt.setValue(rowIndex, "domEDiscAmt", 0);
        payregt.setValue(rowIndex, "curDomEDiscAmt", 0);
        payregt.setValue(rowIndex, "venInvNo", "");
        if (clearStranType) {
            loadDefaultTranType("payregt", rowIndex);
        }
    }

    /**
     * Marks deposit settlement rows that a deposit application has used. Each table from
     * getAPDepoAppliedTableName is searched for rows whose sTranId is this record's id and whose
     * sorId is among the rows' source ids. A row is marked when its hId, sTranId and lot equal a
     * found record's sTranId, sorId and lot: with record 77, hId 77, source 5 and lot L1, a record
     * 77, 5, L1 marks it.
     */
    private void chkReferencedDepositSettlement(){
        List<String> depoTableList = FinanceUtil.getAPDepoAppliedTableName();
        SqlTable payregt = getMainFooter();
        long id = getMainData().getLong(1, "id");
        String orderList = "";
        for (int i = 1; i <= payregt.size(); i++) {
            if ("deposit".equals(payregt.getString(i, "settleType"))) {
                orderList += ("".equals(orderList)? "" : ", ") + payregt.getLong(i, "sTranId");
            }
        }
        // With no deposit rows there is nothing to search.
        if ("".equals(orderList)) {
            return ;
        }
        String cond = "sTranId = " + id + " and sorId in ( " + orderList + " )";
        SqlTable myUsedRecord = null;
        for (String depoTable: depoTableList) {
            myUsedRecord = ErpQueryUtil.searchDataByCond(depoTable, cond);
            if (myUsedRecord != null && myUsedRecord.size() > 0) {
                for (int i = 1; i <= payregt.size(); i++) {
                    if ("deposit".equals(payregt.getString(i, "settleType"))) {
                        int rec = MacSqlTableLib.seek(myUsedRecord, new String[]{"sTranId", "sorId", "lot"}, payregt, new String[]{"hId", "sTranId", "lot"}, i);
                        if (rec != -1) {
                            payregt.setBoolean(i, "isRef", true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills settlement rows for the current party. The search range is reset, accessible
     * outstanding invoices go into rows from row 1, and order deposits with a balance follow. A
     * row is added between the two groups unless the table holds exactly one row without a source.
     * Totals are then redone and, outside fromEditInterAc, the table redrawn.
     */
    public void autoLoadApInvoice() {
        //autoSearchParam
        startDate = DateLib.getEmptyTime();
        endDate = (Date) getMainData().getValue(1, "tDate") ;
        sDueDate = DateLib.getEmptyTime();
        eDueDate = DateLib.getMaxDate();
        sStaffCode = "";
        eStaffCode = "";
        sTranType = "";

        EditTable eTable = (EditTable) WebUtil.findComponent("payregt");
        int rowIndex = 1;
        currentRowIndex = rowIndex;
        SqlTable OSInvoiceList = removeRecordWithoutAccessRight(load_outstandingInvoice());
        if (OSInvoiceList != null && OSInvoiceList.size() >0) {
            assign_footer(eTable, OSInvoiceList);
        }
        if (!ConvertLib.toBoolean(getVariable("fromEditInterAc")) && (getMainFooter().size() != 1 || (getMainFooter().size() != 0 && getMainFooter().getLong(1, "sTranId") != 0))) {
            getTableModel("payregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            rowIndex = eTable.getNewIndex();
            currentRowIndex = rowIndex;
        }

        SqlTable depositList = removeRecordWithoutAccessRight(load_depositBalance());
        if (depositList != null && depositList.size() > 0) {
            assign_depositfooter(eTable, depositList);
        }
        calReceivedAmt();
        calSettledAmt();
        calSuspenseAmt();

        if (!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
            MacWebUtil.reloadEditTable("payregt");
        }
    }

    /**
     * Fills deposit application rows from row 1 with accessible deposit receipts for the current
     * party. A row is added unless the table holds exactly one row without a source. The
     * deposit-applied, received, settled and suspense totals are redone, and outside
     * fromEditInterAc the table is redrawn.
     */
    public void autoLoadDepoUtilised() {
        EditTable eTable = (EditTable) WebUtil.findComponent("payregdepo");
        int rowIndex = 1;
        currentRowIndex =  rowIndex;

        SqlTable OSDepoUtilised = removeRecordWithoutAccessRight(load_depositReceipt());
        if (OSDepoUtilised != null && OSDepoUtilised.size() > 0) {
            assign_depofooter(eTable, OSDepoUtilised);
        }
        if (!ConvertLib.toBoolean(getVariable("fromEditInterAc")) && (getDepo().size() != 1 || (getDepo().size() != 0 &&  getDepo().getLong(1, "sTranId") != 0))) {
            getTableModel("payregdepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            rowIndex = eTable.getNewIndex();
            currentRowIndex = rowIndex;
        }
        calDepoAppliedAmt();
        calReceivedAmt();
        calSettledAmt();
        calSuspenseAmt();
        if (!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
            MacWebUtil.reloadEditTable("payregdepo");
        }
    }

    /**
     * Balance available to a settlement row, leaving that row out and counting every bank line.
     */
    public double calAvailableBalance(int rowIndex){
        return calAvailableBalance(false, true, rowIndex);
    }

    public double calAvailableBalance(boolean isExcludeFirstDBT, boolean isCountMainFooter, int rowIndex){
        double availBal = 0;
        double ttlCreditAmt = 0;
        double ttlDepoAppliedAmt = 0;
        double ttlSettledAmt = 0;
        long curId = 0;
        double rate = 0;

        SqlTable payregdbt = getDbt();
        SqlTable payregdepo = getDepo();
        SqlTable payregt = getMainFooter();

        if (rowIndex == 0){
            curId = getDomCurId();
            rate = 1;
        } else {
            curId = payregt.getLong(rowIndex, "curId");
            rate = payregt.getDouble(rowIndex, "rate");
        }
        if (rate == 0){
            return 0;
        }
        if (payregdbt != null && payregdbt.size() > 0){
            for (int i = 1; i<= payregdbt.size(); i++){
                if (!(isExcludeFirstDBT && i == 1)){
                    if (payregdbt.getLong(i, "curId") == curId){
                        if (payregdbt.getInteger(i, "c_d") > 0){
                            ttlCreditAmt += payregdbt.getDouble(i, "amt");
                        } else {
                            ttlCreditAmt -= payregdbt.getDouble(i, "amt");
                        }
                    } else {
                        if (payregdbt.getInteger(i, "c_d") > 0){
                            ttlCreditAmt += MathLib.round(payregdbt.getDouble(i, "amt")*payregdbt.getDouble(i, "rate")/rate, getAmtDecimal());
                        } else {
                            ttlCreditAmt -= MathLib.round(payregdbt.getDouble(i, "amt") * payregdbt.getDouble(i, "rate")/rate, getAmtDecimal());
                        }
                    }
                }
            }
        }

        if (payregdepo != null && payregdepo.size() > 0){
            for (int i = 1; i<= payregdepo.size(); i++){
                if (payregdepo.getLong(i, "curId") == curId){
                    ttlDepoAppliedAmt += payregdepo.getDouble(i, "depoAmt");
                } else {
                    ttlDepoAppliedAmt += MathLib.round(payregdepo.getDouble(i, "depoAmt") * payregdepo.getDouble(i, "rate") / rate, getAmtDecimal());
                }
            }
        }

        if (payregt != null && payregt.size() > 0) {
            for (int i = 1; i <= payregt.size(); i ++){
                if (!(isCountMainFooter && i == rowIndex)){
                    if ("invoice".equals(payregt.getString(i, "settleType"))) {
                        if (payregt.getLong(i, "curId") == curId) {
                            ttlSettledAmt += payregt.getDouble(i, "amt");
                            ttlSettledAmt -= payregt.getDouble(i, "eDiscAmt");
                        } else {
                            ttlSettledAmt += MathLib.round(payregt.getDouble(i, "amt") * payregt.getDouble(i, "rate") / rate, getAmtDecimal());
                            ttlSettledAmt -= MathLib.round(payregt.getDouble(i, "eDiscAmt") * payregt.getDouble(i, "rate") / rate, getAmtDecimal());
                        }
                    } else if (payregt.getLong(i, "curId") == curId) {
                        ttlSettledAmt += payregt.getDouble(i, "amt");
                    } else {
                        ttlSettledAmt += MathLib.round(payregt.getDouble(i, "domAmt") / rate, getAmtDecimal());
                    }
                }
            }
        }
        availBal = ttlCreditAmt + ttlDepoAppliedAmt - ttlSettledAmt;
        return availBal;
    }

    /**
     * Name of a customer or vendor by AIType and id, taken first from the creditorNameTable cache,
     * else from the AIType's footer lookup; the code and desc__lang of the first match are cached.
     * Unknown types or ids return an empty string and are not cached, so they are queried again
     * next time.
     */
    public String getCreditorName(String aiTypeName, long id){
        if (creditorNameTable != null && creditorNameTable.size() > 0){
            for (int i = 1; i <= creditorNameTable.size(); i ++){
                String curAIType = creditorNameTable.getString(i, "AIType");
                long curId = creditorNameTable.getLong(i, "id");
                if (curAIType.equals(aiTypeName) && curId == id) {
                    return creditorNameTable.getString(i, "desc");
                }
            }
        }

        AIType AIType = AITypeUtil.getAIType(aiTypeName);
        if (AIType != null){
            String keyLookupType = AIType.getFooterLookupType();
            List<FormatCond> conds = ListLib.newList();
            conds.add(ErpQueryUtil.simpleCond("id", "=", id+""));
            SqlTable debtorInfo = ErpQueryUtil.searchWsData(keyLookupType, null, conds);
            if (debtorInfo != null && debtorInfo.size() >0 ){
                creditorNameTable.addRow();
                creditorNameTable.setValue(creditorNameTable.size(), "AIType", aiTypeName);
                creditorNameTable.setValue(creditorNameTable.size(), "id", id);
                creditorNameTable.setValue(creditorNameTable.size(), "code" , debtorInfo.getString(1, "code"));
                creditorNameTable.setValue(creditorNameTable.size(), "desc" , debtorInfo.getString(1, "desc__lang"));
                return creditorNameTable.getString(creditorNameTable.size(), "desc");
            }
        }
        return "";
    }

    /**
     * Fills the header from the first distinct AIType and AIId pair among the picks; validateValue
     * allows only one AIId when the header was empty. assignAIType switches from the old type to
     * the new one, the header fields are set and redrawn. A cus or ven party is then assigned
     * without auto-loading, because callers fill rows from the picks themselves.
     */
    public void assign_header(SqlTable resultSet) {
        SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, new String[]{"AIType", "AIId"});
        if (aiDistinctTable != null && aiDistinctTable.size() > 0) {
            String aiType = aiDistinctTable.getString(1, "AIType");
            long aiId = aiDistinctTable.getLong(1, "AIId");
            if (aiId > 0) {
                String fromModuleName = getMainData().getValueStr(1, "AIType");
                String toModuleName = aiType;
                assignAIType(fromModuleName, toModuleName);
                getMainData().setValue(1, "AIType", aiType);
                getMainData().setValue(1, "AIId", aiId);
                WebUtil.update(new String[]{getMTName() + "_AIId", getMTName() + "_AIType"});
                if ("cus".equals(aiType)) {
                    assign_cus(aiId, false);
                } else if ("ven".equals(aiType)) {
                    assign_ven(aiId, false);
                }
            }
        }
    }

    /**
     * Redoes a row's early discount while its discount date is on or after the header date;
     * otherwise the row is left unchanged. The discount is amt times eDiscRate / 100, capped by
     * eDiscAmtAvail toward zero. amt 500 at 2 gives 10.00, capped to 6 when 6 is available; amt
     * -500 gives -10.00, capped to -4. Both domestic forms follow.
     */
    private void reCalEarlyDiscountAmt(int rowIndex){
        SqlTable payregt = getMainFooter();
        if (payregt.getValue(rowIndex, "cpDate") != null && (((Date)payregt.getValue(rowIndex, "cpDate")).compareTo((Date)getMainData().getValue(1, "tDate")) >= 0)){
            double eDiscAmt = MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "eDiscRate")/100, getAmtDecimal());

            if (payregt.getDouble(rowIndex, "eDiscAmtAvail") > 0){
                payregt.setValue(rowIndex, "eDiscAmt", MathLib.min(eDiscAmt, payregt.getDouble(rowIndex, "eDiscAmtAvail")));
            } else {
                payregt.setValue(rowIndex, "eDiscAmt", MathLib.max(eDiscAmt, payregt.getDouble(rowIndex, "eDiscAmtAvail")));
            }

            payregt.setValue(rowIndex, "domEDiscAmt", MathLib.round(payregt.getDouble(rowIndex, "eDiscAmt")*payregt.getDouble(rowIndex, "invRate"), getAmtDecimal()));
            payregt.setValue(rowIndex, "curDomEDiscAmt", MathLib.round(payregt.getDouble(rowIndex, "eDiscAmt")*payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
        }
    }

    public String getFooterCurDomAmtLabel(){
        return footerCurDomAmtLabel;
    }

    public void setFooterCurDomAmtLabel(String footerCurDomAmtLabel){
        this.footerCurDomAmtLabel = footerCurDomAmtLabel;
    }

    public String getCurDepoAmtLabel(){
        return curDepoAmtLabel;
    }

    public void setCurDepoAmtLabel(String curDepoAmtLabel) {
        this.curDepoAmtLabel = curDepoAmtLabel;
    }

    /**
     * Applies the settle flag of one row, as a single tick.
     */
    public void handleSettle(int rowIndex) {handleSettle(rowIndex, false);}

    /**
     * Ticking settles a row with a non-zero balance, or a deposit row with no source type, through
     * autoSettleTopDown and then redoes its discount; a sourced row with zero balance gets
     * nothing. Unticking zeroes all six amount columns.
     */
    private void handleSettle(int rowIndex, boolean fromSelectAll){
        SqlTable payregt = getMainFooter();
        if (payregt.getBoolean(rowIndex, "settle")) {
            if (payregt.getDouble(rowIndex, "bal") != 0 || (payregt.getValueStr(rowIndex, "settleType").equals("deposit") && payregt.getValueStr(rowIndex, "sTranType").isEmpty())){
                autoSettleTopDown(rowIndex, fromSelectAll);
                reCalEarlyDiscountAmt(rowIndex);
            }
        } else {
            payregt.setDouble(rowIndex, "amt", 0);
            payregt.setDouble(rowIndex, "domAmt", 0);
            payregt.setDouble(rowIndex, "curDomAmt", 0);
            payregt.setDouble(rowIndex, "eDiscAmt", 0);
            payregt.setDouble(rowIndex, "domEDiscAmt", 0);
            payregt.setDouble(rowIndex, "curDomEDiscAmt", 0);
        }
    }

    /**
     * Settles one row as a single tick.
     */
    public void autoSettleTopDown(int rowIndex){autoSettleTopDown(rowIndex, false);}

	/**
	 * Settles one ticked row from what bank lines and deposits make available, all in domestic
	 * amounts at current rates: calNetDebitAmt plus calcRateDepositUsed minus
	 * calRateInvoiceSettled. A row that already has an amount is left alone. With no bank or
	 * deposit money at all, or when the row's balance fits, the whole bal is settled; otherwise
	 * the row takes what is available.
	 */
	private void autoSettleTopDown(int rowIndex, boolean fromSelectAll) { // settle the selected src t row from the available balance
		SqlTable payregt =  getMainFooter();
		if (payregt.getDouble(rowIndex, "amt") != 0)
			return;
		// get netDebitAmt
		double ttlDebitAmt = calNetDebitAmt(); // accounting used
		
		// get netDepositAmt used
		double ttlDepositUsed = calcRateDepositUsed();
		// get netInvoiceAmt settled
		double ttlInvoiceSettled;
		
		// fullySettle decides at the end whether amt becomes the full bal.
		boolean fullySettle = false;
		
		// netDebitAmt + depositUsedAmt - netInvoiceAmt
		if (ttlDebitAmt + ttlDepositUsed > 0.0) {
			// net other amt still available
			ttlInvoiceSettled = calRateInvoiceSettled();
			
			// When money exists but none is left and the balance is positive, a single tick still
			// settles the whole balance. Select-all leaves the amount at zero instead, so the row
			// is unticked below.
			double availBal = ttlDebitAmt + ttlDepositUsed - ttlInvoiceSettled;
			// no balance available: indicate full settle
			if (availBal <= 0.0 && payregt.getDouble(rowIndex, "bal") > 0.0) {
				payregt.setValue(rowIndex, "amt",   0 );
				payregt.setValue(rowIndex, "curDomAmt", 0);
				payregt.setValue(rowIndex, "domAmt", 0);
				
	            fullySettle = true;
				
				// for select all, if available balance less are insufficient and set all balance, the selected amount is not 100% settled
				// and the settle flag should be unselected to let user to choose is it involved in auto settlement
				if(fromSelectAll)
					fullySettle = false;
			} 
			else {
				// get src t bal rate (src t.bal * rate)
				if (payregt.getValue(rowIndex, "cpDate") != null && ((Date)payregt.getValue(rowIndex, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0) { 
					// before cpDate
					availBal = availBal/(1-(payregt.getDouble(rowIndex, "eDiscRate")/100));
				}
				// The balance in domestic money at today's rate is compared with the available
				// amount. Before the discount date that amount is first grossed up by the
				// discount, so 98 at 2 percent counts as 100.
				double amt = MathLib.round(payregt.getDouble(rowIndex, "bal")*payregt.getDouble(rowIndex, "rate"), getAmtDecimal());
				//amt more than available balance
				boolean noSourceDepo = payregt.getValueStr(rowIndex, "settleType").equals("deposit") && payregt.getValueStr(rowIndex, "sTranType").isEmpty() ? true : false;
				// Partial case: bal 200 at rate 7.8 needs 1560, so with 780 available amt becomes
				// 100 and curDomAmt 780.00. Invoice rows derive domAmt with invRate, and other
				// rows copy curDomAmt. A deposit row with no source type takes all that is
				// available.
				if(amt > availBal || noSourceDepo) {
					payregt.setValue(rowIndex, "amt", MathLib.round(availBal/payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
					payregt.setValue(rowIndex, "curDomAmt", MathLib.round(payregt.getDouble(rowIndex, "amt")*payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
					if("invoice".equals(payregt.getString(rowIndex, "settleType"))){
						payregt.setValue(rowIndex, "domAmt",MathLib.round(payregt.getDouble(rowIndex, "amt") *payregt.getDouble(rowIndex, "invRate"), getAmtDecimal()));
					}else{
						payregt.setValue(rowIndex, "domAmt", payregt.getDouble(rowIndex, "curDomAmt"));
					}
	
				}				
				else {
					// amt less than the available balance
		            fullySettle = true;
				}			
			}
		}
	    else
	        fullySettle = true;

	    if(fullySettle) {
			// Full case: amt equals bal and curDomAmt is amt at the current rate. Invoice rows
			// take domAmt at invRate and redo the early discount; other rows take domAmt at the
			// current rate.
			payregt.setValue(rowIndex, "amt", payregt.getDouble(rowIndex, "bal"));
			payregt.setValue(rowIndex, "curDomAmt", MathLib.round(payregt.getDouble(rowIndex, "amt")*payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));//settle src t balance

			if("invoice".equals(payregt.getString(rowIndex, "settleType"))){
				double domAmt = 0;
				domAmt = MathLib.round(payregt.getDouble(rowIndex, "amt") *payregt.getDouble(rowIndex, "invRate"), getAmtDecimal());//settle src t balance
				payregt.setValue(rowIndex, "domAmt", domAmt);
				
				// early discount amount check
				reCalEarlyDiscountAmt(rowIndex);
				
			}else{
				payregt.setValue(rowIndex, "domAmt", MathLib.round(payregt.getDouble(rowIndex, "amt")*payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
			}
		}
		
		// for Select All, untick rows whose allocated amount is zero
		if(fromSelectAll && payregt.getBoolean(rowIndex, "settle") && MathLib.round(payregt.getValueNum(rowIndex, "amt"), getAmtDecimal()) == 0)
			payregt.setValue(rowIndex, "settle", false);
	}

	/**
	 * Fills an empty bank line with the current domestic imbalance. A surplus becomes a debit (c_d
	 * -1, drAmt), a shortfall a credit (c_d 1, crAmt), and zero leaves the line alone. The line's
	 * own amount is 0, so calNetDebitAmt skips it. A shortfall of 780 at rate 7.8 gives amt 100
	 * and crAmt 780.00. Both callers check the line's rate is above zero first.
	 */
	public void autoSettleBottomUp(int rowIndex) {
		// get netDebitAmt
		SqlTable payregdbt =  getDbt();
		if (payregdbt.getDouble(rowIndex, "amt") != 0)
			return;
		double ttlDebitAmt = calNetDebitAmt();
		
		// get netDepositAmt used
		double ttlDepositUsed = calcRateDepositUsed();

		// get netInvoiceAmt settled
		double ttlInvoiceSettled = calRateInvoiceSettled();
		
		// netDebitAmt + depositUsedAmt - netInvoiceAmt
		double balanceAmt = ttlDebitAmt + ttlDepositUsed - ttlInvoiceSettled;
		// greater than zero dr, less than zero cr
		if (balanceAmt > 0.0) {
			payregdbt.setValue(rowIndex, "c_d", -1);
			payregdbt.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(balanceAmt) / payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
			payregdbt.setValue(rowIndex, "drAmt", MathLib.round(payregdbt.getDouble(rowIndex, "amt")*payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
		}
		else if (balanceAmt < 0.0) {
			payregdbt.setValue(rowIndex, "c_d", 1);
			payregdbt.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(balanceAmt) / payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
			payregdbt.setValue(rowIndex, "crAmt", MathLib.round(payregdbt.getDouble(rowIndex, "amt")*payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
			
		}
	}

	// calculate rate deposit amount
	public double calcRateDepositUsed() { //payregdepo
		// Counts every deposit row, ticked for apply or not.
		return calcRateDepositUsed(false);
	}

	/**
	 * Rounded sum of curDomDepoAmt over deposit rows with a source, a positive rate and a non-zero
	 * depoAmt. With needApplyMark, only rows whose apply flag is set count.
	 */
	public double calcRateDepositUsed(boolean needApplyMark) { //payregdepo	
		double ttlDepositUsed = 0.0;
		
		SqlTable payregdepo =  getDepo();
		for (int i : payregdepo) {
			if (needApplyMark && !payregdepo.getBoolean(i, "apply")) 
				continue; 
			if (payregdepo.getLong(i, "sTranId") <= 0 ||
				payregdepo.getDouble(i, "rate") <= 0 ||	payregdepo.getDouble(i, "depoAmt") == 0) 
				continue;	 
			ttlDepositUsed += MathLib.round(payregdepo.getDouble(i, "curDomDepoAmt"), getAmtDecimal());		
		}			
		
		return 	ttlDepositUsed;
	}

	public double calRateInvoiceSettled() {
		// Counts every settlement row, ticked or not.
		return calRateInvoiceSettled(false);
	}

	/**
	 * Settled total per row is curDomAmt minus curDomEDiscAmt, rounded. Without the flag, unticked rows
	 * are counted too.
	 */
	public double calRateInvoiceSettled(boolean needSettleMark) {
		double ttlInvoiceSettled = 0.0;
		SqlTable payregt =  getMainFooter();
		if (payregt != null && payregt.size() > 0) {
			for (int i : payregt) {
				if (needSettleMark && !payregt.getBoolean(i, "settle")) 
					continue; 				
				// Rows without a currency, with a rate of zero or less, or with amt 0 are skipped,
				// so a row with amt 0 and a leftover curDomAmt adds nothing.
				if (payregt.getLong(i, "curId") <= 0 || 
					payregt.getDouble(i, "rate") <= 0 || payregt.getDouble(i, "amt") == 0) 
					continue;
				
				// curDomEDiscAmt is subtracted here, as in calNetInvoiceSettled.
				ttlInvoiceSettled += MathLib.round(payregt.getDouble(i, "curDomAmt")-payregt.getDouble(i, "curDomEDiscAmt"), getAmtDecimal());
			}
		}
		
		return ttlInvoiceSettled;		
	}

	/**
	 * Net bank money in domestic amounts: credits (c_d above 0) add crAmt and others subtract
	 * drAmt, so crAmt 1000 and drAmt 300 give 700. Lines without an account or currency, with a
	 * non-positive rate or with amt 0 are skipped.
	 */
	public double calNetDebitAmt() {
		double ttlDebitAmt = 0.0;
		SqlTable payregdbt =  getDbt();

		if (payregdbt != null && payregdbt.size() > 0) {
			for (int i=1; i<=payregdbt.size(); i++) {	
				if (payregdbt.getLong(i, "accId") <= 0 || payregdbt.getLong(i, "curId") <= 0||
					payregdbt.getDouble(i, "rate") <= 0 || payregdbt.getDouble(i, "amt") == 0) {
					continue;
				}
				if (payregdbt.getInteger(i, "c_d") > 0) {
					ttlDebitAmt += payregdbt.getDouble(i, "crAmt");
				} else {
					ttlDebitAmt -= payregdbt.getDouble(i, "drAmt");
				}
			}
		}
		
		return 	ttlDebitAmt;		
	}

	/**
	 * Unlike calcRateDepositUsed, the no-argument form counts only rows with apply set.
	 */
	public double calNetDepositUsed() { //payregdepo
		return calNetDepositUsed(true);
	}

	/**
	 * Unrounded sum of curDomDepoAmt over rows with a source, a positive rate and a non-zero
	 * curDomDepoAmt, optionally limited to applied rows. calSuspenseAmt passes false.
	 */
	public double calNetDepositUsed(boolean needApplyMark) { //payregdepo
		double ttlDepositUsed = 0.0;
		SqlTable payregdepo =  getDepo();
		if (payregdepo != null && payregdepo.size() > 0) {
			for (int i=1; i<=payregdepo.size(); i++) {
				if (needApplyMark && !payregdepo.getBoolean(i, "apply")) 
					continue; 
				if (payregdepo.getLong(i, "sTranId") <= 0 || 
					payregdepo.getDouble(i, "rate") <= 0 || payregdepo.getDouble(i, "curDomDepoAmt") == 0) 
					continue;
				
				ttlDepositUsed += payregdepo.getDouble(i, "curDomDepoAmt");								
			}
		}
		return 	ttlDepositUsed;
	}

	/**
	 * The no-argument form counts only ticked rows.
	 */
	public double calNetInvoiceSettled() {
		return calNetInvoiceSettled(true);
	}

	/**
	 * Unrounded sum of curDomAmt minus curDomEDiscAmt over settlement rows of any settle type with
	 * a currency, a positive rate and a non-zero curDomAmt. calSuspenseAmt passes false, so
	 * unticked rows count too.
	 */
	public double calNetInvoiceSettled(boolean needSettleMark) {		
		double ttlInvoiceSettled = 0.0;
		SqlTable payregt =  getMainFooter();
		if (payregt != null && payregt.size() > 0) {			
			for (int i=1; i<=payregt.size(); i++) {
				if (needSettleMark && !payregt.getBoolean(i, "settle")) 
					continue; 				
				if (payregt.getLong(i, "curId") <= 0 || payregt.getDouble(i, "rate") <= 0 || payregt.getDouble(i, "curDomAmt") == 0) 
					continue;

				ttlInvoiceSettled += payregt.getDouble(i, "curDomAmt");
				ttlInvoiceSettled -= payregt.getDouble(i, "curDomEDiscAmt");
			}
		}
		return ttlInvoiceSettled;		
	}

	// update all summary table currency tran and dom amt
	private void changeHeaderCurrency(long curId) {
		// Moves all four summary totals to one currency. The rate comes from getRate at the header
		// date; 0 when none is found, which leaves each total at 0. Each currency and rate pair is
		// stored and its total redone, then the four currency fields are redrawn.
		double rate = getRate(curId);
		// set header level currency for all summary fields
        getMainData().setValue(1, "creditAmtCurId", curId);
        getMainData().setDouble(1, "creditAmtRate", rate);
        calCreditAmt();
        
        getMainData().setValue(1, "depoAppliedAmtCurId", curId);
        getMainData().setDouble(1, "depoAppliedAmtRate", rate);
        calDepoAppliedAmt();

        getMainData().setValue(1, "settledAmtCurId", curId);
        getMainData().setDouble(1, "settledAmtRate", rate);
        calSettledAmt();

        getMainData().setValue(1, "receivedAmtCurId", curId);
        getMainData().setDouble(1, "receivedAmtRate", rate);
        calReceivedAmt();

        // update series currency component in client side
        WebUtil.update(new String[] {getMTName() + "_creditAmtCurId",
            getMTName() + "_depoAppliedAmtCurId",
            getMTName() + "_settledAmtCurId",
            getMTName() + "_receivedAmtCurId"});
	}

	/**
	 * Gives the superclass the deposit application table; getSettlement below gives it the
	 * settlement table.
	 */
	@Override
	public SqlTable getDepoApp() {
		return getEntity().getData("payregdepo");
	}

	@Override
	public SqlTable getSettlement() {
		return getEntity().getData("payregt");
	}

	/**
	 * Net amount recalculation here is the full summary recomputation.
	 */
	@Override
	public void calc_netAmt() {	
		recalSummary();
	}

	/**
	 * No charge or discount calculation runs for this screen.
	 */
	@Override
	public void calc_chargeDiscount() {		

	}

	/**
	 * A duplicated bank line starts with calculate unticked, and the totals are redone to include
	 * it.
	 */
	@Override
	public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
		super.afterFooterDupRow(tableName, orgIndex, tarIndex);
		if (MacUtil.isIn(tableName, new String[]{"payregdbt"})) {
			this.getDbt().setValue(tarIndex, "calculate", false);
			this.calc_netAmt();
		}
	}

	/**
	 * Refreshes one row's rate without a shared cache.
	 */
	public void afterChangeFooterTDate(String tableName, int rowIndex) {
		this.afterChangeFooterTDate(tableName, rowIndex, null);
	}

	/**
	 * Refreshes a row's rate for the current dates and then its domestic amounts. Rates go through
	 * an optional cache keyed by currency id, ^v^ and date string, so currency 3 on one date is
	 * fetched once per assign_date. Settlement deposit rows with a source keep their rate. Bank
	 * lines use the cheque date when it is later than the header date.
	 */
	public void afterChangeFooterTDate(String tableName, int rowIndex, Map<String, Double> rateMap) {
		if (tableName.equals("payregt")) {
			SqlTable payregt =  getMainFooter();
			if (!"deposit".equals(payregt.getString(rowIndex, "settleType")) ||	payregt.getLong(rowIndex, "sTranId") <= 0)  {
				Date tDate = (Date) getMainData().getValue(1, "tDate");
				String key = payregt.getLong(rowIndex, "curId") + "^v^" + DateLib.dateToString(tDate);
				if (rateMap != null && rateMap.containsKey(key)) {
					payregt.setValue(rowIndex, "rate", rateMap.get(key));
				} else {
					MacBeanUtil.setFooterRateField(getMainData(), payregt, getDomCurId(), "curId", "rate", "tDate", rowIndex);
				}
				if (rateMap != null && !rateMap.containsKey(key)) { rateMap.put(key, payregt.getValueNum(rowIndex, "rate")); }
				afterChagneFooterRate(tableName, payregt, rowIndex);
			}
		} else if (tableName.equals("payregdbt")) {
			SqlTable payregdbt =  getDbt();

			Date tDate = (Date) getMainData().getValue(1, "tDate");
			Date chequeDate = (Date) payregdbt.getValue(rowIndex, "chequeDate");
			boolean useCheQueDate = chequeDate.after(tDate);
			String dateField = useCheQueDate ? "chequeDate" : "tDate";
			String key = payregdbt.getLong(rowIndex, "curId") + "^v^" + DateLib.dateToString(useCheQueDate ? chequeDate : tDate);
			if (rateMap != null && rateMap.containsKey(key)) {
				payregdbt.setValue(rowIndex, "rate", rateMap.get(key));
			} else {
				MacBeanUtil.setFooterRateField(getMainData(), payregdbt, getDomCurId(), "curId", "rate", dateField, rowIndex);
			}
			if (rateMap != null && !rateMap.containsKey(key)) { rateMap.put(key, payregdbt.getValueNum(rowIndex, "rate")); }
			afterChagneFooterRate(tableName, payregdbt, rowIndex);
		} else if (tableName.equals("payregdepo")) {
			SqlTable payregdepo =  getDepo();

			Date tDate = (Date) getMainData().getValue(1, "tDate");
			String key = payregdepo.getLong(rowIndex, "curId") + "^v^" + DateLib.dateToString(tDate);
			if (rateMap != null && rateMap.containsKey(key)) {
				payregdepo.setValue(rowIndex, "rate", rateMap.get(key));
			} else {
				MacBeanUtil.setFooterRateField(getMainData(), payregdepo, getDomCurId(), "curId", "rate", "tDate", rowIndex);
			}
			if (rateMap != null && !rateMap.containsKey(key)) { rateMap.put(key, payregdepo.getValueNum(rowIndex, "rate")); }
			afterChagneFooterRate(tableName, payregdepo, rowIndex);
		}
	}

	/**
	 * Redoes the domestic amounts a rate drives. Deposit settlement rows keep invRate equal to
	 * rate and derive domAmt, and every settlement row derives curDomAmt and curDomEDiscAmt. Bank
	 * lines set crAmt for c_d 1 or drAmt for -1. Deposits redo curDomDepoAmt at rate and
	 * domDepoAmt at depositRate, unless domestic editing is allowed and within tolerance. amt and
	 * eDiscAmt are cast to Double, so they must hold values.
	 */
	public void afterChagneFooterRate(String tableName, SqlTable footer,int rowIndex) {

		if (tableName.equals("payregt")) {
			if ("deposit".equals(footer.getString(rowIndex, "settleType"))) {//get value from rate
				footer.setValue(rowIndex, "invRate", footer.getValue(rowIndex,"rate"));// src t rate
				footer.setValue(rowIndex, "domAmt", MathLib.round(((Double) footer.getValue(rowIndex, "amt")) * footer.getDouble(rowIndex, "rate"), getAmtDecimal()));//settle src t balance
			}
			footer.setValue(rowIndex, "curDomAmt", MathLib.round(footer.getDouble(rowIndex, "amt") * footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
			footer.setValue(rowIndex, "curDomEDiscAmt", MathLib.round(((Double)footer.getValue(rowIndex, "eDiscAmt")).doubleValue()* footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
		} else if (tableName.equals("payregdbt")) {
			if (footer.getInteger(rowIndex, "c_d") == 1) {
				footer.setValue(rowIndex, "crAmt", MathLib.round(footer.getDouble(rowIndex, "amt")
						* footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
			} else if (footer.getInteger(rowIndex, "c_d") == -1) {
				footer.setValue(rowIndex, "drAmt", MathLib.round(footer.getDouble(rowIndex, "amt")
						* footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
			}
		} else if (tableName.equals("payregdepo")) {
			if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), footer, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
				footer.setValue(rowIndex, "curDomDepoAmt", MathLib.round(footer.getDouble(rowIndex, "depoAmt")
						* footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
			}
			if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), footer, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))) {
				footer.setValue(rowIndex, "domDepoAmt", MathLib.round(footer.getDouble(rowIndex, "depoAmt")
						* footer.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
			}
		}
	}

	/**
	 * Row last used for lookups and fills; the setter below lets callers outside the bean move it.
	 */
	public int getCurrentRowIndex() {
		return currentRowIndex;
	}

	public void setCurrentRowIndex(int currentRowIndex) {
		this.currentRowIndex = currentRowIndex;
	}

}
