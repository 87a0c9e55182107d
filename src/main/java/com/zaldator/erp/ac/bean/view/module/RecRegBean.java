/*
 * Runs the receipt registration screen: one header row, plus three footer tables. `recregt` holds
 * settlement rows for invoices or deposits, `recregdbt` holds bank or account lines, and
 * `recregdepo` holds applied deposits. Lookups on these tables first load outstanding invoices,
 * deposit balances or deposit receipts through `ArQueryUtil` and `ErpQueryUtil`. They turn those
 * rows into id filters and cache the loaded tables as controller variables; `lookupData` later
 * merges the cached columns back into the chosen rows, and the `assign_` methods copy them into
 * the footer starting at `currentRowIndex`. Every edit recomputes the row's converted amounts and
 * then the header totals. The suspense figure is net debit plus deposits used minus invoices
 * settled, and `beforeSaveAction` asks for confirmation through the `askSaveDiff` dialog before
 * saving an imbalance. The date, staff and transaction-type range fields are shared instance state
 * and must be set before `load_outstandingInvoice` runs.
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
import com.zaldator.erp.ac.bean.query.ArQueryUtil;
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
 * View bean of the receipt registration module.
 */
@ManagedBean(name = "acRecReg")
@ViewScoped
public class RecRegBean extends MacAcCalcModuleBean{

    private static final long serialVersionUID = 2317815376958298733L;
    /**
     * Row that `assign_footer`, `assign_depositfooter` and `assign_depofooter` fill first.
     * Lookups, value changes, dialog callbacks and the auto-load methods set it, and each assign
     * moves it to the blank row it adds after filling the last row, so successive loads append
     * below one another.
     */
    private int currentRowIndex = 0; //for table poping again lookup dialog
    private static final String currentTable = "currentTable";

    /**
     * Range filters read by `load_outstandingInvoice`. Cell lookups, `reloadOsBalance` and
     * `autoLoadArInvoice` reset them to the widest span; the `loadArInvoice` dialog callback sets
     * them from the dialog's answers.
     */
    private Date startDate;
    private Date endDate;
    private Date sDueDate;
    private Date eDueDate;
    private String sStaffCode;
    private String eStaffCode;

    /**
     * Column headings built by `updateLabel` from message texts plus the domestic currency symbol
     * in brackets, and read by the page through the getters below.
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
     * Per-view cache of debtor names, keyed by `AIType` plus id, that `getDebtorName` fills so
     * each debtor is queried only once; its four columns are declared in `initialized`.
     */
    private SqlTable debtorNameTable = new SqlTable();
    /**
     * Accounts returned by `MacBeanUtil.getAccountList` when an account is chosen in `recregdbt`;
     * the `recregdbt_accDesc` branch of the table lookup callback assigns what remains of it to
     * the rows below and keeps the returned list.
     */
    List<Long> accList = new ArrayList<>();

    /**
     * Transaction type filter turned into XML by `getModulesTranTypeXMLString` for
     * `load_outstandingInvoice`; the lookup copies it from the clicked row and blanks it before
     * loading across all types.
     */
    private String sTranType = "";
    /**
     * Copy of the view's save right, refreshed in `prepareData` on every create, read and refresh.
     */
    private boolean saveRight = false;

    /**
     * event fired when the view is initialized.
     */
    @Override
    protected void initialized() {
        super.initialized();
        updateLabel();
        // The helper is stored as the controller variable `DepositApplicationHelper` so that
        // `getDepositApplicationHelper` can fetch it later; action, validation, value-change and
        // `recregdepo` edit checks are all delegated to it.
        DepositApplicationHelper depoInfo = new DepositApplicationHelper(getModuleController(), "recregdepo", getAmtDecimal());
        controller.setVariable("DepositApplicationHelper", depoInfo);

        // Starts false so the first save goes through the suspense check in `beforeSaveAction`;
        // only a YES in the `askSaveDiff` dialog sets it true.
        controller.setVariable("allowSave", false);

        // Columns of the debtor name cache; `getDebtorName` appends rows with exactly these four
        // fields.
        debtorNameTable.addField(new SqlTableField("AIType", String.class));
        debtorNameTable.addField(new SqlTableField("id", long.class));
        debtorNameTable.addField(new SqlTableField("code", String.class));
        debtorNameTable.addField(new SqlTableField("desc", String.class));
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // All four header total currencies start as the domestic currency at rate 1, so each `cal`
        // total adds a domestic row's own amount directly and divides foreign rows by 1 until
        // `changeHeaderCurrency` picks another currency.
        getMainData().setValue(1, "curId", getDomCurId());
        getMainData().setValue(1, "rate", 1);
        getMainData().setValue(1, "debitAmtCurId", getDomCurId());
        getMainData().setValue(1, "debitAmtRate", 1);
        getMainData().setValue(1, "depoAppliedAmtCurId", getDomCurId());
        getMainData().setValue(1, "depoAppliedAmtRate", 1);
        getMainData().setValue(1, "settledAmtCurId", getDomCurId());
        getMainData().setValue(1, "settledAmtRate", 1);
        getMainData().setValue(1, "receivedAmtCurId", getDomCurId());
        getMainData().setValue(1, "receivedAmtRate", 1);
        // Runs after the defaults so `recalSummary` inside `prepareData` reads the rates just set.
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Only a successful read prepares the screen; a failed read leaves the footers as they
        // are.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
            // The reloads write into columns that `prepareUIData` adds, so `prepareData` has to
            // come first; they refresh the outstanding figures as of the header date.
            reloadOsBalance();
            reloadOsDepoSettleBalance();
            reloadOsDepoBalance();

            // Runs after the reloads and marks deposit rows with `isRef`, which
            // `footerCellEditable` uses to lock their key columns.
            chkReferencedDepositSettlement();
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        // Refresh repeats the read sequence without the status check, so the added columns and
        // balances are rebuilt every time.
        super.afterRefresh(action);
        prepareData(action);
        reloadOsBalance();
        reloadOsDepoSettleBalance();
        reloadOsDepoBalance();

        chkReferencedDepositSettlement();
    }

    @Override
    public String getFTName() {
        // Name of the main footer table; every lookup, edit and total in this bean treats
        // `recregt` as the settlement table.
        return "recregt";
    }

    /**
     * get the footer table lookuptype
     *
     * @param tableName name of the footer table
     * @param rowIndex row index on the lookup field
     * @param columnName the field name of the footer table
     * @return lookup type of this footer table.
     */
    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        // For settlement rows the `sTranId` lookup type follows the row: deposit rows use the
        // deposit lookup for their type, and every other row uses the invoice lookup for its
        // `sTranType`.
        if (getMainFooter() != null && tableName.equals("recregt")) {
            SqlTable recregt = this.getMainFooter();
            if ("sTranId".equals(columnName)) {
                String sTranType = recregt.getString(rowIndex, "sTranType");
                if ("deposit".equals(recregt.getString(rowIndex, "settleType"))) {
                    String depositLookup = BsFlowAccUtil.getDepositLookupType(getModule(), sTranType);
                    // a deposit paid in advance (a receipt's, a payment's, an opening balance's) is its own module's record
                    return depositLookup.isEmpty() ? sTranType : depositLookup;
                }
                return BsFlowAccUtil.getInvoiceLookupType(getModule(), sTranType);
            }
            // The source debtor column looks up by the header `AIType`; an unknown type yields
            // null here and the call falls through to the super lookup type.
            if ("srcAIId".equals(columnName)) {
                AIType aitype = AITypeUtil.getAIType(getMainData().getString(1, "AIType"));
                if (aitype != null) {
                    return aitype.getLookupType();
                }
            }
        } else if (getDepo() != null && tableName.equals("recregdepo")) {
            SqlTable recregdepo = this.getDepo();
            // `recReg` and `drIni` rows browse their own modules; every other value, including a
            // blank type, browses `arDepoApp`.
            if ("sTranId".equals(columnName)) {
                if("recReg".equals(recregdepo.getString(rowIndex, "sTranType"))) {
                    return "recReg";
                }
                else if("drIni".equals(recregdepo.getString(rowIndex, "sTranType"))) {
                    return "drIni";
                }
                else {
                    return ("arDepoApp");
                }
            } else if ("sorId".equals(columnName)) {
                String refType = recregdepo.getString(rowIndex, "refType");
                return BsFlowAccUtil.getDepositLookupType(getModule(), refType);
            }
        } else if (getMainData() != null && tableName.equals("recregdbt") && "bkopNoId".equals(columnName)) {
            String curAIType = getMainData().getString(1, "AIType");
            if ("ven".equals(curAIType)) {
                return "venbank";
            }
            return "cusbank";
        }
        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    
    private void prepareData(ModuleAction action) {
        // Header totals are zeroed here and filled again by `recalSummary` below, so a read or
        // refresh never shows figures from the previous record.
        setVariable("RecRegBean", this);
        setVariable("receivedAmt", 0.00);
        setVariable("settledAmt", 0.00);
        setVariable("depoAppliedAmt", 0.00);
        setVariable("debitAmt", 0.00);
        setVariable("suspenseAmt", 0.00);
        setVariable("domCurId", getDomCurId());
        // Makes `load_outstandingInvoice` pass 1 for `loadCrNote` unless something later sets this
        // variable false.
        setVariable("loadCrNote", true);
        // Every create, read or refresh forces the suspense check to run again on the next save.
        setVariable("allowSave", false);
        // Must precede `recalSummary` because the totals and the debit table read `drAmt`, `crAmt`
        // and the other columns this call adds.
        prepareUIData(action);
        enableRateField();
        setCurSym();
        this.recalSummary();
        // A referenced record keeps its debtor, currency, rate and date read-only; the virtual
        // department is disabled only when the business entity also takes it from the source
        // document.
        boolean isReferenced = isRecordReferenced();
        WebUtil.setReadonly(isReferenced, new String[]{getMTName()+"_AIId",getMTName()+"_curId",getMTName()+"_rate",getMTName()+"_tDate"});
        WebUtil.setDisabled(isReferenced && FinanceUtil.useVirDeptSourceId(this.getBeId()),new String[]{getMTName()+"_virDeptId"});

        // Lets the deposit helper add its own columns and state for the same action.
        getDepositApplicationHelper().prepareData(action);
        // When the record comes from the inter-account editor, the debtor is assigned again with
        // `fromEditInterAc` true. That makes `assign_cus` and `assign_ven` leave the bank lines
        // alone and makes the `assign_` methods append rows with `addRow`; the flag is cleared
        // again straight after.
        if(handlerFromEditInterAc()) {
            setVariable("fromEditInterAc", true);
            long AIId = getMainData().getLong(1, "AIId");
            String AIType = getMainData().getString(1, "AIType");
            if("cus".equals(AIType))
                assign_cus(AIId, true);
            else if("ven".equals(AIType))
                assign_ven(AIId, true);
            setVariable("fromEditInterAc", false);
        }
        
        this.saveRight = this.getViewData().getRight().isSave();
        
        // A receipt created as part of a multi-receipt (`multiRecId` greater than 0) cannot be
        // saved from this screen; the toolbar object is taken from the controller variable
        // `ToolbarStatus`.
        ToolbarStatus ts = (ToolbarStatus)controller.getVariable("ToolbarStatus");
        long multiRecId = getMainData().getLong(1, "multiRecId");
        boolean disabled = multiRecId > 0;
        if(disabled) {
            ts.getSave().setDisable(true);
        }
    }
    
    private void prepareUIData(ModuleAction action) {
        // `multiFlowBeId` is a screen-only header field holding the target business entity of the
        // chosen multi-flow link; `lookupParameter` filters the `multiFlowId` lookup by it.
        getMainData().addField(new SqlTableField("multiFlowBeId", Long.class));
        // The target entity is looked up only when a link exists; a missing `jlmultiflowtrans` row
        // leaves the field empty.
        if (getMainData().getLong(1, "multiFlowId") > 0) {
            SqlTable multiFlow = ErpQueryUtil.searchDataByCond("jlmultiflowtrans", "id = "
                    + getMainData().getLong(1, "multiFlowId"));
            if (multiFlow != null && multiFlow.size() > 0) {
                getMainData().setValue(1, "multiFlowBeId", multiFlow.getValue(1, "tarBeId"));
            }
        }
        
        SqlTable recregt = getMainFooter();
        if (recregt != null) {
            // Display columns for settlement rows; their values come later from `reloadOsBalance`,
            // `reloadOsDepoSettleBalance` or the `assign_` methods. `isRef` starts false for every
            // row until `chkReferencedDepositSettlement` marks it.
            recregt.addField(new SqlTableField("sTranTypeMess", String.class));
            recregt.addField(new SqlTableField("invDate", Date.class));
            recregt.addField(new SqlTableField("cpDate", Date.class));
            recregt.addField(new SqlTableField("invNetAmt", Double.class));
            recregt.addField(new SqlTableField("paidAmt", Double.class));
            recregt.addField(new SqlTableField("bal", Double.class));

            recregt.addField(new SqlTableField("eDiscAmtMax", Double.class));
            recregt.addField(new SqlTableField("eDiscAmtUsed", Double.class));
            recregt.addField(new SqlTableField("eDiscAmtAvail", Double.class));
            recregt.addField(new SqlTableField("isRef", Boolean.class));

            for (int i = 1; i <= recregt.size(); i++) {
                recregt.setValue(i, "sTranTypeMess", getSTranTypeMess(recregt.getString(i, "sTranType")));
                recregt.setValue(i, "isRef", false);
            }
        }

        SqlTable recregdbt = getDbt();
        if (recregdbt != null) {
            recregdbt.addField(new SqlTableField("calculate", Boolean.class));
            recregdbt.addField(new SqlTableField("drAmt", Double.class));
            recregdbt.addField(new SqlTableField("crAmt", Double.class));
            recregdbt.addField(new SqlTableField("aDesc", String.class));
            recregdbt.addField(new SqlTableField("slmDesc", String.class));
            recregdbt.addField(new SqlTableField("isFixedCur", Boolean.class));
            for (int i = 1; i <= recregdbt.size(); i++) {
                // Only the domestic amount is stored, so the split into debit or credit is rebuilt
                // from `c_d`: 1 fills `crAmt`, any other value fills `drAmt`. For example,
                // `domAmt` 100.456 with 2 decimals and `c_d` -1 gives `drAmt` 100.46.
                if (recregdbt.getInteger(i, "c_d") == 1) {
                    recregdbt.setValue(i, "crAmt", MathLib.round(recregdbt.getDouble(i, "domAmt"), this.getAmtDecimal()));
                } else {
                    recregdbt.setValue(i, "drAmt", MathLib.round(recregdbt.getDouble(i, "domAmt"), this.getAmtDecimal()));
                }
            }

            // Fills `aDesc`, `isFixedCur` and `slmDesc` for the rows already loaded, using one
            // query per lookup table.
            updateAccName();
            updateSlmDesc();
        }

        SqlTable recregdepo = getDepo();
        if (recregdepo != null) {
            // Received, used and balance figures for applied deposits are filled by
            // `reloadOsDepoBalance` or `assign_depofooter`; only the type captions are set here.
            recregdepo.addField(new SqlTableField("depoReceived", Double.class));
            recregdepo.addField(new SqlTableField("depoUsed", Double.class));
            recregdepo.addField(new SqlTableField("depoBal", Double.class));
            recregdepo.addField(new SqlTableField("sTranTypeMess", String.class));
            recregdepo.addField(new SqlTableField("refTypeMess", String.class));
            recregdepo.addField(new SqlTableField("invDate", Date.class));
            
            for (int i = 1; i <= recregdepo.size(); i++) {
                recregdepo.setValue(i, "sTranTypeMess", getSTranTypeMess(recregdepo.getString(i, "sTranType")));
                recregdepo.setValue(i, "refTypeMess", MacBeanUtil.getModuleMess(recregdepo.getString(i, "refType")));
            }
        }
    }

    public DepositApplicationHelper getDepositApplicationHelper() {
       return  (DepositApplicationHelper) this.getVariable("DepositApplicationHelper");
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // Rules are tried in order and the first one that returns decides. Columns no rule claims
        // fall through to the super check at the end.
        if (tableName.equals("recregt")) {
            SqlTable recregt = getMainFooter();
            // The numbered `AI` columns are editable on deposit rows and locked on invoice rows;
            // rows of any other settle type continue to the checks below.
            if (columnName.matches("AI\\d+$")) {
                if ("deposit".equals(recregt.getString(rowIndex, "settleType"))) return true;
                if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) return false;
            }

            // referenced deposit rows keep their key columns locked
            if ("deposit".equals(recregt.getString(rowIndex, "settleType")) && recregt.getBoolean(rowIndex, "isRef")) {
                if (isIn(columnName, new String[]{"settle", "settleType", "sTranId", "sTranType", "lot", "curId", "rate"})) return false;
            }

            // Currency may be chosen only on a deposit row without a source type, because linked
            // rows take their currency from the source document.
            if (isIn(columnName, new String[]{"curId"})) {
                return "deposit".equals(recregt.getString(rowIndex, "settleType"))
                        && "".equals(recregt.getString(rowIndex, "sTranType"));
            } else if (isIn(columnName, new String[]{"rate"})) {
                // A rate is editable only for foreign-currency rows; domestic rows stay at 1.
                return recregt.getLong(rowIndex, "curId") != this.getDomCurId();
            } else if (isIn(columnName, new String[]{"eDiscAmtMax", "eDiscAmtUsed", "eDiscAmtAvail", "eDiscAmt", "domEDiscAmt"})) {
                // Discount columns are locked on deposit rows. On invoice rows, `eDiscAmt` opens
                // only while the discount date `cpDate` is on or after the header date; the other
                // discount columns fall through to the super check.
                if ("deposit".equals(recregt.getString(rowIndex, "settleType"))) {
                    return false;
                } else if (isIn(columnName, new String[]{"eDiscAmt"})) {
                    return recregt.getValue(rowIndex, "cpDate") != null && ((Date) recregt.getValue(rowIndex, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0;
                }
            }
            else if ("sTranId".equals(columnName)) {
                // The super check must allow the cell first, and a row without a transaction type
                // cannot choose a document.
                boolean isContinue = super.footerCellEditable(tableName, rowIndex, columnName);
                if(!isContinue ) return false;
                if("".equals(recregt.getString(rowIndex, "sTranType"))) {
                    return false;
                }
                // Deposit rows may pick a source only for customers and only when the `ce01_trdg`
                // app is present; invoice rows continue to the super check at the end of the
                // method.
                if ("deposit".equals(recregt.getString(rowIndex, "settleType"))) {
                    String AIType = getMainData().getString(1, "AIType");
                    return "cus".equals(AIType) && AppManager.getApp("ce01_trdg") != null;
                } 
            }
        } else if (tableName.equals("recregdbt")) {
            SqlTable recregdbt = this.getDbt();
            // The whole debit table is locked while the controller variable `isDbtEditable` is
            // false.
            if (!(Boolean) controller.getVariable("isDbtEditable")) return false;
            if (isIn(columnName, new String[]{"rate"})) {
                return recregdbt.getLong(rowIndex, "curId") != this.getDomCurId();
            } else if (isIn(columnName, new String[]{"curId"})) {
                // `isFixedCur` is set by `updateAccName` or the account lookup when the account
                // carries its own currency, and then the row currency cannot change.
                return !recregdbt.getBoolean(rowIndex, "isFixedCur");
            } else if (isIn(columnName, new String[]{"slmId"})) {
                // A settlement method needs an account on the row first.
                return recregdbt.getLong(rowIndex, "accId") != 0L;
            }
        } else if (tableName.equals("recregdepo")) {
            // In the applied-deposit table only the domestic amount is decided here; every other
            // column is left to the deposit helper and never reaches the super check.
            if("domDepoAmt".equals(columnName)) {
                return FinanceUtil.isAllowEditDomAmt(this.getBeId());
            }
            return getDepositApplicationHelper().footerCellEditable(tableName, rowIndex, columnName);
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        // Creates and attaches the extra-condition list when the super call left none, so every
        // branch below can add to it.
        if (appendConds == null) {
            appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }

        if ("dcur".equals(event.getLookupAction().getLookupType())) {
            setlookupParameter(param, "dcur");
        } else if ((getMTName() + "_manId").equals(compId)) {
            appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "AIId") + ""));
        } else if ((getMTName() + "_multiFlowBeId").equals(compId)) {
            param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "!=", getBeId() + ""));
            param.getAppendConds().add(ErpQueryUtil.simpleCond(" exists (select 1 from befile where #dept#.id = befile.beId and befile.enableAcMultiFlow = 1)"));
            
        } else if ((getMTName() + "_multiFlowId").equals(compId)) {
            String lookupType = "jlMultiFlowTran";
            event.getLookupAction().setLookupType(lookupType);
            param.setStSearch(lookupType);
            param.setFormat(null);
            param.getAppendConds().add(ErpQueryUtil.simpleCond("srcBeId", "=", getBeId() + ""));
            param.getAppendConds().add(ErpQueryUtil.simpleCond("tarBeId", "=", getMainData().getLong(1, "multiFlowBeId") + ""));
        } else if (compId.equals("recregt")) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            currentRowIndex = index;
            SqlTable recregt = getMainFooter();
            if ("sTranId".equals(columnName) || "recregt_sTranId".equals(columnName)) {
                // A cell's lookup resets these ranges to the widest span, empty time up to the
                // header tDate for the transaction date and empty time up to the max date for the
                // due date, with blank staff bounds; Load invoices (recregt_sTranId) keeps those its
                // dialog set. They are instance state and are read by the load_ calls below.
                if (!"recregt_sTranId".equals(columnName)) {
                    startDate = DateLib.getEmptyTime();
                    endDate = (Date) getMainData().getValue(1, "tDate");
                    sDueDate = DateLib.getEmptyTime();
                    eDueDate = DateLib.getMaxDate();
                    sStaffCode = "";
                    eStaffCode = "";
                }
                // The row's type narrows the outstanding list that `load_outstandingInvoice`
                // returns; a blank type means no narrowing.
                sTranType = recregt.getString(index, "sTranType");

                param.setFormat(null);
                param.setBeId(getBeId());
                if ("deposit".equals(recregt.getString(index, "settleType"))) {
                    // Old sales order deposits are limited to ids with a deposit balance the user
                    // may see. `loadAll` is true, and the table is cached as `lastDepoBalTable`
                    // for the `depoSo` branch of `lookupData`.
                    if ("oldso".equals(recregt.getString(index, "sTranType"))) {

                        String idListStr = "";

                        SqlTable depoBalTable = removeRecordWithoutAccessRight(load_depositBalance("", true));
                        controller.setVariable("lastDepoBalTable", depoBalTable);
                        if (depoBalTable != null && depoBalTable.size() > 0) {
                            for (int i = 1; i <= depoBalTable.size(); i++) {
                                long id = depoBalTable.getLong(i, "sTranId");
                                // Builds a comma list without a leading comma; for example, ids 5
                                // and 9 give "5,9".
                                idListStr += StringLib.isEmpty(idListStr) ? id + "" : "," + id;
                            }
                        }
                        // An empty list adds the always-false condition "1 = 2", so the lookup
                        // shows nothing instead of every record.
                        if (!StringLib.isEmpty(idListStr)) {
                            appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
                        } else {
                            appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                        }
                    }

                } else if (!StringLib.isEmpty(recregt.getString(index, "sTranType"))
                        && MacUtil.isIn(recregt.getString(index, "sTranType"), new String[]{"arTran", "arIni", "siso", "poscoreDeliveryNote"})) {

                    // Invoice lookups carry `sTranId` back in the result and are limited to
                    // outstanding invoices the user may see; that table is cached as `lastOsTable`
                    // for `lookupData`.
                    param.addExtraField("sTranId");

                    String idListStr = "";

                    SqlTable outstandingTable = removeRecordWithoutAccessRight(load_outstandingInvoice());
                    controller.setVariable("lastOsTable", outstandingTable);
                    if (outstandingTable != null && outstandingTable.size() > 0) {
                        for (int i = 1; i <= outstandingTable.size(); i++) {
                            long id = outstandingTable.getLong(i, "sTranId");
                            idListStr += StringLib.isEmpty(idListStr) ? id + "" : "," + id;
                        }
                    }
                    if (!StringLib.isEmpty(idListStr)) {
                        appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                    }
                }

                // When virtual departments are on and taken from the source document, only
                // documents of the header department are offered; with no department chosen,
                // nothing is offered.
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptSourceId(getBeId())) {
                    if (virDeptId == 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + virDeptId));
                    }
                }
            }
        } else if (compId.equals("recregdbt")) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            currentRowIndex = index;
            if ("accId".equals(columnName)) {
                Long coaSetId = getCoaSetId();
                appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", coaSetId + ""));
            } else if (event.getLookupAction().getFrom().equals("curId")) {
                setlookupParameter(param, new String[]{"dcur", getMainData().getValueStr(1, "tDate")});
            } else if (columnName.equals("recregdbt_accId")) {
                loadAcctCondFromBjm(param, getDbt().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
            } else if ("bkopNoId".equals(columnName)) {
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "AIId") + ""));
            } else if (event.getLookupAction().getLookupType().equals("bjm")) {
                setlookupParameter(param, "bjm");
                loadBjmCondFromAcct(param, getDbt().getLong(index, "accId"));
            }
        } else if (compId.equals("recregdepo")) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            currentRowIndex = index;
            // All three columns browse applied-deposit records; the extra fields make the result
            // carry what `assign_depofooter` copies into the row.
            if ("sTranId".equals(columnName) || "sorId".equals(columnName) || "recregdepo_sTranId".equals(columnName)) {
                param.setFormat(null);
                param.setBeId(getBeId());

                param.setStSearch("arDepoApp");
                event.getLookupAction().setLookupType("arDepoApp");

                param.getExtraFields().add("sorId");
                param.getExtraFields().add("sTranType");
                param.getExtraFields().add("sTranId");
                param.getExtraFields().add("sTranCode");
                param.getExtraFields().add("sTranDesc");

                // Outstanding deposit receipts the user may see are cached as `lastDepoRecTable`
                // and turned into a list of key tuples.
                SqlTable depoRecTable = load_depositReceipt();
                SqlTable validDepoRecTable = removeRecordWithoutAccessRight(depoRecTable);
                controller.setVariable("lastDepoRecTable", validDepoRecTable);
                String idList = "";
                // Each tuple is written as `sTranType`, `sTranId`, `refType`, `sorId`, `lot`; for
                // example two rows give "('X', 12, 'Y', 40, 'L1'), ('X', 13, 'Y', 41, '')".
                for (int i = 1; i <= validDepoRecTable.size(); i++) {
                    idList += ("".equals(idList) ? "" : ", ") + "('"
                            + validDepoRecTable.getValueStr(i, "sTranType") +  "', "
                            + validDepoRecTable.getLong(i, "sTranId") + ", '"
                            + validDepoRecTable.getValueStr(i, "refType") + "', "
                            + validDepoRecTable.getLong(i, "sorId") +  ", '"
                            + validDepoRecTable.getValueStr(i, "lot") +  "')";
                }

                // The database function `calc_fin_outstand2` receives this record's id and header
                // date, and only rows for which it returns more than 0 are kept.
                appendConds.add(ErpQueryUtil.simpleCond("calc_fin_outstand2('depo', 'recReg', "
                        + getMainData().getLong(1, "id")
                        + ",  #arDepoApp#.sTranType, "
                        + " #arDepoApp#.sTranId, #arDepoApp#.refType, #arDepoApp#.sorId, #arDepoApp#.lot, '"
                        + getMainData().getValueStr(1, "tDate") + "') > 0"));

                // Results must match the header debtor type, this business entity and the deposit
                // types listed by `BsFlowAccUtil` for this module.
                appendConds.add(ErpQueryUtil.simpleCond("AIType", "=", getMainData().getString(1, "AIType")));
                appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
                appendConds.add(ErpQueryUtil.simpleCond("sTranType", "in", BsFlowAccUtil.getDepUtilisedSQLList(getBeId(), getModule())));

                // The tuple list limits results to the receipts loaded above; an empty list blocks
                // every row with "1 = 2".
                if (!"".equals(idList)) {
                    appendConds.add(ErpQueryUtil.simpleCond("(a.sTranType, a.sTranId, a.refType, a.sorId, a.lot) in (" + idList + ")"));
                } else {
                    appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                }

                // With a debtor chosen, the `AIId` filter uses the id list from `getGpCoData`; an
                // empty list adds no filter.
                if (getMainData().getLong(1, "AIId") != 0L) {
                    String AIIds = getGpCoData();
                    if (!StringLib.isEmpty(AIIds)) {
                        appendConds.add(ErpQueryUtil.simpleCond("AIId", "in", AIIds));
                    }
                }

                // Same department rule as the settlement lookup, but controlled by
                // `useVirDeptDepo`.
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptDepo(getBeId())) {
                    if (virDeptId == 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + virDeptId));
                    }
                }
                
                // Only records with status Y are offered.
                appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
            }
        }
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
        final String lookupType = event.getLookupAction().getLookupType();

        // Each invoice lookup type maps to its transaction type so the cache key can be built; all
        // three read `lastOsTable`, which the matching lookup parameter call stored.
        if ("invArTran".equals(lookupType) || "invArIni".equals(lookupType) || "invSiso".equals(lookupType)) {
            String tranType = "";
            String dataTableName = "";
            switch (lookupType) {
                case "invArTran":
                    tranType = "arTran";
                    dataTableName = "lastOsTable";
                    break;
                case "invArIni":
                    tranType = "arIni";
                    dataTableName = "lastOsTable";
                    break;
                case "invSiso":
                    tranType = "siso";
                    dataTableName = "lastOsTable";
                    break;
            }

            // Without the cached table there is nothing to merge, so the result stays as the
            // lookup returned it.
            if (getVariable(dataTableName) == null) return;

            SqlTable lastOsTable = (SqlTable) getVariable(dataTableName);
            // Keys are the transaction type and id joined by `~^~`; for example `arTran` id 77 is
            // looked up as "arTran~^~77".
            TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastOsTable) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
                }
            };
            footerIndex.action();

            // The extra columns are added to the lookup result and filled from the cached row;
            // result rows missing from the cache keep empty values.
            final SqlTable myTable = (SqlTable) event.getSource();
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
                myTable.addField(new SqlTableField("accDesc", String.class));

                myTable.addField(new SqlTableField("shipCodeId", Long.class));
                myTable.addField(new SqlTableField("remshipAd1", String.class));
                myTable.addField(new SqlTableField("remshipAd2", String.class));
                myTable.addField(new SqlTableField("remshipAd3", String.class));
                myTable.addField(new SqlTableField("remshipAd4", String.class));
                myTable.addField(new SqlTableField("remi18nField", String.class));

                for(int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    myTable.addField(new SqlTableField("AI" + k, Long.class));
                }

                for (int i = 1; i <= myTable.size(); i++) {
                    long curId = myTable.getLong(i, "id");
                    int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
                    if (rowIndex > 0) {
                        myTable.setValue(i, "AIId", lastOsTable.getLong(rowIndex, "AIId"));
                        myTable.setValue(i, "AIType", lastOsTable.getString(rowIndex, "AIType"));
                        myTable.setValue(i, "sTranId", lastOsTable.getLong(rowIndex, "sTranId"));
                        myTable.setValue(i, "sTranType", lastOsTable.getString(rowIndex, "sTranType"));
                        myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastOsTable.getString(rowIndex, "sTranType")));
                        myTable.setValue(i, "sTranCode", lastOsTable.getString(rowIndex, "code"));
                        // The debtor code is fetched through the lookup of the cached row's debtor
                        // type module.
                        myTable.setValue(i, "AICode", getLookupDto(AITypeUtil.getAIType(lastOsTable.getString(rowIndex, "AIType")).getModule(), lastOsTable.getLong(rowIndex, "AIId")).getCode());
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
                        myTable.setValue(i, "accDesc", lastOsTable.getValue(rowIndex, "accDesc"));

                        // Shipping columns are copied only when the loaded outstanding table has
                        // them.
                        if(lastOsTable.isFieldExist("shipCodeId")){
                            myTable.setValue(i, "shipCodeId", lastOsTable.getValue(rowIndex, "shipCodeId"));
                            myTable.setValue(i, "remshipAd1", lastOsTable.getValue(rowIndex, "remshipAd1"));
                            myTable.setValue(i, "remshipAd2", lastOsTable.getValue(rowIndex, "remshipAd2"));
                            myTable.setValue(i, "remshipAd3", lastOsTable.getValue(rowIndex, "remshipAd3"));
                            myTable.setValue(i, "remshipAd4", lastOsTable.getValue(rowIndex, "remshipAd4"));
                            myTable.setValue(i, "remi18nField", lastOsTable.getValue(rowIndex, "remi18nField"));
                        }

                        for(int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                            myTable.setValue(i, "AI" + k, lastOsTable.getValue(rowIndex, "AI" + k));
                        }
                    }
                }
                // Results are sorted by the business entity's default order for outstanding
                // documents and then by the lookup's own sort.
                FinanceUtil.defSortOutInvoDepo(getBeId(), myTable);
                MacBeanUtil.sortlookupData(event, myTable);
            }
        } else if ("depoSo".equals(lookupType)) {
            String tranType = "oldso";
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

                myTable.addField(new SqlTableField("shipCodeId", Long.class));
                myTable.addField(new SqlTableField("remshipAd1", String.class));
                myTable.addField(new SqlTableField("remshipAd2", String.class));
                myTable.addField(new SqlTableField("remshipAd3", String.class));
                myTable.addField(new SqlTableField("remshipAd4", String.class));
                myTable.addField(new SqlTableField("remi18nField", String.class));

                for (int i = 1; i <= myTable.size(); i++) {
                    long curId = myTable.getLong(i, "id");
                    int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
                    if (rowIndex > 0) {
                        myTable.setValue(i, "sTranId", lastDepoBalTable.getLong(rowIndex, "sTranId"));
                        myTable.setValue(i, "sTranType", lastDepoBalTable.getString(rowIndex, "sTranType"));
                        myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastDepoBalTable.getString(rowIndex, "sTranType")));
                        myTable.setValue(i, "sTranCode", lastDepoBalTable.getString(rowIndex, "code"));
                        myTable.setValue(i, "AIId", lastDepoBalTable.getLong(rowIndex, "AIId"));
                        myTable.setValue(i, "AIType", "cus");
                        myTable.setValue(i, "AICode", getLookupDto("cus", lastDepoBalTable.getLong(rowIndex, "AIId")).getCode());
                        myTable.setValue(i, "curId", lastDepoBalTable.getLong(rowIndex, "curId"));
                        myTable.setValue(i, "curCode", lastDepoBalTable.getString(rowIndex, "curCode"));
                        myTable.setValue(i, "rate", lastDepoBalTable.getValue(rowIndex, "rate"));
                        myTable.setValue(i, "bal", lastDepoBalTable.getValue(rowIndex, "bal"));
                        myTable.setValue(i, "balAmt", lastDepoBalTable.getValue(rowIndex, "balAmt"));
                        myTable.setValue(i, "deposit", lastDepoBalTable.getValue(rowIndex, "deposit"));
                        myTable.setValue(i, "virDeptId", lastDepoBalTable.getValue(rowIndex, "virDeptId"));
                        myTable.setValue(i, "virDeptCode", lastDepoBalTable.getValue(rowIndex, "virDeptCode"));
                        myTable.setValue(i, "virDeptDesc", lastDepoBalTable.getValue(rowIndex, "virDeptDesc"));
                        if(lastDepoBalTable.isFieldExist("shipCodeId")){
                            myTable.setValue(i, "shipCodeId", lastDepoBalTable.getValue(rowIndex, "shipCodeId"));
                            myTable.setValue(i, "remshipAd1", lastDepoBalTable.getValue(rowIndex, "remshipAd1"));
                            myTable.setValue(i, "remshipAd2", lastDepoBalTable.getValue(rowIndex, "remshipAd2"));
                            myTable.setValue(i, "remshipAd3", lastDepoBalTable.getValue(rowIndex, "remshipAd3"));
                            myTable.setValue(i, "remshipAd4", lastDepoBalTable.getValue(rowIndex, "remshipAd4"));
                            myTable.setValue(i, "remi18nField", lastDepoBalTable.getValue(rowIndex, "remi18nField"));
                        }
                    }
                }
            }
            MacBeanUtil.sortlookupData(event, myTable);
        } 
    }

	private SqlTable load_outstandingInvoice() {
		// An empty invoice list loads every outstanding invoice in the current range.
		return load_outstandingInvoice("");
	}

	private SqlTable load_outstandingInvoice(String invList) {
		// Reads the range fields and `sTranType` at call time, so callers set them first;
		// `multiRecId` is always passed as 0 here.
		UserDto user = CawContext.getUser();
		long uId = user.getUid();
		long beId = getBeId();
		long recregId = getMainData().getLong(1, "id");
		long multiRecId = 0L;
		long AIId = getMainData().getLong(1, "AIId");
		String AIType = getMainData().getString(1, "AIType");
		String sDate = DateLib.dateToString(startDate);
		String eDate = DateLib.dateToString(endDate);
		String sDDate = DateLib.dateToString(sDueDate);
		String eDDate = DateLib.dateToString(eDueDate);
		String sStaff = sStaffCode;
		String eStaff = eStaffCode;
		String sTranTypeXML = getModulesTranTypeXMLString(sTranType);
		// `loadCrNote` goes to the query as 1 or 0.
		int loadCrNote = ConvertLib.toBoolean(getVariable("loadCrNote")) ? 1 : 0;
		boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));
		// A given invoice list (from `reloadOsBalance`) forces `loadGpCo` to true whatever the
		// controller variable says.
		if (!invList.equals("")) {
			loadGpCo = true;
		}

		// With no debtor chosen and other AR/AP enabled, every debtor type is searched.
		if (AIId == 0L) {
			if (FinanceUtil.isEnabledOtherARAP(getBeId())) {
				AIType = "all";
			}
		}
		List<SqlTable> myTables = ArQueryUtil.getOsInvoice(beId, uId, AITypeUtil.getAITypeXMLString(AIType), AIId,
				recregId, multiRecId, sDate, eDate, sDDate, eDDate, sStaff, eStaff, loadCrNote, invList, "",
				sTranTypeXML, getModule(), loadGpCo);

		if (myTables != null) {
			// Only the first table returned is used; each row gets its type caption and the
			// default sort. A null list from the query gives null to the caller.
			SqlTable myResult = myTables.get(0);
			for (int i = 1; i <= myResult.size(); i++) {
				myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
			}
			FinanceUtil.defSortOutInvoDepo(getBeId(), myResult);
			return myResult;
		} else {
			return null;
		}
	}

	private SqlTable load_depositBalance() {
		// No order list and `loadAll` false.
		return load_depositBalance("");
	}

	private SqlTable load_depositBalance(String orderList) {
		return load_depositBalance(orderList, false);
	}

	private SqlTable load_depositBalance(String orderList, boolean loadAll) {
		UserDto user = CawContext.getUser();
		long uId = user.getUid();
		long beId = getBeId();
		long recregId = getMainData().getLong(1, "id");
		Long AIId = getMainData().getLong(1, "AIId");
		String AIType = getMainData().getString(1, "AIType");
		String tDate = DateLib.dateToString((Date) getMainData().getObject(1, "tDate"));
		boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));
		// Only customer headers have deposit balances; any other type returns null, which every
		// caller checks.
		if (!"cus".equals(AIType)) {
			return null;
		}
		// A non-empty order list (from `reloadOsDepoSettleBalance`) forces `loadGpCo` to true.
		if (!orderList.equals("")) {
			loadGpCo = true;
		}
		List<SqlTable> myTables = ArQueryUtil.getDepositBalance(beId, uId, AIId, getModule(), recregId, tDate, orderList,
				loadGpCo, loadAll);

		if (myTables != null) {
			SqlTable myResult = myTables.get(0);
			for (int i = 1; i <= myResult.size(); i++) {
				myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
			}
			// Rows come back in the business entity's default order for unused deposits.
			MacBeanUtil.defSortUnusedDepo(getBeId(), myResult);
			return myResult;
		} else {
			return null;
		}
	}

	private SqlTable load_depositReceipt() {
		return load_depositReceipt("");
	}

	private SqlTable load_depositReceipt(String orderList) {
		UserDto user = CawContext.getUser();
		long uId = user.getUid();
		long beId = getBeId();
		long recregId = getMainData().getLong(1, "id");
		long AIId = getMainData().getLong(1, "AIId");
		String AIType1 = getMainData().getString(1, "AIType");
		String tDate = DateLib.dateToString((Date) getMainData().getObject(1, "tDate"));
		// Same `loadGpCo` and debtor type widening as `load_outstandingInvoice`; the module name
		// is passed as `recReg`.
		boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));
		if (!orderList.equals("")) {
			loadGpCo = true;
		}
		if (AIId == 0L) {
			if (FinanceUtil.isEnabledOtherARAP(getBeId())) {
				AIType1 = "all";
			}
		}
		List<SqlTable> myTables = ErpQueryUtil.getDepositReceipt(beId, uId, AITypeUtil.getAITypeXMLString(AIType1),
				AIId, recregId, tDate, orderList, "recReg", loadGpCo);
		if (myTables != null) {
			SqlTable myResult = myTables.get(0);
			// Debtor code and name columns are added only when rows exist; rows with a blank
			// `AIType` keep them empty.
			if (myResult != null && myResult.size() > 0) {
				myResult.addField(new SqlTableField("AICode", String.class));
				myResult.addField(new SqlTableField("AIDesc", String.class));
				for (int i = 1; i <= myResult.size(); i++) {
					myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
					String curAIType = myResult.getString(i, "AIType");
					long curAiId = myResult.getLong(i, "AIId");
					if (!StringLib.isEmpty(curAIType)) {
						AIType aitype = AITypeUtil.getAIType(curAIType);
						StLookupDto dto = this.getLookupDto(aitype.getFooterLookupType(), curAiId);
						myResult.setString(i, "AICode", dto.getCode());
						// The name comes through the `debtorNameTable` cache, so repeated debtors
						// cost one query.
						myResult.setString(i, "AIDesc", getDebtorName(curAIType, curAiId));
					}

				}
			}
			return myResult;
		} else {
			return null;
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();
		// Remark commands look like `add_<a>_<b>`; the second and third parts of the split go to
		// `addRemark` for the `remrecreg` table.
		if (command.startsWith("add_")) {
			String[] splits = command.split("_");
			MacBeanUtil.addRemark(splits[1], getEntity().getData("remrecreg"), "remrecreg", splits[2], getBeId());
		} else if ("loadArInvoice".equals(command)) {
			WebUtil.showDialog(new CawDialog("/view/erp/ac/dialog/loadInvoice.faces", "loadArInvoice"));
		} else if ("langChanged".equals(command)) {
			updateLabel();
			WebUtil.update(new String[] { "recregdbt", "recregdepo" });
		}  else if (vae.getActionCommand().equals("FooterKeySpaceEvent")   && vae.getComponent().getId().equals("recregdbt") ) {
			EditTable eTable = (EditTable)vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			String columnName = eTable.getCellColumnName();
			SqlTable recregdbt = getDbt();
			if (columnName.equals("drAmt") || columnName.equals("crAmt")  ) {
				 
				// swap debit and credit amounts and flip the sign flag
				double tempAmt = recregdbt.getDouble(rowIndex, "drAmt");
				recregdbt.setValue(rowIndex, "drAmt", recregdbt.getDouble(rowIndex, "crAmt") );
				recregdbt.setValue(rowIndex, "crAmt", tempAmt);
				recregdbt.setValue(rowIndex, "c_d", recregdbt.getInteger(rowIndex, "c_d") * -1 );
				
				// The row is redrawn before the totals so the page and the header agree.
				eTable.fireTableRowUpdate( eTable.getModel().getRowId(rowIndex) );
				
				calDebitAmt();
				calSuspenseAmt();
			}
		 
		}
		// The deposit helper receives every action after the bean's own handling.
		getDepositApplicationHelper().actionPerformed(vae);
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		String id = component.getId();
		
		// The deposit helper's refusal wins before any check here; branches that return early
		// below also skip `super.validateValue`.
		if( !getDepositApplicationHelper().validateValue(ve) ) {
			return false;
		}
	
		// Header and footer rates must be positive, because amounts are divided by them when
		// converting back.
		if((this.getMTName() + "_rate").equals(id)) {	 
			return ConvertLib.toDouble(ve.getNewValue()) > 0;
		}else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) component;
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
	 
			
		if ("recregt".equals(tableName)) {
				SqlTable recregt = this.getMainFooter();
			if ("rate".equals(columnName)) {
				return ConvertLib.toDouble(ve.getNewValue()) > 0;
			} else  if ("amt".equals(columnName)) {
					// Deposit amounts may be any value of 0 or more; a negative value posts an
					// error.
					if("deposit".equals(recregt.getString(rowIndex, "settleType"))){
						
						if (ConvertLib.toDouble(ve.getNewValue()) >= 0) {
							return true;
						}else {
							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
							return false;
						}
					} 
					//invNetAmt >= 0: allowed input amt is from 0 ~ bal
					if (recregt.getDouble(rowIndex, "invNetAmt" ) >=0)
					{
						// The amount must lie between 0 and the outstanding `bal`. For example,
						// with `bal` 200, an entry of 150 passes and 250 is refused.
						if ( (ConvertLib.toDouble(ve.getNewValue()) >= 0 ) && (ConvertLib.toDouble(ve.getNewValue()) <= recregt.getDouble(rowIndex, "bal")))
						{
							return true;
						}else
						{
							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
							return false;
						}
					} else
					{ //invNetAmt < 0: allowed input amt is from bal ~ 0
						// For a negative invoice the range flips; for example, `bal` -30 accepts
						// -30 up to 0.
						if ( (ConvertLib.toDouble(ve.getNewValue()) <= 0 ) && (ConvertLib.toDouble(ve.getNewValue()) >= recregt.getDouble(rowIndex, "bal")))
						{
							return true;
						} else
						{
							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
							return false;
						}	
					}
				} else if ("eDiscAmt".equals(columnName)) {
					//eDiscAmtAvail >= 0: allowed input amt is from 0 ~ eDiscAmtAvail
					if (recregt.getDouble(rowIndex, "eDiscAmtAvail" ) >=0)
					{
						// With `eDiscAmtAvail` 15, any discount from 0 to 15 passes; 16 is
						// refused.
						if ( (ConvertLib.toDouble(ve.getNewValue()) >= 0 ) && (ConvertLib.toDouble(ve.getNewValue()) <= recregt.getDouble(rowIndex, "eDiscAmtAvail")))
						{
							return true;	
						} else
						{
							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
							return false;
						}
					} else 
					{ //eDiscAmtAvail < 0: allowed input amt is from eDiscAmtAvail ~ 0
						if ( (ConvertLib.toDouble(ve.getNewValue()) <= 0 ) && (ConvertLib.toDouble(ve.getNewValue()) >= recregt.getDouble(rowIndex, "eDiscAmtAvail")))
						{
							return true;	
						} else
						{
							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
							return false;
						}						
					}
				} else if ("sTranId".equals(columnName) ) {
						// The chosen documents must share one debtor type. When the header has no
						// debtor yet, they must also share one debtor, and when the department
						// comes from the source they must share one virtual department.
						SqlTable resultSet = eTable.getLookupResult();
						if (resultSet != null && resultSet.size() > 0) {
							SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, "AIId");
							if ( getMainData().getLong(1, "AIId") == 0 && (aiDistinctTable == null || aiDistinctTable.size() > 1)) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_ac.multipleDebtorCodeWarning" });
								return false;
							}

							SqlTable aiTypeDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, "AIType");
							if (aiTypeDistinctTable == null || aiTypeDistinctTable.size() > 1) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_ac.multipleDebtorTypeWarning" });
								return false;
							}
							
							SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(resultSet, "virDeptId");
							if (FinanceUtil.useVirDeptSourceId(getBeId())) {
								if( virDeptList == null || virDeptList.size() > 1) {
									MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_core.differentVirDept" });
									return false;
								}
							}
					 
						}
					} else if ("settle".equals(columnName)) {
						// An invoice row cannot be ticked before a document is chosen; the refusal
						// shows no message.
						if (ConvertLib.toBoolean(ve.getNewValue()) && "invoice".equals(recregt.getString(rowIndex, "settleType"))
								&& recregt.getLong(rowIndex, "sTranId") == 0) {
							return false;
						}
					} else if ("domAmt".equals(columnName)) {	
						// Only linked rows are checked. The entry must have the same sign as
						// `bal`, and then the tolerance check compares it with `amt` times
						// `invRate`.
						double newDomAmt = ConvertLib.toDouble(ve.getNewValue());
						String sTranType = recregt.getString(rowIndex, "sTranType");					
						if(!StringLib.isEmpty(sTranType)){
							if( (recregt.getDouble(rowIndex,"bal") > 0 && newDomAmt  < 0) || (recregt.getDouble(rowIndex,"bal") < 0 && newDomAmt  > 0)) { //input by user doesn't have the same sign as bal
								MessageUtil.clearMessage();
								MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
								return false;
							}else{
								if( !FinanceUtil.isValidWithTolerenceLevel(getBeId(), recregt.getDouble(rowIndex,"bal"), recregt.getDouble(rowIndex,"amt"), recregt.getDouble(rowIndex,"invRate"),newDomAmt ) ) {
									MessageUtil.clearMessage();
									MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
									return false;
								}
							}
						}
					}  
					 else if ("curDomAmt".equals(columnName)) {	
						// Same checks as `domAmt`, but using the current `rate` instead of the
						// invoice rate.
						double newCurDomAmt = ConvertLib.toDouble(ve.getNewValue());
						String sTranType = recregt.getString(rowIndex, "sTranType");
						if(!StringLib.isEmpty(sTranType)){
							if((recregt.getDouble(rowIndex,"bal") > 0 && newCurDomAmt  < 0) || (recregt.getDouble(rowIndex,"bal") < 0 && newCurDomAmt  > 0)) { //input by user doesn't have the same sign as bal
								MessageUtil.clearMessage();
								MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
								return false;
							}else{
								if( !FinanceUtil.isValidWithTolerenceLevel(getBeId(), recregt.getDouble(rowIndex,"bal"), recregt.getDouble(rowIndex,"amt"), recregt.getDouble(rowIndex,"rate"),newCurDomAmt )) {
									MessageUtil.clearMessage();
									MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
									return false;
								}
							}
						}
					} 
				} else if ("recregdbt".equals(tableName)) {
					if ("rate".equals(columnName)) {
						return ConvertLib.toDouble(ve.getNewValue()) > 0;
					}
					
				} else if ("recregdepo".equals(tableName)) {
					SqlTable recregdepo = this.getEntity().getData("recregdepo");
					// Applied-deposit lookups follow the same single-debtor, single-type and
					// single-department rules, with the department rule controlled by
					// `useVirDeptDepo`.
					if ("sTranId".equals(columnName) || "sorId".equals(columnName)) {
						SqlTable resultSet = eTable.getLookupResult();
						if (resultSet != null && resultSet.size() > 0) {
							SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, "AIId");
							if (getMainData().getLong(1, "AIId") == 0 && (aiDistinctTable == null || aiDistinctTable.size() > 1)) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_ac.multipleDebtorCodeWarning" });
								return false;
							}

							SqlTable curList = MacSqlTableLib.selectDistinctTable(resultSet, "AIType");
							if (curList == null || curList.size() > 1) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_ac.multipleDebtorTypeWarning" });
								return false;
							}
							
							SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(resultSet, "virDeptId");
							if (FinanceUtil.useVirDeptDepo(getBeId())) {
								if( virDeptList == null || virDeptList.size() > 1) {
									MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_core.differentVirDept" });
									return false;
								}
							}
						}
					 } else if ("domDepoAmt".equals(columnName)) {	
						// The domestic amount must fall within tolerance of `depoAmt` times
						// `depositRate`, against the deposit balance.
						if(!FinanceUtil.isValidWithTolerenceLevel(getBeId(), recregdepo.getDouble(rowIndex,"depoBal"), recregdepo.getDouble(rowIndex,"depoAmt"), recregdepo.getDouble(rowIndex,"depositRate"),ConvertLib.toDouble(ve.getNewValue()) )) {
							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
							return false;
						}	
					} else if ("curDomDepoAmt".equals(columnName)) {	
						// The current-rate domestic amount uses `rate` instead of `depositRate`.
						if(!FinanceUtil.isValidWithTolerenceLevel(getBeId(), recregdepo.getDouble(rowIndex,"depoBal"), recregdepo.getDouble(rowIndex,"depoAmt"), recregdepo.getDouble(rowIndex,"rate"),ConvertLib.toDouble(ve.getNewValue()) )) {
							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
							return false;
						}	
					}
				
				}
	 
		}
		// Cells with no rule here, and rules that did not return, are decided by the super check.
		return super.validateValue(ve);
	}

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        // The deposit helper sees every change before the bean's own handling.
        getDepositApplicationHelper().valueChange(vce);

        UIComponent component = vce.getComponent();
        String id = component.getId();
        //main tab
        if (id.equals("beSelect")) {
            updateLabel();
            WebUtil.update("recregdbt", "recregdepo");

        } else if ((getMTName() + "_AIId").equals(id)) {
            String curAIType = getMainData().getString(1, "AIType");
            if ("cus".equals(curAIType)) {
                if (isBlackStatus() || hasTableData()) {
                    // Casts the old value to `Long`.
                    setVariable("oldValue", ((Long) vce.getOldValue()).longValue());
                    setVariable("lookupType", "cus");
                } else {
                    clearTableData();
                    assign_cus(ConvertLib.toLong(vce.getNewValue()));

                }
            } else if ("ven".equals(curAIType)) {
                if (isBlackStatus() || hasTableData()) {
                    setVariable("oldValue", ((Long) vce.getOldValue()).longValue());
                    setVariable("lookupType", "ven");
                } else {
                    clearTableData();
                    assign_ven(ConvertLib.toLong(vce.getNewValue()));

                }
            } else {
                if (isBlackStatus() || hasTableData()) {
                    setVariable("oldValue", ((Long) vce.getOldValue()).longValue());
                    setVariable("lookupType", curAIType);
                } else {
                    clearTableData();
                    if (ConvertLib.toLong(vce.getNewValue()) > 0) {
                        autoLoadArInvoice();
                        autoLoadDepoUtilised();
                    }
                }
            }

        } else if (id.startsWith(getMTName() + "_AI")) {
            String fieldName = id.replace(getMTName() + "_", "");

            if (MacUtil.isAIField(fieldName)) {
                SqlTable recregt = getMainFooter();
                // `SqlTable` iterates over its row numbers here.
                for (int row : recregt) {
                    if ("deposit".equals(recregt.getString(row, "settleType"))
                            && (recregt.getLong(row, "sTranId") <= 0
                            || recregt.getLong(row, fieldName) <= 0)) {
                        recregt.setValue(row, fieldName, getMainData().getValue(1, fieldName));
                        AiCodeSettingUtil.clearAiCodeDependCol(recregt, row, fieldName);
                    }
                }
                MacWebUtil.reloadEditTable("recregt");
            }

        } else if ((getMTName() + "_virDeptId").equals(id)) {
            setVariable("oldVirDeptId", ((Long) vce.getOldValue()).longValue());
            setVariable("lookupType", "virDept");
            // Called only for its side effect: it opens the `cleartable` dialog when footers hold
            // data. The answer is handled in `dialogCallback` through the `oldVirDeptId` and
            // `virDept` variables.
            hasTableData();

        } else if ((getMTName() + "_manId").equals(id)) {
            // The contact table name is the debtor type plus `t`, for example `cust` for `cus`.
            MacBeanUtil.assignContact(getMainData(), getMTName(), getMainData().getString(1, "AIType") + "t", (Long) vce.getNewValue(), true);

        } else if ((getMTName() + "_tDate").equals(id)) {
            // When a document dated after the new date exists, the old date is kept for the
            // `dateChange` dialog; otherwise rates and discounts follow the new date at once.
            if (isDateInvalid()) {
                setVariable("oldDate", (Date) vce.getOldValue());

            } else {
                assign_date();
            }

        } else if ((getMTName() + "_curId").equals(id)) {
            assign_cur();

        } else if ((getMTName() + "_multiFlowBeId").equals(id)) {
            getMainData().setValue(1, "multiFlowId", 0L);
            WebUtil.update(getMTName() + "_multiFlowId");

        } else if ((getMTName() + "_debitAmtCurId").equals(id)) {
            changeHeaderCurrency(getMainData().getLong(1, "debitAmtCurId"));

        } else if ((getMTName() + "_depoAppliedAmtCurId").equals(id)) {
            changeHeaderCurrency(getMainData().getLong(1, "depoAppliedAmtCurId"));

        } else if ((getMTName() + "_settledAmtCurId").equals(id)) {
            changeHeaderCurrency(getMainData().getLong(1, "settledAmtCurId"));

        } else if ((getMTName() + "_receivedAmtCurId").equals(id)) {
            changeHeaderCurrency(getMainData().getLong(1, "receivedAmtCurId"));

        } else if (component instanceof EditTable) {

            //footer tab
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable myTable = eTable.getLookupResult();

            // Saves the edited row so the `assign_` methods called below write into it.
            currentRowIndex = rowIndex;

            if ("recregt".equals(id)) {
                SqlTable recregt = getMainFooter();
                if ("settleType".equals(columnName)) {
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        // A new settle type wipes the row including its transaction type. A free
                        // deposit row gets the debtor's default currency, with `invRate` equal to
                        // `rate` because it has no source rate.
                        clearMainFooter(rowIndex, true);
                        if (recregt.getString(rowIndex, "settleType").equals("deposit")
                                && recregt.getString(rowIndex, "sTranType").isEmpty()) {
                            setAITypeDefaultCur(recregt, rowIndex, getMainData().getString(1, "AIType"),
                                    getMainData().getLong(1, "AIId"));
                            recregt.setValue(rowIndex, "invRate", recregt.getValue(rowIndex, "rate"));
                        }
                    }
                } else if ("sTranType".equals(columnName)) {
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        // A new transaction type keeps the type but drops the document and all
                        // amounts.
                        clearMainFooter(rowIndex); // clear sTranId relates data
                        if (recregt.getString(rowIndex, "settleType").equals("deposit")
                                && recregt.getString(rowIndex, "sTranType").isEmpty()) {
                            setAITypeDefaultCur(recregt, rowIndex, getMainData().getString(1, "AIType"),
                                    getMainData().getLong(1, "AIId"));
                            recregt.setValue(rowIndex, "invRate", recregt.getValue(rowIndex, "rate"));
                        }
                    }
                } else if ("settle".equals(columnName)) {
                    handleSettle(rowIndex);
                } else if ("amt".equals(columnName)) {
                    // Any non-zero amount ticks `settle` and zero clears it, so the totals that
                    // honour the tick follow typing.
                    recregt.setBoolean(rowIndex, "settle", recregt.getDouble(rowIndex, "amt") != 0 ? true : false);

                    // Invoice rows convert at the invoice's own rate. Unless domestic editing is
                    // allowed and the present `domAmt` is within tolerance, `domAmt` is rebuilt;
                    // for example `amt` 100 at `invRate` 7.8 gives 780.00. The early discount is
                    // then re-derived from the new amount.
                    if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
                        // based on amt & invRate to get domAmt
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                                FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                        FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "invRate", "domAmt")) {
                            double domAmt = 0.0;
                            domAmt = MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"), getAmtDecimal());
                            recregt.setValue(rowIndex, "domAmt", domAmt);
                        }

                        //re-calculate early discount amount
                        reCalEarlyDiscountAmt(rowIndex);
                    } else {
                        // Deposit rows have only the one rate, so `domAmt` uses `rate`.
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                                FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                        FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "rate", "domAmt")) {
                            recregt.setValue(rowIndex, "domAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        }

                    }

                    // `curDomAmt` always uses the current rate at the header date, under the same
                    // tolerance rule.
                    if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                            FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "rate", "curDomAmt"))
                        recregt.setValue(rowIndex, "curDomAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                } else if ("domAmt".equals(columnName)) {
                    recregt.setBoolean(rowIndex, "settle", recregt.getDouble(rowIndex, "domAmt") != 0 ? true : false);

                    // Editing `domAmt` works backwards; for example 780 at `invRate` 7.8 gives
                    // `amt` 100.00. The division is skipped when the rate is 0.
                    if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
                        // based on domAmt & invRate to get amt
                        if ((!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                                FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                        FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "invRate", "domAmt"))
                                && recregt.getDouble(rowIndex, "invRate") != 0.0)
                            recregt.setValue(rowIndex, "amt", MathLib.round(recregt.getDouble(rowIndex, "domAmt") / recregt.getDouble(rowIndex, "invRate"), getAmtDecimal()));

                        //re-calculate early discount amount
                        reCalEarlyDiscountAmt(rowIndex);

                    } else {
                        // Deposit rows divide by the current `rate`, again skipping a zero rate.
                        if ((!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                                FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                        FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "rate", "domAmt"))
                                && recregt.getDouble(rowIndex, "rate") != 0.0)
                            recregt.setValue(rowIndex, "amt", MathLib.round(recregt.getDouble(rowIndex, "domAmt") / recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    }

                    // `curDomAmt` is rebuilt only when it no longer matches `amt` times `rate`
                    // within tolerance.
                    if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "rate", "curDomAmt"))
                        recregt.setValue(rowIndex, "curDomAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                } else if ("curDomAmt".equals(columnName)) {
                    // Editing `curDomAmt` sets `amt` from it when tolerance is exceeded, then
                    // derives `domAmt` forwards as for an amount edit.
                    recregt.setBoolean(rowIndex, "settle", recregt.getDouble(rowIndex, "curDomAmt") != 0 ? true : false);

                    if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "rate", "curDomAmt")) {
                        if (recregt.getDouble(rowIndex, "rate") != 0.0) {
                            recregt.setValue(rowIndex, "amt", MathLib.round(recregt.getDouble(rowIndex, "curDomAmt") / recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        }
                    }

                    if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
                        // based on amt & invRate to get domAmt
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                                FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                        FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "invRate", "domAmt")) {
                            double domAmt = 0.0;
                            domAmt = MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"), getAmtDecimal());
                            recregt.setValue(rowIndex, "domAmt", domAmt);
                        }

                        //re-calculate early discount amount
                        reCalEarlyDiscountAmt(rowIndex);

                    } else {
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                                FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                        FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "rate", "domAmt"))
                            recregt.setValue(rowIndex, "domAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    }
                } else if ("curId".equals(columnName)) {

                    // Casts the new value to `Long`.
                    long curId = (Long) vce.getNewValue();

                    // `getRate` gives 0 for no currency and 1 for the domestic currency; otherwise
                    // it uses the open rate at the header date.
                    recregt.setDouble(rowIndex, "rate", getRate(curId));
                    // one for one
                    if ("deposit".equals(recregt.getString(rowIndex, "settleType"))) {
                        // A deposit row keeps `invRate` equal to `rate` and gets a lot number if
                        // it has none. The lot is generated before the zero-currency check below,
                        // so choosing no currency leaves the lot empty.
                        recregt.setValue(rowIndex, "invRate", recregt.getValue(rowIndex, "rate"));
                        recregt.setValue(rowIndex, "domAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        // automatic assign lot if depo no selected
                        if (recregt.getValueStr(rowIndex, "lot").isEmpty()) {
                            recregt.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, recregt, null, "lot", "sTranId"));
                        }
                    }
                    recregt.setValue(rowIndex, "curDomAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));

                    if (curId == 0) { //clear lot of curId = 0
                        recregt.setValue(rowIndex, "lot", "");
                    }
                } else if ("rate".equals(columnName)) {
                    // A typed rate recomputes the converted amounts of this row only.
                    afterChagneFooterRate("recregt", recregt, rowIndex);
                } else if ("eDiscAmt".equals(columnName)) {
                    // Discount conversions mirror the amount: domestic at the invoice rate,
                    // current domestic at the current rate.
                    recregt.setValue(rowIndex, "domEDiscAmt", MathLib.round((double) recregt.getValue(rowIndex, "eDiscAmt") * recregt.getDouble(rowIndex, "invRate"), getAmtDecimal()));
                    recregt.setValue(rowIndex, "curDomEDiscAmt", MathLib.round((double) recregt.getValue(rowIndex, "eDiscAmt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                } else if ("sTranId".equals(columnName)) {
                    // Clearing the document clears the row but keeps its settle and transaction
                    // types.
                    if (recregt.getLong(rowIndex, "sTranId") == 0L) {
                        clearMainFooter(rowIndex);
                    } else {
                        // Field that needs to be saved
                        String settleType = recregt.getString(rowIndex, "settleType");
                        String sTranType = recregt.getString(rowIndex, "sTranType");
                        long sTranId = recregt.getLong(rowIndex, "sTranId");
                        // Assign header feilds first
                        if (getMainData().getLong(1, "AIId") == 0) {
                            // The first document picked on a header without a debtor fills the
                            // debtor from the lookup result.
                            assign_header(myTable);
                        }
                        // The type and id captured above are written back after the header
                        // assignment, so the row keeps them.
                        recregt.setValue(rowIndex, "settleType", settleType);
                        recregt.setValue(rowIndex, "sTranType", sTranType);
                        recregt.setValue(rowIndex, "sTranId", sTranId);
                        // Assign fields that needs to be down in different ways
                        if ("deposit".equals(settleType)) {
                            // Only old sales order deposits are filled from the result; other
                            // deposit types keep just the id.
                            if ("oldso".equals(sTranType)) {
                                assign_depositfooter(eTable, myTable);
                            }
                        } else if (MacUtil.isIn(sTranType,
                                new String[]{
                                        "arTran", "arIni",
                                        "siso", "poscoreDeliveryNote",
                                })
                        ) {
                            // All four invoice types share one fill routine, which may add further
                            // rows when several documents were picked.
                            assign_footer(eTable, myTable);
                        }
                    }

                }

                // After any settlement edit the row is redrawn and the received, settled and
                // suspense totals are recalculated.
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                // calculate data
                calReceivedAmt();
                calSettledAmt();
                calSuspenseAmt();
            } else if ("recregdepo".equals(id)) {
                SqlTable recregdepo = getEntity().getData("recregdepo");

                if ("depoAmt".equals(columnName)) {
                    // Deposit amounts convert twice: `domDepoAmt` at the rate of the original
                    // deposit (`depositRate`) and `curDomDepoAmt` at today's `rate`. Both follow
                    // the tolerance rule used for settlement rows.
                    if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                            FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))
                        recregdepo.setValue(rowIndex, "domDepoAmt",
                                MathLib.round(recregdepo.getDouble(rowIndex, "depoAmt") * recregdepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));

                    if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                            FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt")) {
                        recregdepo.setValue(rowIndex, "curDomDepoAmt",
                                MathLib.round(recregdepo.getDouble(rowIndex, "depoAmt") * recregdepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    }
                } else if ("domDepoAmt".equals(columnName)) {
                    // Editing the domestic amount derives `depoAmt` by dividing by `depositRate`,
                    // skipping a zero rate, then refreshes `curDomDepoAmt`.
                    if ((!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                            FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))) {
                        if (recregdepo.getDouble(rowIndex, "depositRate") != 0.0)
                            recregdepo.setValue(rowIndex, "depoAmt",
                                    MathLib.round(recregdepo.getDouble(rowIndex, "domDepoAmt") / recregdepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
                    }

                    if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                            FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt")) {
                        recregdepo.setValue(rowIndex, "curDomDepoAmt",
                                MathLib.round(recregdepo.getDouble(rowIndex, "depoAmt") * recregdepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    }
                } else if ("curDomDepoAmt".equals(columnName)) {
                    // Editing the current-rate amount derives `depoAmt` from `rate`, then
                    // refreshes `domDepoAmt` at `depositRate`.
                    if ((!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                            FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
                        if (recregdepo.getDouble(rowIndex, "rate") != 0.0) {
                            recregdepo.setValue(rowIndex, "depoAmt",
                                    MathLib.round(recregdepo.getDouble(rowIndex, "curDomDepoAmt") / recregdepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        }
                    }

                    if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                            FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))
                        recregdepo.setValue(rowIndex, "domDepoAmt",
                                MathLib.round(recregdepo.getDouble(rowIndex, "depoAmt") * recregdepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
                } else if ("sTranId".equals(columnName)) {
                    // Clearing the deposit zeroes every figure and caption on the row, so the
                    // totals skip it.
                    if (recregdepo.getLong(rowIndex, "sTranId") == 0L) {
                        recregdepo.setValue(rowIndex, "sTranType", "");
                        recregdepo.setValue(rowIndex, "sTranTypeMess", "");
                        recregdepo.setValue(rowIndex, "refType", "");
                        recregdepo.setValue(rowIndex, "refTypeMess", "");
                        recregdepo.setValue(rowIndex, "curId", 0);
                        recregdepo.setValue(rowIndex, "rate", 0);
                        recregdepo.setValue(rowIndex, "depositRate", 0);
                        recregdepo.setValue(rowIndex, "depoReceived", 0);
                        recregdepo.setValue(rowIndex, "depoUsed", 0);
                        recregdepo.setValue(rowIndex, "depoBal", 0);
                        recregdepo.setValue(rowIndex, "depoAmt", 0);
                        recregdepo.setValue(rowIndex, "domDepoAmt", 0);
                        recregdepo.setValue(rowIndex, "curDomDepoAmt", 0);
                    } else {
                        // As for settlement rows, the first deposit picked on an empty header
                        // fills the debtor before the row is filled.
                        if (getMainData().getLong(1, "AIId") == 0) {
                            assign_header(myTable);
                        }
                        assign_depofooter(eTable, myTable);
                    }
                } else if ("rate".equals(columnName)) {
                    afterChagneFooterRate("recregdepo", recregdepo, rowIndex);
                }


                // Only the deposit-applied and suspense totals depend on this table.
                calDepoAppliedAmt();
                calSuspenseAmt();

            } else if ("recregdbt".equals(id)) {
                SqlTable recregdbt = getEntity().getData("recregdbt");
                if ("curId".equals(columnName)) {
                    //tab - footer
                    // after select curId from look up, load rate and reCal crAmt / drAmt

                    SqlTable dcurList = eTable.getLookupResult();
                    // The rate is reloaded only when the currency lookup returned a row. The
                    // amount side follows `c_d`: 1 fills `crAmt`, -1 fills `drAmt`.
                    if (dcurList != null && dcurList.size() > 0) {
                        long curId = ConvertLib.toLong(vce.getNewValue());

                        recregdbt.setDouble(rowIndex, "rate", getRate(curId));
                        if (recregdbt.getInteger(rowIndex, "c_d") == 1) {
                            recregdbt.setValue(rowIndex, "crAmt", MathLib.round(recregdbt.getDouble(rowIndex, "amt") * recregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        } else if (recregdbt.getInteger(rowIndex, "c_d") == -1) {
                            recregdbt.setValue(rowIndex, "drAmt", MathLib.round(recregdbt.getDouble(rowIndex, "amt") * recregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        }
                    }

                } else if ("rate".equals(columnName)) {
                    afterChagneFooterRate("recregdbt", recregdbt, rowIndex);
                    // Saved for the `RateField` dialog, which copies this row's rate to later rows
                    // with the same currency.
                    setVariable("rowIndex", rowIndex);

                } else if ("amt".equals(columnName)) {
                    // An amount edit zeroes the opposite side and sets the row's side to `amt`
                    // times `rate`; for example `c_d` -1, `amt` 10, rate 7.8 gives `drAmt` 78.00
                    // and `crAmt` 0.
                    String crDrField = "crAmt";

                    if (recregdbt.getInteger(rowIndex, "c_d") == -1) {
                        crDrField = "drAmt";
                        //if crAmt is larger than 0, assign to 0
                        recregdbt.setValue(rowIndex, "crAmt", 0);
                    } else {
                        recregdbt.setValue(rowIndex, "drAmt", 0);
                    }
                    if ((FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                            FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdbt, rowIndex, "amt", "rate", "c_d", "crAmt", "drAmt"))
                            || !FinanceUtil.isAllowEditDomAmt(getBeId()))
                        recregdbt.setValue(rowIndex, crDrField, MathLib.round(recregdbt.getDouble(rowIndex, "amt") * recregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));

                } else if (eTable.getCellColumnName().equals("drAmt")) {
                    // manual re-calculate of Amt = DrAmt / Rate
                    recregdbt.setValue(rowIndex, "crAmt", 0);
                    // Typing a debit amount makes the line a debit line (`c_d` -1) and derives
                    // `amt` as `drAmt` divided by the rate, skipping a zero rate. Field formulas
                    // depending on `amt` then run.
                    recregdbt.setValue(rowIndex, "c_d", -1);
                    if (((FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                            FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdbt, rowIndex, "amt", "rate", "c_d", "crAmt", "drAmt"))
                            || !FinanceUtil.isAllowEditDomAmt(getBeId()))
                            && recregdbt.getDouble(rowIndex, "rate") != 0.0) {

                        recregdbt.setValue(rowIndex, "amt", MathLib.round(recregdbt.getDouble(rowIndex, "drAmt") / recregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        MacWebUtil.runUdfUpdate(eTable, "amt", getModuleController());
                    }
                } else if (eTable.getCellColumnName().equals("crAmt")) {
                    // manual re-calculate of Amt = CrAmt / Rate
                    recregdbt.setValue(rowIndex, "drAmt", 0);
                    // The credit mirror of the debit case: `c_d` becomes 1 and `amt` is `crAmt`
                    // divided by the rate.
                    recregdbt.setValue(rowIndex, "c_d", 1);
                    if (((FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                            FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdbt, rowIndex, "amt", "rate", "c_d", "crAmt", "drAmt"))
                            || !FinanceUtil.isAllowEditDomAmt(getBeId()))
                            && recregdbt.getDouble(rowIndex, "rate") != 0.0) {

                        recregdbt.setValue(rowIndex, "amt", MathLib.round(recregdbt.getDouble(rowIndex, "crAmt") / recregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        MacWebUtil.runUdfUpdate(eTable, "amt", getModuleController());
                    }
                } else if ("bkopNoId".equals(columnName)) {
                    long bankNoId = ConvertLib.toLong(vce.getNewValue());
                    // The bank account number is copied from the vendor or customer bank record,
                    // matching the lookup choice in `getFooterLookupType`.
                    SqlTable bankInfo = ErpQueryUtil.searchData("ven".equals(getMainData().getString(1, "AIType")) ? "venbank" : "cusbank", bankNoId);
                    if (bankInfo != null && bankInfo.size() > 0) {
                        recregdbt.setValue(rowIndex, "bkopAc", bankInfo.getValue(1, "bkopAc"));
                    }
                } else if ("slmId".equals(columnName)) {
                    // The settlement method name is taken in the user's language from the lookup
                    // result; an empty result clears it.
                    SqlTable slmInfo = eTable.getLookupResult();

                    if (slmInfo != null && slmInfo.size() > 0) {
                        recregdbt.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
                    } else {
                        recregdbt.setValue(rowIndex, "slmDesc", "");
                    }
                } else if ("accId".equals(columnName)) {

                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {

                        // Picking an account may return more accounts for later rows, kept in
                        // `accList`. A line with no amount but a valid currency and rate is then
                        // filled with the amount that balances the receipt.
                        accList = MacBeanUtil.getAccountList(getTableModel("recregdbt"), recregdbt, "recregdbt", accInfo, eTable, rowIndex,
                                "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));

                        if (recregdbt.getDouble(rowIndex, "amt") == 0 && recregdbt.getLong(rowIndex, "curId") > 0 && recregdbt.getDouble(rowIndex, "rate") > 0) {

                            recregdbt.setValue(rowIndex, "amt", 0);
                            recregdbt.setValue(rowIndex, "drAmt", 0);
                            recregdbt.setValue(rowIndex, "crAmt", 0);

                            autoSettleBottomUp(rowIndex);
                        }

                    } else {
                        // An empty account result clears the account-dependent fields, including
                        // `isFixedCur`, so the currency opens again.
                        recregdbt.setValue(rowIndex, "aDesc", "");
                        recregdbt.setValue(rowIndex, "slmId", 0L);
                        recregdbt.setValue(rowIndex, "slmDesc", "");
                        recregdbt.setValue(rowIndex, "isFixedCur", false);
                    }
                } else if ("accDesc".equals(columnName)) {

                    if (vce.getNewValue().equals("..")) { // get the value from the last record
                        if (rowIndex > 1) {
                            recregdbt.setValue(rowIndex, "accDesc", recregdbt.getValue(rowIndex - 1, "accDesc"));
                        }
                    } else if (vce.getNewValue().equals("//")) { // get the value from the first record
                        recregdbt.setValue(rowIndex, "accDesc", recregdbt.getValue(1, "accDesc"));
                    }

                    // After the `..` and `//` shortcuts the description is matched to an account
                    // through `bjm` with no extra conditions.
                    List<FormatCond> bjmtConds = ListLib.newList();

                    loadAccIdFromBjm(recregdbt, "recregdbt", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
                } else if ("calculate".equals(columnName)) {
                    // Ticking `calculate` on a line with a currency and a positive rate replaces
                    // its amounts with the balancing figure from `autoSettleBottomUp`.
                    if (ConvertLib.toBoolean(vce.getNewValue()) && recregdbt.getLong(rowIndex, "curId") > 0 && recregdbt.getDouble(rowIndex, "rate") > 0) {

                        recregdbt.setValue(rowIndex, "amt", 0);
                        recregdbt.setValue(rowIndex, "drAmt", 0);
                        recregdbt.setValue(rowIndex, "crAmt", 0);

                        autoSettleBottomUp(rowIndex);

                    }
                } else if ("chequeDate".equals(columnName)) {
                    // A new cheque date may change the rate, because a cheque dated after the
                    // header date converts at the cheque date.
                    afterChangeFooterTDate("recregdbt", rowIndex);
                }

                // Every debit-table edit ends with a redraw and recomputes the debit and suspense
                // totals.
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));

                calDebitAmt();
                calSuspenseAmt();
            }
        }

    }

    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        // A refusal from the base class is returned unchanged.
        boolean ok = super.beforeSaveAction(action);
        if (!ok) return ok;
        // Only save, save-as and rename are checked, and only until the user has confirmed once
        // through `askSaveDiff`.
        if (!ConvertLib.toBoolean(getVariable("allowSave")) && (action.getActionType().equals(ModuleAction.ActionType.save) ||
                action.getActionType().equals(ModuleAction.ActionType.saveAs) ||
                action.getActionType().equals(ModuleAction.ActionType.rename))) {
            calSuspenseAmt();
            double diff = MathLib.abs(ConvertLib.toDouble(getVariable("suspenseAmt")));
            // With an exchange adjustment account in use, any suspense that rounds to more than 0
            // stops the save. For example, a suspense of -0.004 with 2 decimals rounds to 0.00 and
            // saves without asking.
            if (FinanceUtil.useAdjExAcc(getBeId()) && MathLib.round(diff, MacUtil.getAmtDecimal(getBeId())) > 0) {
                String diffString = getDomSym() + MacUtil.rep_amt_format(getBeId(), diff);
                String errorMess = CawGlobal.getMess("ce01_ac.imBalSaveAskIf");
                errorMess = errorMess.replace("%diff%", diffString);
                WebUtil.askif("askSaveDiff", null, errorMess, "");
                // The action type is kept so the confirmation can click the same toolbar button
                // again.
                setVariable("saveAction", action.getActionType());
                return false;
            }
        }
        // Clears the confirmation, so the next save is checked afresh.
        setVariable("allowSave", false);
        return true;
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();

        // On a black-list YES, the footers are cleared and the debtor reassigned only when
        // `hasTableData` finds nothing. Otherwise `hasTableData` has opened the `cleartable`
        // dialog, which finishes the change. NO restores the previous debtor id.
        if ("blackStatus".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if (!hasTableData()) {
                    clearTableData();
                    String lookupType = getVariable("lookupType").toString();
                    if ("cus".equals(lookupType)) {
                        assign_cus(getMainData().getLong(1, "AIId"));
                    } else if ("ven".equals(lookupType)) {
                        assign_ven(getMainData().getLong(1, "AIId"));
                    }
                }

            } else {
                getMainData().setLong(1, "AIId", (Long) getVariable("oldValue"));
                WebUtil.update(new String[] { getMTName() + "_AIId" });
            }
        } else if ("dateChange".equals(dialogName)) {
            // YES deletes settlement and deposit rows whose document date is after the new date,
            // then re-derives rates and discounts. NO puts the old date back.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                removeInvalidDateFooterRecord();
                assign_date();
            } else {
                getMainData().setValue(1, "tDate", getVariable("oldDate"));
                WebUtil.update(new String[] { getMTName() + "_tDate" });
            }
        } else if ("cleartable".equals(dialogName)) {
            // YES clears the footers and reassigns customer or vendor defaults; a department
            // change needs no reassignment. NO restores the department or the debtor, depending on
            // what was changed.
            String lookupType = getVariable("lookupType").toString();
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearTableData();
                if ("cus".equals(lookupType)) {
                    assign_cus(getMainData().getLong(1, "AIId"));
                } else if ("ven".equals(lookupType)) {
                    assign_ven(getMainData().getLong(1, "AIId"));
                }

            } else {
                if ("virDept".equals(lookupType)) {
                    getMainData().setLong(1, "virDeptId", (Long) getVariable("oldVirDeptId"));
                    WebUtil.update(new String[] { getMTName() + "_virDeptId" });
                } else {
                    getMainData().setLong(1, "AIId", (Long) getVariable("oldValue"));
                    WebUtil.update(new String[] { getMTName() + "_AIId" });
                }

            }
        } else if (dialogName.startsWith("remrecreg_")) {
            // Remark dialogs only load their result when closed with OK.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remrecreg"),
                        dialogName, dialog.getReturn().getResult());
            }
        } else if ("loadArInvoice".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> params = (Map<String, Object>) dialog.getReturn().getResult();
                // The end date is always the header date rather than a value from the dialog.
                startDate = (Date) params.get("startDate");
                endDate = (Date) getMainData().getValue(1, "tDate");
                sDueDate = (Date) params.get("sDueDate");
                eDueDate = (Date) params.get("eDueDate");
                sStaffCode = (String) params.get("sStaffCode");
                eStaffCode = (String) params.get("eStaffCode");
                // The picked invoices go to the last blank row, or to a new one, as invoices of the row's type (AR transactions where it has none).
                SqlTable recregt = getMainFooter();
                EditTable eTable = (EditTable) WebUtil.findComponent("recregt");
                // The last row is reused when it holds no document and no amount; otherwise a row
                // is added through the table event, so the new row gets `footerDefault`.
                currentRowIndex = recregt.size();
                if (currentRowIndex <= 0 || recregt.getLong(currentRowIndex, "sTranId") != 0L || recregt.getDouble(currentRowIndex, "amt") != 0) {
                    getTableModel("recregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    currentRowIndex = eTable.getNewIndex();
                }
                if (!"invoice".equals(recregt.getString(currentRowIndex, "settleType")) || StringLib.isEmpty(recregt.getString(currentRowIndex, "sTranType"))) {
                    recregt.setValue(currentRowIndex, "settleType", "invoice");
                    recregt.setValue(currentRowIndex, "sTranType", "arTran");
                }
                // Opens the document browse for that row. Its result comes back through the
                // `tablelookup` branch with the `from` value `recregt_sTranId`.
                MacWebUtil.browseData(eTable, "sTranId", "recregt_sTranId", true, currentRowIndex);
            }

        } else if ("RateField".equals(dialogName)) {
            // YES copies the rate of the edited line to every later line in the same currency and
            // rebuilds their side amounts from the absolute `amt`. Lines above the edited one are
            // left alone.
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if ("YES".equals(status.name())) {
                int rowIndex =  Integer.parseInt(getVariable("rowIndex").toString());
                SqlTable recregdbt = getEntity().getData("recregdbt");
                for (int i=rowIndex+1; i<=recregdbt.size(); i++ ) {
                    if (recregdbt.getLong(i, "curId") == recregdbt.getLong(rowIndex, "curId")) {
                        recregdbt.setValue(i, "rate", recregdbt.getValue(rowIndex, "rate"));
                        if (recregdbt.getInteger(i, "c_d") == 1) {
                            recregdbt.setValue(i, "crAmt",
                                MathLib.round(MathLib.abs(recregdbt.getDouble(i, "amt")) * recregdbt.getDouble(i, "rate"),
                                    getAmtDecimal()));
                        } else if (recregdbt.getInteger(i, "c_d") == -1) {
                            recregdbt.setValue(i, "drAmt",
                                MathLib.round(MathLib.abs(recregdbt.getDouble(i, "amt")) * recregdbt.getDouble(i, "rate"),
                                    getAmtDecimal()));
                        }
                    }
                }
                MacWebUtil.reloadEditTable("recregdbt");
            }
        } else if ("askSaveDiff".equals(dialogName)) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if ("YES".equals(status.name())) {
                // With `allowSave` set, the same save button is clicked again from the page so
                // `beforeSaveAction` lets it through. The `save` action is a button; every other
                // action is a link.
                controller.setVariable("allowSave", true);
                ModuleAction.ActionType saveAction = (ModuleAction.ActionType) controller.getVariable("saveAction");
                if (saveAction.name().equals("save")) {
                    FacesAssistant.getCurrentInstance().execute(
                        "if( $(\"button[data-action='" + saveAction.name()
                            + "']\").length>0 ){ $(\"button[data-action='" + saveAction.name() + "']\")[0].click() }");
                } else {
                    FacesAssistant.getCurrentInstance().execute(
                        "if( $(\"a[data-action='" + saveAction.name()
                            + "']\").length>0 ){$(\"a[data-action='" + saveAction.name() + "']\")[0].click() }");
                }
            } else {
                // NO clears the permission and redraws the form.
                controller.setVariable("allowSave", false);
                WebUtil.update(new String[] {"recRegForm"});
            }
        } else if ("tablelookup".equals(dialogName)) {
            // Browse dialogs store their origin and row in `browseDataParam`. The returned data is
            // also stored as the variable `currentTable`.
            Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
            if (params != null) {
                currentRowIndex = ConvertLib.toInteger(params.get("rowIndex"));
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = null;
                if (retMap != null) {
                    lookupResult = (SqlTable) retMap.get("data");
                }
                setVariable("currentTable", lookupResult);
                if (params.containsKey("from")) {
                    if (params.get("from").equals("recregdbt_accDesc")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            loadBjmFromDialog(dialog, getDbt(), "recregdbt", currentRowIndex, "accDesc");
                        }
                        // After a description-driven account pick, any accounts remaining in
                        // `accList` are assigned to the following rows, starting after the current
                        // one.
                        if (accList != null && !accList.isEmpty()) {
                            SqlTable recregdbt = getEntity().getData("recregdbt");
                            accList = MacBeanUtil.assignAccount(recregdbt, "recregdbt", currentRowIndex + 1,
                                accList, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
                        }
                        MacWebUtil.reloadEditTable("recregdbt");

                    } else if (params.get("from").equals("recregdbt_accId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            // Each row the dialog assigned an account to is redrawn on its own
                            // before the full reload.
                            List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getDbt(), "recregdbt", currentRowIndex,
                                "accId", "aDesc");
                            EditTable eTable = (EditTable)WebUtil.findComponent("recregdbt");
                            for (int i : updatedRowIndexes) {
                                eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                            }
                            MacWebUtil.reloadEditTable("recregdbt");
                        }

                    } else if (params.get("from").equals("recregt_sTranId")) {
                        // An OK with documents chosen is filtered and then handed to the same fill
                        // routines as a single lookup.
                        if ((dialog.getCloseStatus() == DialogObject.DialogStatus.OK)
                                && (lookupResult != null && lookupResult.size() > 0)) {
                            SqlTable recregt = getMainFooter();
                            EditTable eTable = (EditTable) WebUtil.findComponent("recregt");
                            // An invoice that already stands in another row is refused 'Data is dup', as on the multi screens.
                            for (int i = lookupResult.size(); i > 0; i--) {
                                // Walking the result backwards keeps indexes valid while
                                // duplicates are deleted. A document already on another row, with
                                // the same id and type, is dropped and one error message is posted
                                // for it.
                                for (int k = 1; k <= recregt.size(); k++) {
                                    if (k != currentRowIndex && recregt.getLong(k, "sTranId") == lookupResult.getLong(i, "sTranId")
                                            && recregt.getString(k, "sTranType").equals(lookupResult.getString(i, "sTranType"))) {
                                        lookupResult.deleteRow(i);
                                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("dataIsDup"));
                                        break;
                                    }
                                }
                            }
                            if ("deposit".equals(recregt.getString(currentRowIndex, "settleType"))) {
                                if ("oldso".equals(recregt.getString(currentRowIndex, "sTranType"))) {
                                    assign_depositfooter(eTable, lookupResult);
                                }
                            } else if (lookupResult.size() > 0 && MacUtil.isIn(recregt.getString(currentRowIndex, "sTranType"), new String[] {"arTran", "arIni", "siso", "poscoreDeliveryNote"})) {
                                assign_footer(eTable, lookupResult);
                            }
                            MacWebUtil.reloadEditTable("recregt");
                        }
                    } else if (params.get("from").equals("recregdepo_sTranId")) {
                        // Applied deposits picked in the browse dialog are filled from
                        // `currentRowIndex` onwards.
                        if ((dialog.getCloseStatus() == DialogObject.DialogStatus.OK)
                                && (lookupResult != null && lookupResult.size() > 0)) {
                            EditTable eTable = (EditTable) WebUtil.findComponent("recregdepo");
                            assign_depofooter(eTable, lookupResult);
                            MacWebUtil.reloadEditTable("recregdepo");
                        }
                    }
                }
            }
        } else if ("changeLoadGpCoData".equals(dialog.getDialogName())) {
            // YES reloads invoices and deposits after the group company setting changed.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                autoLoadArInvoice();
                autoLoadDepoUtilised();
            }
        }
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        if ("recregt".equals(tableName)) {
            // New settlement rows start as unticked invoices with no lot.
            footer.setValue(rowIndex, "settle", false);
            footer.setValue(rowIndex, "settleType", "invoice");
            footer.setValue(rowIndex, "isRef", false);
            footer.setValue(rowIndex, "lot", "");

        } else if ("recregdbt".equals(tableName)) {
            // New debit-table lines start on the debit side, not marked as receipts, dated at the
            // header date.
            footer.setValue(rowIndex, "c_d", -1);
            footer.setValue(rowIndex, "receipt", false);
            footer.setValue(rowIndex, "isFixedCur", false);
            footer.setValue(rowIndex, "chequeDate", getMainData().getValue(1, "tDate"));
            // Each bank line starts in the home currency at rate 1; choosing the customer or
            // another currency gives row 1 or the line its own.
            footer.setValue(rowIndex, "curId", getDomCurId());
            footer.setValue(rowIndex, "rate", 1);

        } else if ("recregdepo".equals(tableName)) {

        }
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        // Deleting a row recomputes only the totals that read that table; the settlement table is
        // also redrawn.
        if ("recregt".equals(tableName)) {
            calSettledAmt();
            calReceivedAmt();
            calSuspenseAmt();
            MacWebUtil.reloadEditTable("recregt");
        } else if ("recregdbt".equals(tableName)) {
            calDebitAmt();
            calSuspenseAmt();
        } else if ("recregdepo".equals(tableName)) {
            calDepoAppliedAmt();
            calSuspenseAmt();
        }
    }

    @Override
    public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
        super.afterFooterAction(tableName, actionType);
        // Select-all on `settle` runs two passes. The first settles the negative-balance rows,
        // whose credit enlarges what the others may take. The second visits every row, but
        // `autoSettleTopDown` leaves rows that already have an amount untouched.
        if (tableName.equals("recregt") && actionType.equals(TableAction.ActionType.selectAllChange)) {
            EditTable eTable = (EditTable)WebUtil.findComponent("recregt");
            String columnName = eTable.getCellColumnName();
            SqlTable recregt = getMainFooter();

            if ("settle".equals(columnName)) {
                for (int i=1; i<=recregt.size(); i++) {
                    if (recregt.getValueNum(i, "bal") < 0) {
                        handleSettle(i, true);
                    }
                }
                for (int i=1; i<=recregt.size(); i++) {
                    handleSettle(i, true);
                }
                calReceivedAmt();
                calSettledAmt();
                calSuspenseAmt();
            }
            // The whole table is redrawn because any row may have changed.
            eTable.fireTableDataChanged();
        }
    }

    private boolean isBlackStatus() {
        long cusId = getMainData().getLong(1, "AIId");
        String curAIType = getMainData().getString(1, "AIType");
        // Only a chosen debtor flagged by `efe_check_cli_status` opens the `blackStatus` dialog.
        // `%1` becomes the debtor type caption and `%2` the debtor code.
        if (cusId != 0 && ErpQueryUtil.efe_check_cli_status(curAIType, cusId)) {
            StLookupDto dto = getLookupDto(curAIType, cusId);
            WebUtil.askif("blackStatus", CawGlobal.getMess("ce01_core.useBlackList")
                .replace("%1", CawGlobal.getMess(AITypeUtil.getAIType(curAIType).getMessCode()))
                .replace("%2", dto.getCode()), "");

            // True only means the dialog was opened; the answer arrives in `dialogCallback`.
            return true;
        }
        return false;
    }

    private boolean isDateInvalid() {
        // The date is invalid when any settlement or deposit document is dated after the header
        // date. The first match stops both loops and opens the `dateChange` dialog.
        boolean isInvalid = false;
        Date tDate = (Date) getMainData().getValue(1, "tDate");
        SqlTable recregt = getMainFooter();
        for (int i=1; i<=recregt.size(); i++) {
            if (recregt.getValue(i, "invDate") != null) {
                if (tDate.compareTo((Date) recregt.getValue(i, "invDate")) < 0) {
                    isInvalid = true;
                    break;
                }
            }
        }
        SqlTable recregdepo = getDepo();
        for (int i=1; i<=recregdepo.size() && !isInvalid; i++) {
            if (recregdepo.getValue(i, "invDate") != null) {
                if (tDate.compareTo((Date) recregdepo.getValue(i, "invDate")) < 0) {
                    isInvalid = true;
                    break;
                }
            }
        }

        if (isInvalid) {
            WebUtil.askif("dateChange", CawGlobal.getMess("ce01_core.clearIncorrectDateData")
                + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
        }
        return isInvalid;
    }

    private void assign_date() {
        // The header rate is set first; `rateMap` is shared by all three tables so each currency
        // and date pair is looked up only once.
        setRateField();
        SqlTable recregdbt = getDbt();
        Map<String, Double> rateMap = new HashMap<>();
        for (int i=1; i<=recregdbt.size(); i++) {
            // Lines without an account follow the header date as their cheque date; lines with an
            // account keep their own.
            if (recregdbt.getLong(i, "accId") == 0) {
                recregdbt.setValue(i, "chequeDate", getMainData().getValue(1, "tDate"));
            }
            afterChangeFooterTDate("recregdbt", i, rateMap);
        }

        SqlTable recregt = getMainFooter();
        for (int i=1; i<=recregt.size(); i++) {
            // A discount date earlier than the new header date removes the early discount from
            // that row.
            if (recregt.getValue(i, "cpDate") != null) {
                if (((Date) recregt.getValue(i, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) < 0) {
                    recregt.setValue(i, "eDiscAmt", 0);
                    recregt.setValue(i, "domEDiscAmt", 0);
                    recregt.setValue(i, "curDomEDiscAmt", 0);
                }
            }
            afterChangeFooterTDate("recregt", i, rateMap);
        }

        SqlTable recregdepo = getDepo();
        for (int i=1; i<=recregdepo.size(); i++) {
            afterChangeFooterTDate("recregdepo", i, rateMap);
        }

        MacWebUtil.reloadEditTable("recregdbt");
        MacWebUtil.reloadEditTable("recregt");
        MacWebUtil.reloadEditTable("recregdepo");
        // The debit and deposit totals are not recalculated here; only received, settled and
        // suspense are.
        calReceivedAmt();
        calSettledAmt();
        calSuspenseAmt();
    }

    private void removeInvalidDateFooterRecord() {
        Date tDate = (Date) getMainData().getValue(1, "tDate");
        SqlTable recregt = getMainFooter();
        if (recregt != null && recregt.size() > 0) {
            // Rows are deleted from the bottom up so the remaining indexes stay valid.
            for (int i=recregt.size(); i >= 1; i-- ) {
                if (recregt.getValue(i, "invDate") != null) {
                    if (tDate.compareTo((Date) recregt.getValue(i, "invDate")) < 0) {
                        recregt.deleteRow(i);
                    }
                }
            }
        }

        SqlTable recregdepo = getDepo();
        if (recregdepo != null && recregdepo.size() > 0) {
            for (int i=recregdepo.size(); i >= 1; i-- ) {
                if (recregdepo.getValue(i, "invDate") != null) {
                    if (tDate.compareTo((Date) recregdepo.getValue(i, "invDate")) < 0) {
                        recregdepo.deleteRow(i);
                    }
                }
            }
        }

        MacWebUtil.reloadEditTable("recregt");
        MacWebUtil.reloadEditTable("recregdepo");
    }

    @Override
    public boolean hasTableData() {
        // Uses the `cleartable` dialog name, which `dialogCallback` handles.
        return hasAcFooterTableData("cleartable");
    }

    @Override
    public boolean hasAcFooterTableData(String dialogName) {
        // For a department change, each table counts only if its department setting is on. Any
        // other change checks both tables.
        if (!ConvertLib.toString(getVariable("lookupType")).equals("virDept") || FinanceUtil.useVirDeptSourceId(getBeId())) {
            SqlTable recregt = getMainFooter();
            for (int i=1; i<=recregt.size(); i++) {
                // A row counts as data once it has a document or a non-zero rate. Deposit rows
                // also count with an amount. The first such row opens the dialog and returns true.
                if (recregt.getLong(i, "sTranId") != 0 || recregt.getDouble(i, "rate") != 0) {
                    WebUtil.askif(dialogName, CawGlobal.getMess("ce01_core.clearTableData") + " <br>" +
                        CawGlobal.getMess("ce01_core.wannerContinue"), null);
                    return true;
                }
            }
        }

        if (!ConvertLib.toString(getVariable("lookupType")).equals("virDept") || FinanceUtil.useVirDeptDepo(getBeId())) {
            SqlTable recregdepo = getDepo();
            for (int i=1; i<=recregdepo.size(); i++) {
                if (recregdepo.getLong(i, "sTranId") != 0 || recregdepo.getDouble(i, "rate") != 0 ||
                    recregdepo.getDouble(i, "depoAmt") != 0) {
                    WebUtil.askif(dialogName, CawGlobal.getMess("ce01_core.clearTableData") + " <br>" +
                        CawGlobal.getMess("ce01_core.wannerContinue"), null);
                    return true;
                }
            }
        }

        return false;
    }

    private boolean assign_cus(long cusId) {
        // Loads invoices and deposits unless the `extend_param_autoLoadInvoice` variable says
        // otherwise.
        return assign_cus(cusId, true);
    }

    private boolean assign_cus(long cusId, boolean autoLoadInvoice) {
        // Override auto load invoice according to extendParam value
        if (getVariable("extend_param_autoLoadInvoice") != null)
            autoLoadInvoice = (ConvertLib.toBoolean(getVariable("extend_param_autoLoadInvoice")));

        List<FormatCond> conds;
        conds = ListLib.newList();
        // Only an approved customer with this id is used; an unknown or unapproved id returns
        // false and clears the contact.
        conds.add(ErpQueryUtil.simpleCond("id", "=", cusId + ""));
        conds.add(ErpQueryUtil.simpleCond("status", "=", ApvStatus.Approved.getValue()));
        SqlTable cusInfo = ErpQueryUtil.searchWsData("approvedSalesCus", null, conds);

        if (cusInfo != null && cusInfo.size() > 0) {
            assignStaff(cusInfo, "salesCus.staffId.staff.");
            
            MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", cusId, false);
            // Debit-table defaults are skipped in the inter-account path so the stored bank lines
            // stay untouched.
            if (!(ConvertLib.toBoolean(getVariable("fromEditInterAc")))) {
                SqlTable recregdbt = getDbt(); // DBT - default 1st row, curId , rate
                // Makes sure a first line exists, with defaults, before it is filled.
                if (recregdbt.size() == 0) {
                    footerDefault("recregdbt", recregdbt.addRow());
                }

                // The currency and rate of the first line change only while it has no account, so
                // a line already coded is never altered.
                if (recregdbt.getLong(1, "accId") == 0L) {
                    long curId = cusInfo.getLong(1, "salesCus.id.cusacc.curId.cur.id");
                    // A customer without a currency of its own is received in the domestic one.
                    if (curId == 0) {
                        curId = getDomCurId();
                    }
                    recregdbt.setValue(1, "curId", curId);
                    recregdbt.setValue(1, "rate", getRate(curId));
                }

                List<FormatCond> appendConds = new ArrayList<>();

                /* assign primary bank */
                appendConds = new ArrayList<FormatCond>();
                // The primary bank is the customer bank record with `itemNo` 1. It fills the first
                // line's bank and account number and the lookup text.
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getValueStr(1, "AIId")));
                appendConds.add(ErpQueryUtil.simpleCond("itemNo = 1"));
                SqlTable bank = ErpQueryUtil.searchWsData("cusbank", null, appendConds);
                if (bank != null && bank.size() > 0) {
                    if (recregdbt.size() == 0) {
                        footerDefault("recregdbt", recregdbt.addRow());
                    }
                    recregdbt.setLong(1, "bkopNoId", bank.getLong(1, "id"));
                    recregdbt.setString(1, "bkopAc", bank.getString(1, "bkopAc"));
                    setLookupShow(false, "cusbank", bank, 1, null, new String[]{"id", "bkopNo", "bkopName"});
                }

                MacWebUtil.reloadEditTable("recregdbt");
            }
            // The loads run even in the inter-account path, when `autoLoadInvoice` is true.
            if (autoLoadInvoice) {
                autoLoadArInvoice();
                autoLoadDepoUtilised();
            }
            return true;
        } else {
            // A failed lookup clears the contact and position, because they belonged to the
            // previous debtor.
            getMainData().setLong(1, "manId", 0L);
            getMainData().setString(1, "position", "");
            WebUtil.update(new String[]{getMTName() + "_manId", getMTName() + "_position"});
            return false;
        }
    }

    private boolean assign_ven(long venId) {
        return assign_ven(venId, true);
    }

    private boolean assign_ven(long venId, boolean autoLoadInvoice) {
        List<FormatCond> conds;
        conds = ListLib.newList();
        // Vendor version of `assign_cus`: the same steps on the approved vendor record and vendor
        // banks, without the `extend_param` override of auto loading.
        conds.add(ErpQueryUtil.simpleCond("id", "=", venId + ""));
        conds.add(ErpQueryUtil.simpleCond("status", "=", ApvStatus.Approved.getValue()));
        SqlTable venInfo = ErpQueryUtil.searchWsData("approvedSalesVen", null, conds);

        if (venInfo != null && venInfo.size() > 0) {
            assignStaff(venInfo, "salesVen.staffId.staff.");
            MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", venId, false);
            if (!(ConvertLib.toBoolean(getVariable("fromEditInterAc")))) {
                // DBT - default 1st row, curId , rate
                SqlTable recregdbt = getDbt();
                if (recregdbt.size() == 0) {
                    footerDefault("recregdbt", recregdbt.addRow());
                }
                if (recregdbt.getLong(1, "accId") == 0L) {
                    long curId = venInfo.getLong(1, "salesVen.id.venacc.curId.cur.id");
                    if (curId == 0) {
                        curId = getDomCurId();
                    }
                    recregdbt.setValue(1, "curId", curId);
                    recregdbt.setValue(1, "rate", getRate(curId));
                }

                List<FormatCond> appendConds = new ArrayList<>();

                /* assign primary bank */
                appendConds = new ArrayList<FormatCond>();
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getValueStr(1, "AIId")));
                appendConds.add(ErpQueryUtil.simpleCond("itemNo = 1"));
                SqlTable bank = ErpQueryUtil.searchWsData("venbank", null, appendConds);
                if (bank != null && bank.size() > 0) {
                    if (recregdbt.size() == 0) {
                        footerDefault("recregdbt", recregdbt.addRow());
                    }
                    recregdbt.setLong(1, "bkopNoId", bank.getLong(1, "id"));
                    recregdbt.setString(1, "bkopAc", bank.getString(1, "bkopAc"));
                    setLookupShow(false, "venbank", bank, 1, null, new String[]{"id", "bkopNo", "bkopName"});
                }

                MacWebUtil.reloadEditTable("recregdbt");
            }
            if (autoLoadInvoice) {
                autoLoadArInvoice();
                autoLoadDepoUtilised();
            }
            return true;
        } else {
            getMainData().setLong(1, "manId", 0L);
            getMainData().setString(1, "position", "");
            WebUtil.update(new String[]{getMTName() + "_manId", getMTName() + "_position"});
            return false;
        }
    }

    /**
     * Repaints the five header totals from the variables the `cal` methods set.
     */
    public void updateSummaryUI() {
        // It will update UI only
        WebUtil.update(new String[]{"receivedAmt", "settledAmt", "depoAppliedAmt", "debitAmt", "suspenseAmt"});
    }

    private void clearTableData() {
        clearAcFooterTableData();
    }

    @Override
    public void clearAcFooterTableData() {
        EditTable recregt = (EditTable) WebUtil.findComponent("recregt");
        EditTable recregdepo = (EditTable) WebUtil.findComponent("recregdepo");

        // The settlement table is emptied completely. Applied deposits are cleared only where they
        // no longer match the header debtor. Each table then gets one blank row through the table
        // event, so defaults apply.
        getTableModel("recregt").clear();
        // clear depo
        FinanceWebUtil.clearUnmatchCliFooter(getModule(), getMainData(), "recregdepo", "recregdepo", getDepo(), loadGpCoData());
        getTableModel("recregt").triggerTableEvent(recregt, TableAction.ActionType.addRow);
        getTableModel("recregdepo").triggerTableEvent(recregdepo, TableAction.ActionType.addRow);
        MacWebUtil.reloadEditTable("recregt");
        MacWebUtil.reloadEditTable("recregdepo");
        // Totals are rebuilt from the emptied tables.
        recalSummary();
    }

    public SqlTable getDepo() {
        // Null before an entity is loaded; callers that iterate without a check rely on being
        // called after load.
        if (this.getEntity() == null) {
            return null;
        }
        return this.getEntity().getData("recregdepo");
    }

    public SqlTable getDbt() {
        if (this.getEntity() == null) {
            return null;
        }
        return this.getEntity().getData("recregdbt");
    }

    private double getRate(long curId) {
        // No currency gives 0, which makes the settlement totals skip the row. The domestic
        // currency gives 1. Any other currency gives the `openRate` at the header date, or 0 when
        // none is found.
        if (curId == 0L) {
            return 0.0;
        } else if (curId == getDomCurId()) {
            return 1.0;
        } else {
            SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), getMainData().getValueStr(1, "tDate"));
            if (rateInfo != null && rateInfo.size() > 0) {
                return rateInfo.getDouble(1, "openRate");
            }
            return 0.0;
        }
    }

    public void calReceivedAmt() {
        // Sums deposit rows of the settlement table in the header `receivedAmtCurId` currency. A
        // header rate of 0 leaves the total at 0.
        SqlTable recregt = getMainFooter();
        long receivedAmtCurId = getMainData().getLong(1, "receivedAmtCurId");
        double receivedAmtRate = getMainData().getDouble(1, "receivedAmtRate");
        double ttlReceivedAmt = 0.0;

        if (recregt != null && recregt.size() > 0 && receivedAmtRate != 0.0) {
            for (int i = 1; i <= recregt.size(); i++) {
                if ("deposit".equals(recregt.getString(i, "settleType"))) { // ignore the invoice type
                    // if receivedAmtCur is the same as recregt's curId , just sum the amount
                    if (recregt.getLong(i, "curId") == receivedAmtCurId) {
                        // A row already in the header currency adds its own amount unchanged.
                        ttlReceivedAmt += recregt.getDouble(i, "amt");
                    } else {
                        // Other rows convert through domestic; for example `curDomAmt` 780 with
                        // header rate 7.8 adds 100.00.
                        ttlReceivedAmt += MathLib.round(recregt.getDouble(i, "curDomAmt") / receivedAmtRate, getAmtDecimal());
                    }
                }
            }
        }
        // Used for header show
        setVariable("receivedAmt", ttlReceivedAmt);
        updateSummaryUI();
    }

    public void calSettledAmt() {
        // Same approach as `calReceivedAmt`, but over invoice rows and net of the early discount.
        SqlTable recregt = getMainFooter();
        long settledAmtCurId = getMainData().getLong(1, "settledAmtCurId");
        double settledAmtRate = getMainData().getDouble(1, "settledAmtRate");
        double ttlSettledAmt = 0.0;

        // A same-currency row adds `amt` minus `eDiscAmt`; other rows add (`curDomAmt` minus
        // `curDomEDiscAmt`) divided by the header rate. For example (780 - 7.8) / 7.8 gives 99.00.
        if (recregt != null && recregt.size() > 0 && settledAmtRate != 0.0) {
            for (int i = 1; i <= recregt.size(); i++) {
                if ("invoice".equals(recregt.getString(i, "settleType"))) { // ignore deposit type
                    // if settledAmtCur is the same as recregt's curId , just get the amount from curAmt;
                    if (recregt.getLong(i, "curId") == settledAmtCurId) {
                        // curAmt - curEDiscAmt
                        ttlSettledAmt += recregt.getDouble(i, "amt");
                        ttlSettledAmt -= recregt.getDouble(i, "eDiscAmt");
                    } else {
                        // calculating different currency amount
                        ttlSettledAmt += MathLib.round((recregt.getDouble(i, "curDomAmt") - recregt.getDouble(i, "curDomEDiscAmt")) / settledAmtRate, getAmtDecimal());
                    }
                }
            }
        }
        // Used for header show
        setVariable("settledAmt", ttlSettledAmt);
        updateSummaryUI();
    }

    public void calDepoAppliedAmt() {
        SqlTable recregdepo = getDepo();
        long depoAppliedAmtCurId = getMainData().getLong(1, "depoAppliedAmtCurId");
        double depoAppliedAmtRate = getMainData().getDouble(1, "depoAppliedAmtRate");
        double ttlDepoAppliedAmt = 0;

        if (recregdepo != null && recregdepo.size() > 0 && depoAppliedAmtRate != 0.0) {
            for (int i = 1; i <= recregdepo.size(); i++) {
                // Rows without a deposit or a currency are skipped.
                if (recregdepo.getLong(i, "sTranId") == 0L || recregdepo.getLong(i, "curId") == 0L) { // empty row of Depn
                    continue;
                }
                // if depoAppliedAmtCur is the same as recregdepo's curId , just get the amount from depoAmt;
                if (recregdepo.getLong(i, "curId") == depoAppliedAmtCurId) {
                    // Same-currency rows add `depoAmt`; others add `curDomDepoAmt` divided by the
                    // header rate.
                    ttlDepoAppliedAmt += recregdepo.getDouble(i, "depoAmt");
                } else {
                    // calculating different currency amount
                    ttlDepoAppliedAmt += MathLib.round(recregdepo.getDouble(i, "curDomDepoAmt") / depoAppliedAmtRate, getAmtDecimal());
                }
            }
        }
        // Used for header show
        setVariable("depoAppliedAmt", ttlDepoAppliedAmt);
        updateSummaryUI();
    }

    public void calDebitAmt() {
        SqlTable recregdbt = getDbt();
        long debitAmtCurId = getMainData().getLong(1, "debitAmtCurId");
        double debitAmtRate = getMainData().getDouble(1, "debitAmtRate");
        double ttlDebitAmt = 0.0;

        // Net debit in the header currency: debit lines add and credit lines subtract. Lines
        // without an account or currency are skipped.
        if (recregdbt != null && recregdbt.size() > 0 && debitAmtRate != 0.0) {
            for (int i = 1; i <= recregdbt.size(); i++) {
                if (recregdbt.getLong(i, "accId") == 0L || recregdbt.getLong(i, "curId") == 0L) { // empty row
                    continue;
                }
                // if debitAmtCurId is the same as recregdbt's curId , just get the amount from amt column;
                if (recregdbt.getLong(i, "curId") == debitAmtCurId) {
                    if (recregdbt.getInteger(i, "c_d") == -1) { // debit
                        ttlDebitAmt += recregdbt.getDouble(i, "amt");
                    } else {
                        ttlDebitAmt -= recregdbt.getDouble(i, "amt");
                    }
                } else {
                    // calculating different currency amount
                    if (recregdbt.getInteger(i, "c_d") == -1) { // debit
                        // Lines in another currency convert their domestic side amount at the
                        // header rate; for example `drAmt` 78 at 7.8 adds 10.00.
                        ttlDebitAmt += MathLib.round(recregdbt.getDouble(i, "drAmt") / debitAmtRate, getAmtDecimal());
                    } else {
                        ttlDebitAmt -= MathLib.round(recregdbt.getDouble(i, "crAmt") / debitAmtRate, getAmtDecimal());
                    }
                }
            }
        }
        // Used for header show
        setVariable("debitAmt", ttlDebitAmt);
        updateSummaryUI();
    }

    public void calSuspenseAmt() {
        // Works in domestic amounts at the current rates and ignores the `apply` and `settle`
        // ticks, because both flags are passed as false.
        double ttlDebitAmt = calNetDebitAmt();
        double ttlDepositUsed = calNetDepositUsed(false);
        double ttlInvoiceSettled = calNetInvoiceSettled(false);

        // For example, debit 1000 plus deposits used 200 minus invoices settled 1150 gives a
        // suspense of 50, rounded to the amount decimals.
        double suspenseAmt = ttlDebitAmt + ttlDepositUsed - ttlInvoiceSettled;
        setVariable("suspenseAmt", MathLib.round(suspenseAmt, getAmtDecimal()));
        updateSummaryUI();
    }

    public void recalSummary() {
        // The order does not matter, because each call writes its own variable and repaints.
        calReceivedAmt();
        calSettledAmt();
        calDepoAppliedAmt();
        calDebitAmt();
        calSuspenseAmt();
    }

    public void assign_footer(EditTable eTable, SqlTable lookupResult) {
        SqlTable recregt = getMainFooter();

        // The first placed result row goes into the row the lookup was opened from; later ones get
        // new rows.
        int rowIndex = currentRowIndex;

        // assign virDeptId to mainData if virDeptId is not select
        if (getMainData().getLong(1, "virDeptId") == 0L && lookupResult.isFieldExist("virDeptId")) {
            // A header without a department takes the department of the first result row.
            getMainData().setValue(1, "virDeptId", lookupResult.getValue(1, "virDeptId"));
            MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1, "virDept");
            WebUtil.update(new String[]{getMTName() + "_virDeptId"});
        }

        // `count` grows only when a result row is placed, so a skipped first row still lets the
        // next one use `currentRowIndex`.
        int count = 1;
        for (int i = 1; i <= lookupResult.size(); i++) {
            // When the department comes from the source document, results of other departments are
            // skipped.
            if (FinanceUtil.useVirDeptSourceId(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (lookupResult.getLong(i, "virDeptId") != virDeptId) {
                    continue;
                }
            }

            // The inter-account path appends directly; the screen path goes through the table's
            // add-row event, and a refused row is skipped.
            if (ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
                rowIndex = recregt.addRow();
            } else {
                if (count != 1) {
                    //trigger add row event of table
                    boolean flag = getTableModel("recregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) {
                        continue;
                    } else {
                        rowIndex = eTable.getNewIndex();
                    }
                }
            }

            // Each row becomes an unticked invoice with a zero amount and the document's own
            // currency and rate in `invRate`.
            recregt.setValue(rowIndex, "settle", false);
            recregt.setValue(rowIndex, "settleType", "invoice");
            recregt.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
            recregt.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));

            // The lookup type is read after the type is written, so it matches this row's type.
            String sTranLookup = getFooterLookupType("recregt", rowIndex, "sTranId");

            recregt.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));
            recregt.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
            //assign to lkupDetail
            setLookupShow(true, sTranLookup, lookupResult, i, "sTran");

            recregt.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
            recregt.setValue(rowIndex, "cpDate", lookupResult.getValue(i, "cpDate"));
            recregt.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
            recregt.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
            // `rate` is the current rate at the header date, while `invRate` keeps the invoice's
            // rate; the two can differ.
            recregt.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
            recregt.setValue(rowIndex, "amt", 0);
            recregt.setValue(rowIndex, "domAmt", 0);
            recregt.setValue(rowIndex, "curDomAmt", 0);
            // The result's `amt` is the invoice net, its `bal` goes to `paidAmt`, and its `balAmt`
            // goes to the outstanding `bal` that validation and auto-settle use.
            recregt.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "amt"));
            recregt.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));
            recregt.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));
            // The maximum early discount is the net times `eDiscRate` percent. For example 1000 at
            // 2 gives 20.00; with 5 already used, 15.00 stays available.
            recregt.setValue(rowIndex, "eDiscAmtMax", MathLib.round(lookupResult.getDouble(i, "amt") * lookupResult.getDouble(i, "eDiscRate") / 100, getAmtDecimal()));
            recregt.setValue(rowIndex, "eDiscAmtUsed", lookupResult.getValue(i, "eDiscAmt"));
            recregt.setValue(rowIndex, "eDiscAmtAvail",
                    MathLib.round(recregt.getDouble(rowIndex, "eDiscAmtMax") - recregt.getDouble(rowIndex, "eDiscAmtUsed"), getAmtDecimal()));
            recregt.setValue(rowIndex, "eDiscRate", lookupResult.getDouble(i, "eDiscRate"));
            recregt.setValue(rowIndex, "eDiscAmt", 0);
            recregt.setValue(rowIndex, "domEDiscAmt", 0);
            recregt.setValue(rowIndex, "curDomEDiscAmt", 0);
            recregt.setValue(rowIndex, "accDesc", lookupResult.getValue(i, "accDesc"));

            // Shipping address fields are copied only when the result has them, together with
            // their translations from the remark table of the row's type.
            if (lookupResult.isFieldExist("shipCodeId")) {
                recregt.setValue(rowIndex, "shipCodeId", lookupResult.getValue(i, "shipCodeId"));
                recregt.setValue(rowIndex, "shipAd1", lookupResult.getValue(i, "remshipAd1"));
                recregt.setValue(rowIndex, "shipAd2", lookupResult.getValue(i, "remshipAd2"));
                recregt.setValue(rowIndex, "shipAd3", lookupResult.getValue(i, "remshipAd3"));
                recregt.setValue(rowIndex, "shipAd4", lookupResult.getValue(i, "remshipAd4"));
                String remName = FinanceUtil.getRemTable(recregt.getValueStr(rowIndex, "sTranType"));

                // assign multilanguage of shipAdd
                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd1", "recregt", "shipAd1", rowIndex, i, false, "rem");
                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd2", "recregt", "shipAd2", rowIndex, i, false, "rem");
                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd3", "recregt", "shipAd3", rowIndex, i, false, "rem");
                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd4", "recregt", "shipAd4", rowIndex, i, false, "rem");
            }
            // The numbered `AI` fields are copied one by one up to `numAICode`.
            for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                recregt.setValue(rowIndex, "AI" + k, lookupResult.getValue(i, "AI" + k));
            }

            // Lets the table model run its own lookup copy for the row.
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);

            count++;
        }

        // for add a new row of lookup dialog
        if (!ConvertLib.toBoolean(getVariable("fromEditInterAc")) && recregt.getLong(rowIndex, "sTranId") != 0L) {
            // When the last row placed holds a document, a blank row is added below and
            // `currentRowIndex` moves there. Further loads append beneath it, and the automatic
            // add-row is turned off.
            getTableModel("recregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            currentRowIndex = eTable.getNewIndex();

            eTable.setTriggerAddRow(false);
        }

    }

    public void reloadOsBalance() {
        SqlTable recregt = getMainFooter();
        // Empty copy of the settlement table's structure, used only to collect the invoice keys.
        SqlTable invSetList = recregt.genEmptyTable();

        int row = 0;

        // Only linked invoice rows of the four invoice types are refreshed.
        for (int i = 1; i <= recregt.size(); i++) {
            if (recregt.getLong(i, "sTranId") != 0 && "invoice".equals(recregt.getString(i, "settleType"))
                    && MacUtil.isIn(recregt.getString(i, "sTranType"),
                    new String[]{"arTran", "arIni", "siso", "poscoreDeliveryNote"})) {
                row = invSetList.addRow();
                invSetList.setLong(row, "sTranId", recregt.getLong(i, "sTranId"));
                invSetList.setString(row, "sTranType", recregt.getString(i, "sTranType"));
            }
        }

        if (invSetList != null && invSetList.size() > 0) {
            // The keys are sent as XML with `sTranId` and `sTranType`.
            String invList = MacXMLUtil.buildXmlString(invSetList, new String[]{"sTranId", "sTranType"},
                    new String[]{"sTranId", "sTranType"});

            // The ranges are widened so every listed invoice comes back, whatever the last lookup
            // set.
            startDate = DateLib.getEmptyTime();
            endDate = (Date) this.getMainData().getValue(1, "tDate");
            sDueDate = DateLib.getEmptyTime();
            eDueDate = DateLib.getMaxDate();
            sStaffCode = "";
            eStaffCode = "";
            sTranType = "";

            SqlTable invInfo = load_outstandingInvoice(invList);

            if (invInfo != null && invInfo.size() > 0) {
                for (int i = 1; i <= recregt.size(); i++) {
                    if (recregt.getLong(i, "sTranId") != 0 && "invoice".equals(recregt.getString(i, "settleType"))
                            && MacUtil.isIn(recregt.getString(i, "sTranType"),
                            new String[]{"arTran", "arIni", "siso",
                                    "poscoreDeliveryNote"})) {
                        // Matches on both id and type. A row missing from the result keeps its old
                        // figures.
                        int rec = MacSqlTableLib.seek(invInfo, new String[]{"sTranId", "sTranType"}, recregt,
                                new String[]{"sTranId", "sTranType"}, i);

                        if (rec != -1) {
                            recregt.setValue(i, "invDate", invInfo.getValue(rec, "tDate"));
                            recregt.setValue(i, "cpDate", invInfo.getValue(rec, "cpDate"));
                            recregt.setValue(i, "invNetAmt", invInfo.getValue(rec, "amt"));
                            recregt.setValue(i, "paidAmt", invInfo.getValue(rec, "bal"));
                            recregt.setValue(i, "bal", invInfo.getValue(rec, "balAmt"));

                            recregt.setValue(i, "eDiscAmtMax", MathLib.round(
                                    invInfo.getDouble(rec, "amt") * invInfo.getDouble(rec, "eDiscRate") / 100,
                                    getAmtDecimal()));
                            recregt.setValue(i, "eDiscAmtUsed", invInfo.getValue(rec, "eDiscAmt"));
                            recregt.setValue(i, "eDiscAmtAvail",
                                    MathLib.round(recregt.getDouble(i, "eDiscAmtMax") - recregt.getDouble(i, "eDiscAmtUsed"), getAmtDecimal()));
                        }
                    }
                }
            }
        }
    }

    public void assign_depositfooter(EditTable eTable, SqlTable lookupResult) {
        // Deposit counterpart of `assign_footer`: the same placement, department handling and
        // blank row at the end, but the rows become deposits.
        SqlTable recregt = getMainFooter();
        int rowIndex = currentRowIndex;

        if (this.getMainData().getLong(1, "virDeptId") == 0 && lookupResult.isFieldExist("virDeptId")) {
            this.getMainData().setValue(1, "virDeptId", lookupResult.getValue(1, "virDeptId"));
            MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1, "virDept");
            WebUtil.update(new String[]{getMTName() + "_virDeptId"});
        }

        int count = 1;

        for (int i = 1; i <= lookupResult.size(); i++) {
            // Results of other departments are skipped when deposits follow the department
            // setting.
            if (FinanceUtil.useVirDeptDepo(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (lookupResult.getLong(i, "virDeptId") != virDeptId) {
                    continue;
                }
            }

            if (ConvertLib.toBoolean(this.getVariable("fromEditInterAc"))) {
                rowIndex = recregt.addRow();
            } else if (count != 1) {
                boolean flag = getTableModel("recregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                rowIndex = eTable.getNewIndex();
            }

            recregt.setValue(rowIndex, "settle", false);
            recregt.setValue(rowIndex, "settleType", "deposit");
            recregt.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
            recregt.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));

            String sTranLookup = this.getFooterLookupType("recregt", rowIndex, "sTranId");

            recregt.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));
            recregt.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
            this.setLookupShow(true, sTranLookup, lookupResult, i, "");
            recregt.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));

            recregt.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
            recregt.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
            // A deposit row has a single rate, so `rate` copies `invRate` from the source.
            recregt.setValue(rowIndex, "rate", recregt.getValue(rowIndex, "invRate"));
            recregt.setValue(rowIndex, "amt", 0);
            recregt.setValue(rowIndex, "domAmt", 0);
            recregt.setValue(rowIndex, "curDomAmt", 0);
            // `invNetAmt` holds the original deposit; the result's `bal` and `balAmt` become paid
            // and outstanding as for invoices.
            recregt.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "deposit"));
            recregt.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));
            recregt.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));
            // Each placed row gets a lot built from its id, so several rows of one deposit stay
            // apart.
            recregt.setValue(rowIndex, "lot",
                    FinanceBeanUtil.generateDepoLot(rowIndex, recregt, null, "lot", "sTranId"));
            // Early discount never applies to deposits.
            recregt.setValue(rowIndex, "eDiscAmtMax", 0);
            recregt.setValue(rowIndex, "eDiscAmtUsed", 0);
            recregt.setValue(rowIndex, "eDiscAmtAvail", 0);
            recregt.setValue(rowIndex, "eDiscRate", 0);

            if (lookupResult.isFieldExist("shipCodeId")) {
                recregt.setValue(rowIndex, "shipCodeId", lookupResult.getValue(i, "shipCodeId"));
                recregt.setValue(rowIndex, "shipAd1", lookupResult.getValue(i, "remshipAd1"));
                recregt.setValue(rowIndex, "shipAd2", lookupResult.getValue(i, "remshipAd2"));
                recregt.setValue(rowIndex, "shipAd3", lookupResult.getValue(i, "remshipAd3"));
                recregt.setValue(rowIndex, "shipAd4", lookupResult.getValue(i, "remshipAd4"));

                String remName = FinanceUtil.getRemTable(recregt.getValueStr(rowIndex, "sTranType"));

                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd1", "recregt", "shipAd1", rowIndex,
                        i, false, "rem");
                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd2", "recregt", "shipAd2", rowIndex,
                        i, false, "rem");
                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd3", "recregt", "shipAd3", rowIndex,
                        i, false, "rem");
                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd4", "recregt", "shipAd4", rowIndex,
                        i, false, "rem");
            }

            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
            count++;
        }

        // A blank row is added only when the last row placed holds a document, and never in the
        // inter-account path.
        if (!ConvertLib.toBoolean(this.getVariable("fromEditInterAc")) && recregt.getLong(rowIndex, "sTranId") != 0) {
            getTableModel("recregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            currentRowIndex = eTable.getNewIndex();
            eTable.setTriggerAddRow(false);
        }
    }

    public void reloadOsDepoSettleBalance() {
        // Refreshes old sales order deposit rows only, keyed by id alone.
        SqlTable recregt = getMainFooter();
        SqlTable depoSetList = recregt.genEmptyTable();

        int row = 0;

        for (int i = 1; i <= recregt.size(); i++) {
            if (recregt.getLong(i, "sTranId") != 0 && "deposit".equals(recregt.getString(i, "settleType"))
                    && "oldso".equals(recregt.getString(i, "sTranType"))) {
                row = depoSetList.addRow();
                depoSetList.setLong(row, "sTranId", recregt.getLong(i, "sTranId"));
            }
        }

        if (depoSetList != null && depoSetList.size() > 0) {
            // A non-empty order list also forces `loadGpCo` inside `load_depositBalance`; a
            // non-customer header yields null and nothing changes.
            String orderList = MacXMLUtil.buildXmlString(depoSetList, new String[]{"sTranId"}, new String[]{"sTranId"});
            SqlTable orderInfo = load_depositBalance(orderList);

            if (orderInfo != null && orderInfo.size() > 0) {
                for (int i = 1; i <= recregt.size(); i++) {
                    if (recregt.getLong(i, "sTranId") != 0 && "deposit".equals(recregt.getString(i, "settleType"))
                            && "oldso".equals(recregt.getString(i, "sTranType"))) {
                        // Rows not found keep their figures.
                        int rec = MacSqlTableLib.seek(orderInfo, new String[]{"sTranId"}, recregt, i);

                        if (rec != -1) {
                            recregt.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
                            recregt.setValue(i, "invNetAmt", orderInfo.getValue(rec, "deposit"));
                            recregt.setValue(i, "paidAmt", orderInfo.getValue(rec, "bal"));
                            recregt.setValue(i, "bal", orderInfo.getValue(rec, "balAmt"));
                        }
                    }
                }
            }
        }
    }

    public void assign_depofooter(EditTable eTable, SqlTable lookupResult) {
        // Every result row after the first goes to a new row through the add-row event, and
        // refused rows are skipped. Unlike the settlement fills, no department filter runs per row
        // here.
        SqlTable recregdepo = getDepo();
        int rowIndex = currentRowIndex;

        if (this.getMainData().getLong(1, "virDeptId") == 0 && lookupResult.isFieldExist("virDeptId")) {
            this.getMainData().setValue(1, "virDeptId", lookupResult.getValue(1, "virDeptId"));
            MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1, "virDept");
            WebUtil.update(new String[]{getMTName() + "_virDeptId"});
        }

        for (int i = 1; i <= lookupResult.size(); i++) {
            if (i != 1) {
                boolean flag = getTableModel("recregdepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                rowIndex = eTable.getNewIndex();
            }
            recregdepo.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
            // The lookup type is read after `sTranType` is written so it matches the row.
            final String sTranLookup = this.getFooterLookupType("recregdepo", rowIndex, "sTranId");
            String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
            recregdepo.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
            recregdepo.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));
            recregdepo.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
            // The document's display text is built from the code and description the lookup
            // carried as extra fields.
            StLookupDto dto = new StLookupDto();
            dto.setId(lookupResult.getLong(i, "sTranId"));
            dto.setCode(lookupResult.getValueStr(i, "sTranCode"));
            dto.setDesc(lookupResult.getValueStr(i, "sTranDesc"));
            this.setLookupShow(sTranLookup, dto);
            recregdepo.setValue(rowIndex, "sorId", lookupResult.getValue(i, "sorId"));
            setLookupShow(true, sorLookup, lookupResult, i, "sor");
            recregdepo.setValue(rowIndex, "refType", lookupResult.getValue(i, "refType"));
            recregdepo.setValue(rowIndex, "refTypeMess", lookupResult.getValue(i, "refTypeMess"));
            recregdepo.setValue(rowIndex, "lot", lookupResult.getValue(i, "lot"));
            recregdepo.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
            recregdepo.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
            // `rate` is today's rate for the currency, while `depositRate` keeps the rate of the
            // original deposit; the two amount conversions use them separately.
            recregdepo.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
            recregdepo.setValue(rowIndex, "depositRate", lookupResult.getValue(i, "rate"));
            recregdepo.setValue(rowIndex, "depoReceived", lookupResult.getValue(i, "amt"));
            recregdepo.setValue(rowIndex, "depoUsed", lookupResult.getValue(i, "bal"));
            recregdepo.setValue(rowIndex, "depoBal", lookupResult.getValue(i, "balAmt"));

            for (int j = 1; j <= ErpStaticVar.AICode.numAICode; j++) {
                recregdepo.setValue(rowIndex, "AI" + j, lookupResult.getValue(i, "AI" + j));
            }

            // Amounts start at zero; the user or auto-settle fills them.
            recregdepo.setValue(rowIndex, "depoAmt", 0);
            recregdepo.setValue(rowIndex, "domDepoAmt", 0);
            recregdepo.setValue(rowIndex, "curDomDepoAmt", 0);

            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);

        }
        // Adds one blank row and moves `currentRowIndex` to it when the last row placed holds a
        // deposit, outside the inter-account path.
        if (!ConvertLib.toBoolean(this.getVariable("fromEditInterAc"))
                && recregdepo.getLong(rowIndex, "sTranId") != 0) {
            getTableModel("recregdepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            currentRowIndex = eTable.getNewIndex();
            eTable.setTriggerAddRow(false);
        }
    }

    /**
     * Reloads received, used and balance figures for all deposit rows. The match is on sTranType,
     * sTranId, refType, sorId and lot, because one transaction can hold several deposit lots.
     */
    public void reloadOsDepoBalance() {
        SqlTable recregdepo = getDepo();
        EditTable eTable = (EditTable) WebUtil.findComponent("recregdepo");

        if (recregdepo != null && recregdepo.size() > 0) {
            // All rows, including blank ones, go into the key list.
            String orderList = MacXMLUtil.buildXmlString(recregdepo,
                    new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"},
                    new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"});
            SqlTable orderInfo = load_depositReceipt(orderList);

            if (orderInfo != null && orderInfo.size() > 0) {
                for (int i = 1; i <= recregdepo.size(); i++) {
                    if (recregdepo.getLong(i, "sTranId") != 0) {
                        // Rows without a document are skipped, and rows not found keep their
                        // figures.
                        int rec = MacSqlTableLib.seek(orderInfo, new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"},
                                recregdepo, i);

                        if (rec != -1) {
                            String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId");
                            String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");

                            // The lookup display text of both the document and the source order is
                            // refreshed from the reloaded row.
                            this.setLookupShow(true, sTranLookup, orderInfo, rec, "sTran");
                            this.setLookupShow(true, sorLookup, orderInfo, rec, "sor");

                            recregdepo.setValue(i, "depoReceived", orderInfo.getValue(rec, "amt"));
                            recregdepo.setValue(i, "depoUsed", orderInfo.getValue(rec, "bal"));
                            recregdepo.setValue(i, "depoBal", orderInfo.getValue(rec, "balAmt"));
                            recregdepo.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
                        }
                    }
                }
            }
        }
    }

    public double getActualRemainDomBalance(long sTranId, String sTranType) {
        UserDto user = CawContext.getUser();
        long uId = user.getUid();
        double domRemainBalance = 0;
        long beId = getBeId();
        long recregId = getMainData().getLong(1, "id");
        long multiRecId = this.getMainData().getLong(1, "multiRecId");
        Long AIId = this.getMainData().getLong(1, "AIId");
        String AIType = this.getMainData().getString(1, "AIType");
        String tdate = DateLib.dateToString((Date) this.getMainData().getValue(1, "tDate"));

        // Asks for the remaining domestic balance of one document as of the header date. A missing
        // id or blank type gives 0 without a query, and an empty result also gives 0.
        if (sTranId != 0 && !"".equals(sTranType)) {
            List<SqlTable> myTables = ArQueryUtil.getActualRemainDomBalance(beId, uId, AIType, AIId, recregId, sTranId,
                    multiRecId, sTranType, tdate, this.getModule());

            if (myTables != null) {
                SqlTable arBalance = myTables.get(0);

                if (arBalance != null && arBalance.size() > 0) {
                    domRemainBalance = arBalance.getDouble(1, "bal");
                }
            }
            return domRemainBalance;
        }
        return 0;
    }

    public void updateLabel() {
        String sym = getDomSym();
        // Each label is the message text followed by the domestic symbol in brackets. The
        // current-rate labels add the exchange-rate caption in a second pair of brackets.
        setDrAmtLabel(CawGlobal.getMess("ce01_core.debit") + "(" + sym + ")");
        setCrAmtLabel(CawGlobal.getMess("ce01_core.credit") + "(" + sym + ")");
        setDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ")");
        setCurDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ") ("
                + CawGlobal.getMess("ce01_core.curExRate") + ")");
        setFooterAmtLabel(CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ")");
        setFooterCurDomAmtLabel(CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ") ("
                + CawGlobal.getMess("ce01_core.curExRate") + ")");
        setFooterDomEdiscAmtLabel(CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ")");
        setFooterCurDomEdiscAmtLabel(CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ") ("
                + CawGlobal.getMess("ce01_core.curExRate") + ")");
    }

    public String getDomSym() {
        String curSym = "";
        if (this.getDomCurId() != 0) {
            // The symbol comes from the currency record; an empty string is returned when the
            // domestic currency is not set or not found.
            SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + this.getDomCurId());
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

	private void updateAccName() {
		SqlTable recregdbt = getDbt();
		// Collects the distinct non-zero account ids and fetches them together with their currency
		// in one query.
		SqlTable account = MacSqlTableLib.selectDistinctTable(recregdbt, "accId");
		if (account != null && account.size() > 0) {
			List<Long> idList = new ArrayList<>();
			for (int i = 1; i <= account.size(); ++i) {
				if (account.getLong(i, "accId") != 0L) {
					idList.add(account.getLong(i, "accId"));
				}
			}
			if (idList.size() > 0) {
				List<String> extraFields = ListLib.newList();
				extraFields.add("curId");
				SqlTable accList = ErpQueryUtil.searchData("nGroupAcc", idList, extraFields);
				// Indexes the fetched accounts by id so each debit line finds its account without
				// a nested search.
				TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accList) {
                    public String getIndexKey() {
                        return this.src.getValueStr(this.srcRow, "id");
                    }
                };
				accStaticIndex.action();
				int accIndex = 0;
				for (int i = 1; i <= recregdbt.size(); ++i) {
					accIndex = accStaticIndex.seek(recregdbt.getValueStr(i, "accId"));
					if (accIndex > 0) {
						recregdbt.setValue(i, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
						// An account with its own currency locks the line currency; this pass only
						// ever sets the flag to true.
						if (accList.getLong(accIndex, "curId") != 0L) {
							recregdbt.setValue(i, "isFixedCur", true);
						}
					}
				}
			}
		}
	}

	private void updateSlmDesc() {
		SqlTable recregdbt = getDbt();
		// Same pattern as `updateAccName`, filling translated settlement method names.
		SqlTable slmInfo = MacSqlTableLib.selectDistinctTable(recregdbt, "slmId");
		if (slmInfo != null && slmInfo.size() > 0) {
			List<Long> idList = new ArrayList<>();
			for (int i = 1; i <= slmInfo.size(); ++i) {
				if (slmInfo.getLong(i, "slmId") != 0L) {
					idList.add(slmInfo.getLong(i, "slmId"));
				}
			}
			if (idList.size() > 0) {
				SqlTable slmList = ErpQueryUtil.searchData("settlemth", idList);
				TableStaticIndexAdapter slmStaticIndex = new TableStaticIndexAdapter(slmList) {
                    public String getIndexKey() {
                        return this.src.getValueStr(this.srcRow, "id");
                    }
                };
				slmStaticIndex.action();
				int slmIndex = 0;
				for (int i = 1; i <= recregdbt.size(); ++i) {
					slmIndex = slmStaticIndex.seek(recregdbt.getValueStr(i, "slmId"));
					if (slmIndex > 0) {
						recregdbt.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex, "desc"));
					}
				}
			}
		}
	}

	public void clearMainFooter(int rowIndex) {
		this.clearMainFooter(rowIndex, false);
	}

	public void clearMainFooter(int rowIndex, boolean clearStranType) {
		// Resets the row's document and every amount, rate and discount; the settle type is never
		// touched.
		SqlTable recregt = this.getMainFooter();
		recregt.setValue(rowIndex, "settle", false);
		recregt.setValue(rowIndex, "sTranId", 0L);
		recregt.setValue(rowIndex, "sTranTypeMess", "");
		recregt.setValue(rowIndex, "srcAIId", 0L);
		recregt.setValue(rowIndex, "lot", "");
		// Dates are reset to `DateLib.getEmptyTime`, not null.
		recregt.setValue(rowIndex, "invDate", DateLib.getEmptyTime());
		recregt.setValue(rowIndex, "cpDate", DateLib.getEmptyTime());
		recregt.setValue(rowIndex, "curId", 0);
		recregt.setValue(rowIndex, "invRate", 0);
		recregt.setValue(rowIndex, "rate", 0);
		recregt.setValue(rowIndex, "invNetAmt", 0);
		recregt.setValue(rowIndex, "paidAmt", 0);
		recregt.setValue(rowIndex, "bal", 0);
		recregt.setValue(rowIndex, "amt", 0);
		recregt.setValue(rowIndex, "domAmt", 0);
		recregt.setValue(rowIndex, "curDomAmt", 0);
		recregt.setValue(rowIndex, "eDiscAmtMax", 0);
		recregt.setValue(rowIndex, "eDiscAmtUsed", 0);
		recregt.setValue(rowIndex, "eDiscAmtAvail", 0);
		recregt.setValue(rowIndex, "eDiscAmt", 0);
		recregt.setValue(rowIndex, "domEDiscAmt", 0);
		recregt.setValue(rowIndex, "curDomEDiscAmt", 0);
		// Only a settle-type change also resets the transaction type to the table default.
		if (clearStranType) {
			this.loadDefaultTranType("recregt", rowIndex);
		}

	}

	// Flags deposit rows that are already referenced by applied-deposit records of this document
	private void chkReferencedDepositSettlement() {
		// Collects the ids of all deposit rows, including 0 for rows not yet linked. With no
		// deposit rows, nothing is queried.
		List<String> depoTableList = FinanceUtil.getARDepoAppliedTableName();
		SqlTable recregt = this.getMainFooter();
		long id = getMainData().getLong(1, "id");
		String sorList = "";
		for(int i = 1; i <= recregt.size(); i++) {
			if("deposit".equals(recregt.getString(i, "settleType"))) {
				sorList += ("".equals(sorList)? "" : ", ") + recregt.getLong(i, "sTranId" );
			}
		}
		if("".equals(sorList)) return;
		// Each applied-deposit table is searched for records whose `sTranId` is this receipt and
		// whose `sorId` is one of the deposit rows.
		String cond = "sTranId = " + id + " and sorId in ( " + sorList + " )";
		SqlTable myUsedRecord = null;
		for(String depoTable : depoTableList) {
			myUsedRecord = ErpQueryUtil.searchDataByCond(depoTable, cond);	
			if(myUsedRecord!= null && myUsedRecord.size() > 0) {
				for(int i = 1; i <= recregt.size(); i++) {
					if("deposit".equals(recregt.getString(i, "settleType"))) {
						// A row is marked when a record's `sTranId`, `sorId` and `lot` equal the
						// row's `hId`, `sTranId` and `lot`. For example, receipt 10 with a deposit
						// row for source 55 lot L1 matches a record (10, 55, L1).
						int rec = MacSqlTableLib.seek(myUsedRecord, new String[] {"sTranId" , "sorId" , "lot" }, recregt, new String[] {"hId" , "sTranId" , "lot" }, i);
						if(rec != -1){
							recregt.setBoolean(i, "isRef", true);
						}
					}
				}	
			}
		}
	}

	public void autoLoadArInvoice() {
		// Widens the ranges and clears the type filter so every outstanding invoice of the debtor
		// is loaded.
		startDate = DateLib.getEmptyTime();
		endDate = (Date)this.getMainData().getValue(1, "tDate");
		sDueDate = DateLib.getEmptyTime();
		eDueDate = DateLib.getMaxDate();
		sStaffCode = "";
		eStaffCode = "";
		sTranType = "";
		EditTable eTable = (EditTable)WebUtil.findComponent("recregt");
		// Loading starts at row 1. Invoices fill first; `assign_footer` leaves `currentRowIndex`
		// on the blank row it adds, so deposits follow below.
		int rowIndex = 1;
		currentRowIndex = rowIndex;
		SqlTable OSInvoiceList = this.removeRecordWithoutAccessRight(this.load_outstandingInvoice());
		if(OSInvoiceList != null && OSInvoiceList.size() > 0){
			this.assign_footer(eTable, OSInvoiceList);
		}
		// Deposit balances come back only for customers, as `load_depositBalance` returns null
		// otherwise.
		SqlTable depositList = this.removeRecordWithoutAccessRight(this.load_depositBalance());
		if(depositList != null && depositList.size() > 0){
			this.assign_depositfooter(eTable, depositList);
		}
		this.calReceivedAmt();
		this.calSettledAmt();
		this.calSuspenseAmt();
		// The inter-account path skips the redraw.
		if (!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
			MacWebUtil.reloadEditTable("recregt");
		}
	}

	public void autoLoadDepoUtilised() {
		EditTable eTable = (EditTable)WebUtil.findComponent("recregdepo");
		int rowIndex = 1;
		currentRowIndex = rowIndex;
		// Outstanding receipts the user may see fill the applied-deposit table from row 1; then
		// all the related totals are rebuilt.
		SqlTable OSDepoUtilised = this.removeRecordWithoutAccessRight(this.load_depositReceipt());
		if(OSDepoUtilised != null && OSDepoUtilised.size() > 0){
			this.assign_depofooter(eTable, OSDepoUtilised);
		}
		this.calDepoAppliedAmt();
		this.calReceivedAmt();
		this.calSettledAmt();
		this.calSuspenseAmt();
		if (!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
			MacWebUtil.reloadEditTable("recregdepo");
		}
	}

	public String getDebtorName(String aiTypeName, long id) {
		// A linear search of the cache comes first; a hit returns without a query.
		if (this.debtorNameTable != null && this.debtorNameTable.size() > 0) {
			for (int i = 1; i <= this.debtorNameTable.size(); ++i) {
				String curAIType = this.debtorNameTable.getString(i, "AIType");
				long curId = this.debtorNameTable.getLong(i, "id");
				if (curAIType.equals(aiTypeName) && curId == id) {
					return this.debtorNameTable.getString(i, "desc");
				}
			}
		}
		// An unknown debtor type gives an empty name.
		AIType AIType1 = AITypeUtil.getAIType(aiTypeName);
		if (AIType1 == null) {
			return "";
		} else {
			String keyLookupType = AIType1.getFooterLookupType();
			List<FormatCond> conds = ListLib.newList();
			conds.add(ErpQueryUtil.simpleCond("id", "=", id + ""));
			SqlTable debtorInfo = ErpQueryUtil.searchWsData(keyLookupType, null, conds);
			if (debtorInfo != null && debtorInfo.size() > 0) {
				// A found debtor is cached with its code and its name in the user's language
				// (`desc__lang`), and that name is returned; not-found ids are not cached.
				this.debtorNameTable.addRow();
				this.debtorNameTable.setValue(this.debtorNameTable.size(), "AIType", aiTypeName);
				this.debtorNameTable.setValue(this.debtorNameTable.size(), "id", id);
				this.debtorNameTable.setValue(this.debtorNameTable.size(), "code", debtorInfo.getString(1, "code"));
				this.debtorNameTable.setValue(this.debtorNameTable.size(), "desc", debtorInfo.getString(1, "desc__lang"));

				return this.debtorNameTable.getString(this.debtorNameTable.size(), "desc");
			}
		}
		return "";
	}

	private void assign_header(SqlTable resultSet) {
		// Only the first distinct debtor pair is used. Validation has already refused results with
		// more than one debtor or type.
		SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, new String[] { "AIType", "AIId" });
		if (aiDistinctTable != null && aiDistinctTable.size() > 0) {
			String aiType = aiDistinctTable.getString(1, "AIType");
			long aiId = aiDistinctTable.getLong(1, "AIId");
			// The header changes only for a real debtor id. The type switch runs before the new
			// values are written, and the defaults are assigned without auto-loading so the picked
			// rows are not joined by others.
			if (aiId > 0L) {
				String fromModuleName = this.getMainData().getValueStr(1, "AIType");
				String toModuleName = aiType;
				this.assignAIType(fromModuleName, toModuleName);
				this.getMainData().setValue(1, "AIType", aiType);
				this.getMainData().setValue(1, "AIId", aiId);
				WebUtil.update(new String[] { this.getMTName() + "_AIType", this.getMTName() + "_AIId" });
				if ("cus".equals(aiType)) {
					this.assign_cus(aiId, false);
				} else if ("ven".equals(aiType)) {
					this.assign_ven(aiId, false);
				}
			}
		}
	}

	private void reCalEarlyDiscountAmt(int rowIndex) {
		// Nothing changes once the discount date `cpDate` is before the header date or missing.
		SqlTable recregt = this.getMainFooter();
		if (recregt.getValue(rowIndex, "cpDate") != null
				&& ((Date) recregt.getValue(rowIndex, "cpDate")).compareTo((Date) this.getMainData().getValue(1, "tDate")) >= 0) {
			// The raw discount is the amount times `eDiscRate` percent; for example 500 at 2 gives
			// 10.00.
			double eDiscAmt = MathLib.round(
					recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "eDiscRate") / 100.0,
					this.getAmtDecimal());
			// With a positive allowance the smaller value wins; for example a raw 10 against 6
			// available gives 6. With an allowance of 0 or less the larger wins; for example -10
			// against -6 gives -6.
			if (recregt.getDouble(rowIndex, "eDiscAmtAvail") > 0.0) {
				recregt.setValue(rowIndex, "eDiscAmt", MathLib.min(
						new Number[] { eDiscAmt, recregt.getDouble(rowIndex, "eDiscAmtAvail") }));
			} else {
				recregt.setValue(rowIndex, "eDiscAmt", MathLib.max(
						new Number[] { eDiscAmt, recregt.getDouble(rowIndex, "eDiscAmtAvail") }));
			}

			// The discount converts at the invoice rate for domestic and at the current rate for
			// current domestic, as amounts do.
			recregt.setValue(rowIndex, "domEDiscAmt", 
					MathLib.round((double) recregt.getValue( rowIndex, "eDiscAmt") * recregt.getDouble(rowIndex, "invRate"), 
							this.getAmtDecimal()));
			recregt.setValue(rowIndex, "curDomEDiscAmt", 
					MathLib.round((double) recregt.getValue( rowIndex, "eDiscAmt") * recregt.getDouble(rowIndex, "rate"), 
							this.getAmtDecimal()));
		}
	}

	public String getFooterCurDomAmtLabel() {
		return this.footerCurDomAmtLabel;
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

	public void handleSettle(int rowIndex){
		this.handleSettle(rowIndex, false);
	}

	private void handleSettle(int rowIndex, boolean fromSelectAll) {
		SqlTable recregt = this.getMainFooter();
		// A ticked row is auto-filled when it has an outstanding balance, or when it is a free
		// deposit without a source. Unticking zeroes its amounts and discounts.
		if (recregt.getBoolean(rowIndex, "settle")) {
			if (recregt.getDouble(rowIndex, "bal") != 0.0
					|| recregt.getValueStr(rowIndex, "settleType").equals("deposit")
							&& recregt.getValueStr(rowIndex, "sTranType").isEmpty()) {
				this.autoSettleTopDown(rowIndex, fromSelectAll);
				reCalEarlyDiscountAmt(rowIndex);
			}
		} else {
			recregt.setDouble(rowIndex, "amt", 0.0);
			recregt.setDouble(rowIndex, "domAmt", 0.0);
			recregt.setDouble(rowIndex, "curDomAmt", 0.0);
			recregt.setDouble(rowIndex, "eDiscAmt", 0.0);
			recregt.setDouble(rowIndex, "domEDiscAmt", 0.0);
			recregt.setDouble(rowIndex, "curDomEDiscAmt", 0.0);
		}
	}

	public void autoSettleTopDown(int rowIndex) {
		this.autoSettleTopDown(rowIndex, false);
	}

	private void autoSettleTopDown(int rowIndex, boolean fromSelectAll) {
		// Nothing runs while the row already holds an amount, so manual entries and rows settled
		// in an earlier pass stay as they are.
		SqlTable recregt = this.getMainFooter();
		if (recregt.getDouble(rowIndex, "amt") != 0.0)
			return;
		// Funds are the net debit plus deposits marked `apply`, in domestic amounts at current
		// rates.
		double ttlDebitAmt = calNetDebitAmt();
		double ttlDepositUsed = calcRateDepositUsed(true);
		boolean fullySettle = false;
		// With funds of 0 or less, the row is settled in full.
		if (ttlDebitAmt + ttlDepositUsed > 0.0) {
			// Only ticked rows with an amount count as already settled, so this row, still at 0,
			// is left out.
			double ttlInvoiceSettled = calRateInvoiceSettled(true);
			double availBal = ttlDebitAmt + ttlDepositUsed - ttlInvoiceSettled;
			// When funds are used up, a positive-balance row gets 0. A single tick then settles it
			// in full anyway, while select-all keeps it at 0 and unticks it below.
			if (availBal <= 0.0 && recregt.getDouble(rowIndex, "bal") > 0) {
				recregt.setValue(rowIndex, "amt", 0);
				recregt.setValue(rowIndex, "curDomAmt", 0);
				recregt.setValue(rowIndex, "domAmt", 0);
				fullySettle = true;
				if (fromSelectAll)
					fullySettle = false;
			} else {
				if (recregt.getValue(rowIndex, "cpDate") != null
						&& ((Date) recregt.getValue(rowIndex, "cpDate"))
								.compareTo((Date) this.getMainData().getValue(1, "tDate")) >= 0) {
					// Within the discount date, the funds are grossed up; for example 98 with
					// `eDiscRate` 2 becomes 100, since 2 percent of 100 is the discount.
					availBal /= 1 - recregt.getDouble(rowIndex, "eDiscRate") / 100.0;
				}
				// This is the balance at the current rate, in domestic terms, compared with the
				// funds.
				double amt = MathLib.round(recregt.getDouble(rowIndex, "bal") * recregt.getDouble(rowIndex, "rate"),
						this.getAmtDecimal());
				boolean noSourceDepo = recregt.getValueStr(rowIndex, "settleType").equals("deposit") && recregt.getValueStr(rowIndex, "sTranType").isEmpty();
				// A row that fits is settled in full. Otherwise, as for any free deposit, the row
				// takes the funds converted back at the current rate; for example `bal` 200 at
				// rate 1 with 150 available gives `amt` 150.00.
				if (!(amt > availBal) && !noSourceDepo) {
					fullySettle = true;
				} else {
					recregt.setValue(rowIndex, "amt",
							MathLib.round(availBal / recregt.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
					recregt.setValue(rowIndex, "curDomAmt",
							MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"),
									this.getAmtDecimal()));
					// Invoices convert the partial amount at `invRate`; deposits copy `curDomAmt`,
					// since they have one rate.
					if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
						recregt.setValue(rowIndex, "domAmt", MathLib.round(
								recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"),
								this.getAmtDecimal()));
					} else {
						recregt.setValue(rowIndex, "domAmt", recregt.getDouble(rowIndex, "curDomAmt"));
					}
				}
			}
		} else {
			fullySettle = true;
		}
		if (fullySettle) {
			// A full settlement takes the whole outstanding `bal`; invoices then recompute their
			// early discount.
			recregt.setValue(rowIndex, "amt", recregt.getDouble(rowIndex, "bal"));
			recregt.setValue(rowIndex, "curDomAmt",
					MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"),
							this.getAmtDecimal()));
			if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
				double domAmt = 0.0;
				domAmt = MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"),
						this.getAmtDecimal());
				recregt.setValue(rowIndex, "domAmt", domAmt);
				reCalEarlyDiscountAmt(rowIndex);
			} else {
				recregt.setValue(rowIndex, "domAmt",
						MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"),
								this.getAmtDecimal()));
			}
		}

		// When selecting all, untick rows whose settled amount rounds to 0
		if (fromSelectAll && recregt.getBoolean(rowIndex, "settle") && MathLib.round(recregt.getValueNum(rowIndex, "amt"), getAmtDecimal()) == 0){
			recregt.setValue(rowIndex, "settle", false);	
		}
	}

	public void autoSettleBottomUp(int rowIndex) {
		SqlTable recregdbt = this.getDbt();
		// Only an empty line is filled, so typed amounts are never replaced.
		if (recregdbt.getDouble(rowIndex, "amt") != 0.0) {
			return;
		}
		// Uses every deposit and settled row regardless of their ticks.
		double ttlDebitAmt = this.calNetDebitAmt();
		double ttlDepositUsed = this.calcRateDepositUsed();
		double ttlInvoiceSettled = this.calRateInvoiceSettled();
		double balanceAmt = ttlDebitAmt + ttlDepositUsed - ttlInvoiceSettled;
		// A surplus becomes a credit line and a shortfall a debit line, each for the absolute
		// balance over the line rate. For example, 1000 settled against 200 of deposits gives
		// -800, which at rate 1 becomes `drAmt` 800.00 with `c_d` -1. A balance of exactly 0
		// leaves the line untouched.
		if (balanceAmt > 0.0) {
			recregdbt.setValue(rowIndex, "c_d", 1);
			recregdbt.setValue(rowIndex, "amt",
					MathLib.round(MathLib.abs(balanceAmt) / recregdbt.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
			recregdbt.setValue(rowIndex, "crAmt",
					MathLib.abs(MathLib.round(
							recregdbt.getValueNum(rowIndex, "amt") * recregdbt.getDouble(rowIndex, "rate"), this.getAmtDecimal())));
		} else if (balanceAmt < 0.0) {
			recregdbt.setValue(rowIndex, "c_d", -1);
			recregdbt.setValue(rowIndex, "amt",
					MathLib.round(MathLib.abs(balanceAmt) / recregdbt.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
			recregdbt.setValue(rowIndex, "drAmt",
					MathLib.abs(MathLib.round(
							recregdbt.getValueNum(rowIndex, "amt") * recregdbt.getDouble(rowIndex, "rate"), this.getAmtDecimal())));
		}
	}

	public double calcRateDepositUsed() {
		// Unlike `calNetDepositUsed`, the no-argument form here does not require the `apply` tick.
		return this.calcRateDepositUsed(false);
	}

	public double calcRateDepositUsed(boolean needApplyMark) {
		double ttlDepositUsed = 0.0;
		SqlTable recregdepo = this.getDepo();
		for(int i : recregdepo){
			if(needApplyMark && !recregdepo.getBoolean(i, "apply")){
				continue;
			}
			// Rows without a deposit, without a positive rate, or with no `depoAmt` are skipped;
			// each counted row's `curDomDepoAmt` is rounded before adding.
			if(recregdepo.getLong(i, "sTranId") <= 0 || recregdepo.getDouble( i, "rate" ) <= 0 || recregdepo.getDouble(i, "depoAmt") == 0) continue;
			ttlDepositUsed += 
					MathLib.round(recregdepo.getDouble(i, "curDomDepoAmt"), this.getAmtDecimal());
		}
		return ttlDepositUsed;
	}

	public double calRateInvoiceSettled() {
		// The no-argument form ignores the `settle` tick, unlike `calNetInvoiceSettled`.
		return this.calRateInvoiceSettled(false);
	}

    public double calRateInvoiceSettled(boolean needSettleMark) {

        double ttlInvoiceSettled = 0.0;

        final SqlTable recregt = getMainFooter();
        if (recregt != null && recregt.size() > 0) {
            for (int i : recregt) {
                // Rows need a currency, a positive rate and an amount. Each adds `curDomAmt` minus
                // `curDomEDiscAmt`, rounded per row.
                if ((needSettleMark && !recregt.getBoolean(i, "settle"))
                        || recregt.getLong(i, "curId") <= 0
                        || recregt.getDouble(i, "rate") <= 0
                        || recregt.getDouble(i, "amt") == 0)
                    continue;
                ttlInvoiceSettled += MathLib.round(recregt.getDouble(i, "curDomAmt")-recregt.getDouble(i, "curDomEDiscAmt"),
                        getAmtDecimal());
            }
        }
        return ttlInvoiceSettled;
    }

    public double calNetDebitAmt() {

        double ttlDebitAmt = 0.0;

        final SqlTable recregdbt = getDbt();
        if (recregdbt != null && recregdbt.size() > 0) {
            for (int i = 1; i <= recregdbt.size(); i++) {
                // Lines missing an account, a currency, a positive rate or an amount are skipped.
                // Debits (`c_d` below 0) add `drAmt`, and all others subtract `crAmt`, unrounded.
                if (recregdbt.getLong(i, "accId") <= 0
                        || recregdbt.getLong(i, "curId") <= 0
                        || recregdbt.getDouble(i, "rate") <= 0
                        || recregdbt.getDouble(i, "amt") == 0)
                    continue;
                if (recregdbt.getInteger(i, "c_d") < 0)
                    ttlDebitAmt += recregdbt.getDouble(i, "drAmt");
                else ttlDebitAmt -= recregdbt.getDouble(i, "crAmt");
            }
        }
        return ttlDebitAmt;
    }

    public double calNetDepositUsed() {
        // The no-argument form counts only deposits ticked `apply`; `calSuspenseAmt` passes false
        // to count all.
        return calNetDepositUsed(true);
    }

    public double calNetDepositUsed(boolean needApplyMark) {
        double ttlDepositUsed = 0.0;

        final SqlTable recregdepo = getDepo();
        if (recregdepo != null && recregdepo.size() > 0) {
            for (int i = 1; i <= recregdepo.size(); i++) {
                // Rows with no current domestic amount are skipped; the sum is not rounded per
                // row.
                if ((needApplyMark && !recregdepo.getBoolean(i, "apply"))
                        || recregdepo.getLong(i,  "sTranId") <= 0
                        || recregdepo.getDouble(i, "rate") <= 0
                        || recregdepo.getDouble(i, "curDomDepoAmt") == 0)
                    continue;
                ttlDepositUsed += recregdepo.getDouble(i, "curDomDepoAmt");
            }
        }
        return ttlDepositUsed;

    }

    public double calNetInvoiceSettled() {
        // The no-argument form counts only ticked rows; `calSuspenseAmt` passes false.
        return calNetInvoiceSettled(true);
    }

    public double calNetInvoiceSettled(boolean needSettleMark) {
        double ttlInvoiceSettled = 0.0;

        final SqlTable recregt = getMainFooter();
        if (recregt != null && recregt.size() > 0) {
            for (int i = 1; i <= recregt.size(); i++) {
                // Each row adds `curDomAmt` and subtracts its current-rate discount.
                if ((needSettleMark && !recregt.getBoolean(i, "settle"))
                        || recregt.getLong(i, "curId") <= 0
                        || recregt.getDouble(i, "rate") <= 0
                        || recregt.getDouble(i, "curDomAmt") == 0)
                    continue;
                ttlInvoiceSettled += recregt.getDouble(i, "curDomAmt");
                ttlInvoiceSettled -= recregt.getDouble(i, "curDomEDiscAmt");
            }
        }

        return ttlInvoiceSettled;

    }

    private void changeHeaderCurrency(long curId) {
        // One rate lookup serves all four totals, which always share the chosen currency
        // afterwards.
        double rate = getRate(curId);
        getMainData().setValue(1, "debitAmtCurId", curId);
        getMainData().setDouble(1, "debitAmtRate", rate);
        calDebitAmt();

        getMainData().setValue(1, "depoAppliedAmtCurId", curId);
        getMainData().setDouble(1, "depoAppliedAmtRate", rate);
        calDepoAppliedAmt();

        getMainData().setValue(1, "settledAmtCurId", curId);
        getMainData().setDouble(1, "settledAmtRate", rate);
        calSettledAmt();

        getMainData().setValue(1, "receivedAmtCurId", curId);
        getMainData().setDouble(1, "receivedAmtRate", rate);
        calReceivedAmt();

        WebUtil.update(new String[]{getMTName() + "_debitAmtCurId" ,
                getMTName() + "_depoAppliedAmtCurId",
                getMTName() + "_settledAmtCurId",
                getMTName() + "_receivedAmtCurId"
                });
    }

    @Override
    public SqlTable getDepoApp() {
        // Gives the shared base class this module's applied-deposit table.
        return getEntity().getData("recregdepo");
    }

    @Override
    public SqlTable getSettlement() {
        // Gives the shared base class this module's settlement table.
        return getEntity().getData("recregt");
    }

    @Override
    public void calc_netAmt() {
        // Net amount recalculation here means rebuilding all five header totals.
        recalSummary();
    }

    @Override
    public void calc_chargeDiscount() {
    }

    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex){
        super.afterFooterDupRow(tableName, orgIndex, tarIndex);
        if(MacUtil.isIn(tableName, new String[]{"recregdbt"})){
            // A duplicated debit line starts with `calculate` unticked, and the totals are rebuilt
            // to include the copy.
            this.getDbt().setValue(tarIndex, "calculate", false);
            this.calc_netAmt();

        }
    }

    public void afterChangeFooterTDate(String tableName, int rowIndex) {
        // Without a map, each call fetches its rate afresh.
        afterChangeFooterTDate(tableName, rowIndex, null);
    }

    public void afterChangeFooterTDate(String tableName, int rowIndex, Map<String , Double> rateMap) {
        if (tableName.equals("recregt")) {
            SqlTable recregt = this.getMainFooter();
            // deposit rows linked to a source transaction keep their rate
            if ("deposit".equals(recregt.getString(rowIndex, "settleType")) && recregt.getLong(rowIndex, "sTranId") > 0) {
                return;
            }

            // Rates are cached under the currency id and date joined by `^v^`, so one batch
            // fetches each pair once.
            Date tDate = (Date) this.getMainData().getValue(1, "tDate");
            String key = recregt.getLong(rowIndex, "curId") + "^v^" + DateLib.dateToString(tDate);
            if (rateMap != null && rateMap.containsKey(key)) {
                recregt.setValue(rowIndex, "rate", rateMap.get(key));
            } else {
                MacBeanUtil.setFooterRateField(
                        this.getMainData(),recregt,this.getDomCurId(),"curId","rate","tDate",rowIndex
                );
            }

            // The rate just fetched is stored for the next row of the same currency and date.
            if (rateMap != null && !rateMap.containsKey(key)) {
                rateMap.put(key, recregt.getValueNum(rowIndex, "rate"));
            }

            // The converted amounts are rebuilt at the new rate.
            this.afterChagneFooterRate(tableName, recregt, rowIndex);
        } else if (tableName.equals("recregdbt")) {
            SqlTable recregdbt = this.getDbt();

            Date tDate = (Date) this.getMainData().getValue(1, "tDate");
            Date chequeDate = (Date) recregdbt.getValue(rowIndex, "chequeDate");

            // A cheque dated after the header date converts at the cheque date; otherwise the
            // header date is used, and the cache key follows the same choice.
            boolean useCheQueDate = chequeDate.after(tDate);
            String dateField = useCheQueDate ? "chequeDate" : "tDate";

            String key = recregdbt.getLong(rowIndex, "curId") + "^v^"
                    + DateLib.dateToString(useCheQueDate ? chequeDate : tDate);
            if (rateMap != null && rateMap.containsKey(key)) {
                recregdbt.setValue(rowIndex, "rate", rateMap.get(key));
            } else {
                MacBeanUtil.setFooterRateField(
                        this.getMainData(),recregdbt,this.getDomCurId(),"curId","rate",dateField,rowIndex
                );
            }
            if (rateMap != null && !rateMap.containsKey(key)) {
                rateMap.put(key, recregdbt.getValueNum(rowIndex, "rate"));
            }
            this.afterChagneFooterRate(tableName, recregdbt, rowIndex);

        } else if (tableName.equals("recregdepo")) {
            // Deposit rates always follow the header date; `depositRate` is not changed here.
            SqlTable recregdepo = this.getDepo();

            Date tDate = (Date) this.getMainData().getValue(1, "tDate");
            String key = recregdepo.getLong(rowIndex, "curId") + "^v^" + DateLib.dateToString(tDate);
            if (rateMap != null && rateMap.containsKey(key)) {
                recregdepo.setValue(rowIndex, "rate", rateMap.get(key));
            } else {
                MacBeanUtil.setFooterRateField(
                        this.getMainData(),recregdepo,this.getDomCurId(),"curId","rate","tDate",rowIndex
                );
            }

            if (rateMap != null && !rateMap.containsKey(key)) {
                rateMap.put(key, recregdepo.getValueNum(rowIndex, "rate"));
            }

            this.afterChagneFooterRate(tableName, recregdepo, rowIndex);
        }
    }

    public void afterChagneFooterRate(String tableName, SqlTable footer, int rowIndex) {
        if (tableName.equals("recregt")) {
            // A deposit row keeps `invRate` equal to `rate` and rebuilds `domAmt` with it. Invoice
            // rows keep their own invoice-rate `domAmt`.
            if ("deposit".equals(footer.getString(rowIndex, "settleType"))) {
                footer.setValue(rowIndex,"invRate", footer.getDouble(rowIndex, "rate"));
                footer.setValue(rowIndex,"domAmt",
                        MathLib.round(footer.getDouble(rowIndex, "amt") * footer.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
            }
            footer.setValue(rowIndex,"curDomAmt",
                    MathLib.round(footer.getDouble(rowIndex, "amt") * footer.getDouble(rowIndex, "rate"), this.getAmtDecimal()));

            // The discount's current domestic value follows the new rate; `eDiscAmt` is read as a
            // `Double`.
            footer.setValue(rowIndex,"curDomEDiscAmt",
                    MathLib.round(((Double)footer.getValue(rowIndex, "eDiscAmt")).doubleValue() * footer.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
        } else if (tableName.equals("recregdbt")){
            // The line's side amount follows `c_d`; a line with any other `c_d` value is left
            // unchanged.
            if (footer.getInteger(rowIndex, "c_d")==1)
                footer.setValue(rowIndex,"crAmt",
                        MathLib.round(footer.getDouble(rowIndex, "amt") * footer.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
            else if (footer.getInteger(rowIndex, "c_d")==-1)
                footer.setValue(rowIndex,"drAmt",
                        MathLib.round(footer.getDouble(rowIndex, "amt") * footer.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
        } else if (tableName.equals("recregdepo")) {
            // Only `curDomDepoAmt` follows the rate, and only under the usual tolerance rule;
            // `domDepoAmt` stays at the deposit's own rate.
            if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) ||
                    (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), footer, rowIndex, "depoAmt","rate","curDomDepoAmt")
                    ))
                footer.setValue(rowIndex, "curDomDepoAmt",
                        MathLib.round(footer.getDouble(rowIndex, "depoAmt") * footer.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
        }
    }

    /**
     * Lets other code read or move the row the next lookup fill will start from.
     */
    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public void setCurrentRowIndex(int currentRowIndex) {
        this.currentRowIndex = currentRowIndex;
    }

}
