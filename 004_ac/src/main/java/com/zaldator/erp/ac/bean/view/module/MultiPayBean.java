package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.CawBeanUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleAction.ActionParam;
import com.zaldator.bean.view.ModuleAction.ActionType;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.util.DepositApplicationHelper;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.WebUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acMultiPay")
@ViewScoped
public class MultiPayBean extends MacAcCalcModuleBean {
    private static final long serialVersionUID = 9160460120247028273L;

    private int currentRowIndex = 0;

    private static final String currentTable = "currentTable";

    private String depoAmtLabel = "";
    private String curDepoAmtLabel = "";

    private String footerAmtLabel = "";
    private String footerCurDomAmtLabel = "";
    private String footerDomEdiscAmtLabel = "";
    private String footerCurDomEdiscAmtLabel = "";

    public int selectedRow = 0;
    public long selectedCreditorId = 0;
    public long selectedCreditorVirDeptId = 0;
    public String selectedAIType = "";
    public long creditorId = 0;
    public String creditorType = "all";
    public String sTranType = "";

    private SqlTable creditorNameTable = new SqlTable();

    private SqlTable subFTDepoUsed = new SqlTable();
    public SqlTable subFTInvSetDepoRec = new SqlTable();

    List<String> dbtFields = new ArrayList<String>();

    @Override
    protected void initialized() {
        super.initialized();
        updateLabel();

        // The deposit helper is stored as a controller variable so getDepositApplicationHelper can
        // fetch it later by name.
        DepositApplicationHelper depoInfo = new DepositApplicationHelper(getModuleController(), "subFTDepoUsed", getAmtDecimal());
        controller.setVariable("DepositApplicationHelper", depoInfo);

        creditorNameTable.addField(new SqlTableField("AIType", String.class));
        creditorNameTable.addField(new SqlTableField("id", long.class));
        creditorNameTable.addField(new SqlTableField("code", String.class));
        creditorNameTable.addField(new SqlTableField("desc", String.class));
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
        setSelectedRow(0);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The UI data is rebuilt only when the read reports success; a failed read leaves the view
        // as it was.
        if((boolean) action.getDataOrDefault(ActionParam.status, false)) {
            prepareData(action);
            reloadOsBalance();
            reloadOsDepoSettleBalance();
            reloadOsDepoBalance();
            reload_allAIName();
            // The steps run in this order: outstanding balances and names are loaded before the
            // creditor totals and the summary are recalculated from them.
            updateAllCreditorDetails(false);
            calSummaryFields();
            setSelectedRow(0);
        }
    }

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

    @Override
    public void beforeSave(ModuleAction action)
    {
        super.beforeSave(action);
        // The save action type is kept as a view variable and registered as an action parameter
        // key for both save and saveAs, so later steps can tell which kind of save is running.
        controller.setVariable("saveActionType", action.getActionType());
        CawBeanUtil.addActionParamKey("saveActionType", ActionType.save);
        CawBeanUtil.addActionParamKey("saveActionType", ActionType.saveAs);

        ITableDelete depoDelete = new TableDeleteAdapter(getDepo()) {
            @Override
            public boolean condition() {
                // Deposit rows with a zero depoAmt carry nothing to apply and are removed before
                // saving.
                return getDepo().getDouble(srcRow, "depoAmt") == 0;
            }
        };
        depoDelete.action();

        ITableDelete multirectDelete = new TableDeleteAdapter(getMainFooter()) {
            @Override
            public boolean condition() {
                // Drop invoice lines with no source transaction (sTranId 0) and deposit lines with
                // a zero amount before saving. A settleType other than invoice or deposit is never
                // deleted here.
                return (getMainFooter().getString(srcRow, "settleType").equals("invoice")
                        && getMainFooter().getLong(srcRow, "sTranId") == 0)
                        || (getMainFooter().getString(srcRow, "settleType").equals("deposit")
                        && getMainFooter().getDouble(srcRow, "amt") == 0);
            }
        };
        multirectDelete.action();
    }

    @Override
    public boolean beforeSaveAction(ModuleAction action){
        // The footer being edited on screen is written back to the stored tables first, so the
        // balance check below sees the user's latest figures.
        updateUIFooterToDBTable(selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);

        // The unbalanced-difference prompt applies only to save, saveAs and rename, and is skipped
        // when allowSave was set, which lets a confirmed save pass straight through.
        if (!ConvertLib.toBoolean(getVariable("allowSave"))
                && (action.getActionType().equals(ActionType.save)
                        || action.getActionType().equals(ActionType.saveAs)
                        || action.getActionType().equals(ActionType.rename))){
            // collect the unbalanced difference of every creditor
            StringBuffer buf = new StringBuffer();
            SqlTable multipaycreditor = getCreditorDetails();

            for (int i=1; i<=multipaycreditor.size(); i++){
                if (multipaycreditor.getDouble(i, "diffAmt") != 0){
                    if (buf.length() > 0){
                        buf.append(" / ");
                    }
                    double diff = MathLib.abs(multipaycreditor.getDouble(i, "diffAmt"));
                    // Each difference is shown as a positive amount, so a shortfall and an excess
                    // of the same size look alike; they are joined with " / ", for example "$10.00
                    // / $3.50".
                    buf.append(getDomSym() + MacUtil.rep_amt_format(getBeId(), diff));
                }
            }

            // The question is asked only when the finance setting uses an exchange adjustment
            // account; otherwise an imbalance does not stop the save here. Returning false stops
            // this save, and the action type is kept in saveAction so it can be run again after
            // the user answers.
            if (FinanceUtil.useAdjExAcc(getBeId()) && buf.length() > 0){
                String errorMess = CawGlobal.getMess("ce01_ac.imBalSaveAskIf");

                errorMess = errorMess.replace("%diff%", buf.toString());

                WebUtil.askif("askSaveDiff", null, errorMess, "");
                setVariable("saveAction", action.getActionType());
                return false;
            }
        }
        // allowSave is cleared after each pass, so a confirmation covers only one save and the
        // next save is checked again.
        setVariable("allowSave", false);

        return super.beforeSaveAction(action);
    }

    public DepositApplicationHelper getDepositApplicationHelper() {
        return (DepositApplicationHelper) getVariable("DepositApplicationHelper");
    }

    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {

        // Lookup types depend on the row's own values. A deposit settle line uses a deposit lookup
        // and any other line uses an invoice lookup, both keyed by sTranType.
        if (subFTInvSetDepoRec != null && tableName.equals("subFTInvSetDepoRec")) {
            if("sTranId".equals(columnName)) {
                String sTranType=subFTInvSetDepoRec.getString(rowIndex, "sTranType");
                if("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))){
                    return BsFlowAccUtil.getDepositLookupType(getModule(), sTranType);
                }else{
                    return BsFlowAccUtil.getInvoiceLookupType(getModule(), sTranType);
                }
            }else if("AIId".equals(columnName)){
                String curAIType = subFTInvSetDepoRec.getString(rowIndex, "AIType");
                // An unknown or empty AIType falls back to the "ven" lookup without changing the
                // row.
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
                // Unlike the branch above, an empty AIType is filled in as "ven" on the row
                // itself, so this lookup has a side effect on the data.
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
            }
        }
        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    private void prepareData(ModuleAction action) {
        // All running totals and flags are reset before every create, read or refresh, so values
        // from a previous document never carry over.
        setVariable("recCount", 0);
        setVariable("creditAmt", (double) 0);
        setVariable("eDiscAmt", (double) 0);
        setVariable("depoAppliedAmt", (double) 0);
        setVariable("addDrAmt", (double) 0);
        setVariable("addCrAmt", (double) 0);
        setVariable("loadDbNote", true);
        setVariable("needShowDuplicated", true);
        setVariable("allowSave", false);

        setSelectedRow(0);

        prepareUIData(action);

        enableRateField();
        setCurSym();

        // The working footers are built as empty copies of the stored tables' structure; they
        // always start with no rows.
        subFTDepoUsed = getDepo().genEmptyTable();
        subFTInvSetDepoRec = getMainFooter().genEmptyTable();

        // The helper must be given the new subFTDepoUsed before its prepareData runs, since this
        // method replaced the table it would otherwise use.
        getDepositApplicationHelper().setDepoInfoFooter(subFTDepoUsed);
        getDepositApplicationHelper().prepareData(action);

        creditorId = 0;
        creditorType = "all";
    }

    private void prepareUIData(ModuleAction action){
        SqlTable multipayt = this.getMainFooter();
        if (multipayt != null) {
            // These columns exist only for display and calculation on screen; they are added on
            // every prepare, after the entity is loaded.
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

            for (int i = 1; i <= multipayt.size(); i++) {
                multipayt.setValue(i, "sTranTypeMess", getSTranTypeMess(multipayt.getString(i, "sTranType")));
                // Every loaded line starts with isRef set to false.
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

            multipaycreditor.addField(new SqlTableField("dbtIndex", Integer.class));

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

            // One AI column is added for each analysis code, from AI1 up to AI numAICode.
            for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
                multipaycreditor.addField(new SqlTableField("AI" + i, Long.class));
            }

            // The list is rebuilt on every prepare so it always names the same columns that were
            // added to multipaycreditor above, including one AI column per code up to numAICode;
            // copyRow uses it for both source and target, so a field added to one list and not the
            // table would break the copy.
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

            // Saved debit lines are copied back only for a saved document (id above 0); a new
            // document has no multipaydbt rows to match.
            if (getMainData().getLong(1, "id") > 0){
                // copy the saved debit lines back onto their creditor rows
                for (int i = 1; i <= multipaycreditor.size(); i++){
                    // Debit lines are matched to a creditor row by the triple AIId, AIType and
                    // virDeptId; only the first match is copied, and a creditor with no match
                    // (index 0) keeps empty debit fields.
                    int index = MacSqlTableLib.seek(getDbt(), new String[] {"AIId", "AIType", "virDeptId"}, multipaycreditor, i);
                    if (index > 0) {
                        SqlTableLib.copyRow(index, getDbt(), dbtFields, i, multipaycreditor, dbtFields);
                        // Remember which multipaydbt row fed this creditor row so later updates
                        // can write back to the same row.
                        multipaycreditor.setValue(i, "dbtIndex", index);

                        // The saved domAmt is shown in just one of the two columns, crAmt when c_d
                        // is 1 and drAmt otherwise, so the other column stays unset.
                        if (multipaycreditor.getInteger(i, "c_d") == 1) {
                            multipaycreditor.setValue(i, "crAmt", multipaycreditor.getDouble(i, "domAmt"));
                        } else {
                            multipaycreditor.setValue(i, "drAmt", multipaycreditor.getDouble(i, "domAmt"));
                        }
                    }
                }
                updateAccName();
                updateSlmDesc();
            }
        }

        // The variable is cleared first so a missing or zero otherCrAccId in the finance settings
        // leaves it null rather than keeping an earlier lookup.
        setVariable("otherAccTable", null);
        SqlTable financeFile = FinanceUtil.getFinanceSettingData(getBeId());
        if (financeFile != null && financeFile.size() > 0
                && financeFile.getLong(1, "otherCrAccId") != 0){
            List<Long> idList = ListLib.newList();
            idList.add(financeFile.getLong(1, "otherCrAccId"));
            List<String> extraFields = ListLib.newList();
            extraFields.add("curId");
            setVariable("otherAccTable", ErpQueryUtil.searchData("nGroupAcc", idList, extraFields));
        }
    }

    @Override
    public String getFTName() {
        return "multipayt";
    }

    public SqlTable getDepo(){
        // All three accessors return null when no entity is loaded; callers such as prepareUIData
        // check for this.
        if (getEntity() == null){ return null; }
        return this.getEntity().getData("multipaydepo");
    }

    public SqlTable getDbt(){
        if (getEntity() == null){ return null; }
        return this.getEntity().getData("multipaydbt");
    }

    public SqlTable getCreditorDetails(){
        if (getEntity() == null){ return null; }
        return this.getEntity().getData("multipaycreditor");
    }
}
