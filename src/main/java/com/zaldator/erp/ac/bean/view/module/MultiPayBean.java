/*
 * Runs a view where one payment document settles several creditors at once. Each creditor row in
 * multipaycreditor owns its share of the entity footers: multipayt holds invoice and deposit
 * settlements, multipaydepo holds applied deposits and multipaydbt holds bank lines. Only the
 * selected creditor's rows are copied into the editable sub-tables subFTInvSetDepoRec and
 * subFTDepoUsed, and updateUIFooterToDBTable writes them back before another creditor is shown or
 * the document is saved. Lookups load outstanding invoices, deposit balances and deposit receipts
 * for the current filters. Edits recompute foreign, domestic and current-rate amounts, plus each
 * creditor's totals and unbalanced difference.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.CawBeanUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleAction.ActionParam;
import com.zaldator.bean.view.ModuleAction.ActionType;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.ApQueryUtil;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.share.aitype.AITypeHandler;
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
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.OptionItem;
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
 * Backing bean for the multi-payment view; table edits, the credit-details dialog and the
 * debit/credit swap are handled here, and deposit application events are passed on to the deposit
 * application helper.
 *
 * Managed bean for the multi-creditor payment view. It is view-scoped, so the creditor selection
 * and the two footer tables below live across the AJAX requests of one view.
 *
 * View-scoped JSF bean for the multi-payment module; the footer tables below live as long as the
 * page view, so their rows persist between requests until the view is left.
 *
 * Multi-payment view bean: selecting creditor rows, showing their details, and saving and
 * refreshing the deposit and settlement footers.
 */
@ManagedBean(name = "acMultiPay")
@ViewScoped
public class MultiPayBean extends MacAcCalcModuleBean {
    private static final long serialVersionUID = 9160460120247028273L;

    /**
     * Holds the row index of the last lookup on any of the three grids. It is overwritten on every
     * lookup.
     *
     * 1-based row of the footer being edited; set from lookup parameters and reused by later
     * dialog callbacks to know which row to fill.
     */
    private int currentRowIndex = 0;

    private static final String currentTable = "currentTable";

    /**
     * Column captions that updateLabel builds from message texts and the domestic currency symbol.
     * The page reads them through the getters further down. They are rebuilt on creation, on a
     * language change and on a business entity change, so they always carry the symbol of the
     * current entity.
     */
    private String depoAmtLabel = "";
    private String curDepoAmtLabel = "";

    /**
     * Captions for the settled amount and early discount columns of the settlement sub-table. Each
     * comes in a plain domestic form and in a form marked as using the current exchange rate,
     * matching the domAmt and curDomAmt pairs the rows hold.
     */
    private String footerAmtLabel = "";
    private String footerCurDomAmtLabel = "";
    private String footerDomEdiscAmtLabel = "";
    private String footerCurDomEdiscAmtLabel = "";

    /**
     * 1-based index of the creditor row whose settlements and deposit applications are shown in
     * the two sub-tables, or 0 when none is shown. setSelectedRow keeps the three selected fields
     * below equal to that row's AIId, AIType and virDeptId, so set the row through that method
     * rather than by assignment.
     */
    public int selectedRow = 0;
    /**
     * The selected AIType, AIId and virDeptId form the key that most calc, assign and delete
     * methods compare against. When a creditor matches all three, its rows are read from the
     * sub-tables, which hold the newer copy; any other creditor is read from the entity footers.
     */
    public long selectedCreditorId = 0;
    public long selectedCreditorVirDeptId = 0;
    public String selectedAIType = "";
    /**
     * Creditor filter read by the load_ methods that query outstanding invoices, deposit balances
     * and deposit receipts. lookupParameter and the AIId change handler in valueChange set it
     * right before they load. prepareData resets it to 0.
     */
    public long creditorId = 0;
    /**
     * AI type filter for the same queries, turned into XML by AITypeUtil.getAITypeXMLString before
     * each call. It starts as all and prepareData sets it back to all for every document.
     */
    public String creditorType = "all";
    /**
     * Source transaction type filter for load_outstandingInvoice, which turns it into an XML list
     * through getModulesTranTypeXMLString. It is cleared before loads that must cover every type,
     * such as reloadOsBalance, the settlement lookup and the AIId change handler.
     */
    public String sTranType = "";

    /**
     * Per-view cache of creditor names keyed by AIType and id. getCreditorName appends a row after
     * each successful service lookup, so rows that repeat the same creditor do not fetch it again.
     * initialized declares its four columns before any lookup can use it.
     */
    private SqlTable creditorNameTable = new SqlTable();

    // Sub table define by subTable id : subFTDepoUsed
    private SqlTable subFTDepoUsed = new SqlTable();
    // Sub table define by subTable id : subFTInvSetDepoRec
    public SqlTable subFTInvSetDepoRec = new SqlTable();

    /**
     * Names of the bank-line columns that multipaycreditor and multipaydbt share. prepareUIData
     * fills it. The copyRow calls, clearCreditorDetailsOtherFields and the end of the
     * creditor-table branch in valueChange use it to move or reset exactly these columns between a
     * creditor row and its dbt line.
     */
    List<String> dbtFields = new ArrayList<String>();

    /**
     * Runs once when the bean is created. It builds the captions, creates the deposit application
     * helper for the subFTDepoUsed table with the amount decimals, stores that helper as a
     * controller variable, and declares the name cache's columns.
     */
    @Override
    protected void initialized() {
        super.initialized();
        updateLabel();

        // The helper is kept in the controller variables, not in a field, and
        // getDepositApplicationHelper reads it back. prepareData calls the helper, so it has to be
        // stored before prepareData first runs.
        DepositApplicationHelper depoInfo = new DepositApplicationHelper(getModuleController(), "subFTDepoUsed", getAmtDecimal());
        controller.setVariable("DepositApplicationHelper", depoInfo);

        creditorNameTable.addField(new SqlTableField("AIType", String.class));
        creditorNameTable.addField(new SqlTableField("id", long.class));
        creditorNameTable.addField(new SqlTableField("code", String.class));
        creditorNameTable.addField(new SqlTableField("desc", String.class));
    }

    /**
     * A new document: adds the display columns, creates empty sub-tables, resets the lookup
     * filters and leaves no creditor selected.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
        setSelectedRow(0);
    }

    /**
     * After a read that reports success, this sets up the view and refreshes the live balances of
     * every saved settlement and deposit-application row as of the document date. It then resolves
     * all creditor names and recomputes each creditor's totals. None of this runs when the read
     * status is false.
     */
    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The status parameter defaults to false, so an action that carries no status is treated
        // like a failed read.
        if((boolean) action.getDataOrDefault(ActionParam.status, false)) {
            prepareData(action);
            // The reloads write into columns such as invDate, paidAmt and bal that prepareData
            // adds. They must therefore come after it, or they would write into columns the tables
            // do not have yet.
            reloadOsBalance();
            reloadOsDepoSettleBalance();
            reloadOsDepoBalance();
            reload_allAIName();
            // With false the totals are written without row redraws, and no blank creditor row is
            // appended.
            updateAllCreditorDetails(false);
            calSummaryFields();
            // the grid shows the lines of the first creditor row, as a pick of it does
            changeShowDetails(0, 1);
        }
    }

    /**
     * Same reload chain as afterRead, but it runs every time and ends with no creditor selected
     * instead of opening the first one.
     */
    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);

        reloadOsBalance();
        reloadOsDepoSettleBalance();
        reloadOsDepoBalance();
        reload_allAIName();
        updateAllCreditorDetails(false);
        calSummaryFields();
        setSelectedRow(0);
    }

    /**
     * Records the save action type, then drops empty rows from the entity footers before they are
     * stored. The rows dropped are deposit applications with a zero amount, invoice settlements
     * with no transaction, and deposit settlements with a zero amount.
     */
    @Override
    public void beforeSave(ModuleAction action)
    {
        super.beforeSave(action);
        controller.setVariable("saveActionType", action.getActionType());
        CawBeanUtil.addActionParamKey("saveActionType", ActionType.save);
        CawBeanUtil.addActionParamKey("saveActionType", ActionType.saveAs);

        // As used throughout this bean, TableDeleteAdapter tests each row of the table it is
        // given, srcRow being the row under test. It deletes the rows for which condition()
        // returns true when action() is called.
        ITableDelete depoDelete = new TableDeleteAdapter(getDepo()) {
            @Override
            public boolean condition() {
                return getDepo().getDouble(srcRow, "depoAmt") == 0;
            }
        };
        depoDelete.action();

        ITableDelete multirectDelete = new TableDeleteAdapter(getMainFooter()) {
            @Override
            public boolean condition() {
                // Example: an invoice row with sTranId 0 is dropped whatever its amount. A deposit
                // row with sTranId 0 but amt 50 is kept. A deposit row with a transaction and amt
                // 0 is dropped.
                return (getMainFooter().getString(srcRow, "settleType").equals("invoice")
                        && getMainFooter().getLong(srcRow, "sTranId") == 0)
                        || (getMainFooter().getString(srcRow, "settleType").equals("deposit")
                        && getMainFooter().getDouble(srcRow, "amt") == 0);
            }
        };
        multirectDelete.action();
    }

    /**
     * Runs before the save is carried out. It writes the shown creditor back to the footers and
     * sets the header amounts. For save, save-as and rename it may stop the save to ask about
     * unbalanced creditors. The answer comes back to dialogCallback as askSaveDiff.
     */
    @Override
    public boolean beforeSaveAction(ModuleAction action){
        // The sub-tables are copies. Without this flush the footers would lack the shown
        // creditor's latest edits, and the sums below would use stale rows.
        updateUIFooterToDBTable(selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
        // the header holds what is paid and what of it is left in suspense, as the payments it makes
        double suspenseAmt = 0;
        // calCreditorCreditAmt returns each creditor's signed difference, so the sum nets them. A
        // surplus of 100 on one creditor and a shortfall of 40 on another give a suspense amount
        // of 60.
        for (int i = 1; i <= getCreditorDetails().size(); i++) {
            suspenseAmt += calCreditorCreditAmt(getCreditorDetails().getString(i, "AIType"),
                    getCreditorDetails().getLong(i, "AIId"), getCreditorDetails().getLong(i, "virDeptId"));
        }
        // Header amt is all credit dbt lines minus all debit dbt lines in domestic terms, rounded
        // to the amount decimals. For example, credit lines totalling 10,000 and a debit line of
        // 500 give 9,500.
        getMainData().setValue(1, "amt", MathLib.round(calCreditorDetailsAmt("credit") - calCreditorDetailsAmt("debit"), getAmtDecimal()));
        getMainData().setValue(1, "suspenseAmt", MathLib.round(suspenseAmt, getAmtDecimal()));

        // allowSave is true only on the pass that follows a YES to the askSaveDiff question, so
        // that pass skips the check. Every pass that gets past the check sets it back to false, so
        // a later save asks again.
        if (!ConvertLib.toBoolean(getVariable("allowSave"))
                && (action.getActionType().equals(ActionType.save)
                        || action.getActionType().equals(ActionType.saveAs)
                        || action.getActionType().equals(ActionType.rename))){
            // collect the unbalanced difference of every creditor
            StringBuffer buf = new StringBuffer();
            SqlTable multipaycreditor = getCreditorDetails();

            for (int i=1; i<=multipaycreditor.size(); i++){
                // Rounding to the amount decimals first keeps a float residue such as 0.0000001
                // from counting as a difference.
                if (MathLib.round(multipaycreditor.getDouble(i, "diffAmt"), getAmtDecimal()) != 0){
                    if (buf.length() > 0){
                        buf.append(" / ");
                    }
                    // The absolute value is listed with the domestic symbol, so a difference of
                    // -12.50 appears as 12.50. Several creditors are joined with a slash.
                    double diff = MathLib.abs(multipaycreditor.getDouble(i, "diffAmt"));
                    buf.append(getDomSym() + MacUtil.rep_amt_format(getBeId(), diff));
                }
            }

            // The question is asked only when FinanceUtil.useAdjExAcc is true for the entity.
            // Otherwise an unbalanced document goes on to the normal save.
            if (FinanceUtil.useAdjExAcc(getBeId()) && buf.length() > 0){
                String errorMess = CawGlobal.getMess("ce01_ac.imBalSaveAskIf");

                // The %diff% placeholder in the message text receives the joined list of
                // differences.
                errorMess = errorMess.replace("%diff%", buf.toString());

                WebUtil.askif("askSaveDiff", null, errorMess, "");
                // The action type is kept so that a YES answer can click the same toolbar control
                // again.
                setVariable("saveAction", action.getActionType());
                return false;
            }
        }
        setVariable("allowSave", false);

        return super.beforeSaveAction(action);
    }

    /**
     * Reads back the helper stored by initialized.
     */
    public DepositApplicationHelper getDepositApplicationHelper() {
        return (DepositApplicationHelper) getVariable("DepositApplicationHelper");
    }

    /**
     * Chooses which lookup a footer cell opens, from the row's own transaction type, settle type
     * or AI type. Any table or column not handled here falls to the parent.
     */
    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {

        if (subFTInvSetDepoRec != null && tableName.equals("subFTInvSetDepoRec")) {
            if("sTranId".equals(columnName)) {
                String sTranType=subFTInvSetDepoRec.getString(rowIndex, "sTranType");
                // Deposit rows ask BsFlowAccUtil for the deposit lookup of their source type.
                // Every other settle type uses the invoice lookup.
                if("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))){
                    String depositLookup = BsFlowAccUtil.getDepositLookupType(getModule(), sTranType);
                    // a deposit paid in advance (a receipt's, a payment's, an opening balance's) is its own module's record
                    return depositLookup.isEmpty() ? sTranType : depositLookup;
                }else{
                    return BsFlowAccUtil.getInvoiceLookupType(getModule(), sTranType);
                }
            }else if("AIId".equals(columnName)){
                // A settlement row whose AIType is empty or unknown opens the vendor lookup
                // instead, so a fresh row still has a list to pick from. The row itself is not
                // changed here.
                String curAIType = subFTInvSetDepoRec.getString(rowIndex, "AIType");
                if(AITypeUtil.isAITypeExists(curAIType)){
                    return AITypeUtil.getAIType(curAIType).getFooterLookupType();
                }else{
                    return AITypeUtil.getAIType("ven").getFooterLookupType();
                }
            }else if("settleAIId".equals(columnName)){
                String curAIType = subFTInvSetDepoRec.getString(rowIndex, "AIType");
                if(AITypeUtil.isAITypeExists(curAIType)){
                    return AITypeUtil.getAIType(curAIType).getFooterLookupType();
                }else{
                    return AITypeUtil.getAIType("ven").getFooterLookupType();
                }
            }else if("venInvNo".equals(columnName)){
                String sTranType=subFTInvSetDepoRec.getString(rowIndex, "sTranType");
                // The vendor invoice number cell opens the invoice lookup with a VenInvNo suffix.
                // lookupData strips the suffix again to find which candidate table to match the
                // results against.
                return BsFlowAccUtil.getInvoiceLookupType(getModule(), sTranType) + "VenInvNo";
            }
        } else if (subFTDepoUsed != null && tableName.equals("subFTDepoUsed")) {
            if ("sTranId".equals(columnName)){
                return BsFlowAccUtil.getDepUtilisedLookupType(getModule(), subFTDepoUsed.getString(rowIndex, "sTranType"));
            }else if ("sorId".equals(columnName)){
                String refType = subFTDepoUsed.getString(rowIndex, "refType");
                return BsFlowAccUtil.getDepositLookupType(getModule(), refType);
            }else if ("AIId".equals(columnName)||"applyAIId".equals(columnName)){
                String curAIType = subFTDepoUsed.getString(rowIndex, "AIType");
                // Unlike the settlement table, an empty AIType here is written back into the row
                // as ven. Later reads of the row then see the same type the lookup used.
                if (StringLib.isEmpty(curAIType)){
                    curAIType = "ven";
                    subFTDepoUsed.setString(rowIndex, "AIType", curAIType);
                }
                return AITypeUtil.getAIType(curAIType).getFooterLookupType();
            }
        } else if (getDepo() != null && tableName.equals("multipaycreditor")) {
            SqlTable multipaycreditor = getCreditorDetails();
            if ("AIId".equals(columnName)){
                String curAIType = multipaycreditor.getString(rowIndex, "AIType");
                if (StringLib.isEmpty(curAIType)){
                    curAIType = "ven";
                    multipaycreditor.setString(rowIndex, "AIType", curAIType);
                }
                return AITypeUtil.getAIType(curAIType).getFooterLookupType();
            } else if ("bkopNoId".equals(columnName)) {
                // a creditor is a vendor (the customer type is no creditor type): its bank accounts
                return "venbank";
            }
        }
        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    /**
     * Resets the per-document view state and is called from afterCreated, afterRead and
     * afterRefresh. It zeroes the summary variables, clears the selection and adds the display
     * columns. It then builds empty sub-tables, hands the deposit one to the helper, and resets
     * the lookup filters.
     */
    private void prepareData(ModuleAction action) {
        setVariable("recCount", 0);
        setVariable("creditAmt", (double) 0);
        setVariable("eDiscAmt", (double) 0);
        setVariable("depoAppliedAmt", (double) 0);
        setVariable("addDrAmt", (double) 0);
        setVariable("addCrAmt", (double) 0);
        // loadDbNote is passed to the outstanding invoice query as 1 while true.
        // needShowDuplicated lets checkDuplicated post its error; the AIId change handler turns it
        // off while it loads many rows at once.
        setVariable("loadDbNote", true);
        setVariable("needShowDuplicated", true);
        setVariable("allowSave", false);

        setSelectedRow(0);

        prepareUIData(action);

        enableRateField();
        setCurSym();

        // The sub-tables take the column layout of the entity tables, including the display
        // columns prepareUIData has just added. Rows can then be copied between sub-table and
        // footer with copyRow, which is why this step comes after prepareUIData.
        subFTDepoUsed = getDepo().genEmptyTable();
        subFTInvSetDepoRec = getMainFooter().genEmptyTable();

        // The previous sub-table instance was just replaced, so the helper is given the new one
        // before it prepares its own data.
        getDepositApplicationHelper().setDepoInfoFooter(subFTDepoUsed);
        getDepositApplicationHelper().prepareData(action);

        creditorId = 0;
        creditorType = "all";
    }

    /**
     * Adds extra display and editing columns to the three entity tables: captions, names,
     * balances, creditor totals and the bank-line columns of a creditor row. For a saved document
     * it then fills each creditor row from its dbt line. It also caches the finance setting's
     * otherCrAccId account for new creditor rows.
     */
    private void prepareUIData(ModuleAction action){
        SqlTable multipayt = this.getMainFooter();
        if (multipayt != null) {
            multipayt.addField(new SqlTableField("sTranTypeMess", String.class));
            multipayt.addField(new SqlTableField("sTranVirDeptId", Long.class));
            multipayt.addField(new SqlTableField("AIName", String.class));
            multipayt.addField(new SqlTableField("settleAIName", String.class));

            multipayt.addField(new SqlTableField("invDate", Date.class));
            multipayt.addField(new SqlTableField("cpDate", Date.class));
            multipayt.addField(new SqlTableField("invNetAmt", Double.class));
            multipayt.addField(new SqlTableField("paidAmt", Double.class));
            multipayt.addField(new SqlTableField("bal", Double.class));
            multipayt.addField(new SqlTableField("eDiscAmtMax", Double.class));
            multipayt.addField(new SqlTableField("eDiscAmtUsed", Double.class));
            multipayt.addField(new SqlTableField("eDiscAmtAvail", Double.class));
            multipayt.addField(new SqlTableField("eDiscRate", Double.class));
            multipayt.addField(new SqlTableField("isRef", Boolean.class));
            multipayt.addField(new SqlTableField("venInvNo", String.class));

            // Existing rows get their transaction-type caption. isRef starts false, which leaves
            // loaded deposit rows editable under footerCellEditable.
            for (int i = 1; i <= multipayt.size(); i++) {
                multipayt.setValue(i, "sTranTypeMess", getSTranTypeMess(multipayt.getString(i, "sTranType")));
                multipayt.setValue(i, "isRef", false);
            }

        }

        SqlTable multipaydepo = this.getDepo();
        if (multipaydepo != null) {
            multipaydepo.addField(new SqlTableField("AIName", String.class));
            multipaydepo.addField(new SqlTableField("applyAIName", String.class));

            multipaydepo.addField(new SqlTableField("depoReceived", Double.class));
            multipaydepo.addField(new SqlTableField("depoUsed", Double.class));
            multipaydepo.addField(new SqlTableField("depoBal", Double.class));
            multipaydepo.addField(new SqlTableField("sTranTypeMess", String.class));
            multipaydepo.addField(new SqlTableField("sTranVirDeptId", Long.class));
            multipaydepo.addField(new SqlTableField("refTypeMess", String.class));
            multipaydepo.addField(new SqlTableField("invDate", Date.class));

            for (int i = 1; i <= multipaydepo.size(); i++) {
                multipaydepo.setValue(i, "sTranTypeMess", getSTranTypeMess(multipaydepo.getString(i, "sTranType")));
                // refTypeMess is the module caption of the deposit's reference type.
                multipaydepo.setValue(i, "refTypeMess", MacBeanUtil.getModuleMess(multipaydepo.getString(i, "refType")));
            }
        }

        SqlTable multipaycreditor = this.getCreditorDetails();
        if (multipaycreditor != null) {
            multipaycreditor.addField(new SqlTableField("showDetails", Boolean.class));
            multipaycreditor.addField(new SqlTableField("AIName", String.class));
            multipaycreditor.addField(new SqlTableField("ttlDrAmt", Double.class));
            multipaycreditor.addField(new SqlTableField("ttlCrAmt", Double.class));
            multipaycreditor.addField(new SqlTableField("ttlSetAmt", Double.class));
            multipaycreditor.addField(new SqlTableField("ttlEDiscAmt", Double.class));
            multipaycreditor.addField(new SqlTableField("depoUsed", Double.class));
            multipaycreditor.addField(new SqlTableField("diffAmt", Double.class));
            multipaycreditor.addField(new SqlTableField("loadGroupCo", Boolean.class));

            // dbtIndex is the 1-based row of this creditor's line in multipaydbt, and 0 while
            // there is none. updateDbt adds a line on first use, and deleteDBDbt recomputes every
            // index after deletions shift the lines.
            multipaycreditor.addField(new SqlTableField("dbtIndex", Integer.class));

            // The columns from calculate to bankSlipNo, plus the AI code columns, mirror
            // multipaydbt. The same names go into dbtFields below, so a new bank-line column has
            // to be added in both places.
            multipaycreditor.addField(new SqlTableField("calculate", Boolean.class));
            multipaycreditor.addField(new SqlTableField("accDesc", String.class));
            multipaycreditor.addField(new SqlTableField("accId", Long.class));
            multipaycreditor.addField(new SqlTableField("aDesc", String.class));
            multipaycreditor.addField(new SqlTableField("c_d", Integer.class));
            multipaycreditor.addField(new SqlTableField("curId", Long.class));
            multipaycreditor.addField(new SqlTableField("rate", Double.class));
            multipaycreditor.addField(new SqlTableField("amt", Double.class));
            multipaycreditor.addField(new SqlTableField("domAmt", Double.class));
            multipaycreditor.addField(new SqlTableField("drAmt", Double.class));
            multipaycreditor.addField(new SqlTableField("crAmt", Double.class));
            multipaycreditor.addField(new SqlTableField("isFixedCur", Boolean.class));

            multipaycreditor.addField(new SqlTableField("payment", Boolean.class));
            multipaycreditor.addField(new SqlTableField("chequeDate", Date.class));
            multipaycreditor.addField(new SqlTableField("chequeNo", String.class));
            multipaycreditor.addField(new SqlTableField("bkopNoId", Long.class));
            multipaycreditor.addField(new SqlTableField("bkopAc", String.class));
            multipaycreditor.addField(new SqlTableField("slmId", Long.class));
            multipaycreditor.addField(new SqlTableField("slmDesc", String.class));
            multipaycreditor.addField(new SqlTableField("bankSlipNo", String.class));

            // One analysis code column per configured code, from AI1 up to
            // ErpStaticVar.AICode.numAICode.
            for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
                multipaycreditor.addField(new SqlTableField("AI" + i, Long.class));
            }

            // A new list is made each time, so running prepareData again does not repeat entries.
            dbtFields = new ArrayList<String>();
            dbtFields.add("calculate");
            dbtFields.add("accDesc");
            dbtFields.add("accId");
            dbtFields.add("aDesc");
            dbtFields.add("c_d");
            dbtFields.add("curId");
            dbtFields.add("rate");
            dbtFields.add("amt");
            dbtFields.add("domAmt");
            dbtFields.add("drAmt");
            dbtFields.add("crAmt");
            dbtFields.add("isFixedCur");

            dbtFields.add("payment");
            dbtFields.add("chequeDate");
            dbtFields.add("chequeNo");
            dbtFields.add("bkopNoId");
            dbtFields.add("bkopAc");
            dbtFields.add("slmId");
            dbtFields.add("slmDesc");
            dbtFields.add("bankSlipNo");

            for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
                dbtFields.add("AI" + i);
            }

            // Only a saved document, with a header id above 0, has dbt lines to bring back.
            if (getMainData().getLong(1, "id") > 0){
                // copy the saved debit lines back onto their creditor rows
                for (int i = 1; i <= multipaycreditor.size(); i++){
                    // seek compares the dbt lines with creditor row i on AIId, AIType and
                    // virDeptId and gives one matching line index. Only that line is copied into
                    // the row, so each creditor row shows a single bank line.
                    int index = MacSqlTableLib.seek(getDbt(), new String[] {"AIId", "AIType", "virDeptId"}, multipaycreditor, i);
                    if (index > 0) {
                        SqlTableLib.copyRow(index, getDbt(), dbtFields, i, multipaycreditor, dbtFields);
                        multipaycreditor.setValue(i, "dbtIndex", index);

                        // A dbt line keeps one domAmt whose side is given by c_d: 1 shows it as
                        // crAmt, anything else as drAmt. For example, domAmt 800 with c_d -1 shows
                        // as drAmt 800.
                        if (multipaycreditor.getInteger(i, "c_d") == 1) {
                            multipaycreditor.setValue(i, "crAmt", multipaycreditor.getDouble(i, "domAmt"));
                        } else {
                            multipaycreditor.setValue(i, "drAmt", multipaycreditor.getDouble(i, "domAmt"));
                        }
                    }
                }
                // Account and settlement method captions are looked up after the copy, because
                // accId and slmId only arrive with it.
                updateAccName();
                updateSlmDesc();
            }
        }

        // Reset first, so a document whose finance settings have no otherCrAccId does not keep an
        // account cached for an earlier document in this view.
        setVariable("otherAccTable", null);
        SqlTable financeFile = FinanceUtil.getFinanceSettingData(getBeId());
        if (financeFile != null && financeFile.size() > 0
                && financeFile.getLong(1, "otherCrAccId") != 0){
            List<Long> idList = ListLib.newList();
            idList.add(financeFile.getLong(1, "otherCrAccId"));
            List<String> extraFields = ListLib.newList();
            extraFields.add("curId");
            // The account is cached together with its curId. clearCreditorDetailsOtherFields
            // presets it on new creditor rows and locks their currency when curId is set.
            setVariable("otherAccTable", ErpQueryUtil.searchData("nGroupAcc", idList, extraFields));
        }
    }

    /**
     * Names multipayt as the main footer table for the parent bean.
     */
    @Override
    public String getFTName() {
        return "multipayt";
    }

    /**
     * Entity table of deposit applications for all creditors, or null while no entity is loaded.
     */
    public SqlTable getDepo(){
        if (getEntity() == null){ return null; }
        return this.getEntity().getData("multipaydepo");
    }

    /**
     * Entity table of bank lines, tied to a creditor by AIId, AIType and virDeptId.
     */
    public SqlTable getDbt(){
        if (getEntity() == null){ return null; }
        return this.getEntity().getData("multipaydbt");
    }

    /**
     * Entity table of creditor rows, one per AIType, AIId and virDeptId, as the validation of
     * those columns keeps it.
     */
    public SqlTable getCreditorDetails(){
        if (getEntity() == null){ return null; }
        return this.getEntity().getData("multipaycreditor");
    }

    /**
     * Narrows a lookup before it runs by adding search conditions for the table and column that
     * opened it. For settlement and deposit lookups it also loads the candidate rows itself,
     * filters them by access right and stores them as controller variables. It then limits the
     * search to them, so lookupData can later fill balances from the same rows.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        // A fresh parameter may carry no condition list. A new list is set on it so the additions
        // below reach the search.
        if (appendConds == null) {
            appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }
        if (compId.equals("subFTInvSetDepoRec")) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            // Remembered for the callbacks that later fill the row that opened the lookup.
            currentRowIndex = index;

            if ("sTranId".equals(columnName) || "venInvNo".equals(columnName)) {
                boolean loadGroupCo = false;
                // The row's own creditor and type are used first. An empty row falls back to the
                // selected creditor, so picking a transaction before choosing an AI still filters
                // by the creditor shown.
                creditorId = subFTInvSetDepoRec.getLong(index, "AIId");
                creditorType = subFTInvSetDepoRec.getString(index, "AIType");
                sTranType = subFTInvSetDepoRec.getString(index, "sTranType");
                if (getSelectedRow() > 0) loadGroupCo = getCreditorDetails().getBoolean(getSelectedRow(), "loadGroupCo");
                if (creditorId == 0)
                    creditorId = getSelectedCreditorId();
                if (StringLib.isEmpty(creditorType))
                    creditorType = getSelectedAIType();

                param.setFormat(null);

                param.setBeId(getBeId());
                String idListStr = "";
                if ("deposit".equals(subFTInvSetDepoRec.getString(index, "settleType"))) {
                    // Only these order-type deposits are checked against the deposit balances.
                    // Other deposit source types get no id filter here.
                    if (!"--".equals(subFTInvSetDepoRec.getString(index, "sTranType")) && MacUtil.isIn(subFTInvSetDepoRec.getString(index, "sTranType"), new String[]{"po", "pdcoreSjob", "prodSpjob"})) {
                        SqlTable depoBalTable = removeRecordWithoutAccessRight(load_depositBalance());
                        // Stored for lookupData, which matches each result row to these rows by
                        // sTranType and sTranId to fill the balance columns.
                        controller.setVariable("lastDepoBalTable", depoBalTable);

                        if (depoBalTable != null && depoBalTable.size() > 0) {
                            for (int i = 1; i <= depoBalTable.size(); i++) {
                                long id = depoBalTable.getLong(i, "sTranId");
                                // Builds a comma list of transaction ids; ids 12 and 15 give
                                // 12,15.
                                idListStr += (StringLib.isEmpty(idListStr) ? "" + id : "," + id);
                            }
                        }

                        if (!StringLib.isEmpty(idListStr)) {
                            appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
                        } else {
                            // 1 = 2 never holds, so when no accessible candidate exists the lookup
                            // returns nothing rather than every record.
                            appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                        }
                    }
                } else if (!StringLib.isEmpty(subFTInvSetDepoRec.getString(index, "sTranType")) && MacUtil.isIn(subFTInvSetDepoRec.getString(index, "sTranType"), new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
                    param.addExtraField("sTranId");
                    SqlTable outstandingTable = removeRecordWithoutAccessRight(load_outstandingInvoice());
                    // For the vendor invoice number column, candidates with an empty number are
                    // dropped. The loop walks backwards so a deletion does not shift rows still to
                    // be checked. If the result has no venInvNo column at all, every candidate is
                    // dropped.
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
                    controller.setVariable("lastOsTable", outstandingTable);

                    if (outstandingTable != null && outstandingTable.size() > 0) {
                        for (int i = 1; i <= outstandingTable.size(); i++) {
                            long id = outstandingTable.getLong(i, "sTranId");
                            idListStr += (StringLib.isEmpty(idListStr) ? "" + id : "," + id);
                        }
                    }
                    if (!StringLib.isEmpty(idListStr)) {
                        appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                    }
                }

                // When virtual departments are used for source ids, only the selected creditor's
                // department is offered. Nothing is offered while that creditor has no department.
                if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptSourceId(getBeId())) {
                    if (getSelectedCreditorVirDeptId() == 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + getSelectedCreditorVirDeptId()));
                    }
                }
            } else if ("AIId".equals(columnName)) {
                // The AI lookup takes the search conditions of the AI type's handler. With a
                // creditor selected, it is further limited to the id list getGpCoData returns when
                // that list is not empty; with none selected it returns nothing.
                String curAIType = subFTInvSetDepoRec.getString(index, "AIType");
                if (AITypeUtil.isAITypeExists(curAIType)) {
                    AITypeHandler handler = AITypeUtil.getAITypeHandler(curAIType);
                    List<FormatCond> tempFormatCond = handler.getSearchCond(getBeId(), getModule());
                    if (getSelectedCreditorId() > 0) {
                        String AIIds = getGpCoData(curAIType, getSelectedCreditorId());
                        if (!StringLib.isEmpty(AIIds)) {
                            appendConds.add(ErpQueryUtil.simpleCond("id", "in", AIIds));
                        }
                    } else {
                        param.getAppendConds().add(ErpQueryUtil.simpleCond("1=2"));
                    }
                    param.getAppendConds().addAll(tempFormatCond);
                }
            } else if ("subFTInvSetDepoRec_sTranId".equals(columnName)) {
                // The settlement lookup ignores any earlier creditor so that it covers every
                // creditor in the loaded tables, and any earlier row's invoice type.
                creditorId = 0;
                sTranType = "";
                // Switches the lookup to the apSettlement search, which lists invoices and
                // deposits together. The extra fields make each picked row carry settleType, which
                // dialogCallback splits on, and the fields the assign methods copy into the row.
                param.setFormat(null);
                param.setBeId(getBeId());
                param.setStSearch("apSettlement");
                event.getLookupAction().setLookupType("apSettlement");
                param.getExtraFields().add("eDiscAmt");
                param.getExtraFields().add("eDiscRate");
                param.getExtraFields().add("AIType");
                param.getExtraFields().add("settleType");
                param.getExtraFields().add("sTranType");
                param.getExtraFields().add("sTranId");
                param.getExtraFields().add("sTranCode");
                param.getExtraFields().add("sTranDesc");
                for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    param.getExtraFields().add("AI" + k);
                }

                // The document date, which is spliced into the SQL text below through
                // escapeSqlLiteral.
                String proposedDate = getMainData().getValueStr(1, "tDate");

                // outstanding invoices the user may access
                SqlTable outstandingTable = removeRecordWithoutAccessRight(load_outstandingInvoice());

                // deposit balances the user may access
                SqlTable depositBalTable = removeRecordWithoutAccessRight(load_depositBalance());

                // Both candidate tables are stored for the apSettlement branch of lookupData,
                // which returns early if either one is missing.
                controller.setVariable("lastOsTable", outstandingTable);
                controller.setVariable("lastDepoBalTable", depositBalTable);

                String indexCode = "";
                if (outstandingTable != null && outstandingTable.size() > 0) {
                    for (int i = 1; i <= outstandingTable.size(); i++) {
                        // Each candidate adds a quoted key of type and id joined by an underscore,
                        // such as 'pi_12'. Invoices and deposits share the list, so one IN
                        // condition on indexCode covers both.
                        indexCode += (("".equals(indexCode) ? "" : ",") + "'" + outstandingTable.getString(i, "sTranType") + "_" + outstandingTable.getLong(i, "sTranId") + "'");
                    }
                }

                if (depositBalTable != null && depositBalTable.size() > 0) {
                    for (int i = 1; i <= depositBalTable.size(); i++) {
                        indexCode += (("".equals(indexCode) ? "" : ",") + "'" + depositBalTable.getString(i, "sTranType") + "_" + depositBalTable.getLong(i, "sTranId") + "'");
                    }
                }

                // Keeps only rows for which the database function calc_fin_outstand2 returns more
                // than zero. It is given this document's id, the row's type and id, and the
                // document date.
                appendConds.add(ErpQueryUtil.simpleCond("calc_fin_outstand2('settle', 'multiPay', " + getMainData().getLong(1, "id") + ", #apSettlement#.sTranType, #apSettlement#.sTranId, '', 0,'', '" + escapeSqlLiteral(proposedDate) + "') > 0"));
                appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
                if (!"".equals(indexCode)) {
                    appendConds.add(ErpQueryUtil.simpleCond("indexCode", "in", indexCode));
                } else {
                    appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                }

                // if no creditor is chosen, allow the AI of all listed transactions
                String gpCoCusList = ConvertLib.toString(creditorId);
                if (creditorId == 0) {
                    if (outstandingTable != null && outstandingTable.size() > 0) {
                        for (int i = 1; i <= outstandingTable.size(); i++) {
                            gpCoCusList += StringLib.isEmpty(gpCoCusList) ? outstandingTable.getValueStr(i, "AIId") : ("," + outstandingTable.getValueStr(i, "AIId"));
                        }
                    }
                    if (depositBalTable != null && depositBalTable.size() > 0) {
                        for (int i = 1; i <= depositBalTable.size(); i++) {
                            gpCoCusList += StringLib.isEmpty(gpCoCusList) ? depositBalTable.getValueStr(i, "AIId") : ("," + depositBalTable.getValueStr(i, "AIId"));
                        }
                    }
                }
                if (!StringLib.isEmpty(gpCoCusList)) {
                    appendConds.add(ErpQueryUtil.simpleCond("AIId", "in", gpCoCusList));
                }

                if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptSourceId(getBeId())) {
                    if (getSelectedCreditorVirDeptId() == 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + getSelectedCreditorVirDeptId()));
                    }
                }
                // Only rows with status Y are offered, and only those that are not expired or
                // whose expiry comes after the document date.
                appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
                appendConds.add(ErpQueryUtil.simpleCond("#apSettlement#.expired = 0 or (#apSettlement#.expired = 1 and #apSettlement#.expiredDate > '" + escapeSqlLiteral(proposedDate) + "') "));
            }
        } else if (compId.equals("subFTDepoUsed")) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            currentRowIndex = index;

            // Deposit application lookup: as for settlements, the row's own creditor is preferred
            // and the selected creditor is the fallback.
            if ("sTranId".equals(columnName) || "subFTDepoUsed_sTranId".equals(columnName) || "sorId".equals(columnName)) {
                creditorId = 0;
                boolean loadGroupCo = false;
                creditorId = subFTDepoUsed.getLong(index, "AIId");
                creditorType = subFTDepoUsed.getString(index, "AIType");
                if (getSelectedRow() > 0) loadGroupCo = getCreditorDetails().getBoolean(getSelectedRow(), "loadGroupCo");
                if (creditorId == 0)
                    creditorId = getSelectedCreditorId();
                if (StringLib.isEmpty(creditorType))
                    creditorType = getSelectedAIType();

                param.setFormat(null);
                param.setBeId(getBeId());
                // Switches to the apDepoApp search. The extra fields bring the columns that
                // assign_depoUsedFooter copies into the row.
                param.setStSearch("apDepoApp");
                event.getLookupAction().setLookupType("apDepoApp");
                param.getExtraFields().add("AIType");
                param.getExtraFields().add("sorId");
                param.getExtraFields().add("sTranType");
                param.getExtraFields().add("sTranId");
                param.getExtraFields().add("sTranCode");
                param.getExtraFields().add("sTranDesc");
                for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    param.getExtraFields().add("AI" + k);
                }

                String proposedDate = getMainData().getValueStr(1, "tDate");

                // get the list of all deposit receipt
                SqlTable depoRecTable = load_depositReceipt();
                // Receipts the user may not access are dropped, and the rest are stored as
                // lastDepoRecTable.
                SqlTable validDepoRecTable = removeRecordWithoutAccessRight(depoRecTable);
                controller.setVariable("lastDepoRecTable", validDepoRecTable);

                String idList = "";
                for (int i = 1; i <= validDepoRecTable.size(); i++) {
                    // Each receipt becomes a tuple of sTranType, sTranId, refType, sorId and lot,
                    // with single quotes in its text parts doubled, for example ('po', 7, 'so', 3,
                    // 'L1'). The row-value IN condition below keeps only these receipts.
                    idList += (("".equals(idList) ? "" : ", ") + "('" + validDepoRecTable.getValueStr(i, "sTranType").replace("'", "''") + "', "
                            + validDepoRecTable.getLong(i, "sTranId") + ", '" + validDepoRecTable.getValueStr(i, "refType").replace("'", "''") + "', "
                            + validDepoRecTable.getLong(i, "sorId") + ", '" + validDepoRecTable.getValueStr(i, "lot").replace("'", "''") + "')");
                }

                // Same database check as for settlements, but called with depo and the full
                // five-part receipt key.
                appendConds.add(ErpQueryUtil.simpleCond("calc_fin_outstand2('depo', 'multiPay', " + getMainData().getLong(1, "id") + ", #apDepoApp#.sTranType, #apDepoApp#.sTranId, #apDepoApp#.refType, #apDepoApp#.sorId, #apDepoApp#.lot, '" + escapeSqlLiteral(proposedDate) + "') > 0"));
                appendConds.add(ErpQueryUtil.simpleCond("AIType", "=", creditorType));
                appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
                // Only the source types that BsFlowAccUtil lists for payReg deposit use are
                // allowed.
                appendConds.add(ErpQueryUtil.simpleCond("sTranType", "in", BsFlowAccUtil.getDepUtilisedSQLList(getBeId(), "payReg")));
                if (!"".equals(idList)) {
                    appendConds.add(ErpQueryUtil.simpleCond("(a.sTranType, a.sTranId, a.refType, a.sorId, a.lot) in (" + idList + ")"));
                } else {
                    appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                }

                // Without a creditor the deposit lookup returns nothing.
                if (creditorId == 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                }
                // Deposits use their own department switch, useVirDeptDepo, rather than the
                // source-id switch used for settlements.
                if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptDepo(getBeId())) {
                    if (getSelectedCreditorVirDeptId() == 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + getSelectedCreditorVirDeptId()));
                    }
                }
                appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
            } else if ("AIId".equals(columnName)) {
                String curAIType = subFTDepoUsed.getString(index, "AIType");
                if (AITypeUtil.isAITypeExists(curAIType)) {
                    AITypeHandler handler = AITypeUtil.getAITypeHandler(curAIType);
                    List<FormatCond> tempFormatCond = handler.getSearchCond(getBeId(), getModule());
                    if (getSelectedCreditorId() > 0) {
                        String AIIds = getGpCoData(curAIType, getSelectedCreditorId());
                        if (!StringLib.isEmpty(AIIds)) {
                            appendConds.add(ErpQueryUtil.simpleCond("id", "in", AIIds));
                        }
                    } else {
                        param.getAppendConds().add(ErpQueryUtil.simpleCond("1=2"));
                    }
                    param.getAppendConds().addAll(tempFormatCond);
                }
            }
        } else if (compId.equals("multipaycreditor")) {
            // Creditor table lookups: accounts are limited to the chart of accounts set, and bank
            // accounts to those of the row's creditor. The multipaycreditor_accId and
            // multipaycreditor_accDesc lookups take their conditions from the row's accDesc or
            // accId.
            SqlTable multipaycreditor = getCreditorDetails();
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            currentRowIndex = index;
            if ("accId".equals(columnName)) {
                appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));

            } else if ("bkopNoId".equals(columnName)) {
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", multipaycreditor.getLong(index, "AIId") + ""));

            } else if (columnName.equals("multipaycreditor_accId")) {
                MacBeanUtil.loadAcctCondFromBjm(param, multipaycreditor.getValueStr(index, "accDesc"), getCoaSetId(), getBeId());

            } else if (event.getLookupAction().getLookupType().equals("bjm") && columnName.equals("multipaycreditor_accDesc")) {
                MacBeanUtil.loadBjmCondFromAcct(param, multipaycreditor.getLong(index, "accId"));
            }
        }
    }

    /**
     * Doubles every backslash and every single quote so the text can sit inside a quoted SQL
     * literal; it's becomes it''s. A null value is returned as null.
     */
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

	
	/**
	 * Completes lookup results after the search. For invoice, order deposit and settlement lookups
	 * it adds creditor, currency and balance columns by matching each result against the candidate
	 * rows that lookupParameter stored. For the load types it replaces the result with freshly
	 * loaded tables. Rows with no matching candidate keep the added columns empty.
	 */
	@Override
	public void lookupData(LookupDecorateEvent event) {
		super.lookupData(event);
		String lookupType = event.getLookupAction().getLookupType();
		if ("invApTran".equals(lookupType) || "invApIni".equals(lookupType) || "invPi".equals(lookupType) || lookupType.endsWith("VenInvNo")) {
			String tranType = "";
			String dataTableName = "";
			
			// The suffix is removed to reach the base type; invPiVenInvNo becomes invPi.
			if (lookupType.endsWith("VenInvNo")) {
				lookupType = lookupType.substring(0, lookupType.length() - "VenInvNo".length());
			}
			
			// The base type gives the transaction type used in the match key.
			switch (lookupType) {
			case "invApTran":
				tranType = "apTran";
				dataTableName = "lastOsTable";
				break;
			case "invApIni":
				tranType = "apIni";
				dataTableName = "lastOsTable";
				break;
			case "invPi":
				tranType = "pi";
				dataTableName = "lastOsTable";
				break;
			default:
				break;
			}

			// Nothing is added when lookupParameter has not stored a candidate table in this view.
			if(getVariable(dataTableName) == null) {
				return;
			}
			SqlTable lastOsTable = (SqlTable) getVariable(dataTableName);
			// Index over the candidates keyed by sTranType and sTranId joined with ~^~, so each
			// result row can be found by its type and id.
			TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastOsTable){
				public String getIndexKey(){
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
				myTable.addField(new SqlTableField("virDeptId", Long.class));
				myTable.addField(new SqlTableField("sTranCode", String.class));
				
				myTable.addField(new SqlTableField("AICode", String.class));
				myTable.addField(new SqlTableField("AIDesc", String.class));
				
				myTable.addField(new SqlTableField("curId", Long.class));
				myTable.addField(new SqlTableField("curCode", String.class));
				myTable.addField(new SqlTableField("rate", Double.class));
				
				myTable.addField(new SqlTableField("bal", Double.class));
				myTable.addField(new SqlTableField("balAmt", Double.class));
				
				myTable.addField(new SqlTableField("eDiscAmt", Double.class));
				myTable.addField(new SqlTableField("eDiscRate", Double.class));
				myTable.addField(new SqlTableField("venInvNo", String.class));
				
				for(int k = 1; k<=ErpStaticVar.AICode.numAICode; k++){
					myTable.addField(new SqlTableField("AI" + k, Long.class));
				}
				
				for(int i = 1; i <= myTable.size(); i++) {
					long curId = myTable.getLong(i, "id");
					// The result's id is the transaction id, so tranType pi and id 12 give the key
					// pi~^~12.
					int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
					if (rowIndex > 0) {
						myTable.setValue(i, "AIId", lastOsTable.getLong(rowIndex, "AIId"));
						myTable.setValue(i, "AIType", lastOsTable.getString(rowIndex, "AIType"));
						
						myTable.setValue(i, "sTranId", lastOsTable.getLong(rowIndex, "sTranId"));
						myTable.setValue(i, "sTranType", lastOsTable.getString(rowIndex, "sTranType"));
						myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastOsTable.getString(rowIndex, "sTranType")));
						myTable.setValue(i, "virDeptId", lastOsTable.getLong(rowIndex, "virDeptId"));
						myTable.setValue(i, "sTranCode", lastOsTable.getString(rowIndex, "code"));
						
						// AICode comes from the lookup DTO of the AI type's module, and AIDesc
						// from the cached creditor name.
						myTable.setValue(i, "AICode", getLookupDto(AITypeUtil.getAIType(lastOsTable.getString(rowIndex, "AIType")).getModule(), lastOsTable.getLong(rowIndex, "AIId")).getCode());
						myTable.setValue(i, "AIDesc", getCreditorName(lastOsTable.getString(rowIndex, "AIType"), lastOsTable.getLong(rowIndex, "AIId")));
						
						myTable.setValue(i, "curId", lastOsTable.getValue(rowIndex, "curId"));
						myTable.setValue(i, "curCode", lastOsTable.getString(rowIndex, "curCode"));
						myTable.setValue(i, "rate", lastOsTable.getValue(rowIndex, "rate"));
						
						myTable.setValue(i, "bal", lastOsTable.getValue(rowIndex, "bal"));
						myTable.setValue(i, "balAmt", lastOsTable.getValue(rowIndex, "balAmt"));
						
						myTable.setValue(i, "eDiscAmt", lastOsTable.getValue(rowIndex, "eDiscAmt"));
						myTable.setValue(i, "eDiscRate", lastOsTable.getValue(rowIndex, "eDiscRate"));
						myTable.setValue(i, "venInvNo", lastOsTable.getValue(rowIndex, "venInvNo"));
						
						for(int k = 1; k<=ErpStaticVar.AICode.numAICode; k++){
							myTable.setValue(i, "AI" + k, lastOsTable.getValue(rowIndex, "AI" + k));
						}
						
					}
				}
				
				// Sorted by FinanceUtil's default order, then by sortlookupData for this event.
				FinanceUtil.defSortOutInvoDepo(getBeId(), myTable);
				MacBeanUtil.sortlookupData(event, myTable);
			}			
		} else if ("loadApInvoice".equals(lookupType)) {
			// These load types replace the search result with a freshly loaded table instead of
			// completing it.
			event.setSource(removeRecordWithoutAccessRight(load_outstandingInvoice()));
			
		} else if("loadPO".equals(lookupType)){
			event.setSource(removeRecordWithoutAccessRight(load_depositBalance()));
		} else if ("loadApDepo".equals(lookupType)) {
			SqlTable myTable = MacBeanUtil.defSortUnusedDepo(getBeId(), load_depositReceipt());
			MacBeanUtil.sortlookupData(event, myTable);
			event.setSource(myTable);
		} else if ("loadApInvoiceDeposit".equals(lookupType)) {
			// Outstanding invoices and deposit balances merged by load_OSInvoiceAndDeposit and put
			// in the default order.
			SqlTable myTable = FinanceUtil.defSortOutInvoDepo(getBeId(), load_OSInvoiceAndDeposit());
			MacBeanUtil.sortlookupData(event, myTable);
			event.setSource(myTable);
		} else if ("depoPo".equals(lookupType)) {
			// Order deposits: results are matched under type po only, and their creditor type is
			// always set to ven.
			String tranType = "po";
			SqlTable lastDepoBalTable = (SqlTable) getVariable("lastDepoBalTable"); 
			TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastDepoBalTable){
				public String getIndexKey(){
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
				myTable.addField(new SqlTableField("virDeptId", Long.class));
				myTable.addField(new SqlTableField("AIId", Long.class));
				myTable.addField(new SqlTableField("AIType", String.class));
				myTable.addField(new SqlTableField("AICode", String.class));
				myTable.addField(new SqlTableField("curId", Long.class));
				myTable.addField(new SqlTableField("curCode", String.class));
				myTable.addField(new SqlTableField("rate", Double.class));
				myTable.addField(new SqlTableField("bal", Double.class));
				myTable.addField(new SqlTableField("balAmt", Double.class));
				
				for(int i = 1; i <= myTable.size(); i++) {
					long curId = myTable.getLong(i, "id");
					int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
					if (rowIndex > 0) {
						myTable.setValue(i, "sTranId", lastDepoBalTable.getLong(rowIndex, "sTranId"));
						myTable.setValue(i, "sTranType", lastDepoBalTable.getString(rowIndex, "sTranType"));
						myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastDepoBalTable.getString(rowIndex, "sTranType")));
						myTable.setValue(i, "virDeptId", lastDepoBalTable.getLong(rowIndex, "virDeptId"));
						myTable.setValue(i, "sTranCode", lastDepoBalTable.getString(rowIndex, "code"));

						myTable.setValue(i, "AIId", lastDepoBalTable.getLong(rowIndex, "AIId"));
						myTable.setValue(i, "AIType", "ven");
						myTable.setValue(i, "AICode", getLookupDto("ven", lastDepoBalTable.getLong(rowIndex, "AIId")).getCode());
						
						myTable.setValue(i, "curId", lastDepoBalTable.getLong(rowIndex, "curId"));
						myTable.setValue(i, "curCode", lastDepoBalTable.getString(rowIndex, "curCode"));
						myTable.setValue(i, "rate", lastDepoBalTable.getValue(rowIndex, "rate"));
						
						myTable.setValue(i, "bal", lastDepoBalTable.getValue(rowIndex, "bal"));
						myTable.setValue(i, "balAmt", lastDepoBalTable.getValue(rowIndex, "balAmt"));
					}
				}
			}
			MacBeanUtil.sortlookupData(event, myTable);
		} else if ("apSettlement".equals(lookupType)) {
			// Both candidate tables are needed. If either is missing, the result is left as the
			// search returned it.
			if(getVariable("lastOsTable") == null || getVariable("lastDepoBalTable") == null) {
				return;
			}
			SqlTable lastOsTable = (SqlTable) getVariable("lastOsTable");
			SqlTable lastDepoBalTable = (SqlTable) getVariable("lastDepoBalTable");
			
			TableStaticIndexAdapter osFooterIndex = new TableStaticIndexAdapter(lastOsTable){
				public String getIndexKey(){
					return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
				}
			};
			osFooterIndex.action();
			
			TableStaticIndexAdapter depoBalFooterIndex = new TableStaticIndexAdapter(lastDepoBalTable){
				public String getIndexKey(){
					return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
				}
			};
			depoBalFooterIndex.action();
			
			SqlTable myTable = (SqlTable) event.getSource();
			if (myTable != null && myTable.size() > 0) {
				myTable.addField(new SqlTableField("settleTypeMess", String.class));
				myTable.addField(new SqlTableField("sTranTypeMess", String.class));
				myTable.addField(new SqlTableField("sorCode", String.class));
				myTable.addField(new SqlTableField("AIId", Long.class));
				myTable.addField(new SqlTableField("AICode", String.class));
				myTable.addField(new SqlTableField("curCode", String.class));
				myTable.addField(new SqlTableField("rate", Double.class));
				myTable.addField(new SqlTableField("curId", Long.class));
				myTable.addField(new SqlTableField("venInvNo", String.class));

				for(int i = 1; i <= myTable.size(); i++) {
					// settleType picks the caption; any other value leaves the caption empty.
					String settleType = myTable.getString(i, "settleType");
					switch (settleType) {
					case "invoice": 
						myTable.setValue(i, "settleTypeMess", CawGlobal.getMess("ce01_ac.settleTypeInvoice"));
						break;
					case "deposit":
						myTable.setValue(i, "settleTypeMess", CawGlobal.getMess("ce01_ac.settleTypeDeposit"));
						break;
					default:
						break;
					}
					
					String sTranType = myTable.getString(i, "sTranType");
					long sTranId = myTable.getLong(i, "sTranId");
					// po rows are completed from the deposit balances, and every other type from
					// the outstanding invoices.
					if (sTranType.equals("po")) {
						int rowIndex = depoBalFooterIndex.seek(sTranType + "~^~" + sTranId);
						if (rowIndex > 0) {
							myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastDepoBalTable.getString(rowIndex, "sTranType")));

							myTable.setValue(i, "AIId", lastDepoBalTable.getLong(rowIndex, "AIId"));
							myTable.setValue(i, "AIType", "ven");
							myTable.setValue(i, "AICode", getLookupDto(AITypeUtil.getAIType("ven").getModule(), lastDepoBalTable.getLong(rowIndex, "AIId")).getCode());
							myTable.setValue(i, "curCode", lastDepoBalTable.getString(rowIndex, "curCode"));
							
							myTable.setValue(i, "bal", lastDepoBalTable.getValue(rowIndex, "bal"));
							myTable.setValue(i, "balAmt", lastDepoBalTable.getValue(rowIndex, "balAmt"));
							myTable.setValue(i, "rate", lastDepoBalTable.getValue(rowIndex, "rate"));
							myTable.setValue(i, "curId", lastDepoBalTable.getValue(rowIndex, "curId"));
						}
					} else {
						int rowIndex = osFooterIndex.seek(sTranType + "~^~" + sTranId);
						if (rowIndex > 0) {
							myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastOsTable.getString(rowIndex, "sTranType")));

							myTable.setValue(i, "AIId", lastOsTable.getLong(rowIndex, "AIId"));
							myTable.setValue(i, "AICode", getLookupDto(AITypeUtil.getAIType(lastOsTable.getString(rowIndex, "AIType")).getModule(), lastOsTable.getLong(rowIndex, "AIId")).getCode());
							myTable.setValue(i, "curCode", lastOsTable.getString(rowIndex, "curCode"));

							myTable.setValue(i, "bal", lastOsTable.getValue(rowIndex, "bal"));
							myTable.setValue(i, "balAmt", lastOsTable.getValue(rowIndex, "balAmt"));
							myTable.setValue(i, "rate", lastOsTable.getValue(rowIndex, "rate"));
							myTable.setValue(i, "curId", lastOsTable.getValue(rowIndex, "curId"));
							myTable.setValue(i, "venInvNo", lastOsTable.getValue(rowIndex, "venInvNo"));
						}
					}
				}
				
				MacBeanUtil.defSortUnusedDepo(getBeId(), myTable);
				MacBeanUtil.sortlookupData(event, myTable);
			}
		}	
	}

	/**
	 * Outstanding invoices for the current filters, with no invoice list and no group loading.
	 */
	private SqlTable load_outstandingInvoice() {
		return load_outstandingInvoice("", false);
	}//load_outstandingInvoice

	// load out standing invoices
	private SqlTable load_outstandingInvoice(String invList, Boolean loadGroupCo) {
		// Queries outstanding invoices for creditorId, creditorType and sTranType up to the
		// document date. The start is extend_param_sDate when that variable is set and the empty
		// date otherwise. A non-empty invList, an XML list of sTranId and sTranType, limits the
		// result to those invoices. Each row gets its type caption, AI code and name, then default
		// sorting.
		long beId=getBeId();
		long uId=0;
		long payregId=0;
		long multiPayId=getMainData().getLong(1, "id");
		boolean isValidCond=true;
		Long AIId=creditorId;
		String AIType=creditorType;
		String sDate=DateLib.dateToString(DateLib.getEmptyTime());
		if(getVariable("extend_param_sDate")!=null)
			sDate= ConvertLib.toString(getVariable("extend_param_sDate"));
		String eDate=DateLib.dateToString((Date)getMainData().getValue(1, "tDate"));
		String sDDate=DateLib.dateToString(DateLib.getEmptyTime());
		// The second date range spans from the empty date to the maximum date.
		String eDDate=DateLib.dateToString(DateLib.getMaxDate());
		String sStaff="";
		String eStaff="";
		String sTranTypeXML=getModulesTranTypeXMLString(sTranType);
		int loadDbNote=(Boolean)getVariable("loadDbNote")?1:0;

		List<SqlTable> myTables = ApQueryUtil.getOsInvoice(beId, uId, AITypeUtil.getAITypeXMLString(AIType), AIId, payregId, multiPayId, sDate, eDate, sDDate, eDDate, sStaff, eStaff, loadDbNote, invList, "", sTranTypeXML, getModule(), loadGroupCo);
		if (myTables == null) {
			return null;
		}

		// Only the first table of the query's result list is used. null is returned above when the
		// query gives no list at all.
		SqlTable myResult=myTables.get(0);
		if(myResult != null && myResult.size()>0){
			myResult.addField(new SqlTableField("AICode", String.class));
			myResult.addField(new SqlTableField("AIDesc", String.class));
			myResult.addField(new SqlTableField("AIType", String.class));

			for(int i=1;i<=myResult.size();i++){
				myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
				String curAIType = myResult.getString(i, "AIType");
				// Rows without an AIType keep an empty code and name.
				if(!StringLib.isEmpty(curAIType)){
					AIType aiTypeObject = AITypeUtil.getAIType(curAIType);
					StLookupDto dto = getLookupDto(aiTypeObject.getFooterLookupType(), myResult.getLong(i,"AIId"));
					myResult.setString(i,"AICode", dto.getCode());
					myResult.setString(i,"AIDesc", getCreditorName(curAIType, myResult.getLong(i,"AIId")));
					myResult.setString(i,"AIType", curAIType);
				}
			}
			FinanceUtil.defSortOutInvoDepo(getBeId(), myResult);
		}

		if(!isValidCond){
			return myResult.genEmptyTable();
		}
		return myResult;
	}//load_outstandingInvoice

	
	private SqlTable load_depositBalance(){
		return load_depositBalance("");
	}

	
	/**
	 * Queries deposit balances for creditorId as of the document date. orderList, an XML list of
	 * sTranType and sTranId, restricts the result, and an empty list means all. Each row gets its
	 * type caption, and the table is put in MacBeanUtil's default deposit order.
	 */
	private SqlTable load_depositBalance(String orderList) {
		long beId=getBeId();
		long uId=0;
		long payregId=0;
		long multiPayId=getMainData().getLong(1, "id");
		Long AIId=creditorId;
		String tDate=DateLib.dateToString((Date)getMainData().getObject(1, "tDate"));
		
		List<SqlTable> myTables = ApQueryUtil.getDepositBalance(beId, uId, AIId, payregId, multiPayId, tDate, orderList);
		if (myTables == null) {
			return null;
		}

		SqlTable myResult=myTables.get(0);
		for(int i=1;i<=myResult.size();i++){
			myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
		}
		
		MacBeanUtil.defSortUnusedDepo(getBeId(), myResult);
		return myResult;
	}

	private SqlTable load_depositReceipt(){
		return load_depositReceipt("", false);
	}

	
	/**
	 * Queries deposit receipts for creditorType and creditorId as of the document date, passing
	 * this document's id, the module name multiPay and the group flag. orderList restricts the
	 * result by receipt key when not empty. Each row with an AIType gets its AI code and name.
	 */
	private SqlTable load_depositReceipt(String orderList, boolean loadGroupCo) {
		long beId=getBeId();
		long uId=0;
		long payregId=getMainData().getLong(1, "id");
		long AIId=creditorId;
		String AIType = creditorType;
		String tDate=DateLib.dateToString((Date)getMainData().getObject(1, "tDate"));
		boolean isValidCond=true;

		List<SqlTable> myTables = ErpQueryUtil.getDepositReceipt(beId, uId,AITypeUtil.getAITypeXMLString(AIType),
				AIId, payregId, tDate, orderList, "multiPay", loadGroupCo);
		if (myTables == null) {
			return null;
		}

		SqlTable myResult = myTables.get(0);
		if(myResult != null && myResult.size()>0){
			myResult.addField(new SqlTableField("AICode", String.class));
			myResult.addField(new SqlTableField("AIDesc", String.class));

			for(int i=1;i<=myResult.size();i++){
				myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
				String curAIType = myResult.getString(i, "AIType");
				long curAiId = myResult.getLong(i, "AIId");
				if(!StringLib.isEmpty(curAIType)){
					AIType aitype = AITypeUtil.getAIType(curAIType);
					StLookupDto dto = getLookupDto(aitype.getFooterLookupType(), curAiId);
					myResult.setString(i,"AICode", dto.getCode());
					myResult.setString(i,"AIDesc", getCreditorName(curAIType, curAiId));
				}
			}
		}

		if(!isValidCond && myResult != null){
			return myResult.genEmptyTable();
		}
		return myResult;
	}

	
	private SqlTable load_OSInvoiceAndDeposit() {
		return load_OSInvoiceAndDeposit(false);
	}

	
	/**
	 * Merges outstanding invoices and deposit balances into one table with a fixed layout,
	 * invoices first. Each row is tagged with settleType and its caption. id is the running row
	 * number, so 3 invoices and 2 deposits give ids 1 to 5. Both sources are filtered by access
	 * right first.
	 */
	private SqlTable load_OSInvoiceAndDeposit(boolean loadGroupCo) {
		int rowIndex;

		SqlTable result = new SqlTable();
		result.addField(new SqlTableField("id",Long.class));
		result.addField(new SqlTableField("settleType",String.class));
		result.addField(new SqlTableField("settleTypeMess",String.class));
		result.addField(new SqlTableField("code",String.class));
		result.addField(new SqlTableField("st_desc",String.class));
		result.addField(new SqlTableField("sTranId",Long.class));
		result.addField(new SqlTableField("sTranType",String.class));
		result.addField(new SqlTableField("sTranTypeMess",String.class));
		result.addField(new SqlTableField("sTranCode",String.class));
		result.addField(new SqlTableField("AIType",String.class));
		result.addField(new SqlTableField("AICode",String.class));
		result.addField(new SqlTableField("AIDesc",String.class));
		result.addField(new SqlTableField("tDate",Date.class));
		result.addField(new SqlTableField("cpDate",Date.class));
		result.addField(new SqlTableField("dDate",Date.class));
		result.addField(new SqlTableField("curCode",String.class));
		result.addField(new SqlTableField("amt",Double.class));
		result.addField(new SqlTableField("deposit",Double.class));
		result.addField(new SqlTableField("bal",Double.class));
		result.addField(new SqlTableField("balAmt",Double.class));
		result.addField(new SqlTableField("AIId",Long.class));
		result.addField(new SqlTableField("curId",Long.class));
		result.addField(new SqlTableField("rate",Double.class));
		result.addField(new SqlTableField("eDiscRate",Double.class));		
		result.addField(new SqlTableField("eDiscAmt",Double.class));
		result.addField(new SqlTableField("virDeptId",Long.class));
		result.addField(new SqlTableField("venInvNo",String.class));

		for (int k=1; k<=ErpStaticVar.AICode.numAICode; k++)
			result.addField( new SqlTableField("AI" + k,Long.class));		

		rowIndex = 0;

		// Load outstanding invoices
		SqlTable OSInvoice = removeRecordWithoutAccessRight(load_outstandingInvoice("", loadGroupCo));
		
		if (OSInvoice != null && OSInvoice.size() > 0) {
			for (int i=1; i<=OSInvoice.size(); i++) {
				rowIndex = result.addRow();
				
				result.setValue(rowIndex,"id",rowIndex);
				result.setValue(rowIndex,"settleType","invoice");
				result.setValue(rowIndex,"settleTypeMess",CawGlobal.getMess("ce01_ac.settleTypeInvoice"));
				result.setValue(rowIndex,"code",OSInvoice.getValue(i, "code"));
				result.setValue(rowIndex,"st_desc",OSInvoice.getValue(i, "st_desc"));
				result.setValue(rowIndex,"sTranId",OSInvoice.getValue(i, "sTranId"));
				result.setValue(rowIndex,"sTranType",OSInvoice.getValue(i, "sTranType"));
				result.setValue(rowIndex,"sTranTypeMess",OSInvoice.getValue(i, "sTranTypeMess"));
				result.setValue(rowIndex,"sTranCode",OSInvoice.getValue(i, "sTranCode"));
				result.setValue(rowIndex,"AIType",OSInvoice.getValue(i, "AIType"));
				result.setValue(rowIndex,"AICode",OSInvoice.getValue(i, "AICode"));
				result.setValue(rowIndex,"AIDesc",OSInvoice.getValue(i, "AIDesc"));
				result.setValue(rowIndex,"tDate",OSInvoice.getValue(i, "tDate"));
				result.setValue(rowIndex,"cpDate",OSInvoice.getValue(i, "cpDate"));
				// For invoices, dDate is filled from cpDate.
				result.setValue(rowIndex,"dDate",OSInvoice.getValue(i, "cpDate"));
				result.setValue(rowIndex,"curCode",OSInvoice.getValue(i, "curCode"));
				result.setValue(rowIndex,"amt",OSInvoice.getValue(i, "amt"));
				result.setValue(rowIndex,"deposit",0);
				result.setValue(rowIndex,"bal",OSInvoice.getValue(i, "bal"));
				result.setValue(rowIndex,"balAmt",OSInvoice.getValue(i, "balAmt"));
				result.setValue(rowIndex,"AIId",OSInvoice.getValue(i, "AIId"));
				result.setValue(rowIndex,"curId",OSInvoice.getValue(i, "curId"));
				result.setValue(rowIndex,"rate",OSInvoice.getValue(i, "rate"));
				result.setValue(rowIndex,"eDiscRate",OSInvoice.getValue(i, "eDiscRate"));
				result.setValue(rowIndex,"eDiscAmt",OSInvoice.getValue(i, "eDiscAmt"));
				result.setValue(rowIndex,"virDeptId",OSInvoice.getValue(i, "virDeptId"));
				result.setValue(rowIndex,"venInvNo",OSInvoice.getValue(i, "venInvNo"));

				for (int k=1; k<=ErpStaticVar.AICode.numAICode; k++)
					result.setValue(rowIndex,"AI" + k,OSInvoice.getValue(i, "AI" + k));
			}
		}

		// Load outstanding deposit
		SqlTable OSDeposit = removeRecordWithoutAccessRight(load_depositBalance());

		
		if (OSDeposit != null && OSDeposit.size() > 0) {
			for (int i=1; i<=OSDeposit.size(); i++) {
				rowIndex = result.addRow();
				
				result.setValue(rowIndex,"id",rowIndex);
				result.setValue(rowIndex,"settleType","deposit");
				result.setValue(rowIndex,"settleTypeMess",CawGlobal.getMess("ce01_ac.settleTypeDeposit"));
				result.setValue(rowIndex,"code",OSDeposit.getValue(i, "code"));
				result.setValue(rowIndex,"st_desc",OSDeposit.getValue(i, "st_desc"));
				result.setValue(rowIndex,"sTranId",OSDeposit.getValue(i, "sTranId"));
				result.setValue(rowIndex,"sTranType",OSDeposit.getValue(i, "sTranType"));
				result.setValue(rowIndex,"sTranTypeMess",OSDeposit.getValue(i, "sTranTypeMess"));
				result.setValue(rowIndex,"sTranCode",OSDeposit.getValue(i, "code"));
				// Deposits are always of type ven. Their creditor id comes from the venId column,
				// and they carry no early discount.
				result.setValue(rowIndex,"AIType","ven");
				result.setValue(rowIndex,"AICode",OSDeposit.getValue(i, "AICode"));
				result.setValue(rowIndex,"AIDesc",OSDeposit.getValue(i, "AIDesc"));
				result.setValue(rowIndex,"tDate",OSDeposit.getValue(i, "tDate"));
				result.setValue(rowIndex,"cpDate", OSDeposit.getValue(i, "dDate"));//cp date is d date only
				result.setValue(rowIndex,"dDate",OSDeposit.getValue(i, "dDate"));
				result.setValue(rowIndex,"curCode",OSDeposit.getValue(i, "curCode"));
				result.setValue(rowIndex,"amt",OSDeposit.getValue(i, "amt"));
				result.setValue(rowIndex,"deposit",OSDeposit.getValue(i, "deposit"));
				result.setValue(rowIndex,"bal",OSDeposit.getValue(i, "bal"));
				result.setValue(rowIndex,"balAmt",OSDeposit.getValue(i, "balAmt"));
				result.setValue(rowIndex,"AIId",OSDeposit.getValue(i, "venId"));
				result.setValue(rowIndex,"curId",OSDeposit.getValue(i, "curId"));
				result.setValue(rowIndex,"rate",OSDeposit.getValue(i, "rate"));
				result.setValue(rowIndex,"eDiscRate",0);
				result.setValue(rowIndex,"eDiscAmt",0);
			}
		}

		return result;
	}

	/**
	 * Handles buttons and keys: a language change, opening the load invoice dialog, opening the
	 * bank-line dialog for a creditor row, and the space key on a creditor amount cell. Every
	 * action is also passed to the deposit application helper at the end.
	 */
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();
		if ("langChanged".equals(command)) {
			updateLabel();
			// The captions depend on the language, so the deposit table is redrawn with the new
			// ones.
			WebUtil.update("multipaydepo");
			
		} else if ("loadApInvoice".equals(command)) {
			// The dialog's answer arrives in dialogCallback under the name loadApInvoice.
			WebUtil.showDialog(new CawDialog("/view/erp/ac/dialog/loadInvoice.faces", "loadApInvoice"));
		} else if (vae.getComponent() instanceof EditTable) {
			EditTable eTable = (EditTable) vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			String tableName = eTable.getTableName();
			if ("btn_creditDetails".equals(command)) {
				SqlTable multipaycreditor = getCreditorDetails();
				String AIType = multipaycreditor.getString(rowIndex, "AIType");
				final long AIId = multipaycreditor.getLong(rowIndex, "AIId");
				long payId = multipaycreditor.getLong(rowIndex, "payId");
				String AIName = multipaycreditor.getString(rowIndex, "AIName");
				final long virDeptId = multipaycreditor.getLong(rowIndex, "virDeptId");
				// Bank lines may be edited only while checkReconciled reports the creditor's
				// payment record as not reconciled.
				boolean isDbtEditable = !checkReconciled("payReg", getBeId(), multipaycreditor.getLong(rowIndex, "payId"));
				double diffAmt = multipaycreditor.getDouble(rowIndex, "diffAmt");
				// Collects this creditor's dbt lines into a table with the same columns. As used
				// here, TableAppendAuto appends each row of getDbt() for which condition() holds,
				// incRow being the row tested.
				SqlTable dbtTable = getDbt().genEmptyTable();
				// dbt details
				ITableAppend dbtAppend = new TableAppendAuto(dbtTable, getDbt()) {
					public boolean condition() {
						return getDbt().getLong(incRow, "AIId") == AIId && getDbt().getString(incRow, "AIType").equals(AIType)
								&& getDbt().getLong(incRow, "virDeptId") == virDeptId;
					}
				};
				dbtAppend.action();
				CawDialog dialog = new CawDialog("/view/erp/ac/dialog/editDbt.faces", "dbtTable");
				dialog.addParam("beId", getBeId());
				dialog.addParam("AIType", AIType);
				dialog.addParam("AIId", AIId);
				dialog.addParam("AIName", AIName);
				dialog.addParam("virDeptId", virDeptId);
				dialog.addParam("recId", payId);
				// The dbtTable callback reads rowIndex, AIId, AIType and virDeptId back from the
				// dialog result to know which creditor's lines to replace.
				dialog.addParam("rowIndex", rowIndex);
				dialog.addParam("tDate", getMainData().getValue(1, "tDate"));
				dialog.addParam("source", "payReg");
				dialog.addParam("isDbtEditable", isDbtEditable);
				dialog.addParam("imBal", diffAmt);

				// The header's settlement method is the dialog default, with its caption looked up
				// here. A header with no method sends an empty caption.
				long defaultSlmId = getMainData().getLong(1, "slmId");
				dialog.addParam("slmId", defaultSlmId);				
				if (defaultSlmId != 0) {
					SqlTable slmInfo = ErpQueryUtil.searchData("settlemth", defaultSlmId);
					if (slmInfo != null && slmInfo.size() > 0)
						dialog.addParam("slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
				} else {
					dialog.addParam("slmDesc", "");
				}
				
				dialog.addParam("enableVirDept", ConvertLib.toBoolean(getVariable("enableVirDept")));
				
				
				for (int i=1; i<=ErpStaticVar.AICode.numAICode; i++)
					dialog.addParam("AI" + i, getMainData().getLong(1, "AI" + i));	
				// The collected lines travel to the dialog as JSON.
				dialog.addParam("data", MacJSONUtil.objectToJson(dbtTable));
				WebUtil.showDialog(dialog);

			}else if ("FooterKeySpaceEvent".equals(command)) {
				
				// Swap the debit and credit amounts
				if( tableName.equals("multipaycreditor")) {
				
					String columnName = eTable.getCellColumnName();

					SqlTable multipaycreditor = getCreditorDetails();

					if (columnName.equals("drAmt") || columnName.equals("crAmt")) {
						// Example: drAmt 0 and crAmt 250 with c_d 1 become drAmt 250, crAmt 0 and
						// c_d -1. updateDbt then writes the new side into the dbt line and
						// refreshes the creditor's totals.
						double tempAmt = multipaycreditor.getDouble(rowIndex, "drAmt");
						multipaycreditor.setValue(rowIndex, "drAmt", multipaycreditor.getDouble(rowIndex, "crAmt"));
						multipaycreditor.setValue(rowIndex, "crAmt", tempAmt);
						// Reverse the sign of c_d
						multipaycreditor.setValue(rowIndex, "c_d",
								multipaycreditor.getInteger(rowIndex, "c_d") * -1);
			
						updateDbt(rowIndex);
						eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
					}
				}
			}
		}
		// Reached after every branch above, including the ones this bean handled itself.
		getDepositApplicationHelper().actionPerformed(vae);
	}

	/**
	 * Accepts or rejects a typed value before it is stored. The deposit helper checks first. Then
	 * rates must be above 0, settlement amounts must lie between 0 and the balance, discounts
	 * within the available discount, and domestic amounts within FinanceUtil's tolerance. A
	 * creditor key may appear only once. Returning false keeps the old value; most rejections also
	 * post an error.
	 */
	@Override
	public boolean validateValue(ValidateEvent ve) {

		UIComponent component = ve.getComponent();
		String id = component.getId();

		if (!getDepositApplicationHelper().validateValue(ve))
			return false;

		// The header rate field must be positive.
		if ((getMTName() + "_rate").equals(id))
			return ConvertLib.toDouble(ve.getNewValue()) > 0;

		if (component instanceof EditTable) {
			EditTable eTable = (EditTable) component;
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			if ("subFTInvSetDepoRec".equals(tableName)) {
				if ("rate".equals(columnName)) {
					return ConvertLib.toDouble(ve.getNewValue()) > 0;
				} else if ("amt".equals(columnName)) {

					// A deposit with no transaction only needs a non-negative amount, so 500
					// passes and -1 fails. A deposit with a transaction must lie between 0 and its
					// bal, so with bal 300 a value of 350 fails.
					if("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
						if(subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0) {
							//no transaction, check valid value only
							if (!(ConvertLib.toDouble(ve.getNewValue()) >= 0)) {
								MessageUtil.clearMessage();
								MessageUtil.postMessage(WebMessage.MessageType.ERROR,
										CawGlobal.getMess("ce01_core.invalid_input"), false, true);
								return false;
							}
							
							return true;

						}else {
							if (ConvertLib.toDouble(ve.getNewValue()) >= 0 &&
									ConvertLib.toDouble(ve.getNewValue()) <= subFTInvSetDepoRec.getDouble(rowIndex, "bal"))
								return true;

							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR,
									CawGlobal.getMess("ce01_core.invalid_input"), false, true);
							return false;
						}
					}else {
						// The allowed range follows the sign of the invoice's net amount. A
						// non-negative invoice takes 0 to bal, and a negative one takes bal to 0,
						// so bal -120 accepts -50 but rejects 20.
						if (subFTInvSetDepoRec.getDouble(rowIndex, "invNetAmt") >= 0) {

							if (ConvertLib.toDouble(ve.getNewValue()) >= 0
									&& ConvertLib.toDouble(ve.getNewValue()) <= subFTInvSetDepoRec.getDouble(rowIndex, "bal"))
								return true;

						} else {
							if (ConvertLib.toDouble(ve.getNewValue()) <= 0
									&& ConvertLib.toDouble(ve.getNewValue()) >= subFTInvSetDepoRec.getDouble(rowIndex, "bal"))
								return true;
						}
						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR,
								CawGlobal.getMess("ce01_core.invalid_input"), false, true);
						return false;
					}

				} else if ("eDiscAmt".equals(columnName)) {

					// Same sign rule against eDiscAmtAvail: with 15 available, 10 passes and 20
					// fails; with -15 available, -10 passes.
					if (subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail") >= 0) {

						if (ConvertLib.toDouble(ve.getNewValue()) >= 0
								&& ConvertLib.toDouble(ve.getNewValue()) <= subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail"))
							return true;

					} else {
						if (ConvertLib.toDouble(ve.getNewValue()) <= 0
								&& ConvertLib.toDouble(ve.getNewValue()) >= subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail"))
							return true;
					}

					MessageUtil.clearMessage();
					MessageUtil.postMessage(WebMessage.MessageType.ERROR,
							CawGlobal.getMess("ce01_core.invalid_input"), false, true);

					return false;
				} else if ("domAmt".equals(columnName)) {

					// Only rows with a source type are checked. isValidWithTolerenceLevel compares
					// the typed domestic amount with bal, amt and the invoice rate, while the
					// curDomAmt check below uses the current rate instead.
					String sTranType = subFTInvSetDepoRec.getString(rowIndex, "sTranType");
					
					if (!StringLib.isEmpty(sTranType)
							&& !FinanceUtil.isValidWithTolerenceLevel(getBeId(),
									subFTInvSetDepoRec.getDouble(rowIndex, "bal"), subFTInvSetDepoRec.getDouble(rowIndex, "amt"),
									subFTInvSetDepoRec.getDouble(rowIndex, "invRate"),
									ConvertLib.toDouble(ve.getNewValue()))) {
						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR,
								CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);

						return false;
					}
				}

				else if ("curDomAmt".equals(columnName)) {

					String sTranType = subFTInvSetDepoRec.getString(rowIndex, "sTranType");
					if (!StringLib.isEmpty(sTranType)
							&& !FinanceUtil.isValidWithTolerenceLevel(getBeId(),
									subFTInvSetDepoRec.getDouble(rowIndex, "bal"), subFTInvSetDepoRec.getDouble(rowIndex, "amt"),
									subFTInvSetDepoRec.getDouble(rowIndex, "rate"),
									ConvertLib.toDouble(ve.getNewValue()))) {

						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR,
								CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);

						return false;
					}
				}
			} else if ("multipaycreditor".equals(tableName)) {
				// petAmt may not be negative.
				if ("petAmt".equals(columnName)) {
					return ConvertLib.toDouble(ve.getNewValue()) >= 0;
				} else if ("AIId".equals(columnName)) {
					// Rejects a creditor id already used by a row with the same AIType and
					// virDeptId. The message mentions the department only when virtual departments
					// are on.
					String aiType = getCreditorDetails().getString(rowIndex, "AIType");
					long virDeptId = getCreditorDetails().getLong(rowIndex, "virDeptId");
					if (isAIExists(aiType, ConvertLib.toLong(ve.getNewValue()), virDeptId)) {
						MessageUtil.clearMessage();
						
						if(VirDeptUtil.enableVirDept(getBeId())) {
							MessageUtil.postMessage(WebMessage.MessageType.ERROR,
									CawGlobal.getMess("ce01_ac.sameCreditorVirDeptNotAllowed"), false, true);
						}else {
							MessageUtil.postMessage(WebMessage.MessageType.ERROR,
									CawGlobal.getMess("ce01_ac.sameCreditorNotAllowed"), false, true);
						}
						
						return false;
					}
					return true;
				} else if ("virDeptId".equals(columnName)){
					// A department change is rejected the same way when it would duplicate another
					// row's key.
					String aiType = getCreditorDetails().getString(rowIndex, "AIType");
					long aiId = getCreditorDetails().getLong(rowIndex, "AIId");
					if (isAIExists(aiType, aiId, ConvertLib.toLong(ve.getNewValue()))) {
						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR,
								CawGlobal.getMess("ce01_ac.sameCreditorVirDeptNotAllowed"), false, true);
						return false;
					}
					return true;
				} else if ("rate".equals(columnName)) {
					return ConvertLib.toDouble(ve.getNewValue()) > 0;
				}
				
			} else if ("subFTDepoUsed".equals(tableName)) {
				
				// domDepoAmt is checked at the deposit's own rate and curDomDepoAmt at the current
				// rate, both against depoBal and depoAmt.
				if("domDepoAmt".equals(columnName)) {
					if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(),
							subFTDepoUsed.getDouble(rowIndex, "depoBal"), subFTDepoUsed.getDouble(rowIndex, "depoAmt"),
							subFTDepoUsed.getDouble(rowIndex, "depositRate"),
							ConvertLib.toDouble(ve.getNewValue()))) {
						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR,
								CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);

						return false;
					}
				} else if("curDomDepoAmt".equals(columnName)) {
					
					if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(),
							subFTDepoUsed.getDouble(rowIndex, "depoBal"), subFTDepoUsed.getDouble(rowIndex, "depoAmt"),
							subFTDepoUsed.getDouble(rowIndex, "rate"),
							ConvertLib.toDouble(ve.getNewValue()))) {
						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR,
								CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);

						return false;
					}
				}
			}
		}
		return super.validateValue(ve);
	}

    /**
     * Reacts to a stored change. Header changes of entity, date, currency and AI codes reach
     * captions, discounts, rates and blank AI codes in the footers. Sub-table cell changes
     * recompute the row's amounts and the creditor totals. Creditor table changes switch the shown
     * creditor, load a new creditor's open items, or keep its bank line in step.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        // The deposit helper sees every change first.
        getDepositApplicationHelper().valueChange(vce);
        UIComponent component = vce.getComponent();
        String id = component.getId();
        if(id.equals("beSelect")){
            updateLabel();
            WebUtil.update("subFTDepoUsed");
        }else if ((getMTName() + "_tDate").equals(id)) {
            // isDateInvalid asks a question when rows are dated after the new date. The old date
            // is kept so dialogCallback can put it back if the user answers NO.
            if (isDateInvalid()) {
                this.setVariable("oldDate", (Date)vce.getOldValue());
            } else {
                assign_date();
            
            }
        } else if ((getMTName() + "_curId").equals(id)) {
            assign_cur();
        } else if ((id.startsWith(getMTName() + "_AI")) && (!id.equals(getMTName() + "_AIId"))) {
            String fieldName = id.replace(getMTName() + "_", "");
            SqlTable multipaydbt = getDbt();
            if (multipaydbt.isFieldExist(fieldName)) {
                for (int i = 1; i <= multipaydbt.size(); i++) {
                    long value = multipaydbt.getLong(i, fieldName);
                    if (value == 0) {
                        multipaydbt.setValue(i, fieldName, getMainData().getValue(1, fieldName));
                        AiCodeSettingUtil.clearAiCodeDependCol(multipaydbt, i, fieldName);
                    }
                }
                MacWebUtil.reloadEditTable("multipaydbt");
            }

            if (getCreditorDetails().isFieldExist(fieldName)) {
                for (int i = 1; i <= getCreditorDetails().size(); i++) {
                    long value = getCreditorDetails().getLong(i, fieldName);
                    if (value == 0) {
                        getCreditorDetails().setValue(i, fieldName, getMainData().getValue(1, fieldName));
                        AiCodeSettingUtil.clearAiCodeDependCol(getCreditorDetails(), i, fieldName);
                    }
                }
                MacWebUtil.reloadEditTable("multipaycreditor");
            }
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            // Rows picked in the cell's lookup, read later by the sTranId, venInvNo and AIId
            // branches.
            SqlTable myTable = eTable.getLookupResult();
            currentRowIndex = rowIndex;
            if ("subFTInvSetDepoRec".equals(id)) {
                if ("AIType".equals(columnName)) {
                    // A real change of AI type clears the row, including its creditors and its
                    // source type.
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        clearMainFooter(rowIndex, true);
                        subFTInvSetDepoRec.setString(rowIndex, "sTranType", "");
                    }
                } else if ("settleType".equals(columnName)) {
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        clearMainFooter(rowIndex);
                        // After a settle type change, the row is cleared and gets the default
                        // source type for that settle type.
                        loadDefaultTranType(subFTInvSetDepoRec, rowIndex);
                        if ((subFTInvSetDepoRec.getString(rowIndex, "settleType")).equals("deposit")) {
                            if (subFTInvSetDepoRec.getString(rowIndex, "sTranType").isEmpty()) {
                                // A deposit with no source type takes the default currency of the
                                // selected creditor's AI type, and invRate starts equal to rate.
                                setAITypeDefaultCur(subFTInvSetDepoRec, rowIndex, this.getSelectedAIType(), this.getSelectedCreditorId());
                                subFTInvSetDepoRec.setValue(rowIndex, "invRate", subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                            }
                        }
                    }
                } else if ("sTranType".equals(columnName)) {
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        clearMainFooter(rowIndex);
                        if ((subFTInvSetDepoRec.getString(rowIndex, "settleType")).equals("deposit")) {
                            if (subFTInvSetDepoRec.getString(rowIndex, "sTranType").isEmpty()) {
                                setAITypeDefaultCur(subFTInvSetDepoRec, rowIndex, this.getSelectedAIType(), this.getSelectedCreditorId());
                                subFTInvSetDepoRec.setValue(rowIndex, "invRate", subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                            }
                        }
                    }
                } else if ("settle".equals(columnName)) {
                    // Ticking settle fills the amount through autoSettleTopDown and then the early
                    // discount. Unticking it zeroes all six amount and discount columns.
                    if (subFTInvSetDepoRec.getBoolean(rowIndex, "settle")) {
                        autoSettleTopDown(rowIndex);
                        reCalEarlyDiscountAmt(rowIndex);
                    } else {
                        subFTInvSetDepoRec.setDouble(rowIndex, "amt", 0);
                        subFTInvSetDepoRec.setDouble(rowIndex, "domAmt", 0);
                        subFTInvSetDepoRec.setDouble(rowIndex, "curDomAmt", 0);
                        subFTInvSetDepoRec.setDouble(rowIndex, "eDiscAmt", 0);
                        subFTInvSetDepoRec.setDouble(rowIndex, "domEDiscAmt", 0);
                        subFTInvSetDepoRec.setDouble(rowIndex, "curDomEDiscAmt", 0);
                    }
                } else if ("amt".equals(columnName)) {
                    // settle follows the amount, so typing 0 unticks the row.
                    subFTInvSetDepoRec.setBoolean(rowIndex, "settle", subFTInvSetDepoRec.getDouble(rowIndex, "amt") > 0);
                    if ("invoice".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        // domAmt is recomputed as amt times invRate, unless domestic amounts may
                        // be edited and the row is still within tolerance; then a typed domAmt
                        // stays. For example, amt 100 at invRate 7.8 gives 780.
                        if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "invRate", "domAmt"))
                                ){
                            double domAmt = 0;
                            domAmt = MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                                        * subFTInvSetDepoRec.getDouble(rowIndex, "invRate")), getAmtDecimal());                
                            subFTInvSetDepoRec.setValue(rowIndex, "domAmt", domAmt);
                        }
                        reCalEarlyDiscountAmt(rowIndex);
                    } else {
                        // Deposit rows with a transaction use the deposit's own rate in invRate.
                        // Free-standing deposits use the current rate.
                        if (subFTInvSetDepoRec.getLong(rowIndex, "sTranId") != 0) {
                            if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "invRate", "domAmt"))
                                ){
                                subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                                        * subFTInvSetDepoRec.getDouble(rowIndex, "invRate")), getAmtDecimal()));
                            }
                        } else {
                            if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "rate", "domAmt"))
                                ){
                                subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                                        * subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                            }
                        }
                    }
                    // curDomAmt, which is amt times the current rate, is refreshed only when the
                    // tolerance check flags the stored value. For example, amt 100 at rate 7.75
                    // gives 775.
                    if(FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                               "amt", "rate", "curDomAmt")){
                        subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                            * subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }
                } else if ("domAmt".equals(columnName)) {
                    // The reverse direction: a typed domAmt sets amt to domAmt divided by the
                    // rate, so 780 at invRate 7.8 gives amt 100.
                    subFTInvSetDepoRec.setBoolean(rowIndex, "settle", subFTInvSetDepoRec.getDouble(rowIndex, "domAmt") > 0);
                    if ("invoice".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "invRate", "domAmt"))
                                ){
                                subFTInvSetDepoRec.setValue(rowIndex, "amt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "domAmt")
                                        / subFTInvSetDepoRec.getDouble(rowIndex, "invRate")), getAmtDecimal()));
                        }
                        reCalEarlyDiscountAmt(rowIndex);
                    } else {
                        if (subFTInvSetDepoRec.getLong(rowIndex, "sTranId") != 0) {
                            if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "invRate", "domAmt"))
                                ){
                                subFTInvSetDepoRec.setValue(rowIndex, "amt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "domAmt")
                                        / subFTInvSetDepoRec.getDouble(rowIndex, "invRate")), getAmtDecimal()));
                            }
                        } else {
                            if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "rate", "domAmt"))
                                ){
                                subFTInvSetDepoRec.setValue(rowIndex, "amt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "domAmt")
                                        / subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                            }
                        }
                    }
                    if(FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                               "amt", "rate", "curDomAmt")){
                        subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                            * subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }
                } else if ("curDomAmt".equals(columnName)) {
                    subFTInvSetDepoRec.setBoolean(rowIndex, "settle", subFTInvSetDepoRec.getDouble(rowIndex, "curDomAmt") > 0);
                    

                    // A typed curDomAmt sets amt to curDomAmt divided by the current rate when
                    // outside tolerance. domAmt is then derived from the new amt.
                    if(FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "rate", "curDomAmt")){
                        subFTInvSetDepoRec.setValue(rowIndex, "amt", 
                                MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "curDomAmt") / 
                                subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }

                    if ("invoice".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {    
                        if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "invRate", "domAmt"))
                                ){
                                double domAmt = 0;
                                domAmt = MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                                        * subFTInvSetDepoRec.getDouble(rowIndex, "invRate")), getAmtDecimal());                
                                subFTInvSetDepoRec.setValue(rowIndex, "domAmt", domAmt);       
                        }
                        reCalEarlyDiscountAmt(rowIndex);
                    } else {    
                        if (subFTInvSetDepoRec.getLong(rowIndex, "sTranId") != 0) {
                            if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "invRate", "domAmt"))
                                ){
                                subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                                        * subFTInvSetDepoRec.getDouble(rowIndex, "invRate")), getAmtDecimal()));
                            }
                        } else {
                            if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "rate", "domAmt"))
                                ){
                                subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                                        * subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                            }
                        }
                    }
                } else if ("curId".equals(columnName)) {
                    // A new currency takes its rate for the document date, and deposits keep
                    // invRate equal to it.
                    long curId = (long) vce.getNewValue();
                    subFTInvSetDepoRec.setDouble(rowIndex, "rate", getRate(curId));
                    if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        subFTInvSetDepoRec.setValue(rowIndex, "invRate", subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                    }

                    // A free-standing deposit also gets domAmt at the new rate. While its lot is
                    // empty, it gets a lot from generateDepoLot, with sTranId, AIType and
                    // settleAIId as the fields to check.
                    if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType")) && subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0) {
                        subFTInvSetDepoRec.setValue(rowIndex, "domAmt", 
                                MathLib.round(
                                        (subFTInvSetDepoRec.getDouble(rowIndex, "amt") * 
                                                subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()
                                     )
                        );
                        if (subFTInvSetDepoRec.getValueStr(rowIndex, "lot").isEmpty()) {
                            String[] chkFields = {"sTranId", "AIType", "settleAIId"};
                            subFTInvSetDepoRec.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, subFTInvSetDepoRec, null, "lot", chkFields));
                        }
                    }
                    subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", 
                            MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt") * 
                                   subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    // Clearing the currency also clears the lot.
                    if(curId == 0){
                        subFTInvSetDepoRec.setValue(rowIndex, "lot", "");
                    }
                } else if ("rate".equals(columnName)) {
                        // A new rate is copied to invRate for deposits, and free-standing deposits
                        // recompute domAmt. Every row recomputes its current-rate amount and
                        // discount.
                        if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                            subFTInvSetDepoRec.setValue(rowIndex, "invRate", subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                        }
                        if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType")) && subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0) {
                            subFTInvSetDepoRec.setValue(rowIndex, "domAmt", 
                                    MathLib.round(
                                            (subFTInvSetDepoRec.getDouble(rowIndex, "amt") * 
                                                    subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()
                                         )
                            );
                        }
                        subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", 
                                MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt") * 
                                        subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                        subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt", 
                                MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * 
                                        subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                } else if ("eDiscAmt".equals(columnName)) {
                    // A typed discount of 15 at invRate 7.8 and rate 7.75 gives domEDiscAmt 117
                    // and curDomEDiscAmt 116.25.
                    subFTInvSetDepoRec.setValue(rowIndex, "domEDiscAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt")
                            * subFTInvSetDepoRec.getDouble(rowIndex, "invRate")), getAmtDecimal()));
                    subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt")
                            * subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));

                } else if ("sTranId".equals(columnName)) {
                    // A cleared transaction clears the row. A picked one is copied in by settle
                    // type and source type: deposits only for the order types, invoices only for
                    // the listed invoice types.
                    if (subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0) {
                        clearMainFooter(rowIndex);
                    } else {
                        if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                            if (!("--".equals(subFTInvSetDepoRec.getString(rowIndex, "sTranType")))
                                    && (MacUtil.isIn(subFTInvSetDepoRec.getString(rowIndex, "sTranType"),
                                    new String[]{"po", "pdcoreSjob", "prodSpjob"}))) {
                                assign_footer_deposit(myTable, rowIndex, selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
                            }
                        } else if (MacUtil.isIn(subFTInvSetDepoRec.getString(rowIndex, "sTranType"),
                                new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
                            assign_footer_invoice(myTable, rowIndex, selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
                        }
                    }
                } else if ("venInvNo".equals(columnName)) {       
                    if (!ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                        // st_code and st_desc are removed from the lookup result before it is
                        // copied into the row.
                        myTable.deleteField("st_code");
                        myTable.deleteField("st_desc");
                        assign_footer_invoice(myTable, rowIndex, selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
                    }
                } else if ("AIId".equals(columnName)) {
                    long oldCreditorId = subFTInvSetDepoRec.getLong(rowIndex, "settleAIId");
                    // Only a real change clears the row, including its creditors. Then AIId and
                    // settleAIId both take the new id, and AIName takes the language description
                    // of the picked row when it has one.
                    if( subFTInvSetDepoRec.getLong(rowIndex,"AIId") != ConvertLib.toLong(vce.getOldValue()).longValue()){
                        clearMainFooter(rowIndex, true);
                    }
                    subFTInvSetDepoRec.setLong(rowIndex, "AIId", ConvertLib.toLong(vce.getNewValue()));
                    //自动复制字段
                    subFTInvSetDepoRec.setLong(rowIndex, "settleAIId", ConvertLib.toLong(vce.getNewValue()));
                    if(!StringLib.isEmpty(myTable.getString(1, "desc__lang"))) {
                        subFTInvSetDepoRec.setString(rowIndex, "AIName", myTable.getString(1, "desc__lang"));
                    } else {
                        subFTInvSetDepoRec.setString(rowIndex, "AIName", myTable.getString(1, "desc"));
                    }
                    //自动复制字段
                    subFTInvSetDepoRec.setString(rowIndex, "settleAIName", getCreditorName(this.selectedAIType, this.selectedCreditorId));
                }
                // After any settlement edit, a row whose settle creditor has no creditor row yet
                // gets one, so the creditor table lists the creditors the settlements use.
                if ((rowIndex > 0) && subFTInvSetDepoRec.getLong(rowIndex, "AIId") > 0) {      
                    if (!this.isAIExists(subFTInvSetDepoRec.getString(rowIndex, "AIType"), 
                            subFTInvSetDepoRec.getLong(rowIndex, "settleAIId"),
                            subFTInvSetDepoRec.getLong(rowIndex, "settleVirDeptId"))) {
                        this.addCreditorDetails(subFTInvSetDepoRec.getString(rowIndex, "AIType"),
                            subFTInvSetDepoRec.getLong(rowIndex, "settleAIId"),
                            subFTInvSetDepoRec.getString(rowIndex, "settleAIName"), 
                            subFTInvSetDepoRec.getLong(rowIndex, "settleVirDeptId"));
                    }
                }
                 
                // Editing the last row flags the table to add a row after it.
                if (rowIndex == (this.getTableModel("subFTInvSetDepoRec").getRowCount())) {
                    eTable.setTriggerAddRow(true);  
                }
                // Only the selected creditor's totals are refreshed, and a blank creditor row is
                // added when none is left.
                updateCreditorDetails(this.selectedAIType, this.selectedCreditorId, this.selectedCreditorVirDeptId, false, true);
                calRecordCount();
            } else if ("subFTDepoUsed".equals(id)) {
                if ("depoAmt".equals(columnName)) {
                   if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTDepoUsed, rowIndex,
                                                   "depoAmt", "depositRate", "domDepoAmt"))
                                ){
                       // domDepoAmt is depoAmt times the deposit's rate, and curDomDepoAmt is
                       // depoAmt times the current rate. Each is recomputed unless domestic
                       // amounts are editable and the value is within tolerance. For example, 200
                       // at 7.8 and 7.75 gives 1,560 and 1,550.
                       subFTDepoUsed.setValue(rowIndex, "domDepoAmt", MathLib.round((subFTDepoUsed.getDouble(rowIndex, "depoAmt")
                                * subFTDepoUsed.getDouble(rowIndex, "depositRate")), getAmtDecimal()));
                   }
                   if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTDepoUsed, rowIndex,
                                                   "depoAmt", "rate", "curDomDepoAmt"))
                                ){
                                subFTDepoUsed.setValue(rowIndex, "curDomDepoAmt", MathLib.round((subFTDepoUsed.getDouble(rowIndex, "depoAmt")
                                * subFTDepoUsed.getDouble(rowIndex, "rate")), getAmtDecimal()));
                   }
                } else if ("domDepoAmt".equals(columnName)) {
                    if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTDepoUsed, rowIndex,
                                                   "depoAmt", "depositRate", "domDepoAmt"))
                                ){
                    // A typed domDepoAmt sets depoAmt by dividing by the deposit's rate, so 1,560
                    // at 7.8 gives 200.
                    subFTDepoUsed.setValue(rowIndex, "depoAmt", MathLib.round((subFTDepoUsed.getDouble(rowIndex, "domDepoAmt")
                            / subFTDepoUsed.getDouble(rowIndex, "depositRate")), getAmtDecimal()));
                    }
                    if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTDepoUsed, rowIndex,
                                                   "depoAmt", "rate", "curDomDepoAmt"))
                                ){
                    subFTDepoUsed.setValue(rowIndex, "curDomDepoAmt", MathLib.round((subFTDepoUsed.getDouble(rowIndex, "depoAmt")
                            * subFTDepoUsed.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }
                } else if ("curDomDepoAmt".equals(columnName)) {
                    if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTDepoUsed, rowIndex,
                                                   "depoAmt", "rate", "curDomDepoAmt"))
                                ){
                    // A typed curDomDepoAmt sets depoAmt by dividing by the current rate, and
                    // domDepoAmt is then derived from it.
                    subFTDepoUsed.setValue(rowIndex, "depoAmt", MathLib.round((subFTDepoUsed.getDouble(rowIndex, "curDomDepoAmt")
                            / subFTDepoUsed.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }
                    if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTDepoUsed, rowIndex,
                                                   "depoAmt", "depositRate", "domDepoAmt"))
                                ){
                    subFTDepoUsed.setValue(rowIndex, "domDepoAmt", MathLib.round((subFTDepoUsed.getDouble(rowIndex, "depoAmt")
                            * subFTDepoUsed.getDouble(rowIndex, "depositRate")), getAmtDecimal()));
                    }
                } else if ("sTranId".equals(columnName)) {
                    if (subFTDepoUsed.getLong(rowIndex, "sTranId") == 0) {
                        clearDepoFooter(rowIndex);
                    } else {
                        // A picked deposit fills the row for the selected creditor, and a cleared
                        // one empties the row.
                        assign_depoUsedFooter(myTable, rowIndex, selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
                    }
                } else if ("AIId".equals(columnName)) {
                    // Only a real change clears the row. applyAIId then takes the new id, and
                    // applyAIName the selected creditor's name.
                    if( ((subFTDepoUsed.getLong(rowIndex,"AIId")) != ConvertLib.toLong(vce.getOldValue()).longValue()) ){
                            clearDepoFooter(rowIndex);
                    }
                    subFTDepoUsed.setLong(rowIndex, "AIId", ConvertLib.toLong(vce.getNewValue()));
                    if(!StringLib.isEmpty(myTable.getString(1, "desc__lang"))) {
                        subFTDepoUsed.setString(rowIndex, "AIName", myTable.getString(1, "desc__lang"));
                    } else {
                        subFTDepoUsed.setString(rowIndex, "AIName", myTable.getString(1, "desc"));
                    }
                    //自动复制字段
                    subFTDepoUsed.setLong(rowIndex, "applyAIId", ConvertLib.toLong(vce.getNewValue()));
                    subFTDepoUsed.setString(rowIndex, "applyAIName", getCreditorName(this.selectedAIType, this.selectedCreditorId));
                } else if ("rate".equals(columnName)) {
                    if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTDepoUsed, rowIndex,
                                                   "depoAmt", "rate", "curDomDepoAmt"))
                                ){
                    subFTDepoUsed.setValue(rowIndex, "curDomDepoAmt", MathLib.round((subFTDepoUsed.getDouble(rowIndex, "depoAmt")
                            * subFTDepoUsed.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }
                }

                if (rowIndex == (this.getTableModel("subFTDepoUsed").getRowCount())) {
                    eTable.setTriggerAddRow(true); 
                }
                // Deposit edits refresh every creditor row, because isUpdateAll is true, and not
                // only the selected one.
                updateCreditorDetails("", 0, 0, true, true);
            } else if ("multipaycreditor".equals(id)) {
                SqlTable multipaycreditor = getCreditorDetails();
                long curAIId = multipaycreditor.getLong(rowIndex, "AIId");
                String curAITypeName =  multipaycreditor.getString(rowIndex, "AIType");
                long curVirDeptId =  multipaycreditor.getLong(rowIndex, "virDeptId");
                if ("showDetails".equals(columnName)) {
                    // Only one row shows details at a time: the first other row found ticked is
                    // unticked and redrawn. The shown creditor's sub-tables are written back
                    // first. They are then refilled for the newly ticked row, or emptied when the
                    // tick is removed.
                    for (int i = 1; i <= multipaycreditor.size(); i++) {
                        if (i != rowIndex) {
                            if (multipaycreditor.getBoolean(i, "showDetails")) {
                                multipaycreditor.setBoolean(i, "showDetails", false);
                                eTable.fireTableRowUpdate(this.getTableModel("multipaycreditor").getRowId(i));
                                break;
                            }
                        }
                    }
                    updateCurrentUIFooterToDBTable();
                    if (ConvertLib.toBoolean(vce.getNewValue())) {
                        setSelectedRow(rowIndex);
                        refreshUIFooterData(curAITypeName, curAIId, curVirDeptId);
                    } else {
                        setSelectedRow(0);
                        refreshUIFooterData("", 0, 0);
                    }
                } else if ("petAmt".equals(columnName)) {
                    // diffAmt is recomputed from the creditor's totals and sub-tables.
                    multipaycreditor.setDouble(rowIndex, "diffAmt", calCreditorCreditAmt(curAITypeName, curAIId, curVirDeptId));
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                } else if ("AIId".equals(columnName)) {
                    // When a row switches creditor, the old creditor's deposits, footer and dbt
                    // rows are deleted and dbtIndex is reset. This happens only if there was an
                    // old creditor (old AIId != 0). The dbt rows go first: changeIndividualInfo
                    // would move them to the new creditor.
                    if (ConvertLib.toLong(vce.getOldValue())!=0){
                        deleteDBDbt(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId);
                    }
                    changeIndividualInfo(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId, 
                            curAITypeName, ConvertLib.toLong(vce.getNewValue()), curVirDeptId);                    
                    // Opens this row, which now holds the new creditor, after writing back the
                    // previously selected one.
                    changeShowDetails(selectedRow, rowIndex);
                    if (ConvertLib.toLong(vce.getOldValue())!=0){
                        deleteDBDepo(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId);
                        deleteDBMainFooter(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId);
                        refreshUIFooterData("", 0, 0);
                        clearCreditorDetailsOtherFields(rowIndex);
                        getCreditorDetails().setValue(rowIndex, "dbtIndex", 0);
                    }
                    // With no new creditor the name is cleared.
                    if (ConvertLib.toLong(vce.getNewValue())==0) {
                        multipaycreditor.setString(rowIndex, "AIName", "");
                    }
                    sTranType = "";
                    creditorType = curAITypeName;
                    boolean loadGroupCo = multipaycreditor.getBoolean(rowIndex, "loadGroupCo");
                    // The lookup may return several creditors. Each distinct id is handled in
                    // turn, the first in this row and the others in rows added below it.
                    SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(myTable, new String[]{"id"});
                    // Duplicate picks are dropped without a message during this bulk load; the
                    // flag is set back on at the end.
                    this.setVariable("needShowDuplicated", false);
                    if(aiDistinctTable!=null && aiDistinctTable.size()>0){  
                        if(this.subFTInvSetDepoRec != null){
                            for(int i = 1; i<= aiDistinctTable.size(); i++){
                                creditorId= aiDistinctTable.getLong(i, "id");
                                // creditorId is set before the load because the load_ methods read
                                // it.
                                SqlTable outStandDeposit = load_OSInvoiceAndDeposit(loadGroupCo);
                                checkDuplicated(getMainFooter(), subFTInvSetDepoRec, outStandDeposit, null, rowIndex);
                                // A row with no department takes the department of the first
                                // loaded item.
                                if( (outStandDeposit != null && outStandDeposit.size()>0) && curVirDeptId == 0 &&
                                        outStandDeposit.isFieldExist("virDeptId")){
                                    curVirDeptId = outStandDeposit.getLong(1, "virDeptId");
                                }              
                                boolean isCreditorExists = false;
                                if(i == 1){
                                    // For the first id the search skips this row, which already
                                    // holds the new AIId. If another row has the same key, this
                                    // row's AIId is cleared when it has a department, and nothing
                                    // is loaded.
                                    for(int creditorTableCounter = 1; creditorTableCounter<= multipaycreditor.size(); creditorTableCounter++){
                                        if((creditorTableCounter != rowIndex) && multipaycreditor.getLong(creditorTableCounter, "AIId") == creditorId
                                            && multipaycreditor.getString(creditorTableCounter, "AIType").equals(creditorType)
                                            && multipaycreditor.getLong(creditorTableCounter, "virDeptId") == curVirDeptId){
                                            if(multipaycreditor.getLong(rowIndex, "virDeptId") != 0){
                                                multipaycreditor.setValue(rowIndex, "AIId", 0L);
                                            }
                                            isCreditorExists = true;
                                            break;
                                        }
                                    }
                                }else{
                                    // Later ids check the whole creditor table instead.
                                    if(this.isAIExists(creditorType, creditorId, curVirDeptId)){
                                        isCreditorExists = true;
                                    }
                                }
                                if(!isCreditorExists){
                                    if(i != 1){
                                        // If the table refuses to add a row, that creditor is
                                        // skipped.
                                        boolean flag = this.getTableModel("multipaycreditor").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                        if(!flag){
                                            continue;
                                        }
                                        rowIndex = eTable.getNewIndex();
                                    }
                                    multipaycreditor.setValue(rowIndex, "AIId", creditorId);                              
                                    multipaycreditor.setValue(rowIndex, "AIName", getCreditorName(creditorType, creditorId));
                                    multipaycreditor.setValue(rowIndex, "AIType", creditorType);
                                    multipaycreditor.setValue(rowIndex, "virDeptId",curVirDeptId);
                                    multipaycreditor.setValue(rowIndex, "loadGroupCo",loadGroupCo);
                                    // the vendor's first bank account, as the single payment takes it
                                    List<FormatCond> bankConds = ListLib.newList();
                                    bankConds.add(ErpQueryUtil.simpleCond("hId", "=", creditorId + ""));
                                    bankConds.add(ErpQueryUtil.simpleCond("itemNo = 1"));
                                    SqlTable bank = ErpQueryUtil.searchWsData("venbank", null, bankConds);
                                    if (bank != null && bank.size() > 0) {
                                        multipaycreditor.setValue(rowIndex, "bkopNoId", bank.getLong(1, "id"));
                                        multipaycreditor.setValue(rowIndex, "bkopAc", bank.getString(1, "bkopAc"));
                                    }
                                    // Deposit applications already credited to this creditor and
                                    // type get its department.
                                    for (int d = 1; d <= this.subFTDepoUsed.size(); d++) {
                                        if (this.subFTDepoUsed.getLong(d, "applyAIId") == creditorId
                                                && creditorType.equals(this.subFTDepoUsed.getString(d, "AIType"))) {
                                            this.subFTDepoUsed.setValue(d, "applyVirDeptId", curVirDeptId);
                                        }
                                    }
                                    this.setSelectedCreditorVirDeptId(curVirDeptId);
                                    // Each item is copied into a one-row table and placed by
                                    // settleType. selectedCreditorVirDeptId was just set, so the
                                    // assign methods write into the sub-table when this creditor
                                    // is the shown one and into multipayt otherwise.
                                    if((outStandDeposit != null && outStandDeposit.size()>0)){
                                        for(int j = 1; j <= outStandDeposit.size(); j++){
                                            String settleType = outStandDeposit.getString(j, "settleType");
                                            SqlTable copiedRow = SqlTableLib.copyRow(j, outStandDeposit);
                                            if("invoice".equals(settleType)){
                                                assign_footer_invoice(copiedRow,  creditorType, creditorId, curVirDeptId);
                                            }else if("deposit".equals(settleType)){
                                                assign_footer_deposit(copiedRow, creditorType, creditorId, curVirDeptId);
                                            }
                                        }
                                        // When the shown creditor was filled, a blank row is added
                                        // for the next entry.
                                        if(this.getSelectedCreditorId() == creditorId){
                                            EditTable depoRecETable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                                            this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(depoRecETable, TableAction.ActionType.addRow);    
                                        }
                                    }
                                }
                            }
                        }                        
                        MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                    }
                    // The shown creditor ends with a blank row in each sub-table.
                    if(this.getSelectedCreditorId() == creditorId){
                        if (this.getLastBlankRowIndex(subFTInvSetDepoRec, "AIId") <= 0) {
                        EditTable depoRecETable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                        this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(depoRecETable, TableAction.ActionType.addRow);
                        MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                        }
                        if (this.getLastBlankRowIndex(subFTDepoUsed, "AIId") <= 0) {
                        EditTable depoUsedETable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
                        this.getTableModel("subFTDepoUsed").triggerTableEvent(depoUsedETable, TableAction.ActionType.addRow);
                        MacWebUtil.reloadEditTable("subFTDepoUsed");
                        }
                    }                   
                    this.setVariable("needShowDuplicated", true);        
                } else if ("AIType".equals(columnName)) {
                    // changeIndividualInfo moves the dbt lines to the new type. The old key's
                    // deposits, settlements and remaining lines are then removed, and the row is
                    // reset to no creditor, zero payId and no group loading.
                    changeIndividualInfo(ConvertLib.toString(vce.getOldValue()), curAIId, curVirDeptId, 
                            ConvertLib.toString(vce.getNewValue()),  curAIId, curVirDeptId);         
                    changeShowDetails(selectedRow, rowIndex);
                    String oldAIType =  ConvertLib.toString(vce.getOldValue());
                    long aiId =  getCreditorDetails().getLong(rowIndex, "AIId");
                    long virDeptId =  getCreditorDetails().getLong(rowIndex, "virDeptId");
                    deleteDBDepo(oldAIType, aiId, virDeptId);
                    deleteDBMainFooter(oldAIType, aiId, virDeptId);
                    refreshUIFooterData("", 0, 0);
                    clearCreditorDetailsOtherFields(rowIndex);
                    deleteDBDbt(oldAIType, aiId, virDeptId);
                    getCreditorDetails().setValue(rowIndex, "dbtIndex", 0);
                    getCreditorDetails().setValue(rowIndex, "AIId", 0);
                    getCreditorDetails().setValue(rowIndex, "AIName", "");
                    getCreditorDetails().setValue(rowIndex, "virDeptId", 0L);
                    getCreditorDetails().setValue(rowIndex, "payId", 0);
                    getCreditorDetails().setValue(rowIndex, "loadGroupCo", false);
                } else if ("loadGroupCo".equals(columnName)) {
                    // Turning group loading off removes rows of the same AI type whose AIId
                    // differs from the row's creditor. They are removed from the sub-tables if
                    // this row is shown, and from the entity footers otherwise. With creditor 10,
                    // rows of creditor 10 stay.
                    if(!ConvertLib.toBoolean(vce.getNewValue())){
                        SqlTable settleFooter;
                        SqlTable depoInfoFooter;
                        if(selectedRow == rowIndex){
                            settleFooter = this.subFTInvSetDepoRec;
                            depoInfoFooter = this.subFTDepoUsed;
                            MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                            MacWebUtil.reloadEditTable("subFTDepoUsed");
                        }else{
                            settleFooter = this.getMainFooter();
                            depoInfoFooter = this.getDepo();
                        }                       
                        // drop rows of the same AI type that belong to another AI
                        if(settleFooter != null && settleFooter.size()>0){
                            ITableDelete settleFooterDelete = new TableDeleteAdapter(settleFooter) {
                            @Override
                            public boolean condition() {
                                return  settleFooter.getLong(this.srcRow, "AIId") != curAIId &&
                                    settleFooter.getString(this.srcRow, "AIType").equals(curAITypeName);
                            }
                         };
                         settleFooterDelete.action();
                        }
                        if(depoInfoFooter != null && depoInfoFooter.size()>0){
                            ITableDelete depoInfoDelete = new TableDeleteAdapter(depoInfoFooter) {
                            @Override
                            public boolean condition() {
                                return  depoInfoFooter.getLong(this.srcRow, "AIId") != curAIId &&
                                    depoInfoFooter.getString(this.srcRow, "AIType").equals(curAITypeName);
                            }
                         };
                         depoInfoDelete.action();
                        }
                    }
                } else if ("virDeptId".equals(columnName)) {
                    // A department change moves the dbt lines to the new key and reopens the row.
                    // The shown sub-tables are then emptied wherever the department switches
                    // filter source ids or deposits.
                    changeIndividualInfo(curAITypeName, curAIId, ConvertLib.toLong(vce.getOldValue()), 
                            curAITypeName, curAIId, ConvertLib.toLong(vce.getNewValue()));                    
                    changeShowDetails(selectedRow, rowIndex);
                    setSelectedCreditorVirDeptId(ConvertLib.toLong(vce.getNewValue()));
                    if (VirDeptUtil.enableVirDept(this.getBeId()) && (FinanceUtil.useVirDeptSourceId(this.getBeId()))) {
                        clearCurSettlementFooter();
                    }
                    if (VirDeptUtil.enableVirDept(this.getBeId()) && (FinanceUtil.useVirDeptDepo(this.getBeId()))) {
                        clearCurDepoUseFooter();
                    }
                } else if ("curId".equals(columnName)) {
                    // A new currency takes its rate and recomputes the amount on the c_d side. For
                    // example, amt 100 at rate 7.8 with c_d 1 gives crAmt 780.
                    SqlTable dcurList = eTable.getLookupResult();
                    if (dcurList != null && dcurList.size() > 0) {
                        long curId = (long) vce.getNewValue();
                        double rate = getRate(curId);
                        multipaycreditor.setDouble(rowIndex, "rate", rate);
                        if(multipaycreditor.getInteger(rowIndex, "c_d") == 1){
                            multipaycreditor.setValue(rowIndex, "crAmt", MathLib.round((multipaycreditor.getDouble(rowIndex, "amt") * multipaycreditor.getDouble(rowIndex, "rate")), getAmtDecimal()));
                        }else if(multipaycreditor.getInteger(rowIndex, "c_d") == -1){
                            multipaycreditor.setValue(rowIndex, "drAmt", MathLib.round((multipaycreditor.getDouble(rowIndex, "amt") * multipaycreditor.getDouble(rowIndex, "rate")), getAmtDecimal()));
                        }
                    }
                } else if ("rate".equals(columnName)) {
                    if(multipaycreditor.getInteger(rowIndex, "c_d") == 1){
                        multipaycreditor.setValue(rowIndex, "crAmt", MathLib.round((multipaycreditor.getDouble(rowIndex, "amt") * multipaycreditor.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }else if(multipaycreditor.getInteger(rowIndex, "c_d") == -1){
                        multipaycreditor.setValue(rowIndex, "drAmt", MathLib.round((multipaycreditor.getDouble(rowIndex, "amt") * multipaycreditor.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }
                } else if ("amt".equals(columnName)) {
                    // The side not given by c_d is zeroed. Any c_d other than 1 counts as debit
                    // here.
                    String crDrField = "crAmt";
                    if(multipaycreditor.getInteger(rowIndex, "c_d") == 1){
                        multipaycreditor.setValue(rowIndex, "drAmt", 0);
                    }else{
                        crDrField = "drAmt";
                        multipaycreditor.setValue(rowIndex, "crAmt", 0);
                    }
                    multipaycreditor.setValue(rowIndex, crDrField, MathLib.round((multipaycreditor.getDouble(rowIndex, "amt") * multipaycreditor.getDouble(rowIndex, "rate")), getAmtDecimal()));
                } else if (eTable.getCellColumnName().equals("drAmt")) {
                    // A typed debit makes the line a debit, with c_d -1 and crAmt 0. amt is
                    // derived as drAmt divided by rate, then runUdfUpdate runs for amt.
                    multipaycreditor.setValue(rowIndex, "crAmt", 0);
                    multipaycreditor.setValue(rowIndex, "c_d", -1);
                    if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId()) 
                                && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), multipaycreditor, rowIndex,
                                                "amt", "rate", "c_d", "crAmt", "drAmt"))){
                        multipaycreditor.setValue(rowIndex, "amt", MathLib.round((multipaycreditor.getDouble(rowIndex, "drAmt") / multipaycreditor.getDouble(rowIndex, "rate")), getAmtDecimal()));
                        MacWebUtil.runUdfUpdate(eTable, "amt", this.getModuleController());
                    }

                } else if (eTable.getCellColumnName().equals("crAmt")) {
                    // Credit side, the mirror of the debit branch above.
                    multipaycreditor.setValue(rowIndex, "drAmt", 0);
                    multipaycreditor.setValue(rowIndex, "c_d", 1);
                    if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), multipaycreditor, rowIndex,
                                                "amt", "rate", "c_d", "crAmt", "drAmt"))){
                        multipaycreditor.setValue(rowIndex, "amt", MathLib.round((multipaycreditor.getDouble(rowIndex, "crAmt") / multipaycreditor.getDouble(rowIndex, "rate")), getAmtDecimal()));
                        MacWebUtil.runUdfUpdate(eTable, "amt", this.getModuleController());
                    }

                } else if ("bkopNoId".equals(columnName)) {
                    // The bank account number follows the picked bank account.
                    SqlTable bankInfo = ErpQueryUtil.searchData("venbank",  ((long)vce.getNewValue()));
                    if (bankInfo != null && bankInfo.size() > 0) {
                        multipaycreditor.setValue(rowIndex, "bkopAc", bankInfo.getValue(1, "bkopAc"));
                    }
                } else if ("slmId".equals(columnName)) {
                    SqlTable slmInfo = eTable.getLookupResult();
                    if (slmInfo != null && slmInfo.size() > 0) {
                        multipaycreditor.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
                    } else {
                        multipaycreditor.setValue(rowIndex, "slmDesc", "");
                    }
                } else if ("accId".equals(columnName)) {
                    // getAccountList fills the account fields. A row with no amount yet, but with
                    // a currency and a positive rate, is then given the amount autoSettleBottomUp
                    // derives from the creditor's difference.
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {
                        MacBeanUtil.getAccountList(getTableModel("multipaycreditor"),multipaycreditor,"multipaycreditor",accInfo,
                                eTable,rowIndex,"accId","accDesc",this.getBeId(),this.getMainData().getValueStr(1, "tDate"));
                        if(multipaycreditor.getDouble(rowIndex, "amt")==0 &&
                                multipaycreditor.getLong(rowIndex, "curId") > 0 &&
                                multipaycreditor.getDouble(rowIndex, "rate") > 0){
                            multipaycreditor.setValue(rowIndex, "amt",0);
                            multipaycreditor.setValue(rowIndex, "drAmt",0);
                            multipaycreditor.setValue(rowIndex, "crAmt",0);
                            autoSettleBottomUp(rowIndex);
                        }
                    }else
                    {
                       // No account: its caption, settlement method and fixed-currency flag are
                       // cleared.
                       multipaycreditor.setValue(rowIndex, "aDesc", "");
                       multipaycreditor.setValue(rowIndex,"slmId",0l);
                       multipaycreditor.setValue(rowIndex,"slmDesc","");
                       multipaycreditor.setValue(rowIndex,"isFixedCur",false);
                    }
                } else if ("accDesc".equals(columnName)) {
                    // Shortcuts: .. copies the previous row's value, except on the first row, and
                    // // copies the first row's value. The account id is then resolved from the
                    // text.
                    multipaycreditor.setValue(rowIndex, "accDesc", vce.getNewValue());
                    if(vce.getNewValue().equals("..")){
                        if(rowIndex > 1){
                           multipaycreditor.setValue(rowIndex, "accDesc", multipaycreditor.getValue(rowIndex-1, "accDesc")); 
                        }
                    }else if(vce.getNewValue().equals("//")){
                        multipaycreditor.setValue(rowIndex, "accDesc", multipaycreditor.getValue(1, "accDesc")); 
                    }
                    MacBeanUtil.loadAccIdFromBjm(multipaycreditor, "multipaycreditor", rowIndex, "accId", "accDesc", this.getCoaSetId(), null, this.getBeId());
                } else if ("calculate".equals(columnName)) {
                    // Ticking calculate, with a currency and a positive rate, zeroes the amounts
                    // and lets autoSettleBottomUp derive them.
                    if(ConvertLib.toBoolean(vce.getNewValue()) && multipaycreditor.getLong(rowIndex, "curId") > 0 && 
                        multipaycreditor.getDouble(rowIndex, "rate") > 0){
                        multipaycreditor.setValue(rowIndex, "amt",0);
                        multipaycreditor.setValue(rowIndex, "drAmt",0);
                        multipaycreditor.setValue(rowIndex, "crAmt",0);
                        autoSettleBottomUp(rowIndex);
                    }
                }

                // A change to a bank-line column or to the creditor key is pushed into the dbt
                // line by updateDbt, which adds a line if the row has none.
                if (columnName != null && (dbtFields.contains(columnName) ||
                 isIn(columnName, new String[]{"AIId", "AIType", "virDeptId"}))) {
                    
                    updateDbt(rowIndex);
                }
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
            }
        }
    }

  /**
   * Decides for each cell whether it may be edited. Cases not decided here fall to the parent's
   * rule.
   */
  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if ("subFTInvSetDepoRec".equals(tableName)) {
      // AI code cells are editable on deposit rows and locked on invoice rows, which take their
      // codes from the invoice in assign_footer_invoice.
      if (columnName.matches("AI\\d+$")) {
        if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType")))
          return true;
        else if ("invoice".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
          return false;
        }
      }else {
        // deposit rows flagged as referenced are locked
        if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))
            && subFTInvSetDepoRec.getBoolean(rowIndex, "isRef")) {
          return false;
        }
      }
      // The currency can be chosen only for a deposit with no source type, and the rate is locked
      // for the domestic currency.
      if (isIn(columnName, new String[]{"curId"})) {
        return "deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))
            && "".equals(subFTInvSetDepoRec.getString(rowIndex, "sTranType"));
      }else if(isIn(columnName, new String[]{"rate"})) {
        return subFTInvSetDepoRec.getLong(rowIndex, "curId") != getDomCurId();
      }
      if (isIn(columnName, new String[]{"eDiscAmtMax","eDiscAmtUsed","eDiscAmtAvail","eDiscAmt","domEDiscAmt"})) {
        if("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType")))
          return false;
        if(isIn(columnName, new String[]{"eDiscAmt"})) {
          // The discount amount is editable only while cpDate is on or after the document date,
          // the same test reCalEarlyDiscountAmt uses.
          return subFTInvSetDepoRec.getValue(rowIndex, "cpDate") != null &&
              ((Date)subFTInvSetDepoRec.getValue(rowIndex, "cpDate")).compareTo((Date)getMainData().getValue(1, "tDate")) >= 0;
        }
      }else if("sTranId".equals(columnName)) {
          // A transaction needs the parent's approval, a selected creditor and a source type.
          // Deposits also need type ven and a registered app under the id the call names.
          boolean isContinue = super.footerCellEditable(tableName, rowIndex, columnName);
          if (!isContinue) {
            return false;
          }
          if (selectedCreditorId <= 0) {
            return false;
          }
          if(!"deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
            if("".equals(subFTInvSetDepoRec.getString(rowIndex, "sTranType")))
              return false;
            return true;
          } else {
            if("".equals(subFTInvSetDepoRec.getString(rowIndex, "sTranType")))
              return false;
            return "ven".equals(subFTInvSetDepoRec.getString(rowIndex, "AIType")) && AppManager.getApp("ce01_trdg") != null;
          }
      }else if ("AIId".equals(columnName)) {
          if (getSelectedCreditorId() > 0)
            return true;
          else
            return false;
      } else if ("sTranType".equals(columnName)) {
        if (selectedCreditorId <= 0)
          return false;
      }else if("venInvNo".equals(columnName)) {
        return !"deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"));
      }
    } else if ("subFTDepoUsed".equals(tableName)) {
      if (isIn(columnName, new String[]{"rate"})) {
        return subFTDepoUsed.getLong(rowIndex, "curId") != getDomCurId();
      } else if ("domDepoAmt".equals(columnName)) {
        // domDepoAmt is editable only when the entity allows editing domestic amounts.
        return FinanceUtil.isAllowEditDomAmt(getBeId());
      }
    } else if ("multipaycreditor".equals(tableName)) {
      // Group loading is offered only when MacUtil.isEnabledGroupCo is true for the entity. The
      // currency is locked for fixed-currency accounts, and a settlement method needs an account
      // first.
      SqlTable multipaycreditor = this.getCreditorDetails();
      if ("loadGroupCo".equals(columnName)) {
        return MacUtil.isEnabledGroupCo(getBeId());
      }
      if ("rate".equals(columnName)) {
        return multipaycreditor.getLong(rowIndex, "curId") != MacUtil.getDomCurId(getBeId());
      }
      if ("curId".equals(columnName)) {
        return !multipaycreditor.getBoolean(rowIndex, "isFixedCur");
      }
      if ("slmId".equals(columnName)) {
        return multipaycreditor.getLong(rowIndex, "accId") != 0L;
      }
    }
    return super.footerCellEditable(tableName, rowIndex, columnName);
  }

  @Override
  public String getFooterCellStyleClass(String tableName, int rowIndex, String columnName) {
    return super.getFooterCellStyleClass(tableName, rowIndex, columnName);
  }

  /**
   * Deleting a creditor row first removes its deposits, settlements and dbt lines. It also empties
   * the sub-tables when it was the shown row.
   */
  @Override
  public boolean beforeFooterDelete(String tableName, int rowIndex) {
    if (tableName.equals("multipaycreditor")) {
      SqlTable multipaycreditor = this.getCreditorDetails();
      long aiId = multipaycreditor.getLong(rowIndex, "AIId");
      String aiType = multipaycreditor.getString(rowIndex, "AIType");
      long virDeptId = multipaycreditor.getLong(rowIndex, "virDeptId");
      this.deleteDBDepo(aiType, aiId, virDeptId);
      this.deleteDBMainFooter(aiType, aiId, virDeptId);
      this.deleteDBDbt(aiType, aiId, virDeptId);
      if (this.getSelectedRow() == rowIndex) {
        this.setSelectedRow(0);
        this.refreshUIFooterData("", 0, 0);
      }
      MacWebUtil.reloadEditTable("subFTDepoUsed");
      MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
    }
    return super.beforeFooterDelete(tableName, rowIndex);
  }

  @Override
  public void afterFooterDelete(String tableName) {
    // Sub-table deletions change the creditor totals, so all of them are recomputed. The record
    // count is recomputed after any delete.
    super.afterFooterDelete(tableName);
    if ("subFTInvSetDepoRec".equals(tableName) || "subFTDepoUsed".equals(tableName)) {
      this.updateAllCreditorDetails();
      MacWebUtil.reloadEditTable("multipaycreditor");
    }
    calSummaryFields();
  }

  /**
   * Builds each caption from a message text and the domestic symbol. With symbol $, the deposit
   * caption is the utilised amount text followed by ($).
   */
  public void updateLabel() {
    final String sym = getDomSym();
    setDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ")");
    setCurDepoAmtLabel(
        CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
    setFooterAmtLabel(CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ")");
    setFooterCurDomAmtLabel(
        CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
    setFooterDomEdiscAmtLabel(CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ")");
    setFooterCurDomEdiscAmtLabel(
        CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");

  }

  /**
   * Queries the domestic currency's symbol from the web service on each call. The result is empty
   * when no domestic currency is set or none is found.
   */
  public String getDomSym() {
    String curSym = "";
    if (getDomCurId() != 0) {
      SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
      if (cur != null && cur.size() > 0)
        curSym = cur.getValueStr(1, "sym");
    }
    return curSym;
  }

  /**
   * True when a row of the settlement or deposit-application sub-table is dated after the document
   * date. It then asks the dateChange question, which is answered in dialogCallback.
   */
  private boolean isDateInvalid() {
    boolean isInvalid = false;
    Date tDate = (Date) getMainData().getValue(1, "tDate");
    long aiId = this.getSelectedCreditorId();
    if (aiId > 0) {
      for (int i = 1; i <= subFTInvSetDepoRec.size(); i++) {
        if (subFTInvSetDepoRec.getValue(i, "invDate") != null
            && tDate.compareTo((Date) subFTInvSetDepoRec.getValue(i, "invDate")) < 0) {
          isInvalid = true;
          break;
        }
      }
    }
    for (int i = 1; i <= subFTInvSetDepoRec.size(); i++) {
      if (subFTInvSetDepoRec.getValue(i, "invDate") != null
          && tDate.compareTo((Date) subFTInvSetDepoRec.getValue(i, "invDate")) < 0) {
        isInvalid = true;
        break;
      }
    }
    for (int i = 1; i <= subFTDepoUsed.size()
        && !isInvalid; i++) {
      if (subFTDepoUsed.getValue(i, "invDate") != null
          && tDate.compareTo((Date) subFTDepoUsed.getValue(i, "invDate")) < 0) {
        isInvalid = true;
        break;
      }
    }
    if (isInvalid) {
      WebUtil.askif("dateChange",
          CawGlobal.getMess("ce01_core.clearIncorrectDateData") + " <br>"
              + CawGlobal.getMess("ce01_core.wannerContinue"),
          null);
    }
    return isInvalid;
  }

  /**
   * Applies a new document date. Rates are refreshed, and early discounts are zeroed on rows whose
   * cpDate is before the date, in both multipayt and the settlement sub-table. Creditor totals are
   * then refreshed without adding a blank row.
   */
  private void assign_date() {
    setRateField();
    final SqlTable multipayt = getMainFooter();
    for (int i = 1; i <= multipayt.size(); i++) {
      if (multipayt.getValue(i, "cpDate") != null && ((Date) multipayt.getValue(i, "cpDate"))
          .compareTo((Date) getMainData().getValue(1, "tDate")) < 0) {
        multipayt.setValue(i, "eDiscAmt", 0);
        multipayt.setValue(i, "domEDiscAmt", 0);
        multipayt.setValue(i, "curDomEDiscAmt", 0);
      }
    }

    for (int i = 1; i <= subFTInvSetDepoRec.size(); i++) {
      if (subFTInvSetDepoRec.getValue(i, "cpDate") != null && ((Date) subFTInvSetDepoRec.getValue(i, "cpDate"))
          .compareTo((Date) getMainData().getValue(1, "tDate")) < 0) {
        subFTInvSetDepoRec.setValue(i, "eDiscAmt", 0);
        subFTInvSetDepoRec.setValue(i, "domEDiscAmt", 0);
        subFTInvSetDepoRec.setValue(i, "curDomEDiscAmt", 0);
      }
    }
    this.updateCreditorDetails("", 0, 0, true, false);

    MacWebUtil.reloadEditTable("multipayt");
  }

  @Override
  public void assign_cur() {
    this.setRateField();
    this.setCurSym();
    updateSummaryUI();
  }

  /**
   * Signed difference of one creditor, from its dbt totals, settlements and deposits. ttlCrAmt
   * 5,000, ttlDrAmt 200, invoices settled 4,000, discount 80, deposits settled 500 and deposits
   * applied 300 give 680. Rows come from the sub-tables for the shown creditor. The creditor row
   * is matched on AIType and AIId only, the first match is used, and 0 is returned when there is
   * none.
   */
  public double calCreditorCreditAmt(String aiTypeName, long AIId, long virDeptId) {
    SqlTable multipaycreditor = this.getCreditorDetails();
    SqlTable multipaytCalTable = new SqlTable();
    SqlTable depoUsedCalTable = new SqlTable();
    double ttlCurDomSetAmt = 0;
    double ttlCurDomDepoUsedAmt = 0;
    double ttlCurDomDepoReceivedAmt = 0;

    if (selectedAIType.equals(aiTypeName) && selectedCreditorId == AIId
        && selectedCreditorVirDeptId == virDeptId) {
      multipaytCalTable = subFTInvSetDepoRec;
      depoUsedCalTable = subFTDepoUsed;
    }else {
      multipaytCalTable = getMainFooter();
      depoUsedCalTable = getDepo();
    }
    if (multipaytCalTable != null && multipaytCalTable.size() > 0) {
      for (int i = 1; i <= multipaytCalTable.size(); i++) {
        if (multipaytCalTable.getString(i, "AIType").equals(aiTypeName)
            && multipaytCalTable.getLong(i, "settleAIId") == AIId && multipaytCalTable.getLong(i, "settleVirDeptId") == virDeptId) {
          if (multipaytCalTable.getString(i, "settleType").equals("invoice"))
            ttlCurDomSetAmt += multipaytCalTable.getDouble(i, "curDomAmt");
          if (multipaytCalTable.getString(i, "settleType").equals("deposit"))
            ttlCurDomDepoReceivedAmt += multipaytCalTable.getDouble(i, "curDomAmt");
        }
      }
    }
    if (depoUsedCalTable != null && depoUsedCalTable.size() > 0) {
      for (int i = 1; i <= depoUsedCalTable.size(); i++) {
        if (depoUsedCalTable.getString(i, "AIType").equals(aiTypeName) && depoUsedCalTable.getLong(i, "applyAIId") == AIId
            && depoUsedCalTable.getLong(i, "applyVirDeptId") == virDeptId)
          ttlCurDomDepoUsedAmt += depoUsedCalTable.getDouble(i, "curDomDepoAmt");
      }
    }
    double creditAmt = 0;
    for (int i = 1; i <= multipaycreditor.size(); i++) {
      if (multipaycreditor.getLong(i, "AIId") == AIId
          && multipaycreditor.getString(i, "AIType").equals(aiTypeName)) {
        creditAmt = multipaycreditor.getDouble(i, "ttlCrAmt") - multipaycreditor.getDouble(i, "ttlDrAmt")
            - ttlCurDomSetAmt + multipaycreditor.getDouble(i, "ttlEDiscAmt") - ttlCurDomDepoReceivedAmt + ttlCurDomDepoUsedAmt;
        break;
      }
    }
    return creditAmt;
  }

  /**
   * Counts the ticked settle rows in multipayt into recCount, which is kept as a double.
   */
  public void calRecordCount() {
    final SqlTable multipayt = getMainFooter();
    double recCount = 0;
    for (int i = 1; i <= multipayt.size(); i++) {
      if (multipayt.getBoolean(i, "settle")) {
        recCount += 1;
      }
    }
    setVariable("recCount", recCount);
    this.updateSummaryUI();
  }

  /**
   * Sum of curDomAmt over the creditor's invoice settlements, read from the sub-table when it is
   * the shown creditor.
   */
  public double calCreditorSettledAmt(String AIType, long AIId, long virDeptId) {
    SqlTable multipayt = new SqlTable();
    if (AIType.equals(selectedAIType) && AIId == selectedCreditorId && virDeptId == selectedCreditorVirDeptId)
      multipayt = subFTInvSetDepoRec;
    else
      multipayt = getMainFooter();
    double ttlDomSettledAmt = 0;
    for (int i = 1; i <= multipayt.size(); i++) {
      if ("invoice".equals(multipayt.getString(i, "settleType"))
          && multipayt.getLong(i, "settleAIId") == AIId 
          && multipayt.getString(i, "AIType").equals(AIType)
          && multipayt.getLong(i, "settleVirDeptId") == virDeptId)
        ttlDomSettledAmt += multipayt.getDouble(i, "curDomAmt");
    }
    return ttlDomSettledAmt;
  }

  /**
   * Same sum over the creditor's deposit settlements.
   */
  public double calCreditorReceivedAmt(String AIType, long AIId, long virDeptId) {
    SqlTable multipayt = new SqlTable();
    if (AIType.equals(selectedAIType) && AIId == selectedCreditorId && virDeptId == selectedCreditorVirDeptId)
      multipayt = subFTInvSetDepoRec;
    else
      multipayt = getMainFooter();
    double ttlDomReceivedAmt = 0;
    for (int i = 1; i <= multipayt.size(); i++) {
      if ("deposit".equals(multipayt.getString(i, "settleType"))
          && multipayt.getLong(i, "settleAIId") == AIId
          && multipayt.getString(i, "AIType").equals(AIType)
          && multipayt.getLong(i, "settleVirDeptId") == virDeptId)
        ttlDomReceivedAmt += multipayt.getDouble(i, "curDomAmt");
    }
    return ttlDomReceivedAmt;
  }

  /**
   * Sum of curDomEDiscAmt over the creditor's invoice settlements.
   */
  public double calCreditorEDiscAmt(String AIType, long AIId, long virDeptId) {
    SqlTable multipayt = new SqlTable();
    if (AIType.equals(selectedAIType) && AIId == selectedCreditorId && virDeptId == selectedCreditorVirDeptId)
      multipayt = subFTInvSetDepoRec;
    else
      multipayt = getMainFooter();
    double ttlDomEDiscAmt = 0;
    for (int i = 1; i <= multipayt.size(); i++) {
      if ("invoice".equals(multipayt.getString(i, "settleType"))
          && multipayt.getLong(i, "settleAIId") == AIId
          && multipayt.getString(i, "AIType").equals(AIType)
          && multipayt.getLong(i, "settleVirDeptId") == virDeptId)
        ttlDomEDiscAmt += multipayt.getDouble(i, "curDomEDiscAmt");
    }
    return ttlDomEDiscAmt;
  }

  /**
   * Sum of curDomDepoAmt over the creditor's applications that have a transaction.
   */
  public double calCreditorDepoAppliedAmt(String AIType, long AIId, long virDeptId) {
    double ttlDomDepoAppliedAmt = 0;
    SqlTable depoFooter = new SqlTable();
    if (AIType.equals(selectedAIType) && AIId == selectedCreditorId && virDeptId == selectedCreditorVirDeptId)
      depoFooter = subFTDepoUsed;
    else
      depoFooter = getDepo();
    for (int i = 1; i <= depoFooter.size(); i++) {
      if (depoFooter.getLong(i, "sTranId") != 0L && depoFooter.getLong(i, "applyAIId") == AIId
          && depoFooter.getString(i, "AIType").equals(AIType)
          && depoFooter.getLong(i, "applyVirDeptId") == virDeptId)
        ttlDomDepoAppliedAmt += depoFooter.getDouble(i, "curDomDepoAmt");
    }
    return ttlDomDepoAppliedAmt;
  }

  /**
   * Total over all dbt lines, whatever their creditor.
   */
  public double calCreditorDetailsAmt(String direction) {
    return calDbtAmt(direction, "", 0, 0, true);
  }

  public double calDbtAmt(String direction, String AIType, long AIId, long virDeptId) {
    return calDbtAmt(direction, AIType, AIId, virDeptId, false);
  }

  /**
   * Sums domAmt of dbt lines on one side. debit takes c_d -1 lines, and any other direction takes
   * c_d 1 lines, so a line with c_d 0 counts on neither. For example, a credit line of 780 and a
   * debit line of 50 give 780 for credit and 50 for debit.
   */
  public double calDbtAmt(String direction, String AIType, long AIId, long virDeptId, boolean isCalAll) {
    double ttlDomAmt = 0;

    SqlTable multipaydbt = this.getDbt();
    for (int i = 1; i <= multipaydbt.size(); i++) {
      if ((isCalAll) || (multipaydbt.getLong(i, "AIId") == AIId && multipaydbt.getString(i, "AIType").equals(AIType)
          && multipaydbt.getLong(i, "virDeptId") == virDeptId)) {
        if ("debit".equals(direction)) {
          if (multipaydbt.getInteger(i, "c_d") == -1) {
            ttlDomAmt += multipaydbt.getDouble(i, "domAmt");
          }
        } else {
          if (multipaydbt.getInteger(i, "c_d") == 1) {
            ttlDomAmt += multipaydbt.getDouble(i, "domAmt");
          }
        }
      }
    }
    return ttlDomAmt;
  }

  public void clearMainFooter(int rowIndex) {
    clearMainFooter(rowIndex, false);
  }

  /**
   * Empties the row's transaction and amounts but keeps settleType, sTranType and AIType.
   * isClearAI also clears both creditors. Dates become the empty time, not null.
   */
  public void clearMainFooter(int rowIndex, boolean isClearAI) {
    subFTInvSetDepoRec.setValue(rowIndex, "sTranId", 0L);
    subFTInvSetDepoRec.setValue(rowIndex, "sTranTypeMess", "");
    if (isClearAI) {
      subFTInvSetDepoRec.setValue(rowIndex, "AIId", 0L);
      subFTInvSetDepoRec.setValue(rowIndex, "AIName", "");
      subFTInvSetDepoRec.setValue(rowIndex, "settleAIId", 0L);
      subFTInvSetDepoRec.setValue(rowIndex, "settleAIName", "");
    }
    subFTInvSetDepoRec.setValue(rowIndex, "lot", "");
    subFTInvSetDepoRec.setValue(rowIndex, "invDate", DateLib.getEmptyTime());
    subFTInvSetDepoRec.setValue(rowIndex, "cpDate", DateLib.getEmptyTime());
    subFTInvSetDepoRec.setValue(rowIndex, "curId", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "invRate", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "rate", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "invNetAmt", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "paidAmt", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "bal", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "amt", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "domAmt", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmtMax", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmtUsed", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmtAvail", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmt", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "domEDiscAmt", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "venInvNo", "");
  }

    /**
     * Empties a deposit-application row: creditor, transaction, rates and amounts.
     */
    public void clearDepoFooter(int rowIndex) {
        subFTDepoUsed.setValue(rowIndex, "sTranId", 0L);
        subFTDepoUsed.setValue(rowIndex, "AIId", 0);
        subFTDepoUsed.setValue(rowIndex, "AIName", "");
        subFTDepoUsed.setValue(rowIndex, "applyAIId", 0L);
        subFTDepoUsed.setValue(rowIndex, "applyAIName", "");
        subFTDepoUsed.setValue(rowIndex, "applyAIId", 0);
        subFTDepoUsed.setValue(rowIndex, "applyAIName", "");
        subFTDepoUsed.setValue(rowIndex, "applyVirDeptId", 0L);
        subFTDepoUsed.setValue(rowIndex, "sTranType", "");
        subFTDepoUsed.setValue(rowIndex, "sTranTypeMess", "");
        subFTDepoUsed.setValue(rowIndex, "refType", "");
        subFTDepoUsed.setValue(rowIndex, "refTypeMess", "");
        subFTDepoUsed.setValue(rowIndex, "curId", 0);
        subFTDepoUsed.setValue(rowIndex, "rate", 0);
        subFTDepoUsed.setValue(rowIndex, "depositRate", 0);
        subFTDepoUsed.setValue(rowIndex, "depoReceived", 0);
        subFTDepoUsed.setValue(rowIndex, "depoUsed", 0);
        subFTDepoUsed.setValue(rowIndex, "depoBal", 0);
        subFTDepoUsed.setValue(rowIndex, "depoAmt", 0);
        subFTDepoUsed.setValue(rowIndex, "domDepoAmt", 0);
    }

    /**
     * Rate of a currency against the domestic one for the document date. It is 0 for no currency
     * and 1 for the domestic one. Otherwise it is openRate of the first rate row, or 0 when none
     * is found.
     */
    private double getRate(long curId) {
        if (curId == 0L) {
            return 0;
        }
        if (curId == getDomCurId()) {
            return 1;
        }
        SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(),
                getMainData().getValueStr(1, "tDate"));
        if (rateInfo != null && rateInfo.size() > 0) {
            return rateInfo.getDouble(1, "openRate");
        }
        return 0;
    }

    /**
     * Asks the page to redraw the summary fields.
     */
    public void updateSummaryUI() {
        WebUtil.update(new String[]{"eDiscAmt",
                "depoAppliedAmt", "addDrAmt", "addCrAmt"});
    }

    /**
     * Handles dialog answers: restoring a header value on NO, date and clear-table confirmations,
     * remarks, loaded invoices, lookup picks, the bank-line editor, and the unbalanced-save
     * question.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("blackStatus".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if (!hasTableData()) {
                }
            } else {
                // On NO, the header AIId goes back to the value stored as oldValue.
                getMainData().setLong(1, "AIId", (Long) getVariable("oldValue"));
                WebUtil.update(new String[]{getMTName() + "_AIId"});
            }
        } else if ("dateChange".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Rows dated after the new date are removed before the date is applied. NO
                // restores the old date that valueChange stored.
                removeInvalidDateFooterRecord();
                assign_date();
            } else {
                getMainData().setValue(1, "tDate", getVariable("oldDate"));
                WebUtil.update(new String[]{getMTName() + "_tDate"});
            }
        } else if (dialogName.startsWith("remmultipay_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remmultipay"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        } else if ("loadApInvoice".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                // The picked invoices go to the last blank row, or to a new one, as Load invoices adds them.
                currentRowIndex = getLastBlankRowIndex(subFTInvSetDepoRec, "AIId");
                if (currentRowIndex <= 0) {
                    EditTable eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                    getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    currentRowIndex = eTable.getNewIndex();
                }
                // Opens the settlement lookup for that row. The picks come back as tablelookup,
                // with from set to subFTInvSetDepoRec_sTranId.
                MacWebUtil.browseData((EditTable) WebUtil.findComponent("subFTInvSetDepoRec"), "sTranId", "subFTInvSetDepoRec_sTranId", true, currentRowIndex);
            }
        } else if ("cleartableInvoice".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // After clearing, the lookup opens on the last row of the emptied table.
                clearTableData("invoice");
                currentRowIndex = getMainFooter().size();
                MacWebUtil.browseData((EditTable) WebUtil.findComponent("subFTInvSetDepoRec"), "sTranId", "subFTInvSetDepoRec_sTranId", true, currentRowIndex);
            }
        } else if ("cleartableDeposit".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearTableData("deposit");
                currentRowIndex = getDepo().size();
                MacWebUtil.browseData((EditTable) WebUtil.findComponent("subFTDepoUsed"), "sTranId", "subFTDepoUsed_sTranId", true, currentRowIndex);
            }
        } else if ("cleartableVirDept".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearTableData("invoice");
                clearTableData("deposit");
            } else {
                getMainData().setLong(1, "virDeptId", (Long) getVariable("oldVirDeptId"));
                WebUtil.update(new String[]{getMTName() + "_virDeptId"});
            }
        } else if ("tablelookup".equals(dialogName)) {
            // browseDataParam holds the row and source column of the lookup that was opened. The
            // picked rows are under data in the result map.
            Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
            Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
            SqlTable lookupResult;
            if (retMap != null) {
                lookupResult = (SqlTable) retMap.get("data");
            } else {
                lookupResult = null;
            }

            // Stored under currentTable whether or not anything was picked.
            setVariable("currentTable", lookupResult);
            if (params != null) {
                int rowIndex = Integer.parseInt(params.get("rowIndex").toString());
                currentRowIndex = rowIndex;
                if (params.containsKey("from")) {
                    if (params.get("from").equals("subFTInvSetDepoRec_sTranId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK && lookupResult != null && lookupResult.size() > 0) {
                            final EditTable eTable = (EditTable) WebUtil.findComponent("multipayt");
                            // The picks are split by settleType into an invoice table and a
                            // deposit table, each placed by its own assign method.
                            SqlTable invoiceResult = lookupResult.genEmptyTable();
                            ITableAppend invoiceAppend = new TableAppendAuto(invoiceResult, lookupResult) {
                                @Override
                                public boolean condition() {
                                    return "invoice".equals(lookupResult.getString(incRow, "settleType"));
                                }
                            };
                            invoiceAppend.action();
                            SqlTable depositResult = lookupResult.genEmptyTable();
                            ITableAppend depositAppend = new TableAppendAuto(depositResult, lookupResult) {
                                @Override
                                public boolean condition() {
                                    return "deposit".equals(lookupResult.getString(incRow, "settleType"));
                                }
                            };
                            depositAppend.action();
                            // Invoice records are applied only when the row's source transaction
                            // type is apTran, apIni, pi, pdcoreSpi or prodSi; "--" counts as no type.
                            if (invoiceResult != null && invoiceResult.size() > 0 && !"--".equals(subFTInvSetDepoRec.getString(currentRowIndex, "sTranType")) &&
                                    MacUtil.isIn(subFTInvSetDepoRec.getString(currentRowIndex, "sTranType"),
                                            new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
                                assign_footer_invoice(invoiceResult, currentRowIndex, selectedAIType,
                                        selectedCreditorId, selectedCreditorVirDeptId);
                            }
                            // Deposit records are applied only for po, pdcoreSjob or prodSpjob
                            // rows, so one lookup can fill at most the part matching the
                            // row type.
                            if (depositResult != null && depositResult.size() > 0 &&
                                    MacUtil.isIn(subFTInvSetDepoRec.getString(currentRowIndex, "sTranType"),
                                            new String[]{"po", "pdcoreSjob", "prodSpjob"})) {
                                assign_footer_deposit(depositResult, currentRowIndex, selectedAIType,
                                        selectedCreditorId, selectedCreditorVirDeptId);
                            }
                            MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                        }
                    } else if (params.get("from").equals("subFTDepoUsed_sTranId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK && lookupResult != null && lookupResult.size() > 0) {
                            // Picked deposits fill the deposit-application rows of the selected
                            // creditor.
                            assign_depoUsedFooter(lookupResult, selectedAIType, selectedCreditorId,
                                    selectedCreditorVirDeptId);
                            MacWebUtil.reloadEditTable("subFTDepoUsed");
                        }
                    } else if (params.get("from").equals("multipaycreditor_accDesc")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            MacWebUtil.loadBjmFromDialog(dialog, getCreditorDetails(), "multipaycreditor", currentRowIndex, "accDesc");
                        }
                        MacWebUtil.reloadEditTable("multipaycreditor");
                    } else if (params.get("from").equals("multipaycreditor_accId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            // The account dialog may fill several rows, and each updated row is
                            // redrawn.
                            List<Integer> updatedRowIndexes = MacWebUtil
                                    .loadAcctIdFromDialog(dialog, getCreditorDetails(), "multipaycreditor", currentRowIndex, "accId");

                            EditTable eTable = (EditTable) WebUtil.findComponent("multipaycreditor");
                            for (int i : updatedRowIndexes) {
                                eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                            }
                            MacWebUtil.partialUpdateEditTable(eTable);
                        }
                    }
                }
            }
        } else if ("dbtTable".equals(dialogName)) {
            // Replaces all dbt lines of the creditor with the edited ones. Lines lacking an
            // account, an amount or a cheque date are dropped.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>)dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable)retMap.get("data");
                final int rowIndex= ConvertLib.toInteger(retMap.get("rowIndex"));
                final long AIId = ConvertLib.toLong(retMap.get("AIId"));
                final String AIType = ConvertLib.toString(retMap.get("AIType"));
                final long virDeptId = ConvertLib.toLong(retMap.get("virDeptId"));

                //delete old bank line from dbt data
                ITableDelete delete = new TableDeleteAdapter(getDbt()) {
                    @Override
                    public boolean condition() {
                        return MultiPayBean.this.getDbt().getLong(srcRow, "AIId") == AIId &&
                                MultiPayBean.this.getDbt().getString(srcRow, "AIType").equals(AIType) &&
                                MultiPayBean.this.getDbt().getLong(srcRow, "virDeptId") == virDeptId;
                    }
                };
                delete.action();

                //delete empty line from new bank line data
                delete = new TableDeleteAdapter(lookupResult) {
                    @Override
                    public boolean condition() {
                        return lookupResult.getLong(srcRow, "accId") == 0 ||
                                lookupResult.getDouble(srcRow, "amt") == 0  ||
                                ((Date)lookupResult.getValue(srcRow, "chequeDate")).compareTo(DateLib.getEmptyTime()) == 0;
                    }
                };
                delete.action();

                // The kept lines are appended at the end of multipaydbt.
                SqlTableLib.append(getDbt(), lookupResult);

                if (lookupResult.size() > 0) {
                    //copy first bank line into the creditor row
                    SqlTableLib.copyRow(1, lookupResult, dbtFields, rowIndex, getCreditorDetails(), dbtFields);
                } else {
                    //clear the creditor row's bank fields if no bank line remains
                    clearCreditorDetailsOtherFields(rowIndex);
                }
                // This creditor's totals are recomputed from the new lines.
                updateCreditorDetails(AIType, AIId, virDeptId);
            }
        } else if ("askSaveDiff".equals(dialogName)) {
            // YES sets allowSave and clicks the matching control with a script: a button for save,
            // a link for the other actions. That runs beforeSaveAction again. NO redraws the form.
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if ("YES".equals(status.name())) {
                setVariable("allowSave", true);
                ModuleAction.ActionType saveAction = (ModuleAction.ActionType) getVariable("saveAction");
                if (saveAction.name().equals("save")) {
                    FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='" +
                            saveAction.name() + "']\").length>0 ){ $(\"button[data-action='" +
                            saveAction.name() + "']\")[0].click() }");
                } else {
                    FacesAssistant.getCurrentInstance().execute("if( $(\"a[data-action='" +
                            saveAction.name() + "']\").length>0 ){$(\"a[data-action='" +
                            saveAction.name() + "']\")[0].click() }");
                }
            } else {
                setVariable("allowSave", false);
                WebUtil.update(new String[]{"multiPayForm"});
            }
        }
    }

    /**
     * The settlement sub-table's combo options come from the overload that takes the table itself.
     */
    @Override
    public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
        if ("subFTInvSetDepoRec".equals(tableName)) {
            return getFooterComboOption(subFTInvSetDepoRec, rowIndex, columnName);
        }
        return super.getFooterComboOption(tableName, rowIndex, columnName);
    }

    /**
     * Defaults for a new row. Settlement rows start as unsettled invoices of type ven, or of the
     * selected creditor's type, credited to the selected creditor. Deposit-application rows get
     * the same creditor defaults. Creditor rows get the group flag default, cleared bank fields
     * and the header's AI codes.
     */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        if ("subFTInvSetDepoRec".equals(tableName)) {
            subFTInvSetDepoRec.setValue(rowIndex, "settle", false);
            subFTInvSetDepoRec.setValue(rowIndex, "settleType", "invoice");
            subFTInvSetDepoRec.setValue(rowIndex, "isRef", false);
            subFTInvSetDepoRec.setValue(rowIndex, "AIType", "ven");
            subFTInvSetDepoRec.setValue(rowIndex, "lot", "");
            // sourceType comes from the defaultSourceType variable.
            subFTInvSetDepoRec.setValue(rowIndex, "sourceType", ConvertLib.toString(getVariable("defaultSourceType")));
            if (selectedCreditorId > 0) {
                subFTInvSetDepoRec.setValue(rowIndex, "settleAIId", selectedCreditorId);
                subFTInvSetDepoRec.setValue(rowIndex, "settleAIName", getCreditorName(selectedAIType, selectedCreditorId));
                subFTInvSetDepoRec.setValue(rowIndex, "settleVirDeptId", selectedCreditorVirDeptId);
            }
            if (!StringLib.isEmpty(selectedAIType)) {
                subFTInvSetDepoRec.setValue(rowIndex, "AIType", selectedAIType);
            }
            // financeFooterDefault applies the parent's finance defaults after these values.
            financeFooterDefault(subFTInvSetDepoRec, rowIndex);
        } else if ("subFTDepoUsed".equals(tableName)) {
            subFTDepoUsed.setValue(rowIndex, "apply", false);
            subFTDepoUsed.setValue(rowIndex, "AIType", "ven");
            if (selectedCreditorId > 0) {
                subFTDepoUsed.setValue(rowIndex, "applyAIId", selectedCreditorId);
                subFTDepoUsed.setValue(rowIndex, "applyAIName", getCreditorName(selectedAIType, selectedCreditorId));
                subFTDepoUsed.setValue(rowIndex, "applyVirDeptId", selectedCreditorVirDeptId);
            }
            if (!StringLib.isEmpty(selectedAIType)) {
                subFTDepoUsed.setValue(rowIndex, "AIType", selectedAIType);
            }
        } else if ("multipaycreditor".equals(tableName)) {
            boolean isLoadGroupCoOption = false;
            if (MacUtil.isEnabledGroupCo(getBeId())) {
                isLoadGroupCoOption = MacUtil.isDefaultLoadGroupCo(getBeId());
            }
            getCreditorDetails().setValue(rowIndex, "loadGroupCo", isLoadGroupCoOption);

            clearCreditorDetailsOtherFields(rowIndex);
            for (int k = 1; k <= ErpStaticVar.AICode.numAICode; ++k) {
                getCreditorDetails().setValue(rowIndex, "AI" + k, getMainData().getValue(1, "AI" + k));
            }
        }
    }

    /**
     * Deletes rows dated after the document date from both sub-tables and both entity footers.
     * Each loop walks backwards so deletions do not skip rows. The sub-tables are cleaned only
     * while a creditor is selected.
     */
    private void removeInvalidDateFooterRecord() {
        Date tDate = (Date) getMainData().getValue(1, "tDate");

        long aiId = getSelectedCreditorId();

        if (aiId > 0 && subFTInvSetDepoRec != null && subFTInvSetDepoRec.size() > 0) {
            for (int i = subFTInvSetDepoRec.size(); i >= 1; i--) {
                if (subFTInvSetDepoRec.getValue(i, "invDate") != null && tDate.compareTo(
                        (Date) subFTInvSetDepoRec.getValue(i, "invDate")) < 0) {
                    subFTInvSetDepoRec.deleteRow(i);
                }
            }
        }

        SqlTable multipayt = getMainFooter();
        if (multipayt != null && multipayt.size() > 0) {
            for (int i = multipayt.size(); i >= 1; i--) {
                if (multipayt.getValue(i, "invDate") != null && tDate.compareTo((Date) multipayt.getValue(i, "invDate")) < 0) {
                    multipayt.deleteRow(i);
                }
            }
        }

        if (aiId > 0 && subFTDepoUsed != null && subFTDepoUsed.size() > 0) {
            for (int i = subFTDepoUsed.size(); i >= 1; i--) {
                if (subFTDepoUsed.getValue(i, "invDate") != null && tDate.compareTo(
                        (Date) subFTDepoUsed.getValue(i, "invDate")) < 0) {
                    subFTDepoUsed.deleteRow(i);
                }
            }
        }

        SqlTable multipaydepo = getDepo();
        if (multipaydepo != null && multipaydepo.size() > 0) {
            for (int i = multipaydepo.size(); i >= 1; i--) {
                if (multipaydepo.getValue(i, "invDate") != null && tDate.compareTo(
                        (Date) multipaydepo.getValue(i, "invDate")) < 0) {
                    multipaydepo.deleteRow(i);
                }
            }
        }

        MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
        MacWebUtil.reloadEditTable("subFTDepoUsed");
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
     * Remaining domestic balance of one transaction as of the document date, for this document's
     * id. Returns 0 when there is no transaction or no result.
     */
    public double getActualRemainDomBalance(String AIType, long AIId, long sTranId, String sTranType) {
        double domRemainBalance = 0.0;

        long beId = this.getBeId();
        long uId = 0L;
        long payregId = 0L;
        long multiPayId = getMainData().getLong(1, "id");
        String tdate = DateLib.dateToString((Date) getMainData().getValue(1, "tDate"));

        if (sTranId != 0 && !"".equals(sTranType)) {
            List<SqlTable> myTables = ApQueryUtil.getActualRemainDomBalance(beId, uId, AIType, AIId, payregId, sTranId,
                    multiPayId, sTranType, tdate, getModule());
            if (myTables != null) {
                SqlTable apBalance = myTables.get(0);
                if (apBalance != null && apBalance.size() > 0) {
                    domRemainBalance = apBalance.getDouble(1, "bal");
                }
            }
            return domRemainBalance;
        }

        return 0.0;
    }

    /**
     * 从最后一个空行开始分配贷方单据分录
     */
    private void assign_footer_invoice(SqlTable lookupResult, String settleAIType, long settleAIId, long settleVirDeptId) {
        // Targets the settlement sub-table when the settle creditor is the shown one, and
        // multipayt otherwise. When no row is blank, a row is added; if the sub-table refuses,
        // nothing is assigned.
        boolean useUI = false;
        SqlTable footer = new SqlTable();
        if (settleAIType.equals(selectedAIType) && selectedCreditorId == settleAIId && selectedCreditorVirDeptId == settleVirDeptId) {
            useUI = true;
            footer = subFTInvSetDepoRec;
        } else {
            footer = getMainFooter();
        }
        int addFromRowIndex = getLastBlankRowIndex(footer, "AIId");
        if (addFromRowIndex < 0) {
            if (useUI) {
                EditTable eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                boolean flag = getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    return;
                }
                addFromRowIndex = eTable.getNewIndex();
            } else {
                addFromRowIndex = footer.addRow();
            }
        }
        assign_footer_invoice(lookupResult, addFromRowIndex, settleAIType, settleAIId, settleVirDeptId);
    }

    /**
     * 贷方单据分录 FTInvSetRec:贷方分录应收,应付客户
     */
    public void assign_footer_invoice(SqlTable lookupResult, int rowIndex, String settleAIType, long settleAIId, long settleVirDeptId) {
        // Copies each picked invoice into the footer, the first into rowIndex and each later one
        // into a newly added row. Amounts and discounts start at 0, while balances, rates and
        // discount limits come from the pick. Creditor details and a trailing blank row are
        // updated afterwards.
        boolean useUI = false;
        EditTable eTable = null;
        SqlTable footer = new SqlTable();
        if (lookupResult != null && lookupResult.size() > 0) {
            if (settleAIType.equals(selectedAIType) && selectedCreditorId == settleAIId && selectedCreditorVirDeptId == settleVirDeptId) {
                useUI = true;
                eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                footer = subFTInvSetDepoRec;
            } else {
                footer = getMainFooter();
            }
            // Drops picks whose sTranType and sTranId are already in another row of the target
            // footer.
            checkDuplicated(getMainFooter(), subFTInvSetDepoRec, lookupResult, footer, rowIndex);
            for (int i = 1; i <= lookupResult.size(); i++) {
                // With virtual departments, source-id mode skips picks from other departments.
                // Otherwise a selected creditor without a department takes the first pick's
                // department.
                if (VirDeptUtil.enableVirDept(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
                    if (FinanceUtil.useVirDeptSourceId(getBeId())) {
                        if (lookupResult.getLong(i, "virDeptId") != settleVirDeptId) {
                            continue;
                        }
                    } else {
                        if (selectedRow > 0 && selectedRow <= getCreditorDetails().size()) {
                            if (settleVirDeptId == 0) {
                                settleVirDeptId = lookupResult.getLong(i, "virDeptId");
                                getCreditorDetails().setValue(selectedRow, "virDeptId", settleVirDeptId);
                                EditTable fTable = (EditTable) WebUtil.findComponent("multipaycreditor");
                                if (fTable != null) {
                                    fTable.fireTableRowUpdate(getTableModel("multipaycreditor").getRowId(selectedRow));
                                    MacWebUtil.partialUpdateEditTable(fTable);
                                }
                            }
                        }
                    }
                }
                if (i != 1) {
                    if (useUI) {
                        boolean flag = getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                        if (!flag) {
                            continue;
                        }
                        rowIndex = eTable.getNewIndex();
                    } else {
                        rowIndex = getMainFooter().addRow();
                    }
                }
                footer.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));

                footer.setValue(rowIndex, "AIType", lookupResult.getValue(i, "AIType"));
                footer.setValue(rowIndex, "AIId", lookupResult.getValue(i, "AIId"));

                String aiName = "";
                if (lookupResult.isFieldExist("AIDesc")) {
                    aiName = lookupResult.getString(i, "AIDesc");
                } else {
                    aiName = getLookupDto(AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getModule(), lookupResult.getLong(i, "AIId")).getDesc();
                }
                footer.setValue(rowIndex, "AIName", aiName);
                footer.setValue(rowIndex, "settleAIId", settleAIId);
                footer.setValue(rowIndex, "settleAIName", getCreditorName(settleAIType, settleAIId));
                footer.setValue(rowIndex, "settleVirDeptId", settleVirDeptId);

                footer.setValue(rowIndex, "settle", false);

                footer.setValue(rowIndex, "settleType", "invoice");
                footer.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
                footer.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
                footer.setValue(rowIndex, "sTranVirDeptId", lookupResult.getLong(i, "virDeptId"));
                footer.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
                footer.setValue(rowIndex, "cpDate", lookupResult.getValue(i, "cpDate"));
                footer.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
                footer.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
                // invRate keeps the invoice's own rate, and rate takes the current one for the
                // document date.
                footer.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
                footer.setValue(rowIndex, "amt", 0);
                footer.setValue(rowIndex, "domAmt", 0);
                footer.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "amt"));
                // paidAmt takes the pick's bal column, and bal takes its balAmt column.
                footer.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));
                footer.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));
                // eDiscAmtMax is amt times eDiscRate percent, so 1,000 at 2 gives 20; with 5
                // already used, 15 remains available.
                footer.setValue(rowIndex, "eDiscAmtMax", MathLib.round(lookupResult.getDouble(i, "amt") * lookupResult.getDouble(i, "eDiscRate") / 100, getAmtDecimal()));
                footer.setValue(rowIndex, "eDiscAmtUsed", lookupResult.getValue(i, "eDiscAmt"));
                footer.setValue(rowIndex, "eDiscAmtAvail", MathLib.round(footer.getDouble(rowIndex, "eDiscAmtMax") - footer.getDouble(rowIndex, "eDiscAmtUsed"), getAmtDecimal()));
                footer.setValue(rowIndex, "eDiscRate", lookupResult.getValue(i, "eDiscRate"));
                footer.setValue(rowIndex, "eDiscAmt", 0);
                footer.setValue(rowIndex, "domEDiscAmt", 0);

                footer.setValue(rowIndex, "curDomEDiscAmt", 0);
                footer.setValue(rowIndex, "venInvNo", lookupResult.getValue(i, "venInvNo"));

                for (int k = 1; k <= ErpStaticVar.AICode.numAICode.intValue(); k++) {
                    footer.setValue(rowIndex, "AI" + k, lookupResult.getValue(i, "AI" + k));
                }

                String sTranLookup = BsFlowAccUtil.getInvoiceLookupType(this.getModule(), lookupResult.getString(i, "sTranType"));
                String AILookup = AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getFooterLookupType();
                // setLookupShow fills the shown code and description of the AI and transaction
                // cells.
                setLookupShow(true, AILookup, lookupResult, i, "AI");
                setLookupShow(true, sTranLookup, lookupResult, i, "");

                if (useUI) {
                    // The edit table's model is told about the assigned lookup row.
                    getTableModel("subFTInvSetDepoRec").assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
                }
            }
        }
        // Any new settle creditor gets a creditor row.
        genCreditorDetails();

        // After a filled row in the UI sub-table, a blank row is added and currentRowIndex points
        // at it.
        if (useUI && footer.getLong(rowIndex, "sTranId") != 0l) {
            getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            currentRowIndex = eTable.getNewIndex();
            eTable.setTriggerAddRow(false);
        }
    }

    /**
     * 原始未付余额更新
     */
    public void reloadOsBalance() {
        // Refreshes saved invoice settlements in multipayt from the database: invoice dates, net,
        // paid and balance amounts, discount limits and vendor invoice numbers.
        SqlTable multipayt = getMainFooter();
        SqlTable invSetList = multipayt.genEmptyTable();
        int row = 0;
        for (int i = 1; i <= multipayt.size(); i++) {
            if (multipayt.getLong(i, "sTranId") != 0l && "invoice".equals(multipayt.getString(i, "settleType"))) {
                if (MacUtil.isIn(multipayt.getString(i, "sTranType"), new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
                    row = invSetList.addRow();
                    invSetList.setLong(row, "sTranId", multipayt.getLong(i, "sTranId"));
                    invSetList.setString(row, "sTranType", multipayt.getString(i, "sTranType"));
                }
            }
        }
        if (invSetList != null && invSetList.size() > 0) {
            String invList = MacXMLUtil.buildXmlString(invSetList, new String[]{"sTranId", "sTranType"}, new String[]{"sTranId", "sTranType"});
            // sTranType is cleared so the query is not limited to the last lookup's type.
            sTranType = "";
            SqlTable invInfo = load_outstandingInvoice(invList, false);
            if (invInfo != null && invInfo.size() > 0) {
                for (int i = 1; i <= multipayt.size(); i++) {
                    if (multipayt.getLong(i, "sTranId") != 0l && "invoice".equals(multipayt.getString(i, "settleType"))) {
                        if (MacUtil.isIn(multipayt.getString(i, "sTranType"), new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
                            // Matches on sTranId and sTranType; -1 means the query did not return
                            // that invoice.
                            int rec = MacSqlTableLib.seek(invInfo, new String[]{"sTranId", "sTranType"}, multipayt, new String[]{"sTranId", "sTranType"}, i);
                            if (rec != -1) {
                                multipayt.setValue(i, "invDate", invInfo.getValue(rec, "tDate"));
                                multipayt.setValue(i, "cpDate", invInfo.getValue(rec, "cpDate"));
                                multipayt.setValue(i, "invNetAmt", invInfo.getValue(rec, "amt"));
                                multipayt.setValue(i, "paidAmt", invInfo.getValue(rec, "bal"));
                                multipayt.setValue(i, "bal", invInfo.getValue(rec, "balAmt"));
                                multipayt.setValue(i, "eDiscAmtMax", MathLib.round(invInfo.getDouble(rec, "amt") * invInfo.getDouble(rec, "eDiscRate") / 100, getAmtDecimal()));
                                multipayt.setValue(i, "eDiscAmtUsed", invInfo.getValue(rec, "eDiscAmt"));
                                multipayt.setValue(i, "eDiscRate", invInfo.getDouble(rec, "eDiscRate"));
                                multipayt.setValue(i, "eDiscAmtAvail", MathLib.round(multipayt.getDouble(i, "eDiscAmtMax") - multipayt.getDouble(i, "eDiscAmtUsed"), getAmtDecimal()));
                                multipayt.setValue(i, "venInvNo", invInfo.getValue(rec, "venInvNo"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 贷方工具 assign_footer_deposit method deposit
     */
    private void assign_footer_deposit(SqlTable lookupResult, String settleAIType, long settleAIId, long settleVirDeptId) {
        // Deposit counterpart of the invoice router above, with the same target and blank-row
        // rules.
        boolean useUI = false;
        SqlTable footer = new SqlTable();
        if (settleAIType.equals(selectedAIType) && selectedCreditorId == settleAIId && selectedCreditorVirDeptId == settleVirDeptId) {
            useUI = true;
            footer = subFTInvSetDepoRec;
        } else {
            footer = getMainFooter();
        }
        int addFromRowIndex = getLastBlankRowIndex(footer, "AIId");
        if (addFromRowIndex < 0) {
            if (useUI) {
                EditTable eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                boolean flag = getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    return;
                }
                addFromRowIndex = eTable.getNewIndex();
            } else {
                addFromRowIndex = footer.addRow();
            }
        }
        assign_footer_deposit(lookupResult, addFromRowIndex, settleAIType, settleAIId, settleVirDeptId);
    }

    /**
     * 贷方存款分录 FTDepoSetRec:贷方分录预收,预付客户
     */
    public void assign_footer_deposit(SqlTable lookupResult, int fromRowIndex, String settleAIType, long settleAIId, long settleVirDeptId) {
        // Copies each picked deposit into the footer. The current rate starts equal to the
        // deposit's rate, the net amount comes from the deposit column, each row gets a lot, and
        // discounts stay 0.
        boolean useUI = false;
        EditTable eTable = null;
        SqlTable footer = new SqlTable();
        int rowIndex = fromRowIndex;
        if (lookupResult != null && lookupResult.size() > 0) {
            if (settleAIType.equals(selectedAIType) && selectedCreditorId == settleAIId && selectedCreditorVirDeptId == settleVirDeptId) {
                useUI = true;
                eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                footer = subFTInvSetDepoRec;
            } else {
                footer = getMainFooter();
            }
            checkDuplicated(getMainFooter(), subFTInvSetDepoRec, lookupResult, footer, rowIndex);
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (VirDeptUtil.enableVirDept(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
                    if (FinanceUtil.useVirDeptSourceId(getBeId())) {
                        if (lookupResult.getLong(i, "virDeptId") != settleVirDeptId) {
                            continue;
                        }
                    } else {
                        if (selectedRow > 0 && selectedRow <= getCreditorDetails().size()) {
                            if (settleVirDeptId == 0) {
                                settleVirDeptId = lookupResult.getLong(i, "virDeptId");
                                getCreditorDetails().setValue(selectedRow, "virDeptId", settleVirDeptId);
                                EditTable fTable = (EditTable) WebUtil.findComponent("multipaycreditor");
                                if (fTable != null) {
                                    fTable.fireTableRowUpdate(getTableModel("multipaycreditor").getRowId(selectedRow));
                                    MacWebUtil.partialUpdateEditTable(fTable);
                                }
                            }
                        }
                    }
                }
                if (i != 1) {
                    if (useUI) {
                        boolean flag = getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                        if (!flag) {
                            continue;
                        }
                        rowIndex = eTable.getNewIndex();
                    } else {
                        rowIndex = getMainFooter().addRow();
                    }
                }
                String AILookup = AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getFooterLookupType();
                footer.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));

                footer.setValue(rowIndex, "AIId", lookupResult.getValue(i, "AIId"));
                footer.setValue(rowIndex, "AIType", lookupResult.getString(i, "AIType"));
                String aiName = "";
                if (lookupResult.isFieldExist("AIDesc")) {
                    aiName = lookupResult.getString(i, "AIDesc");
                } else {
                    AIType aiType = AITypeUtil.getAIType(lookupResult.getString(i, "AIType"));
                    if (aiType != null) {
                        StLookupDto aiDto = getLookupDto(aiType.getModule(), lookupResult.getLong(i, "AIId"));
                        if (aiDto != null) {
                            aiName = aiDto.getDesc();
                        }
                    }
                }
                footer.setValue(rowIndex, "AIName", aiName);
                footer.setValue(rowIndex, "settleAIId", settleAIId);
                // settleAIName takes the same name as AIName here.
                footer.setValue(rowIndex, "settleAIName", aiName);
                footer.setValue(rowIndex, "settleVirDeptId", settleVirDeptId);

                setLookupShow(true, AILookup, lookupResult, i, "AI");

                footer.setValue(rowIndex, "settle", false);
                footer.setValue(rowIndex, "settleType", "deposit");
                footer.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
                String sTranLookup = BsFlowAccUtil.getDepositLookupType(this.getModule(), lookupResult.getString(i, "sTranType"));
                setLookupShow(true, sTranLookup, lookupResult, i, "");

                footer.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
                footer.setValue(rowIndex, "sTranVirDeptId", lookupResult.getLong(i, "virDeptId"));
                footer.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
                footer.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
                footer.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
                footer.setValue(rowIndex, "rate", footer.getValue(rowIndex, "invRate"));
                footer.setValue(rowIndex, "amt", 0);
                footer.setValue(rowIndex, "domAmt", 0);
                footer.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "deposit"));
                footer.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));
                footer.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));

                String[] chkFields = {"sTranId", "AIType", "settleAIId"};
                // generateDepoLot is given sTranId, AIType and settleAIId as the fields to check.
                footer.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, footer, null, "lot", chkFields));

                footer.setValue(rowIndex, "eDiscAmtMax", 0);
                footer.setValue(rowIndex, "eDiscAmtUsed", 0);
                footer.setValue(rowIndex, "eDiscAmtAvail", 0);
                footer.setValue(rowIndex, "eDiscRate", 0);

                if (useUI) {
                    getTableModel("subFTInvSetDepoRec").assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
                }
            }
        }

        genCreditorDetails();

        if (useUI && footer.getLong(rowIndex, "sTranId") != 0l) {
            getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            currentRowIndex = eTable.getNewIndex();
            eTable.setTriggerAddRow(false);
        }
    }


    /**
     * 贷方存款更新
     */
    public void reloadOsDepoSettleBalance() {
        // Refreshes saved order-deposit settlements in multipayt from the deposit balances: date,
        // net, paid and balance amounts.
        SqlTable multipayt = getMainFooter();
        SqlTable depoSetList = multipayt.genEmptyTable();
        int row = 0;
        for (int i = 1; i <= multipayt.size(); i++) {
            if (multipayt.getLong(i, "sTranId") != 0l && "deposit".equals(multipayt.getString(i, "settleType"))) {
                if (!"--".equals(multipayt.getString(i, "sTranType"))) {
                    if (MacUtil.isIn(multipayt.getString(i, "sTranType"), new String[]{"po", "pdcoreSjob", "prodSpjob"})) {
                        row = depoSetList.addRow();
                        depoSetList.setValue(row, "sTranType", multipayt.getValueStr(i, "sTranType"));
                        depoSetList.setLong(row, "sTranId", multipayt.getLong(i, "sTranId"));
                    }
                }
            }
        }
        if (depoSetList != null && depoSetList.size() > 0) {
            String orderList = MacXMLUtil.buildXmlString(depoSetList, new String[]{"sTranType", "sTranId"}, new String[]{"sTranType", "sTranId"});
            SqlTable orderInfo = load_depositBalance(orderList);

            if (orderInfo != null && orderInfo.size() > 0) {
                for (int i = 1; i <= multipayt.size(); i++) {
                    if (multipayt.getLong(i, "sTranId") != 0l && "deposit".equals(multipayt.getString(i, "settleType"))) {
                        if (!"--".equals(multipayt.getString(i, "sTranType"))) {
                            if (MacUtil.isIn(multipayt.getString(i, "sTranType"), new String[]{"po", "pdcoreSjob", "prodSpjob"})) {
                                int rec = MacSqlTableLib.seek(orderInfo, new String[]{"sTranType", "sTranId"}, multipayt, i);
                                if (rec != -1) {
                                    multipayt.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
                                    multipayt.setValue(i, "invNetAmt", orderInfo.getValue(rec, "deposit"));
                                    multipayt.setValue(i, "paidAmt", orderInfo.getValue(rec, "bal"));
                                    multipayt.setValue(i, "bal", orderInfo.getValue(rec, "balAmt"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    // /////////////////////////////////////////////////////////////////////////
    // Section B : Lookup List Processing (Public Lookup Event)
    // /////////////////////////////////////////////////////////////////////////


    private void assign_depoUsedFooter(SqlTable lookupResult, String applyAIType, long applyAIId, long applyVirDeptId) {
        // Routes picked deposits to the deposit-application sub-table or to multipaydepo, like the
        // invoice router.
        boolean useUI = false;
        SqlTable footer = new SqlTable();
        if (applyAIType.equals(this.selectedAIType) && this.selectedCreditorId == applyAIId && this.selectedCreditorVirDeptId == applyVirDeptId) {
            // UI Mode
            useUI = true;
            footer = this.subFTDepoUsed;
        } else {
            // Table Mode
            footer = this.getDepo();
        }
        // check the next available blank row, if not found, add a row
        int depoFromRowIndex = this.getLastBlankRowIndex(footer, "AIId");
        if (depoFromRowIndex < 0) {
            if (useUI) {
                EditTable eTable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
                boolean flag = this.getTableModel("subFTDepoUsed").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    return;
                }
                depoFromRowIndex = eTable.getNewIndex();
            } else {
                depoFromRowIndex = footer.addRow();
            }
        }
        this.assign_depoUsedFooter(lookupResult, depoFromRowIndex, applyAIType, applyAIId, applyVirDeptId);
    }

    /**
     * Copies each picked deposit receipt into an application row credited to the apply creditor.
     * Here the UI table is chosen on AIType and AIId alone, and virtual departments are checked
     * with useVirDeptDepo.
     */
    public void assign_depoUsedFooter(SqlTable lookupResult, int rowIndex, String applyAIType, long applyAIId, long applyVirDeptId) {
        boolean useUI = false;
        EditTable eTable = null;
        SqlTable footer = new SqlTable();
        if (!(lookupResult == null || lookupResult.size() <= 0)) {
            if (applyAIType.equals(this.selectedAIType) && this.selectedCreditorId == applyAIId) {
                // UI Mode
                useUI = true;
                eTable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
                footer = this.subFTDepoUsed;
            } else {
                // Table Mode
                footer = this.getDepo();
            }
            // check the lookup result against the rows already selected
            checkDuplicated(this.getDepo(), this.subFTDepoUsed, lookupResult, footer, rowIndex);

            for (int i = 1; i <= lookupResult.size(); i++) {
                if (VirDeptUtil.enableVirDept(this.getBeId()) && lookupResult.isFieldExist("virDeptId")) {
                    if (FinanceUtil.useVirDeptDepo(this.getBeId())) {
                        if (lookupResult.getLong(i, "virDeptId") != applyVirDeptId) {
                            continue;
                        }
                    } else if (selectedRow > 0 && selectedRow <= this.getCreditorDetails().size() && applyVirDeptId == 0) {
                        // Fill the virDept to the selected creditor
                        applyVirDeptId = lookupResult.getLong(i, "virDeptId");
                        this.getCreditorDetails().setValue(selectedRow, "virDeptId", applyVirDeptId);

                        EditTable fTable = (EditTable) WebUtil.findComponent("multipaycreditor");
                        if (fTable != null) {
                            fTable.fireTableRowUpdate(this.getTableModel("multipaycreditor").getRowId(selectedRow));
                            MacWebUtil.partialUpdateEditTable(fTable);
                        }
                    }
                }

                if (i != 1) {
                    if (useUI) {
                        boolean flag = this.getTableModel("subFTDepoUsed").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                        if (!flag) {
                            continue;
                        }
                        rowIndex = eTable.getNewIndex();
                    } else {
                        rowIndex = footer.addRow();
                    }
                }
                footer.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
                footer.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess")); //sTranType Desc.
                footer.setValue(rowIndex, "sTranVirDeptId", lookupResult.getLong(i, "virDeptId"));
                footer.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
                footer.setValue(rowIndex, "sorId", lookupResult.getValue(i, "sorId"));
                footer.setValue(rowIndex, "refType", lookupResult.getValue(i, "refType"));
                footer.setValue(rowIndex, "refTypeMess", lookupResult.getValue(i, "refTypeMess")); //sor desc.
                footer.setValue(rowIndex, "lot", lookupResult.getValue(i, "lot"));
                footer.setValue(rowIndex, "AIType", lookupResult.getValue(i, "AIType"));
                footer.setValue(rowIndex, "AIId", lookupResult.getValue(i, "AIId"));

                String aiName = "";
                if (lookupResult.isFieldExist("AIDesc")) {
                    // name supplied by the lookup
                    aiName = lookupResult.getString(i, "AIDesc");
                } else {
                    // otherwise resolve the name through the module of the AI type
                    aiName = getCreditorName(AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getModule(), lookupResult.getLong(i, "AIId"));
                }
                footer.setValue(rowIndex, "AIName", aiName);

                footer.setValue(rowIndex, "applyAIId", applyAIId);
                footer.setValue(rowIndex, "applyAIName", this.getCreditorName(applyAIType, applyAIId));
                footer.setValue(rowIndex, "applyVirDeptId", applyVirDeptId);
                footer.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
                footer.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
                footer.setValue(rowIndex, "rate", this.getRate(lookupResult.getLong(i, "curId"))); // currency rate
                footer.setValue(rowIndex, "depositRate", lookupResult.getValue(i, "rate")); // rate of the deposit
                // depoReceived, depoUsed and depoBal take the pick's amt, bal and balAmt.
                footer.setValue(rowIndex, "depoReceived", lookupResult.getValue(i, "amt"));
                footer.setValue(rowIndex, "depoUsed", lookupResult.getValue(i, "bal"));
                footer.setValue(rowIndex, "depoBal", lookupResult.getValue(i, "balAmt"));
                for (int j = 1; j <= ErpStaticVar.AICode.numAICode; j++) {
                    footer.setValue(rowIndex, "AI" + j, lookupResult.getValue(i, "AI" + j));
                }
                footer.setValue(rowIndex, "depoAmt", 0);
                footer.setValue(rowIndex, "domDepoAmt", 0); // Domestic Deposit Amt

                // set lookup description
                String sTranLookup = BsFlowAccUtil.getDepUtilisedLookupType(this.getModule(), lookupResult.getString(i, "sTranType"));
                this.setLookupShow(true, sTranLookup, lookupResult, i, "sTran");
                String sorLookup = BsFlowAccUtil.getDepositLookupType(this.getModule(), lookupResult.getString(i, "refType"));
                this.setLookupShow(true, sorLookup, lookupResult, i, "sor");
                String AILookup = AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getFooterLookupType();
                this.setLookupShow(true, AILookup, lookupResult, i, "AI");

                if (useUI) {
                    this.getTableModel("subFTDepoUsed").assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
                }
            }
        }
        this.genCreditorDetails();
    }

    /**
     * Function: reloadOsDepoBalance
     * <p>
     * Section: Lookup List Event
     * <p>
     * Description:
     * Reload the received, used and outstanding amounts of each deposit row
     */
    public void reloadOsDepoBalance() {
        // Refreshes each application row's received, used and balance amounts and its date.
        // Receipts are matched on sTranType, sTranId, refType, sorId and lot.
        SqlTable multipaydepo = this.getDepo();
        if (multipaydepo == null || multipaydepo.size() <= 0) {
            return;
        }

        // Get the outstanding Order Info
        String orderList = MacXMLUtil.buildXmlString(multipaydepo, new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"}, new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"});
        SqlTable orderInfo = this.load_depositReceipt(orderList, false);
        if (orderInfo == null || orderInfo.size() <= 0) {
            return;
        }

        // Assign the current balance
        for (int i = 1; i <= multipaydepo.size(); i++) {
            if (multipaydepo.getLong(i, "sTranId") != 0) {
                int rec = MacSqlTableLib.seek(orderInfo, new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"}, multipaydepo, i);
                if (rec != -1) {
                    String sTranLookup = BsFlowAccUtil.getDepUtilisedLookupType(this.getModule(), multipaydepo.getString(i, "sTranType"));
                    String sorLookup = BsFlowAccUtil.getDepositLookupType(this.getModule(), multipaydepo.getString(i, "refType"));
                    this.setLookupShow(true, sTranLookup, orderInfo, rec, "sTran");
                    this.setLookupShow(true, sorLookup, orderInfo, rec, "sor");

                    multipaydepo.setValue(i, "depoReceived", orderInfo.getValue(rec, "amt"));
                    multipaydepo.setValue(i, "depoUsed", orderInfo.getValue(rec, "bal"));
                    multipaydepo.setValue(i, "depoBal", orderInfo.getValue(rec, "balAmt"));
                    multipaydepo.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
                }
            }
        }
    }

    /**
     * Resolves creditor names into a column of an entity table.
     */
    private void reload_AIName(String targetTableName, String AIIdFieldName, String AITypeFieldName, String targetField) {
        SqlTable targetTable = this.getEntity().getData(targetTableName);
        this.reload_AIName(targetTable, AIIdFieldName, AITypeFieldName, targetField);
    }

    private void reload_AIName(SqlTable footer, String AIIdFieldName, String AITypeFieldName, String targetField) {
        if (footer == null || footer.size() <= 0) {
            return;
        }

        for (int i = 1; i <= footer.size(); i++) {
            long AIId = footer.getLong(i, AIIdFieldName);
            String AIType = footer.getString(i, AITypeFieldName);
            footer.setValue(i, targetField, getCreditorName(AIType, AIId));
        }
    }

    /**
     * Function: reload_allAIName
     * <p>
     * description:
     * Fetch all the AI Name for all footers
     */
    private void reload_allAIName() {
        // invoice
        this.reload_AIName("multipayt", "AIId", "AIType", "AIName");
        // invoice-settlemet
        this.reload_AIName("multipayt", "settleAIId", "AIType", "settleAIName");
        // dep
        this.reload_AIName("multipaydepo", "AIId", "AIType", "AIName");
        // dep applied
        this.reload_AIName("multipaydepo", "applyAIId", "AIType", "applyAIName");
        // auto genereated details for UI
        this.reload_AIName("multipaycreditor", "AIId", "AIType", "AIName");
    }


    /**
     * Checking whether any invoice / deposit row, other than the given row, still refers to the AI
     *
     * @return boolean
     */
    public boolean checkNeedAI(String AIType, long AIId, long virDeptId, String tableName, int rowIndex) {
        // True as soon as another row of multipayt or multipaydepo refers to the creditor key. The
        // row given by tableName and rowIndex is skipped.
        boolean needAI = false;
        SqlTable multipayt = this.getMainFooter();
        if (multipayt != null && multipayt.size() > 0) {
            for (int i = 1; i <= multipayt.size() && !needAI; i++) {
                if ("multipayt".equals(tableName) && i == rowIndex) {
                    continue;
                }
                if (multipayt.getString(i, "AIType").equals(AIType)
                        && multipayt.getLong(i, "settleAIId") == AIId
                        && multipayt.getLong(i, "settleVirDeptId") == virDeptId) {
                    needAI = true;
                }
            }
        }

        SqlTable multipaydepo = this.getDepo();
        if (multipaydepo != null && multipaydepo.size() > 0) {
            for (int i = 1; i <= multipaydepo.size() && !needAI; i++) {
                if ("multipaydepo".equals(tableName) && i == rowIndex) {
                    continue;
                }
                if (multipaydepo.getString(i, "AIType").equals(AIType)
                        && multipaydepo.getLong(i, "applyAIId") == AIId
                        && multipaydepo.getLong(i, "applyVirDeptId") == virDeptId) {
                    needAI = true;
                }
            }
        }

        return needAI;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Section : multi receive creditor details by AI
    // ///////////////////////////////////////////////////////////////////////////
    /**
     * Function: getAIRowIndex
     * <p>
     * description:
     * return the index of a given AIType, AIId, virDeptId in the creditor detail table
     * <p>
     * Return: int
     * - the row index found in the creditor detail table
     * - return -1 if the creditor detail table is missing
     */
    public int getAIRowIndex(String aiType, long aiId, long virDeptId) {
        // Builds a fresh index over the creditor rows on each call and seeks the key
        // type~^~id~^~department. Returns -1 when the table is missing.
        SqlTable multipaycreditor = this.getCreditorDetails();
        if (multipaycreditor != null) {

            final String sep = "~^~";
            TableStaticIndexAdapter aiTableIndex = (new TableStaticIndexAdapter(multipaycreditor) {
                @Override
                public String getIndexKey() {
                    return this.src.getValueStr(this.srcRow, "AIType") + sep +
                            this.src.getValueStr(this.srcRow, "AIId") + sep +
                            this.src.getValueStr(this.srcRow, "virDeptId");
                }
            });
            aiTableIndex.action();
            return aiTableIndex.seek(aiType + sep + aiId + sep + virDeptId);

        }
        return -1;
    }

    /**
     * Function: isAIExists
     * <p>
     * description:
     * Whether the AI already has a row in the creditor detail table
     */
    public boolean isAIExists(String aiType, long aiId, long virDeptId) {
        // With departments off, id 0 means no creditor. With them on, only id 0 together with
        // department 0 does.
        boolean isExists = false;
        if (!VirDeptUtil.enableVirDept(this.getBeId()) && aiId == 0) {
            return false; // no creditor selected
        }
        if (VirDeptUtil.enableVirDept(this.getBeId()) && aiId == 0 && virDeptId == 0) {
            return false; // no creditor selected
        }
        if (this.getAIRowIndex(aiType, aiId, virDeptId) > 0) {
            isExists = true;
        }
        return isExists;
    }

    /**
     * Function: addCreditorDetails
     * <p>
     * description:
     * Add A Creditor Detail if it is not there yet
     */
    public void addCreditorDetails(String AIType, long AIId, String AIName, long virDeptId) {
        // Fills the bottom-most blank creditor row, or a new one, with the key and name. Nothing
        // happens for id 0, an existing key, or a refused row add.
        if (AIId == 0 || this.isAIExists(AIType, AIId, virDeptId)) {
            return; // do nothing (return) if no AI or AI already exists
        }

        SqlTable multipaycreditor = this.getCreditorDetails();
        int rec = this.getLastBlankRowIndex(multipaycreditor, "AIId");
        if (rec <= 0) {
            EditTable eTable = (EditTable) WebUtil.findComponent("multipaycreditor");
            boolean flag = this.getTableModel("multipaycreditor").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            if (!flag) {
                return;
            }
            rec = eTable.getNewIndex();
        }
        multipaycreditor.setValue(rec, "AIType", AIType);
        multipaycreditor.setLong(rec, "AIId", AIId);
        multipaycreditor.setLong(rec, "virDeptId", virDeptId);
        multipaycreditor.setString(rec, "AIName", AIName);
        MacWebUtil.reloadEditTable("multipaycreditor");
    }

    /**
     * Function: getLastBlankRowIndex
     * <p>
     * description:
     * Get the first blank row from the bottom of the table
     */
    private int getLastBlankRowIndex(SqlTable table, String pkLongField) {
        // Scans from the bottom for a row whose key field is 0; keys 5, 0, 7 give 2. Returns -1
        // for an empty table or when no row is blank.
        if (table != null && table.size() > 0) {
            for (int i = table.size(); i > 0; i--) {
                if (table.getLong(i, pkLongField) == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Function: deleteCreditorDetails
     * <p>
     * description:
     * Delete A Creditor Detail
     */
    public void deleteCreditorDetails(String AIType, long AIId, long virDeptId) {
        // Removes the first creditor row with the key and redraws the table.
        SqlTable multipaycreditor = this.getCreditorDetails();
        // Remove the matching creditor row
        if (multipaycreditor != null && multipaycreditor.size() > 0) {
            for (int i = 1; i <= multipaycreditor.size(); i++) {
                if (multipaycreditor.getLong(i, "AIId") == AIId && multipaycreditor.getString(i, "AIType").equals(AIType) && multipaycreditor.getLong(i, "virDeptId") == virDeptId) {
                    multipaycreditor.deleteRow(i);
                    break;
                }
            }
        }
        MacWebUtil.reloadEditTable("multipaycreditor");
    }

    /**
     * Function: genCreditorDetails
     * <p>
     * description:
     * Add the creditors used in the settlement and deposit sub-footers to the creditor details
     */
    public void genCreditorDetails() {
        // Adds a creditor row for every settle and apply creditor in the two sub-tables.
        if (this.subFTInvSetDepoRec != null && this.subFTInvSetDepoRec.size() > 0) {
            for (int i = 1; i <= this.subFTInvSetDepoRec.size(); i++) {
                this.addCreditorDetails(this.subFTInvSetDepoRec.getString(i, "AIType"), this.subFTInvSetDepoRec.getLong(i, "settleAIId"),
                        this.subFTInvSetDepoRec.getString(i, "settleAIName"), this.subFTInvSetDepoRec.getLong(i, "settleVirDeptId"));
            }
        }

        if (this.subFTDepoUsed != null && this.subFTDepoUsed.size() > 0) {
            for (int i = 1; i <= this.subFTDepoUsed.size(); i++) {
                this.addCreditorDetails(this.subFTDepoUsed.getString(i, "AIType"), this.subFTDepoUsed.getLong(i, "applyAIId"),
                        this.subFTDepoUsed.getString(i, "applyAIName"), this.subFTDepoUsed.getLong(i, "applyVirDeptId"));
            }
        }
        MacWebUtil.reloadEditTable("multipaycreditor");
    }

    /**
     * Function: updateAllCreditorDetails
     * <p>
     * description:
     * update the amounts of all creditor rows
     */
    public void updateAllCreditorDetails() {
        this.updateAllCreditorDetails(true);
    }

    public void updateAllCreditorDetails(boolean reloadTable) {
        this.updateCreditorDetails("", 0, 0, true, false, reloadTable);
    }

    public void updateCreditorDetails(String AIType, long AIId, long virDeptId) {
        this.updateCreditorDetails(AIType, AIId, virDeptId, false);
    }

    public void updateCreditorDetails(String AIType, long AIId, long virDeptId, boolean isUpdateAll) {
        this.updateCreditorDetails(AIType, AIId, virDeptId, isUpdateAll, true);
    }

    public void updateCreditorDetails(String AIType, long AIId, long virDeptId, boolean isUpdateAll, boolean autoAddBlankRow) {
        this.updateCreditorDetails(AIType, AIId, virDeptId, isUpdateAll, autoAddBlankRow, true);
    }

    /**
     * Recomputes creditor totals for one key, or for every row when isUpdateAll is set. The values
     * are divided by rate, which is fixed at 1.00 here, so they are only rounded. diffAmt is
     * stored unrounded.
     */
    private void updateCreditorDetails(String AIType, long AIId, long virDeptId, boolean isUpdateAll, boolean autoAddBlankRow, boolean reloadTable) {
        SqlTable multipaycreditor = this.getCreditorDetails();
        double rate = 1.00;
        EditTable eTable = (EditTable) WebUtil.findComponent("multipaycreditor");
        for (int i = 1; i <= multipaycreditor.size(); i++) {
            long curAIId = multipaycreditor.getLong(i, "AIId");
            String curAIType = multipaycreditor.getString(i, "AIType");
            long curVirDeptId = multipaycreditor.getLong(i, "virDeptId");

            if (isUpdateAll || (curAIId == AIId && curAIType.equals(AIType) && curVirDeptId == virDeptId)) {
                multipaycreditor.setDouble(i, "ttlDrAmt", MathLib.round(this.calDbtAmt("debit", curAIType, curAIId, curVirDeptId) / rate, this.getAmtDecimal()));
                multipaycreditor.setDouble(i, "ttlCrAmt", MathLib.round(this.calDbtAmt("credit", curAIType, curAIId, curVirDeptId) / rate, this.getAmtDecimal()));
                multipaycreditor.setDouble(i, "ttlSetAmt", MathLib.round(this.calCreditorSettledAmt(curAIType, curAIId, curVirDeptId) / rate, this.getAmtDecimal()));
                multipaycreditor.setDouble(i, "ttlEDiscAmt", MathLib.round(this.calCreditorEDiscAmt(curAIType, curAIId, curVirDeptId) / rate, this.getAmtDecimal()));
                multipaycreditor.setDouble(i, "petAmt", MathLib.round(this.calCreditorReceivedAmt(curAIType, curAIId, curVirDeptId) / rate, this.getAmtDecimal()));
                multipaycreditor.setDouble(i, "depoUsed", MathLib.round(this.calCreditorDepoAppliedAmt(curAIType, curAIId, curVirDeptId) / rate, this.getAmtDecimal()));
                multipaycreditor.setDouble(i, "diffAmt", this.calCreditorCreditAmt(curAIType, curAIId, curVirDeptId));

                if (reloadTable && eTable != null) {
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                }
            }
        }

        // Adds a blank creditor row when none is left, if the table is on the page.
        if (autoAddBlankRow && this.getLastBlankRowIndex(multipaycreditor, "AIId") <= 0) {
            if (eTable != null) {
                this.getTableModel("multipaycreditor").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            }
        }

        // The redraw is partial when the table component exists, and a full reload otherwise.
        if (reloadTable) {
            if (eTable != null) {
                MacWebUtil.partialUpdateEditTable(eTable);
            } else {
                MacWebUtil.reloadEditTable("multipaycreditor");
            }
        }
    }

    /**
     * Function: calSummaryFields
     * <p>
     * description: Recalculate the record count
     */
    public void calSummaryFields() {
        this.calRecordCount();
    }

// ///////////////////////////////////////////////////////////////////////////
// Section : Clear Up
// ///////////////////////////////////////////////////////////////////////////


    /**
     * ask the user whether to clear the table if there are any records
     *
     * @return true if the user has been asked
     */
    private boolean hasTableData(String type) {
        // Asks the matching clear-table question and returns true when the chosen table has rows
        // with a creditor, transaction or amount. For virDept, it checks whichever tables the
        // department switches apply to.
        boolean hasInvoRecord = false;
        SqlTable multipayt = this.getMainFooter();
        for (int i = 1; i <= multipayt.size(); i++) {
            if (multipayt.getLong(i, "AIId") != 0 || multipayt.getLong(i, "sTranId") != 0 || multipayt.getDouble(i, "amt") != 0) {
                hasInvoRecord = true;
                break;
            }
        }

        boolean hasDepoRecord = false;
        SqlTable multipaydepo = this.getDepo();
        for (int i = 1; i <= multipaydepo.size(); i++) {
            if (multipaydepo.getLong(i, "AIId") != 0 || multipaydepo.getLong(i, "sTranId") != 0 || multipaydepo.getDouble(i, "depoAmt") != 0) {
                hasDepoRecord = true;
                break;
            }
        }

        if ("invoice".equals(type) && hasInvoRecord) {
            WebUtil.askif("cleartableInvoice", CawGlobal.getMess("ce01_core.clearTableData") + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
            return true;
        }

        if ("deposit".equals(type) && hasDepoRecord) {
            WebUtil.askif("cleartableDeposit", CawGlobal.getMess("ce01_core.clearTableData") + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
            return true;
        }

        if ("virDept".equals(type) && ((FinanceUtil.useVirDeptSourceId(this.getBeId()) && hasInvoRecord) || (FinanceUtil.useVirDeptDepo(this.getBeId()) && hasDepoRecord))) {
            WebUtil.askif("cleartableVirDept", CawGlobal.getMess("ce01_core.clearTableData") + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
            return true;
        }

        return false;
    }

    /**
     * clear table data, and initialize a blank row
     *
     * @param type
     */
    private void clearTableData(String type) {
        // For invoice it empties multipayt, and for deposit multipaydepo. Each table gets one
        // blank row, and the totals are recomputed.
        if ("invoice".endsWith(type)) {
            this.getMainFooter().clear();
            MacWebUtil.reloadEditTable("multipayt");
            this.getMainFooter().addRow();
        } else {
            this.getDepo().clear();
            MacWebUtil.reloadEditTable("multipaydepo");
            this.getDepo().addRow();
        }
        this.updateAllCreditorDetails();
        this.calSummaryFields();
    }

    public int getSelectedRow() {
        return this.selectedRow;
    }

    /**
     * A non-zero index reads that creditor row's key into the selected fields; 0 clears them.
     */
    public void setSelectedRow(int selectedRow) {
        this.selectedRow = selectedRow;
        if (selectedRow != 0) {
            SqlTable multipaycreditor = getCreditorDetails();
            setSelectedCreditorId(multipaycreditor.getLong(selectedRow, "AIId"));
            setSelectedAIType(multipaycreditor.getString(selectedRow, "AIType"));
            setSelectedCreditorVirDeptId(multipaycreditor.getLong(selectedRow, "virDeptId"));

        } else {
            setSelectedCreditorId(0L);
            setSelectedAIType("");
            setSelectedCreditorVirDeptId(0L);
        }
    }

    public long getSelectedCreditorId() {
        return selectedCreditorId;
    }

    public void setSelectedCreditorId(long selectedCreditorId) {
        this.selectedCreditorId = selectedCreditorId;
    }

    public String getSelectedAIType() {
        return selectedAIType;
    }

    public void setSelectedAIType(String selectedAIType) {
        this.selectedAIType = selectedAIType;
    }

    /**
     * Takes the name from the cache, or else from the AI type's lookup service, preferring the
     * language description, and caches it. Returns empty when the type is unknown or the id is not
     * found; misses are not cached.
     */
    public String getCreditorName(String aiTypeName, long id) {
        if (creditorNameTable != null && creditorNameTable.size() > 0) {
            for (int i = 1; i <= creditorNameTable.size(); i++) {
                String curAIType = creditorNameTable.getString(i, "AIType");
                long curId = creditorNameTable.getLong(i, "id");
                if (curAIType.equals(aiTypeName) && curId == id) {
                    return creditorNameTable.getString(i, "desc");
                }
            }
        }
        AIType aiType = AITypeUtil.getAIType(aiTypeName);
        if (aiType != null) {
            String keyLookupType = aiType.getLookupType();
            List<FormatCond> conds = ListLib.newList();
            conds.add(ErpQueryUtil.simpleCond("id", "=", id + ""));
            SqlTable creditorInfo = ErpQueryUtil.searchWsData(keyLookupType, null, conds);
            if (creditorInfo != null && creditorInfo.size() > 0) {
                creditorNameTable.addRow();
                creditorNameTable.setValue(creditorNameTable.size(), "AIType", aiTypeName);
                creditorNameTable.setValue(creditorNameTable.size(), "id", id);
                creditorNameTable.setValue(creditorNameTable.size(), "code", creditorInfo.getString(1, "code"));
                if (!StringLib.isEmpty(creditorInfo.getString(1, "desc__lang"))) {
                    creditorNameTable.setValue(creditorNameTable.size(), "desc",
                            creditorInfo.getString(1, "desc__lang"));
                } else {
                    creditorNameTable.setValue(creditorNameTable.size(), "desc",
                            creditorInfo.getString(1, "desc"));
                }

                return creditorNameTable.getString(creditorNameTable.size(), "desc");
            }
        }
        return "";
    }

    /**
     * Recomputes the early discount while cpDate is on or after the document date. amt 1,000 at 2
     * percent gives 20, capped at 15 available. domEDiscAmt at invRate 7.8 is then 117, and
     * curDomEDiscAmt at 7.75 is 116.25.
     */
    private void reCalEarlyDiscountAmt(int rowIndex) {
        if (subFTInvSetDepoRec.getValue(rowIndex, "cpDate") != null &&
                ((java.util.Date) subFTInvSetDepoRec.getValue(rowIndex, "cpDate"))
                        .compareTo((java.util.Date) getMainData().getValue(1, "tDate")) >= 0) {
            // Cal early discount amount
            double eDiscAmt = MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                    * subFTInvSetDepoRec.getDouble(rowIndex, "eDiscRate") / 100), getAmtDecimal());

            if (subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail") > 0) {
                // Take the smaller value when the available discount is positive
                subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmt",
                        MathLib.min(eDiscAmt, subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail")));
            } else {
                // Take the larger value when the available discount is not positive
                subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmt",
                        MathLib.max(eDiscAmt, subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail")));
            }

            subFTInvSetDepoRec.setValue(rowIndex, "domEDiscAmt",
                    MathLib.round(
                            subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * subFTInvSetDepoRec.getDouble(rowIndex,
                                    "invRate"), getAmtDecimal()));

            subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt",
                    MathLib.round(
                            subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * subFTInvSetDepoRec.getDouble(rowIndex,
                                    "rate"), getAmtDecimal()));
        }
    }

    public String getFooterCurDomAmtLabel() {
        return footerCurDomAmtLabel;
    }

    public void setFooterCurDomAmtLabel(String footerCurDomAmtLabel) {
        this.footerCurDomAmtLabel = footerCurDomAmtLabel;
    }

    public String getCurDepoAmtLabel() {
        return curDepoAmtLabel;
    }

    public void setCurDepoAmtLabel(String curDepoAmtLabel) {
        this.curDepoAmtLabel = curDepoAmtLabel;
    }

    public long getSelectedCreditorVirDeptId() {
        return selectedCreditorVirDeptId;
    }

    public void setSelectedCreditorVirDeptId(long selectedCreditorVirDeptId) {
        this.selectedCreditorVirDeptId = selectedCreditorVirDeptId;
    }

    public SqlTable getSubFTDepoUsed() {
        return subFTDepoUsed;
    }

    public void setSubFTDepoUsed(SqlTable subFTDepoUsed) {
        this.subFTDepoUsed = subFTDepoUsed;
    }

    public SqlTable getSubFTInvSetDepoRec() {
        return subFTInvSetDepoRec;
    }

    public void setSubFTInvSetDepoRec(SqlTable subFTInvSetDepoRec) {
        this.subFTInvSetDepoRec = subFTInvSetDepoRec;
    }

    /**
     * Writes the shown creditor's sub-table rows back to the entity footers.
     */
    public void updateCurrentUIFooterToDBTable() {
        updateUIFooterToDBTable(selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
    }

    /**
     * Replaces the creditor's rows in multipaydepo and multipayt with the sub-table rows for the
     * same key. Rows with AIId 0 are skipped, so blank rows never reach the footers.
     */
    public void updateUIFooterToDBTable(String aiType, long aiId, long virDeptId) {
        deleteDBDepo(aiType, aiId, virDeptId);
        ITableAppend depoAppendToDb = new TableAppendAuto(getDepo(), subFTDepoUsed) {

            @Override
            public boolean condition() {
                return subFTDepoUsed.getLong(incRow, "applyAIId") == aiId
                        && subFTDepoUsed.getString(incRow, "AIType").equals(aiType)
                        && subFTDepoUsed.getLong(incRow, "applyVirDeptId") == virDeptId
                        && subFTDepoUsed.getLong(incRow, "AIId") != 0;
            }

        };
        depoAppendToDb.action();
        deleteDBMainFooter(aiType, aiId, virDeptId);
        ITableAppend mainFooterAppendToDB = new TableAppendAuto(getMainFooter(), subFTInvSetDepoRec) {
            @Override
            public boolean condition() {
                return subFTInvSetDepoRec.getLong(incRow, "settleAIId") == aiId
                        && subFTInvSetDepoRec.getString(incRow, "AIType").equals(aiType)
                        && subFTInvSetDepoRec.getLong(incRow, "settleVirDeptId") == virDeptId
                        && subFTInvSetDepoRec.getLong(incRow, "AIId") != 0;
            }
        };
        mainFooterAppendToDB.action();

    }

    /**
     * Deletes the multipaydepo rows credited to the key.
     */
    private void deleteDBDepo(String aiType, long aiId, long virDeptId) {
        ITableDelete delete = new TableDeleteAdapter(getDepo()) {

            @Override
            public boolean condition() {
                return getDepo().getLong(srcRow, "applyAIId") == aiId
                        && getDepo().getString(srcRow, "AIType").equals(aiType)
                        && getDepo().getLong(srcRow, "applyVirDeptId") == virDeptId;
            }
        };
        delete.action();
    }

    /**
     * Deletes the multipayt rows settled for the key.
     */
    private void deleteDBMainFooter(String aiType, long aiId, long virDeptId) {
        ITableDelete delete = new TableDeleteAdapter(getMainFooter()) {

            @Override
            public boolean condition() {
                return getMainFooter().getLong(srcRow, "settleAIId") == aiId
                        && getMainFooter().getString(srcRow, "AIType").equals(aiType)
                        && getMainFooter().getLong(srcRow, "settleVirDeptId") == virDeptId;
            }
        };
        delete.action();
    }

    /**
     * Refills both sub-tables with copies of the key's footer rows, plus one blank row each. An
     * empty type or id 0 leaves them empty.
     */
    public void refreshUIFooterData(String aiType, long aiId, long virDeptId) {
        getTableModel("subFTDepoUsed").clear();
        getTableModel("subFTInvSetDepoRec").clear();
        EditTable depoUsedETable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
        EditTable settlementETable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
        if (!StringLib.isEmpty(aiType) && aiId != 0) {
            if (getDepo() != null && getDepo().size() > 0) {
                for (int i = 1; i <= getDepo().size(); i++) {
                    if (getDepo().getLong(i, "applyAIId") == aiId
                            && getDepo().getString(i, "AIType").equals(aiType)
                            && getDepo().getLong(i, "applyVirDeptId") == virDeptId) {
                        boolean flag; // false: no event is triggered/ no row is added
                        int rowIndex = -1;
                        flag = getTableModel("subFTDepoUsed").triggerTableEvent(depoUsedETable, TableAction.ActionType.addRow);

                        if (flag) { // row added
                            rowIndex = depoUsedETable.getNewIndex();
                            if (rowIndex > 0) // acceptable row number, i.e. > 0
                                SqlTableLib.copyRow(i, getDepo(), rowIndex, subFTDepoUsed); // copy
                        }
                    }
                }
            }

            if (getMainFooter() != null && getMainFooter().size() > 0) {
                for (int i = 1; i <= getMainFooter().size(); i++) {
                    if (getMainFooter().getLong(i, "settleAIId") == aiId
                            && getMainFooter().getString(i, "AIType").equals(aiType)
                            && getMainFooter().getLong(i, "settleVirDeptId") == virDeptId) {
                        boolean flag; // false: no event is triggered/ no row is added
                        int rowIndex = -1;
                        flag = getTableModel("subFTInvSetDepoRec").triggerTableEvent(settlementETable, TableAction.ActionType.addRow);

                        if (flag) { // row added
                            rowIndex = settlementETable.getNewIndex();
                            if (rowIndex > 0) // acceptable row number, i.e. > 0
                                SqlTableLib.copyRow(i, getMainFooter(), rowIndex, subFTInvSetDepoRec); // copy
                        }
                    }
                }
            }
            getTableModel("subFTDepoUsed").triggerTableEvent(depoUsedETable, TableAction.ActionType.addRow);
            getTableModel("subFTInvSetDepoRec").triggerTableEvent(settlementETable, TableAction.ActionType.addRow);
        }

        MacWebUtil.reloadEditTable("subFTDepoUsed");
        MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
    }

    private void deleteDBDbt(String aiType, long aiId, long virDeptId) {
        // Deletes the key's dbt lines.
        ITableDelete dbtDelete = new TableDeleteAdapter(getDbt()) {

            @Override
            public boolean condition() {
                return getDbt().getLong(srcRow, "AIId") == aiId
                        && getDbt().getString(srcRow, "AIType").equals(aiType)
                        && getDbt().getLong(srcRow, "virDeptId") == virDeptId;
            }
        };
        dbtDelete.action();
        // The lines after the deleted ones move up: each row's dbtIndex is found again, as on load.
        for (int i = 1; i <= getCreditorDetails().size(); i++) {
            getCreditorDetails().setValue(i, "dbtIndex", MacSqlTableLib.seek(getDbt(), new String[] {"AIId", "AIType", "virDeptId"}, getCreditorDetails(), i));
        }
    }

    /**
     * Resets a creditor row to its defaults: zero totals, the dbt fields set to null, c_d set to
     * 1, the domestic currency at rate 1, the cheque date set to the document tDate, and the
     * default bank account, as a new row has, for the row's bank line.
     */
    public void clearCreditorDetailsOtherFields(int rowIndex) {
        SqlTable multipaycreditor = getCreditorDetails();
        multipaycreditor.setValue(rowIndex, "payId", 0L);

        multipaycreditor.setValue(rowIndex, "petAmt", 0.0);
        multipaycreditor.setValue(rowIndex, "ttlDrAmt", 0.0);
        multipaycreditor.setValue(rowIndex, "ttlCrAmt", 0.0);
        multipaycreditor.setValue(rowIndex, "ttlSetAmt", 0.0);
        multipaycreditor.setValue(rowIndex, "ttlEDiscAmt", 0.0);
        multipaycreditor.setValue(rowIndex, "depoUsed", 0.0);
        multipaycreditor.setValue(rowIndex, "drAmt", 0.0);
        // dbtFields includes c_d, curId, rate and chequeDate, so they are nulled here and given
        // their defaults below. Keep this order.
        for (String field : dbtFields)
            multipaycreditor.setValue(rowIndex, field, null);
        multipaycreditor.setValue(rowIndex, "dbtIndex", 0);
        multipaycreditor.setValue(rowIndex, "c_d", 1);
        multipaycreditor.setValue(rowIndex, "curId", getDomCurId());
        multipaycreditor.setValue(rowIndex, "rate", 1);
        multipaycreditor.setValue(rowIndex, "chequeDate", getMainData().getValue(1, "tDate"));
        if (getVariable("otherAccTable") != null && getVariable("otherAccTable") instanceof SqlTable) {
            SqlTable accList = (SqlTable) getVariable("otherAccTable");
            if (accList != null && accList.size() > 0) {
                getCreditorDetails().setValue(rowIndex, "accId", accList.getValue(1, "id"));
                getCreditorDetails().setValue(rowIndex, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accList, 1, "desc"));
                if (accList.getLong(1, "curId") != 0) {
                    getCreditorDetails().setValue(rowIndex, "isFixedCur", true);
                }
            }
        }
    }

    /**
     * Resolves both rows' keys, using 0 and empty for an index out of range, and switches.
     */
    public void changeShowDetails(int fromRowIndex, int toRowIndex) {
        String fromAIType = "";
        long fromAIId = 0;
        long fromVirDeptId = 0;
        String toAIType = "";
        long toAIId = 0;
        long toVirDeptId = 0;

        if (fromRowIndex > 0 && fromRowIndex <= getCreditorDetails().size()) {
            fromAIType = getCreditorDetails().getString(fromRowIndex, "AIType");
            fromAIId = getCreditorDetails().getLong(fromRowIndex, "AIId");
            fromVirDeptId = getCreditorDetails().getLong(fromRowIndex, "virDeptId");
        }
        if (toRowIndex > 0 && toRowIndex <= getCreditorDetails().size()) {
            toAIType = getCreditorDetails().getString(toRowIndex, "AIType");
            toAIId = getCreditorDetails().getLong(toRowIndex, "AIId");
            toVirDeptId = getCreditorDetails().getLong(toRowIndex, "virDeptId");
        }
        changeShowDetails(fromRowIndex, fromAIType, fromAIId, fromVirDeptId, toRowIndex, toAIType, toAIId, toVirDeptId);
    }

    /**
     * Finds both rows by key. With no creditor rows, it switches to nothing.
     */
    public void changeShowDetails(String fromAIType, long fromAIId, long fromVirDeptId,
                                  String toAIType, long toAIId, long toVirDeptId) {
        if (getCreditorDetails() != null && getCreditorDetails().size() > 0) {
            int fromRowIndex = 0;
            int toRowIndex = 0;
            for (int i = 1; i <= getCreditorDetails().size(); i++) {
                String aiType = getCreditorDetails().getString(i, "AIType");
                long aiId = getCreditorDetails().getLong(i, "AIId");
                long virDeptId = getCreditorDetails().getLong(i, "virDeptId");

                if (aiType.equals(fromAIType) && aiId == fromAIId && virDeptId == fromVirDeptId)
                    fromRowIndex = i;
                if (aiType.equals(toAIType) && aiId == toAIId && virDeptId == toVirDeptId)
                    toRowIndex = i;
            }
            changeShowDetails(fromRowIndex, toRowIndex);
        } else {
            changeShowDetails(0, "", 0, 0, 0, "", 0, 0);
        }
    }

    public void changeShowDetails(int fromRowIndex, String fromAIType, long fromAIId, long fromVirDeptId,
                                  int toRowIndex, String toAIType, long toAIId, long toVirDeptId) {
        // Writes the from creditor back first. It then flips the flags, redraws, selects the to
        // row when it is in range, and refills the sub-tables.
        updateUIFooterToDBTable(fromAIType, fromAIId, fromVirDeptId);
        getCreditorDetails().setValue(fromRowIndex, "showDetails", false);
        getCreditorDetails().setValue(toRowIndex, "showDetails", true);
        EditTable eTable = (EditTable) WebUtil.findComponent("multipaycreditor");
        if (fromRowIndex > 0 && fromRowIndex <= getCreditorDetails().size()) {
            eTable.fireTableRowUpdate(getTableModel("multipaycreditor").getRowId(fromRowIndex));
        }

        if (toRowIndex <= getCreditorDetails().size()) {
            if (toRowIndex > 0) {
                eTable.fireTableRowUpdate(getTableModel("multipaycreditor").getRowId(toRowIndex));
            }
            setSelectedRow(toRowIndex);
        }
        refreshUIFooterData(toAIType, toAIId, toVirDeptId);
    }

    /**
     * Empties the settlement sub-table and leaves one blank row.
     */
    private void clearCurSettlementFooter() {
        getTableModel("subFTInvSetDepoRec").clear();
        EditTable settlementETable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
        getTableModel("subFTInvSetDepoRec").triggerTableEvent(settlementETable, TableAction.ActionType.addRow);
    }

    private void clearCurDepoUseFooter() {
        getTableModel("subFTDepoUsed").clear();
        EditTable depoUsedETable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
        getTableModel("subFTDepoUsed").triggerTableEvent(depoUsedETable, TableAction.ActionType.addRow);
    }

    /**
     * Fills an unpaid settlement row with what the creditor's funds cover. Credit 5,000, debit
     * 1,000, no deposits and 2,500 settled leave 1,500; an open 2 percent discount lifts that to
     * 1,530.61. A bal of 2,000 at rate 1 exceeds it, so amt becomes 1,530.61, while a bal of 1,000
     * is settled in full. Rows that already have an amount are left alone.
     */
    public void autoSettleTopDown(int rowIndex) {
        SqlTable recregt = subFTInvSetDepoRec;
        if (recregt.getDouble(rowIndex, "amt") != 0)
            return;

        double ttlDebitAmt = calDbtAmt("debit", selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
        double ttlCreditAmt = calDbtAmt("credit", selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
        double ttlDepositUsed = calCreditorDepoAppliedAmt(selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
        boolean fullySettle = false;
        if (ttlCreditAmt + ttlDepositUsed > 0) {
            double ttlInvoiceSettled = calCreditorSettledAmt(selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
            double availBal = ttlCreditAmt - ttlDebitAmt + ttlDepositUsed - ttlInvoiceSettled;
            if (availBal <= 0 && recregt.getDouble(rowIndex, "bal") > 0) {
                recregt.setValue(rowIndex, "amt", 0);
                recregt.setValue(rowIndex, "curDomAmt", 0);
                recregt.setValue(rowIndex, "domAmt", 0);
                fullySettle = true;
            } else {
                if (subFTInvSetDepoRec.getValue(rowIndex, "cpDate") != null &&
                        ((java.util.Date) subFTInvSetDepoRec.getValue(rowIndex, "cpDate"))
                                .compareTo((java.util.Date) getMainData().getValue(1, "tDate")) >= 0) {
                    availBal = availBal / (1 - subFTInvSetDepoRec.getDouble(rowIndex, "eDiscRate") / 100);
                }
                double amt = MathLib.round(recregt.getDouble(rowIndex, "bal") * recregt.getDouble(rowIndex, "rate"),
                        getAmtDecimal());
                if (amt > availBal) {
                    recregt.setValue(rowIndex, "amt", MathLib.round(availBal / recregt.getDouble(rowIndex, "rate"),
                            getAmtDecimal()));
                    recregt.setValue(rowIndex, "curDomAmt", MathLib.round(
                            recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
                        recregt.setValue(rowIndex, "domAmt", MathLib.round(
                                recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"),
                                getAmtDecimal()));
                    } else {
                        recregt.setValue(rowIndex, "domAmt", recregt.getDouble(rowIndex, "curDomAmt"));
                    }
                } else {
                    fullySettle = true;
                }
            }
        } else {
            fullySettle = true;
        }

        if (fullySettle) {
            recregt.setValue(rowIndex, "amt", recregt.getDouble(rowIndex, "bal"));
            recregt.setValue(rowIndex, "curDomAmt",
                    MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"),
                            getAmtDecimal()));
            if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
                double domAmt = 0;
                domAmt = MathLib.round(
                        recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"), getAmtDecimal());
                recregt.setValue(rowIndex, "domAmt", domAmt);
                reCalEarlyDiscountAmt(rowIndex);
            } else {
                recregt.setValue(rowIndex, "domAmt",
                        MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"),
                                getAmtDecimal()));
            }
        }
    }


    /**
     * @param fromAIId:     origin AIId
     * @param fromVirDeptId: origin virDeptId
     * @param toAIId:       changed AIId
     * @param toVirDeptId:  changed virDeptId
     */
    public void changeIndividualInfo(String fromAIType, long fromAIId, long fromVirDeptId,
                                     String toAIType, long toAIId, long toVirDeptId) {
        // The old key's deposits and settlements are deleted from the entity footers, while its
        // dbt lines are moved to the new key.
        deleteDBDepo(fromAIType, fromAIId, fromVirDeptId);
        deleteDBMainFooter(fromAIType, fromAIId, fromVirDeptId);

        if (getDbt() != null && getDbt().size() > 0) {
            for (int i = 1; i <= getDbt().size(); i++) {
                if (getDbt().getLong(i, "AIId") == fromAIId
                        && getDbt().getString(i, "AIType").equals(fromAIType)
                        && getDbt().getLong(i, "virDeptId") == fromVirDeptId) {
                    getDbt().setValue(i, "AIId", toAIId);
                    getDbt().setValue(i, "AIType", toAIType);
                    getDbt().setValue(i, "virDeptId", toVirDeptId);
                }
            }
        }
    }


    public void checkDuplicated(SqlTable mainFooter, SqlTable subFooter,
                                SqlTable lookupResult, SqlTable footer, int rowIndex) {
        // Removes picks already present in another row of the target table. If row 2 holds pi 12,
        // a pick of pi 12 for row 4 is dropped, but it is kept when row 2 itself is the target.
        int size = lookupResult.size();

        ITableDelete delete = new TableDeleteAdapter(lookupResult) {
            @Override
            public boolean condition() {
                long sTranId = ConvertLib.toLong(lookupResult.getLong(srcRow, "sTranId"));
                String sTranType = ConvertLib.toString(lookupResult.getValue(srcRow, "sTranType"));

                if (mainFooter == footer) {
                    for (int i = 1; i <= mainFooter.size(); i++) {
                        if (i != rowIndex && mainFooter.getLong(i, "sTranId") == sTranId
                                && mainFooter.getString(i, "sTranType").equals(sTranType)) return true;
                    }
                }

                if (subFooter == footer) {
                    for (int i = 1; i <= subFooter.size(); i++) {
                        if (i != rowIndex && subFooter.getLong(i, "sTranId") == sTranId
                                && subFooter.getString(i, "sTranType").equals(sTranType)) return true;
                    }
                }
                return false;
            }
        };

        delete.action();

        // When something was dropped and needShowDuplicated is on, an error is posted and the
        // target row's transaction is cleared.
        if (size != lookupResult.size() &&
                ConvertLib.toBoolean(getVariable("needShowDuplicated"))) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("dataIsDup"));
            footer.setValue(rowIndex, "sTranId", 0L);
        }
    }

    /**
     * The parent reads the deposit applications and settlements from the sub-tables.
     */
    @Override
    public SqlTable getDepoApp() {
        return subFTDepoUsed;
    }

    @Override
    public SqlTable getSettlement() {
        return subFTInvSetDepoRec;
    }

    /**
     * Recalculating the net amount means recomputing the shown creditor's totals.
     */
    @Override
    public void calc_netAmt() {
        updateCreditorDetails(selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
    }

    @Override
    public void calc_chargeDiscount() {

    }


    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        super.afterFooterDupRow(tableName, orgIndex, tarIndex);
        if (MacUtil.isIn(tableName, new String[]{"subFTDepoUsed", "subFTInvSetDepoRec"})) calc_netAmt();
    }

    /**
     * Looks up the distinct accounts once, then sets each creditor row's caption and
     * fixed-currency flag.
     */
    private void updateAccName() {
        SqlTable multipaycreditor = getCreditorDetails();

        SqlTable account = MacSqlTableLib.selectDistinctTable(multipaycreditor, "accId");
        if (account != null && account.size() > 0) {
            List<Long> idList = new ArrayList<>();
            for (int i = 1; i <= account.size(); i++) {
                if (account.getLong(i, "accId") != 0) {
                    idList.add(account.getLong(i, "accId"));
                }
            }
            if (idList.size() > 0) {
                List<String> extraFields = ListLib.newList();
                extraFields.add("curId");
                SqlTable accList = ErpQueryUtil.searchData("nGroupAcc", idList, extraFields);

                TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accList) {
                    @Override
                    public String getIndexKey() {
                        return this.src.getValueStr(this.srcRow, "id");
                    }
                };

                accStaticIndex.action();

                int accIndex = 0;
                for (int i = 1; i <= multipaycreditor.size(); i++) {
                    accIndex = accStaticIndex.seek(multipaycreditor.getValueStr(i, "accId"));
                    if (accIndex > 0) {
                        multipaycreditor.setValue(i, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
                        if (accList.getLong(accIndex, "curId") != 0) {
                            multipaycreditor.setValue(i, "isFixedCur", true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same for settlement methods.
     */
    private void updateSlmDesc() {
        SqlTable multipaycreditor = getCreditorDetails();
        SqlTable slmInfo = MacSqlTableLib.selectDistinctTable(multipaycreditor, "slmId");

        if (slmInfo != null && slmInfo.size() > 0) {
            List<Long> idList = new ArrayList<>();
            for (int i = 1; i <= slmInfo.size(); i++) {
                if (slmInfo.getLong(i, "slmId") != 0) {
                    idList.add(slmInfo.getLong(i, "slmId"));
                }
            }
            if (idList.size() > 0) {
                SqlTable slmList = ErpQueryUtil.searchData("settlemth", idList);

                TableStaticIndexAdapter slmStaticIndex = new TableStaticIndexAdapter(slmList) {
                    @Override
                    public String getIndexKey() {
                        return this.src.getValueStr(this.srcRow, "id");
                    }
                };

                slmStaticIndex.action();

                int slmIndex = 0;
                for (int i = 1; i <= multipaycreditor.size(); i++) {
                    slmIndex = slmStaticIndex.seek(multipaycreditor.getValueStr(i, "slmId"));
                    if (slmIndex > 0) {
                        multipaycreditor.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex, "desc"));
                    }
                }
            }
        }
    }

    /**
     * Sets the line's side and amount from balance = c_d × domAmt − diffAmt. With c_d 1, domAmt 0
     * and diffAmt -300, the balance is 300, which gives a credit of amt 200 at rate 1.5 with crAmt
     * 300. A diffAmt of 120 gives a debit of 120.
     */
    private void autoSettleBottomUp(int rowIndex) {
        SqlTable multipaycreditor = getCreditorDetails();

        double balanceAmt = multipaycreditor.getInteger(rowIndex, "c_d") * multipaycreditor.getDouble(rowIndex, "domAmt") - multipaycreditor.getDouble(rowIndex, "diffAmt");
        if (balanceAmt > 0d) {
            multipaycreditor.setValue(rowIndex, "c_d", 1);
            multipaycreditor.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(balanceAmt) / multipaycreditor.getDouble(rowIndex, "rate"), getAmtDecimal()));
            multipaycreditor.setValue(rowIndex, "crAmt", MathLib.round(multipaycreditor.getDouble(rowIndex, "amt") * multipaycreditor.getDouble(rowIndex, "rate"), getAmtDecimal()));
        } else if (balanceAmt < 0d) {
            multipaycreditor.setValue(rowIndex, "c_d", -1);
            multipaycreditor.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(balanceAmt) / multipaycreditor.getDouble(rowIndex, "rate"), getAmtDecimal()));
            multipaycreditor.setValue(rowIndex, "drAmt", MathLib.round(multipaycreditor.getDouble(rowIndex, "amt") * multipaycreditor.getDouble(rowIndex, "rate"), getAmtDecimal()));
        }
    }

    /**
     * Writes the creditor row's bank fields into its dbt line, adding a line when dbtIndex is 0.
     * domAmt first takes crAmt or drAmt by c_d, so c_d 1 and crAmt 780 give 780. The creditor
     * totals are then recomputed without a redraw.
     */
    private void updateDbt(int rowIndex) {
        SqlTable multipaycreditor = getCreditorDetails();

        long AIId = multipaycreditor.getLong(rowIndex, "AIId");
        String AIType = multipaycreditor.getString(rowIndex, "AIType");
        long virDeptId = multipaycreditor.getLong(rowIndex, "virDeptId");
        int dbtIndex = multipaycreditor.getInteger(rowIndex, "dbtIndex");

        if (dbtIndex == 0) {
            dbtIndex = getDbt().addRow();
            multipaycreditor.setValue(rowIndex, "dbtIndex", dbtIndex);
        }
        getDbt().setValue(dbtIndex, "AIId", AIId);
        getDbt().setValue(dbtIndex, "AIType", AIType);
        getDbt().setValue(dbtIndex, "virDeptId", virDeptId);
        if (multipaycreditor.getInteger(rowIndex, "c_d") == 1) {
            multipaycreditor.setValue(rowIndex, "domAmt", multipaycreditor.getValue(rowIndex, "crAmt"));
        } else if (multipaycreditor.getInteger(rowIndex, "c_d") == -1) {
            multipaycreditor.setValue(rowIndex, "domAmt", multipaycreditor.getValue(rowIndex, "drAmt"));
        }
        SqlTableLib.copyRow(rowIndex, multipaycreditor, dbtFields,
                multipaycreditor.getInteger(rowIndex, "dbtIndex"), getDbt(), dbtFields);

        updateCreditorDetails(AIType, AIId, virDeptId, false, false, false);
    }


    // Following are replace field in header to footers.
    @Override
    public Map<String, String> getRelpaceFieldsFromHeaderToFooters() {
        // Maps each footer AI code field id, such as multipaydbt_AI1_multipaydbt, to the header
        // field AI1, for both multipaydbt and multipaycreditor.
        Map<String, String> map = new HashMap<>();
        String footerTableName = "multipaydbt";
        String compId = "multipaydbt";

        int index;

        for (index = 1; index <= ErpStaticVar.AICode.numAICode; ++index) {
            map.put(footerTableName + "_" + "AI" + index + "_" + compId, "AI" + index);
        }

        footerTableName = "multipaycreditor";
        compId = "multipaycreditor";

        for (index = 1; index <= ErpStaticVar.AICode.numAICode; ++index) {
            map.put(footerTableName + "_" + "AI" + index + "_" + compId, "AI" + index);
        }

        return map;
    }

    /**
     * Returns the sub-tables as AI code tables; other components come from the parent.
     */
    @Override
    public SqlTable getAiCodeTable(String compId) {

        // Get the table and separate info by compId
        if (compId.equals("subFTDepoUsed")) {
            return subFTDepoUsed;
        } else if (compId.equals("subFTInvSetDepoRec")) {
            return subFTInvSetDepoRec;
        } else {
            return super.getAiCodeTable(compId);
        }


    }

    /**
     * The row that the last lookup or dialog callback refers to.
     */
    public int getCurrentRowIndex() {return currentRowIndex;}

    public void setCurrentRowIndex(int currentRowIndex) {this.currentRowIndex = currentRowIndex;}
}
