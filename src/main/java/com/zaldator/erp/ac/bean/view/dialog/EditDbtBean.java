/*
 * Drives a dialog that edits the detail lines of one counterparty, given by AIType and AIId, held
 * in a single in-memory SqlTable. initialized reads the caller's parameters, derives the
 * counterparty currency, its rate and a default account, copies the passed rows in and splits each
 * domAmt into drAmt or crAmt. The edit-table handlers then keep amt, rate, drAmt, crAmt and c_d of
 * each row consistent, and new rows take defaults from controller variables that initialized sets.
 * currentRowIndex carries the target row from a lookup or AI dialog to its callback. On confirm
 * the amounts are folded back into domAmt and the table is returned to the caller.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lang.enums.ApvStatus;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as acEditDbt and view scoped, so the table and all fields below persist across the
 * requests of one open dialog.
 */
@ManagedBean(name = "acEditDbt")
@ViewScoped
public class EditDbtBean extends MacViewBean {

    private static final long serialVersionUID = 1L;
    /**
     * This field belongs to this bean instance, so each view keeps its own value. It holds the
     * row that a pending lookup or AI dialog will write back to.
     */
    private int currentRowIndex = 0;
    /**
     * Key of the controller variable that holds the data last returned by a tablelookup dialog, or
     * null when that dialog returned no map.
     */
    private static final String currentTable = "currentTable";

    /**
     * Rows edited in the dbtTable edit table, addressed 1-based as every loop here shows;
     * initTableStru replaces it with an empty table, so a reference taken before initialized is
     * stale.
     */
    private SqlTable table;

    private Long beId;
    private String aiType;
    private String AITypeName;
    private Long aiId;
    private String aiName;
    private Long recId;
    /**
     * The caller's own row index, read once from the parameters and handed back unchanged on
     * confirm; it is not the edit-table row, which the handlers keep in local variables of the
     * same name.
     */
    private int rowIndex;
    /**
     * Currency of the counterparty's account, found only for AIType cus or ven; for other types it
     * stays 0 and rate stays 0 with it.
     */
    private long curId = 0;
    /**
     * Factor from curId into domestic currency as returned by getRate; published as the rate
     * variable and used as the rate of every new row.
     */
    private double rate = 0;
    private Date tDate;
    private String drAmtLabel = "";
    private String crAmtLabel = "";
    private String source = "";
    private String AITypeLabel = "";
    private String AILabel = "";
    private String AINameLabel = "";
    private String receiptLabel = "";
    /**
     * Passed in by the caller and republished as the isDbtEditable controller variable; no method
     * here branches on it.
     */
    private boolean isDbtEditable = true;
    /**
     * Target for autoSettleBottomUp: the balance passed in by the caller, raised in initialized by
     * the net debit of the rows present when the dialog opened.
     */
    private double imBal = 0.0d;
    /**
     * Account ids still to be placed on following rows, returned by getAccountList on an accId
     * lookup and consumed by assignAccount after a dbtTable_accDesc table lookup.
     */
    List<Long> accList = new ArrayList<>();
    /**
     * Account preset on new rows: otherDrAccId from the finance settings when source is recReg,
     * otherCrAccId when it is payReg, otherwise 0.
     */
    private long defaultAccId = 0;

    /**
     * Narrows the inherited controller to DialogController, whose getParam, setVariable and
     * closeDialog the whole dialog flow uses.
     */
    @Override
    public DialogController getController() {
        return (DialogController) controller;
    }

    /**
     * Sets every caption that differs between debtor and creditor wording, picking the debtor and
     * receipt messages when source is recReg and the creditor and payment messages for any other
     * source; the debit and credit headers get the domestic currency symbol appended, as in
     * Debit(sym). Called from initialized and again on langChanged so the captions follow the
     * current language.
     */
    public void updateLabel() {
        String sym = getDomSym();
        setDrAmtLabel(CawGlobal.getMess("ce01_core.debit") + "(" + sym + ")");
        setCrAmtLabel(CawGlobal.getMess("ce01_core.credit") + "(" + sym + ")");
        setAILabel("recReg".equals(source) ? CawGlobal.getMess("ce01_ac.debtorCode") : CawGlobal.getMess("ce01_core.creditorCode"));
        setAINameLabel("recReg".equals(source) ? CawGlobal.getMess("ce01_ac.debtorName") : CawGlobal.getMess("ce01_ac.creditorName"));
        setReceiptLabel("recReg".equals(source) ? CawGlobal.getMess("ce01_ac.retNo") : CawGlobal.getMess("ce01_ac.payNo"));
        setAITypeLabel("recReg".equals(source) ? CawGlobal.getMess("ce01_core.debtorType") : CawGlobal.getMess("ce01_core.creditorType"));
        setVariable("dbtTitle", CawGlobal.getMess("recReg".equals(source) ? "ce01_ac.debitDetail" : "ce01_ac.creditDetail"));
    }

    /**
     * Looks up the domestic currency of beId and returns its sym field; with no domestic currency
     * set, or no row found, it returns an empty string and the headers then end in ().
     */
    public String getDomSym() {
        String curSym = "";
        if (MacUtil.getDomCurId(beId) != 0) {
            SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + MacUtil.getDomCurId(beId));
            if (cur != null && cur.size() > 0) {
                curSym = cur.getValueStr(1, "sym");
            }
        }
        return curSym;
    }

    /**
     * Order matters here: parameters are read first because the currency and account queries use
     * them, initTableStru must run before rows are copied in, and imBal is adjusted last, once
     * every row has its drAmt or crAmt.
     */
    @Override
    public void initialized() {
        super.initialized();
        beId = ConvertLib.toLong(getController().getParam("beId"));
        aiType = ConvertLib.toString(getController().getParam("AIType"));
        aiId = ConvertLib.toLong(getController().getParam("AIId"));
        aiName = ConvertLib.toString(getController().getParam("AIName"));
        recId = ConvertLib.toLong(getController().getParam("recId"));
        rowIndex = ConvertLib.toInteger(getController().getParam("rowIndex"));
        // tDate is cast directly, so the caller must pass a Date or nothing; it is the date used
        // for rate lookups and account lists.
        tDate = (Date) getController().getParam("tDate");
        source = ConvertLib.toString(getController().getParam("source"));
        isDbtEditable = ConvertLib.toBoolean(getController().getParam("isDbtEditable"));
        imBal = ConvertLib.toDouble(getController().getParam("imBal"));
        AIType ai = AITypeUtil.getAIType(aiType);
        // An AIType code that AITypeUtil does not know falls back to cus, for both the lookup type
        // and the aiType field, so every later branch sees cus.
        if(ai == null){
            ai =  AITypeUtil.getAIType("cus");
            aiType = "cus";
        }
        setAITypeName(CawGlobal.getMess(ai.getMessCode()));
        // Switches the counterparty lookup field to the lookup type of the resolved AIType.
        LookupField AILookUp = (LookupField) WebUtil.findComponent("AIId");
        AILookUp.setLookupType(ai.getLookupType());
        // For customers and vendors the approved record of aiId gives the currency of its account,
        // and getRate turns that into the default rate; other AI types leave curId and rate at 0.
        if (aiType.equals("cus")) {
            List<FormatCond> appendConds = ListLib.newList();
            appendConds.add(ErpQueryUtil.simpleCond("id", "=", aiId + ""));
            appendConds.add(ErpQueryUtil.simpleCond("status", "=", ApvStatus.Approved.getValue()));
            SqlTable cusInfo = ErpQueryUtil.searchWsData("approvedSalesCus", null, appendConds);
            if (cusInfo != null && cusInfo.size() > 0) {
                curId = cusInfo.getLong(1, "salesCus.id.cusacc.curId.cur.id");
                rate = getRate(curId);
            }
        } else if (aiType.equals("ven")) {
            List<FormatCond> appendConds = ListLib.newList();
            appendConds.add(ErpQueryUtil.simpleCond("id", "=", aiId + ""));
            appendConds.add(ErpQueryUtil.simpleCond("status", "=", ApvStatus.Approved.getValue()));
            SqlTable venInfo = ErpQueryUtil.searchWsData("approvedSalesVen",null, appendConds);
            if (venInfo != null && venInfo.size() > 0) {
                curId = venInfo.getLong(1, "salesVen.id.venacc.curId.cur.id");
                rate = getRate(curId);
            }
        } 

        // Any source other than recReg or payReg, or missing finance settings, keeps defaultAccId
        // at 0.
        SqlTable financeFile = FinanceUtil.getFinanceSettingData(beId);
        if (financeFile != null) {
            if (source.equals("recReg"))
                defaultAccId = financeFile.getLong(1, "otherDrAccId");
            else if (source.equals("payReg"))
                defaultAccId = financeFile.getLong(1, "otherCrAccId");
        }
        // These controller variables are the store footerDefault reads when the edit table adds a
        // row, so they must be set before any row is created.
        getController().setVariable("AIId", aiId);
        getController().setVariable("AIType", aiType);
        getController().setVariable("AITypeName", AITypeName);
        getController().setVariable("AIName", aiName);
        getController().setVariable("recId", recId);
        getController().setVariable("curId", curId);
        getController().setVariable("rate", rate);
        getController().setVariable("chequeDate", tDate);
        getController().setVariable("isDbtEditable", isDbtEditable);
        getController().setVariable("virDeptId", ConvertLib.toLong(getController().getParam("virDeptId")));
        getController().setVariable("enableVirDept", ConvertLib.toBoolean(getController().getParam("enableVirDept")));
        getController().setVariable("defaultAccId", defaultAccId);
        // Debit is only the starting direction; it is replaced below by the default account's own
        // direction when that account is found.
        getController().setVariable("defaultAccDirection", ErpStaticVar.AccountDirection.Debit);

        // Resolves the default account's description, fixed-currency flag and direction; with no
        // default account, or no matching account record, the description is empty and the
        // currency is not fixed.
        if (ConvertLib.toLong(getController().getVariable("defaultAccId")) != 0) {
            List<String> extraFields = ListLib.newList();
            extraFields.add("curId");
            List<Long> idList = ListLib.newList();
            idList.add(ConvertLib.toLong(getController().getVariable("defaultAccId")));
            SqlTable accountInfo = ErpQueryUtil.searchData("account", idList, extraFields);
            if (accountInfo != null && accountInfo.size() > 0) {
                getController().setVariable("defaultAccIdDesc", MacBeanUtil.getI18nValueStr("chacc", accountInfo, 1, "desc"));
                //if curId !=0 => fixed currency
                getController().setVariable("defaultIsFixedCur", accountInfo.getLong(1, "curId") != 0);
                String dir = accountInfo.getString(1, "direction");
                // Any direction other than credit, including a missing one, is treated as debit.
                if ("credit".equals(dir))
                    getController().setVariable("defaultAccDirection", ErpStaticVar.AccountDirection.Credit);
                else
                    getController().setVariable("defaultAccDirection", ErpStaticVar.AccountDirection.Debit);
            } else {
                getController().setVariable("defaultAccIdDesc", "");
                getController().setVariable("defaultIsFixedCur", false);
            }
        } else {
            getController().setVariable("defaultAccIdDesc", "");
            getController().setVariable("defaultIsFixedCur", false);
        }

        // Rows arrive as a JSON string in the data parameter and are decoded into their own
        // SqlTable before being copied field by field.
        SqlTable data = MacJSONUtil.jsonToObject(ConvertLib.toString(getController().getParam("data")), SqlTable.class);
        // Must precede the copy below, because it replaces table with an empty one.
        initTableStru();
        updateLabel();
        // Only the id column matching the source stays rendered: payId is hidden for recReg, recId
        // for every other source.
        if (source.equals("recReg")) {
            WebUtil.setRendered(false, "payId");
        } else {
            WebUtil.setRendered(false, "recId");
        }

        if (data != null && data.size() > 0) {
            // Copies each incoming row, 1 to size, into the newly built edit table.
            for (int rec = 1; rec <= data.size(); rec++) {
                SqlTableLib.copyRow(rec, data, getTable());
            }
        }
        SqlTable dbtTable = getTable();

        if (dbtTable != null && dbtTable.size() > 0) {
            for (int i = 1; i <= dbtTable.size(); i++) {
                //initial reset debit credit for every line, fetch the net value
                if (dbtTable.getInteger(i, "c_d") == ErpStaticVar.AccountDirection.Credit) {
                    dbtTable.setValue(i, "crAmt", dbtTable.getDouble(i, "domAmt"));
                } else {
                    dbtTable.setValue(i, "drAmt", dbtTable.getDouble(i, "domAmt"));
                }
            }
        }
        // Fills aDesc and isFixedCur, then slmDesc, from the account and settlement ids held in
        // the copied rows.
        updateAccName();
        updateSlmDesc();
        // Example: a passed imBal of 100 with rows netting a debit of 300 makes imBal 400, the net
        // debit that autoSettleBottomUp later aims for.
        imBal += calNetDebitAmt();
        // Refreshes the counterparty field after its lookup type was changed above.
        WebUtil.update("AIId");
    }

    /**
     * Builds an empty table with the column layout the dialog edits, including one column per AI
     * code from AI1 to AI numAICode; any rows already held in table are discarded.
     */
    public void initTableStru() {
        table = new SqlTable();
        table.addField(new SqlTableField("AIId", Long.class));
        table.addField(new SqlTableField("AIType", String.class));
        table.addField(new SqlTableField("recId", Long.class));
        table.addField(new SqlTableField("payId", Long.class));
        table.addField(new SqlTableField("calculate", Boolean.class));
        table.addField(new SqlTableField("accDesc", String.class));
        table.addField(new SqlTableField("accId", Long.class));
        table.addField(new SqlTableField("c_d", Integer.class));
        table.addField(new SqlTableField("curId", Long.class));
        table.addField(new SqlTableField("rate", Double.class));
        table.addField(new SqlTableField("amt", Double.class));
        table.addField(new SqlTableField("domAmt", Double.class));
        table.addField(new SqlTableField("receipt", Boolean.class));
        table.addField(new SqlTableField("payment", Boolean.class));
        table.addField(new SqlTableField("chequeDate", Date.class));
        table.addField(new SqlTableField("chequeNo", String.class));
        table.addField(new SqlTableField("bkopNoId", Long.class));
        table.addField(new SqlTableField("bkopAc", String.class));
        table.addField(new SqlTableField("slmId", Long.class));
        table.addField(new SqlTableField("bankSlipNo", String.class));
        for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
            table.addField(new SqlTableField("AI" + i, Long.class));
        }
        table.addField(new SqlTableField("drAmt", Double.class));
        table.addField(new SqlTableField("crAmt", Double.class));
        table.addField(new SqlTableField("aDesc", String.class));
        table.addField(new SqlTableField("slmDesc", String.class));
        table.addField(new SqlTableField("isFixedCur", Boolean.class));
        table.addField(new SqlTableField("virDeptId", Long.class));
    }

    public SqlTable getTable() {
        return table;
    }

    public void setTable(SqlTable table) {
        this.table = table;
    }

    /**
     * Number of decimals used to round every amount computed from a rate in this bean, read per
     * beId.
     */
    public int getAmtDecimal() {
        return MacUtil.getAmtDecimal(beId);
    }

    /**
     * Adds search conditions before a lookup opens from a dbtTable cell and records the cell's row
     * in currentRowIndex, so the lookup's callback writes into that row. A null condition list is
     * first created and set on the parameter so the conditions added below are kept.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        if (appendConds == null) {
            appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }

        if ("dbtTable".equals(compId)) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            currentRowIndex = index;
            // An accId lookup is restricted to the chart-of-accounts set of beId.
            if ("accId".equals(columnName)) {
                Long coaSetId = MacUtil.getCoaSetId(beId);
                appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", coaSetId + ""));
            } else if (!event.getLookupAction().getFrom().equals("curId")) {
                if (columnName.equals("dbtTable_accId")) {
                    MacBeanUtil.loadAcctCondFromBjm(param, getTable().getValueStr(index, "accDesc"), MacUtil.getCoaSetId(beId), beId);
                } else if ("bkopNoId".equals(columnName)) {
                    // Bank lookups are limited to records whose hId is the counterparty aiId.
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "=", aiId + ""));
                } else if (event.getLookupAction().getLookupType().equals("bjm") && columnName.equals("dbtTable_accDesc")) {
                    MacBeanUtil.loadBjmCondFromAcct(param, getTable().getLong(index, "accId"));
                }
            }
        }
    }

    /**
     * Rejects a rate typed into dbtTable unless it converts to a number above 0, so the divisions
     * by rate further down do not receive zero from this cell; every other cell uses the inherited
     * validation.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) component;
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            if ("dbtTable".equals(tableName) && "rate".equals(columnName)) {
                return ConvertLib.toDouble(ve.getNewValue()) > 0;
            }
        }
        return super.validateValue(ve);
    }

    /**
     * Reacts to one edited edit-table cell: the column name picks a branch that recomputes the
     * related fields of that row, which is then redrawn. Domestic amounts follow amt times rate
     * rounded to getAmtDecimal, and amt follows a domestic amount divided by rate. currentRowIndex
     * is set for any edit table, before the dbtTable test.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String id = component.getId();
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();

            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

            SqlTable lookupResult = eTable.getLookupResult();

            currentRowIndex = rowIndex;
            // The test uses the component id rather than tableName, so only the component with id
            // dbtTable is handled.
            if ("dbtTable".equals(id)) {
                SqlTable dbtTable = getTable();
                // A currency change applies only when the lookup returned a row; the new rate
                // comes from getRate and the row's side amount is recomputed, e.g. amt 100 at rate
                // 7.8 with getAmtDecimal 2 gives 780.00.
                if ("curId".equals(columnName)) {
                    SqlTable dcurList = eTable.getLookupResult();
                    if (dcurList != null && dcurList.size() > 0) {
                        // The new value is cast to long, so the curId cell must deliver a Long.
                        long curId = (long) vce.getNewValue();
                        dbtTable.setDouble(rowIndex, "rate", getRate(curId));

                        // A row whose c_d is neither Credit nor Debit keeps its amounts unchanged.
                        if (dbtTable.getInteger(rowIndex, "c_d") == ErpStaticVar.AccountDirection.Credit) {
                            dbtTable.setValue(rowIndex, "crAmt",
                                    MathLib.round(dbtTable.getDouble(rowIndex, "amt") * dbtTable.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        } else if (dbtTable.getInteger(rowIndex, "c_d") == ErpStaticVar.AccountDirection.Debit) {
                            dbtTable.setValue(rowIndex, "drAmt",
                                    MathLib.round(dbtTable.getDouble(rowIndex, "amt") * dbtTable.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        }
                    }
                } else if ("rate".equals(columnName)) {
                    if (dbtTable.getInteger(rowIndex, "c_d") == ErpStaticVar.AccountDirection.Credit) {
                        dbtTable.setValue(rowIndex, "crAmt",
                                MathLib.round(dbtTable.getDouble(rowIndex, "amt") * dbtTable.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    } else if (dbtTable.getInteger(rowIndex, "c_d") == ErpStaticVar.AccountDirection.Debit) {
                        dbtTable.setValue(rowIndex, "drAmt",
                                MathLib.round(dbtTable.getDouble(rowIndex, "amt") * dbtTable.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    }

                    //remember the row so the rate can be applied to later rows with the same curId
                    getController().setVariable("rowIndex", rowIndex);
                } else if ("amt".equals(columnName)) {
                    // An amt edit settles the row's direction: a Credit row stays Credit and
                    // clears drAmt, anything else becomes Debit and clears crAmt, and the chosen
                    // side gets amt times rate. Example: a Debit row with amt 200 and rate 1.25
                    // gets drAmt 250.
                    String crDrField = "crAmt";
                    if (dbtTable.getInteger(rowIndex, "c_d") == ErpStaticVar.AccountDirection.Credit) {
                        dbtTable.setValue(rowIndex, "c_d", ErpStaticVar.AccountDirection.Credit);
                        dbtTable.setValue(rowIndex, "drAmt", 0);
                    } else {
                        dbtTable.setValue(rowIndex, "c_d", ErpStaticVar.AccountDirection.Debit);
                        crDrField = "drAmt";
                        dbtTable.setValue(rowIndex, "crAmt", 0);
                    }
                    dbtTable.setValue(rowIndex, crDrField,
                            MathLib.round(dbtTable.getDouble(rowIndex, "amt") * dbtTable.getDouble(rowIndex, "rate"), getAmtDecimal()));
                } else if (eTable.getCellColumnName().equals("drAmt")) {
                    dbtTable.setValue(rowIndex, "crAmt", 0);
                    dbtTable.setValue(rowIndex, "c_d", ErpStaticVar.AccountDirection.Debit);

                    if (!FinanceUtil.isAllowEditDomAmt(beId) ||
                            (FinanceUtil.isAllowEditDomAmt(beId) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(beId, dbtTable, rowIndex,
                                            "amt", "rate", "c_d", "crAmt", "drAmt"))
                    ) {
                        //divide by rate unless DomAmt editing is allowed and within tolerance
                        dbtTable.setValue(rowIndex, "amt", MathLib.round(dbtTable.getDouble(rowIndex, "drAmt") / dbtTable.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    }
                } else if (eTable.getCellColumnName().equals("crAmt")) {
                    dbtTable.setValue(rowIndex, "drAmt", 0);
                    dbtTable.setValue(rowIndex, "c_d", ErpStaticVar.AccountDirection.Credit);

                    if (!FinanceUtil.isAllowEditDomAmt(beId) ||
                            (FinanceUtil.isAllowEditDomAmt(beId) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(beId, dbtTable, rowIndex,
                                            "amt", "rate", "c_d", "crAmt", "drAmt"))
                    ) {
                        //divide by rate unless DomAmt editing is allowed and within tolerance
                        dbtTable.setValue(rowIndex, "amt", MathLib.round(dbtTable.getDouble(rowIndex, "crAmt") / dbtTable.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    }
                } else if ("bkopNoId".equals(columnName)) {
                    SqlTable bankInfo = ErpQueryUtil.searchData("cusbank", ((Long) vce.getNewValue()).longValue());
                    if (bankInfo != null && bankInfo.size() > 0) {
                        dbtTable.setValue(rowIndex, "bkopAc", bankInfo.getValue(1, "bkopAc"));
                    }
                } else if ("slmId".equals(columnName)) {
                    SqlTable slmInfo = eTable.getLookupResult();
                    if (slmInfo != null && slmInfo.size() > 0) {
                        dbtTable.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
                    } else {
                        dbtTable.setValue(rowIndex, "slmDesc", "");
                    }
                } else if ("accId".equals(columnName)) {
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {
                        accList = MacBeanUtil.getAccountList(this.getTableModel("dbtTable"), dbtTable, "dbtTable", accInfo, eTable, rowIndex, "accId", "accDesc", beId, ConvertLib.toString(tDate));
                        if (dbtTable.getDouble(rowIndex, "amt") == 0 && dbtTable.getLong(rowIndex, "curId") > 0 && dbtTable.getDouble(rowIndex, "rate") > 0) {
                            dbtTable.setValue(rowIndex, "amt", 0);
                            dbtTable.setValue(rowIndex, "drAmt", 0);
                            dbtTable.setValue(rowIndex, "crAmt", 0);
                            autoSettleBottomUp(rowIndex);
                        }
                    } else {
                        dbtTable.setValue(rowIndex, "aDesc", "");
                        dbtTable.setValue(rowIndex, "slmId", 0L);
                        dbtTable.setValue(rowIndex, "slmDesc", "");
                        dbtTable.setValue(rowIndex, "isFixedCur", false);
                    }
                } else if ("accDesc".equals(columnName)) {
                    dbtTable.setValue(rowIndex, "accDesc", vce.getNewValue());
                    if (vce.getNewValue().equals("..")) {
                        if (rowIndex > 1) {
                            dbtTable.setValue(rowIndex, "accDesc", dbtTable.getValue(rowIndex - 1, "accDesc"));
                        }
                    } else if (vce.getNewValue().equals("//")) {
                        dbtTable.setValue(rowIndex, "accDesc", dbtTable.getValue(1, "accDesc"));
                    }

                    List<FormatCond> bjmtConds = ListLib.newList();
                    MacBeanUtil.loadAccIdFromBjm(dbtTable, "dbtTable", rowIndex, "accId", "accDesc", MacUtil.getCoaSetId(beId), bjmtConds, beId);

                } else if ("calculate".equals(columnName)) {
                    if (ConvertLib.toBoolean(vce.getNewValue()) && dbtTable.getLong(rowIndex, "curId") > 0 && dbtTable.getDouble(rowIndex, "rate") > 0) {
                        dbtTable.setValue(rowIndex, "amt", 0);
                        dbtTable.setValue(rowIndex, "drAmt", 0);
                        dbtTable.setValue(rowIndex, "crAmt", 0);
                        autoSettleBottomUp(rowIndex);
                    }

                }
                // Redraws only the edited row; values written to other rows are not refreshed by
                // this call.
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
            }
        }
    }

    /**
     * Dispatches by action command in this order: confirm, cancel, FooterKeySpaceEvent, any
     * command whose source is an EditTable, then langChanged; the first match wins, so a
     * langChanged coming from an EditTable source is taken by the EditTable branch.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String actionCommand = vae.getActionCommand();
        if ("confirm".equals(actionCommand)) {
            SqlTable dbtTable = getTable();
            // Writes each row's single net domestic value back into domAmt, the reverse of the
            // split in initialized: Credit rows take crAmt, all others drAmt.
            for (int i = 1; i <= dbtTable.size(); i++) {
                if (dbtTable.getInteger(i, "c_d") == ErpStaticVar.AccountDirection.Credit) {
                    dbtTable.setValue(i, "domAmt", dbtTable.getDouble(i, "crAmt"));
                } else {
                    dbtTable.setValue(i, "domAmt", dbtTable.getDouble(i, "drAmt"));
                }
            }

            // The result map carries the caller's rowIndex, the counterparty, the edited table
            // object itself and the virDeptId variable.
            Map<String, Object> obj = new HashMap<>();
            obj.put("rowIndex", this.rowIndex);
            obj.put("AIType", aiType);
            obj.put("AIId", aiId);
            obj.put("data", getTable());
            obj.put("virDeptId", ConvertLib.toLong(getVariable("virDeptId")));
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);
        } else if ("cancel".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
        } else if (vae.getActionCommand().equals("FooterKeySpaceEvent")) {
            if (vae.getComponent().getId().equals("dbtTable")) {
                EditTable eTable = (EditTable) vae.getComponent();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                String columnName = eTable.getCellColumnName();
                SqlTable dbtTable = getTable();
                if (columnName.equals("drAmt")
                        || columnName.equals("crAmt")) {
                    double tempAmt = dbtTable.getDouble(rowIndex, "drAmt");
                    dbtTable.setValue(rowIndex, "drAmt", dbtTable.getDouble(rowIndex, "crAmt"));
                    dbtTable.setValue(rowIndex, "crAmt", tempAmt);
                    dbtTable.setValue(rowIndex, "c_d", dbtTable.getInteger(rowIndex, "c_d") * -1);
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                }
            }
        } else if (vae.getSource() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getSource();
            String tableName = eTable.getTableName();
            EditTableModel tableModel = getTableModel(tableName);
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            if ("btn_AI".equals(actionCommand)) {
                loadAI(rowIndex);
            }
        } else if ("langChanged".equals(actionCommand)) {
            // update label if language changed
            updateLabel();
        }
    }

    /**
     * Opens the AI dialog for one row, passing its AI1 to AI numAICode values, beId, source as
     * module and the register table name, recregdbt for recReg and payregdbt otherwise. The row is
     * saved in currentRowIndex because dialogCallback writes the returned values there when the
     * dialog named AI closes.
     */
    public void loadAI(int rowIndex) {
        currentRowIndex = rowIndex;
        SqlTable myFooter = getTable();
        CawDialog dialog = new CawDialog("/view/erp/core/dialog/AIDialog.faces", "AI");
        for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
            dialog.addParam("AI" + i, myFooter.getValue(rowIndex, "AI" + i));
        }
        String tableName = "recReg".equals(source) ? "recregdbt" : "payregdbt";    
        dialog.addParam("beId", beId);
        dialog.addParam("module", source);
        dialog.addParam("table", tableName);
        WebUtil.showDialog(dialog);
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

    /**
     * Cell edit rules for dbtTable: rate is editable only for a currency other than the domestic
     * one, curId only when the row's account does not fix the currency, and slmId only once an
     * account is set; every other cell and table is editable.
     */
    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("dbtTable")) {
            SqlTable dbtTable = getTable();
            if ("rate".equals(columnName)) {
                return dbtTable.getLong(rowIndex, "curId") != MacUtil.getDomCurId(beId);
            } else if ("curId".equals(columnName)) {
                return !dbtTable.getBoolean(rowIndex, "isFixedCur");
            } else if ("slmId".equals(columnName)) {
                return dbtTable.getLong(rowIndex, "accId") != 0;
            }
        }
        return true;
    }

    /**
     * Seeds the new edit-table row at getNewIndex from the controller variables that initialized
     * sets. Direction defaults to Debit for recReg and Credit for any other source, and the
     * account, its description and fixed-currency flag come from the default account.
     */
    public void footerDefault(String tableName, int rowIndex) {
        EditTable eTable = (EditTable) WebUtil.findComponent(tableName);
        getTable().setValue(eTable.getNewIndex(), "AIId", ConvertLib.toLong(getController().getVariable("AIId")));
        getTable().setValue(eTable.getNewIndex(), "AIType", ConvertLib.toString(getController().getVariable("AIType")));
        getTable().setValue(eTable.getNewIndex(), "recId", ConvertLib.toLong(getController().getVariable("recId")));
        getTable().setValue(eTable.getNewIndex(), "payId", ConvertLib.toLong(getController().getVariable("payId")));
        getTable().setValue(eTable.getNewIndex(), "curId", ConvertLib.toLong(getController().getVariable("curId")));
        getTable().setValue(eTable.getNewIndex(), "rate", ConvertLib.toDouble(getController().getVariable("rate")));
        getTable().setValue(eTable.getNewIndex(), "chequeDate", getController().getVariable("chequeDate"));
        getTable().setValue(eTable.getNewIndex(), "accId", ConvertLib.toLong(getController().getVariable("defaultAccId")));
        getTable().setValue(eTable.getNewIndex(), "c_d", source.equals("recReg") ? ErpStaticVar.AccountDirection.Debit : ErpStaticVar.AccountDirection.Credit);
        getTable().setValue(eTable.getNewIndex(), "aDesc", ConvertLib.toString(getController().getVariable("defaultAccIdDesc")));
        getTable().setValue(eTable.getNewIndex(), "isFixedCur", ConvertLib.toBoolean(getController().getVariable("defaultIsFixedCur")));
        getTable().setValue(eTable.getNewIndex(), "virDeptId", ConvertLib.toLong(getController().getVariable("virDeptId")));
        // Copies AI1 to AI10 from controller variables of the same names.
        for (int i = 1; i <= 10; i++) {
            getTable().setValue(eTable.getNewIndex(), "AI" + i, ConvertLib.toLong(getController().getVariable("AI" + i)));
        }
    }

    /**
     * A duplicated row starts with calculate cleared, so copying a row does not carry over its
     * request to auto-balance.
     */
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        //new column checkbox to calculate the balance of dbt for offsetting       
        getTable().setValue(tarIndex, "calculate", false);

    }

    /**
     * Returns the factor that turns an amount in curId into domestic currency: 0 for no currency,
     * 1 for the domestic currency itself, otherwise the openRate found for tDate, or 0 when none
     * is found. Callers run autoSettleBottomUp only with a rate above 0, so a 0 here also stops
     * auto-balancing for that row.
     */
    private double getRate(long curId) {
        if (curId == 0) {
            return 0;
        }
        if (curId == MacUtil.getDomCurId(beId)) {
            return 1;
        }
        SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, MacUtil.getDomCurId(beId), DateLib.dateToString(tDate));
        if (rateInfo != null && rateInfo.size() > 0) {
            return rateInfo.getDouble(1, "openRate");
        }
        return 0;
    }


    /**
     * Handles the return of three dialogs by name: AI writes the chosen AI values into a row,
     * RateField spreads a rate to later rows, and tablelookup applies an account chosen by
     * browsing.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("AI".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                // This relies on the currentRowIndex that was set when the dialog opened.
                int rowIndex = currentRowIndex;
                // The result map is expected to hold AI1 to AI10 as Long values; a missing key
                // passes null to setLong.
                Map<String, Object> params = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable myFooter = getTable();
                for (int i = 1; i <= 10; i++) {
                    myFooter.setLong(rowIndex, "AI" + i, (Long) params.get("AI" + i));
                }
            }
        } else if ("RateField".equals(dialog.getDialogName())) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            // Only a YES close applies the rate; the source row is the one saved in the rowIndex
            // variable by the last rate edit in valueChange.
            if ("YES".equals(status.name())) {
                int rowIndex = Integer.parseInt(getController().getVariable("rowIndex").toString());
                SqlTable dbtTable = getTable();
                // Only rows below the source row with the same curId take its rate, and their side
                // amount is recomputed from the absolute amt, e.g. amt -40 at rate 2 gives 80; the
                // whole table is reloaded because several rows may change.
                for (int i = rowIndex + 1; i <= dbtTable.size(); i++) {
                    if (dbtTable.getLong(i, "curId") == dbtTable.getLong(rowIndex, "curId")) {

                        dbtTable.setValue(i, "rate", dbtTable.getValue(rowIndex, "rate"));

                        if (dbtTable.getInteger(i, "c_d") == ErpStaticVar.AccountDirection.Credit) {
                            dbtTable.setValue(i, "crAmt",
                                    MathLib.round(MathLib.abs(dbtTable.getDouble(i, "amt")) * dbtTable.getDouble(i, "rate"), getAmtDecimal()));
                        } else if (dbtTable.getInteger(i, "c_d") == ErpStaticVar.AccountDirection.Debit) {
                            dbtTable.setValue(i, "drAmt",
                                    MathLib.round(MathLib.abs(dbtTable.getDouble(i, "amt")) * dbtTable.getDouble(i, "rate"), getAmtDecimal()));
                        }

                    }
                }
                MacWebUtil.reloadEditTable("dbtTable");
            }
        } else if ("tablelookup".equals(dialog.getDialogName())) {
            // browseDataParam holds the row and originating column of the lookup; the returned
            // data is stored under currentTable even when the dialog returned no map, in which
            // case it is null.
            Map<String, Object> params = (Map<String, Object>) getController().getVariable("browseDataParam");
            Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
            SqlTable lookupResult = null;
            if (retMap != null) {
                lookupResult = (SqlTable) retMap.get("data");
            }

            getController().setVariable(currentTable, lookupResult);
            if (params != null) {
                // currentRowIndex is reset from the lookup's own row, replacing any value left by
                // earlier edits.
                currentRowIndex = Integer.parseInt(params.get("rowIndex").toString());
                if (params.containsKey("from")) {
                    if (params.get("from").equals("dbtTable_accDesc")) {

                       if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                           MacWebUtil.loadBjmFromDialog(dialog, getTable(), "dbtTable", currentRowIndex, "accDesc");
                       }
                        // Whatever the close status, accounts still pending in accList are then
                        // assigned starting at the next row, and the returned list replaces
                        // accList.
                        if (accList != null && !accList.isEmpty()) {
                            SqlTable dbtTable = getTable();
                            accList = MacBeanUtil.assignAccount(dbtTable, "dbtTable", currentRowIndex + 1, accList, "accId", "accDesc", beId, ConvertLib.toString(tDate));
                        }
                        MacWebUtil.reloadEditTable("dbtTable");

                    } else if (params.get("from").equals("dbtTable_accId")) {
                        // Only an OK close loads accounts; every row the load changed is redrawn
                        // before the partial table update.
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            List<Integer> updatedRowIndexes = MacWebUtil.loadAcctIdFromDialog(dialog, getTable(), "dbtTable", currentRowIndex, "accId");
                            EditTable eTable = (EditTable) WebUtil.findComponent("dbtTable");
                            for (int i : updatedRowIndexes) {
                                eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                            }
                            MacWebUtil.partialUpdateEditTable(eTable);
                        }
                    }
                }
            }
        }
    }

    /**
     * Queries every distinct non-zero accId at once, indexes the result by id and writes each
     * row's aDesc; isFixedCur is set to true for accounts that have a curId and is otherwise left
     * as it was. Rows whose account is not found keep their aDesc.
     */
    private void updateAccName() {
        SqlTable dbtTable = getTable();
        SqlTable account = MacSqlTableLib.selectDistinctTable(dbtTable, "accId");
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
                // Keys the index by the account id as a string, matching the string form of accId
                // passed to seek; a seek result above 0 is a row of accList.
                TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accList) {
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "id");
                    }
                };
                accStaticIndex.action();
                int accIndex = 0;
                for (int i = 1; i <= dbtTable.size(); i++) {
                    accIndex = accStaticIndex.seek(dbtTable.getValueStr(i, "accId"));
                    if (accIndex > 0) {
                        dbtTable.setValue(i, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
                        if (accList.getLong(accIndex, "curId") != 0) {
                            dbtTable.setValue(i, "isFixedCur", true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same pattern as updateAccName for settlement methods: one query for all distinct non-zero
     * slmId values, then slmDesc for each matching row.
     */
    private void updateSlmDesc() {
        SqlTable dbtTable = getTable();
        SqlTable slmInfo = MacSqlTableLib.selectDistinctTable(dbtTable, "slmId");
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
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "id");
                    }
                };
                slmStaticIndex.action();
                int slmIndex = 0;
                for (int i = 1; i <= dbtTable.size(); i++) {
                    slmIndex = slmStaticIndex.seek(dbtTable.getValueStr(i, "slmId"));
                    if (slmIndex > 0) {
                        dbtTable.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex, "desc"));
                    }
                }
            }
        }
    }

    public String getAILabel() {
        return AILabel;
    }

    public void setAILabel(String aILabel) {
        AILabel = aILabel;
    }

    public String getAINameLabel() {
        return AINameLabel;
    }

    public void setAINameLabel(String aINameLabel) {
        AINameLabel = aINameLabel;
    }

    public String getReceiptLabel() {
        return receiptLabel;
    }

    public void setReceiptLabel(String receiptLabel) {
        this.receiptLabel = receiptLabel;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getAIType() {
        return aiType;
    }

    public void setAIType(String aIType) {
        this.aiType = aIType;
    }

    public String getAITypeLabel() {
        return AITypeLabel;
    }

    public void setAITypeLabel(String aITypeLabel) {
        AITypeLabel = aITypeLabel;
    }

    public String getAITypeName() {
        return AITypeName;
    }

    public void setAITypeName(String aITypeName) {
        AITypeName = aITypeName;
    }

    public boolean isDbtEditable() {
        return isDbtEditable;
    }

    public void setDbtEditable(boolean isDbtEditable) {
        this.isDbtEditable = isDbtEditable;
    }

    public long getDefaultAccId() {
        return defaultAccId;
    }

    public void setDefaultAccId(long defaultAccId) {
        this.defaultAccId = defaultAccId;
    }

    /**
     * Net domestic debit of the complete rows: a row counts only with an account, a currency, a
     * rate above 0 and a non-zero amt; rows with negative c_d add drAmt, all others subtract
     * crAmt. Example: a debit row with drAmt 500 and a credit row with crAmt 200 give 300, and a
     * row with amt 0 is skipped even if it holds amounts.
     */
    public double calNetDebitAmt() {

        double ttlDebitAmt = 0;

        SqlTable dbtTable = getTable();

        if (dbtTable != null && dbtTable.size() > 0) {
            for (int i = 1; i <= dbtTable.size(); i++) {
                // The rate test, written as not at most 0, also excludes a NaN rate.
                if (dbtTable.getLong(i, "accId") > 0 && dbtTable.getLong(i, "curId") > 0 && !(dbtTable.getDouble(i, "rate") <= 0) && dbtTable.getDouble(i, "amt") != 0) {
                    if (dbtTable.getInteger(i, "c_d") < 0) {
                        ttlDebitAmt += dbtTable.getDouble(i, "drAmt");
                    } else {
                        ttlDebitAmt -= dbtTable.getDouble(i, "crAmt");
                    }
                }
            }
        }

        return ttlDebitAmt;

    }

    /**
     * Fills one row with the amount that brings the net debit to imBal; the row is left alone if
     * it already has amt, and since calNetDebitAmt skips rows with amt 0 the target row adds
     * nothing to the total. An excess is booked as credit, a shortfall as debit, and amt is that
     * amount divided by the row's rate. Example: imBal 400, net 700, rate 1.5 gives crAmt 300 and
     * amt 200; a net equal to imBal changes nothing.
     */
    public void autoSettleBottomUp(int rowIndex) {
        SqlTable dbtTable = getTable();
        if (dbtTable.getDouble(rowIndex, "amt") != 0) {
            return;
        }

        double ttlDebitAmt = calNetDebitAmt();
        double balanceAmt = ttlDebitAmt - imBal;

        if (balanceAmt > 0) {
            dbtTable.setValue(rowIndex, "c_d", ErpStaticVar.AccountDirection.Credit);
            // The side amount is stored as computed while amt is rounded to getAmtDecimal.
            dbtTable.setValue(rowIndex, "crAmt", MathLib.abs(balanceAmt));
            dbtTable.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(balanceAmt) / dbtTable.getDouble(rowIndex, "rate"), getAmtDecimal()));
        } else if (balanceAmt < 0) {
            dbtTable.setValue(rowIndex, "c_d", ErpStaticVar.AccountDirection.Debit);
            dbtTable.setValue(rowIndex, "drAmt", MathLib.abs(balanceAmt));
            dbtTable.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(balanceAmt) / dbtTable.getDouble(rowIndex, "rate"), getAmtDecimal()));
        }

    }
}
