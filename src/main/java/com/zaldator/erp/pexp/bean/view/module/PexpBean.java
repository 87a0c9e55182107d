/*
 * Backs a view-scoped JSF screen for one main record with two footer tables. The first, pexpt,
 * holds account lines with currency, rate, amount and a debit or credit side. The second, pexppat,
 * holds schedule rows that may be linked to journal entries. After a record is created, read or
 * refreshed, prepareData adds display columns to both tables, fills them from web-service lookups
 * and locks the schedule rows up to the last one with a journal id. It then recomputes two view
 * variables: pexpAmt, the sum of schedule amounts, and creditAmt, the signed account total in
 * main-record currency. Cell edits, key events, lookups and dialog callbacks all feed back into
 * calc_cramt and calc_pexpamt. When the two totals differ, beforeSaveAction stops a save and asks
 * for confirmation; after a yes, dialogCallback clicks the same save control again with the
 * balance check switched off.
 */
package com.zaldator.erp.pexp.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.util.PayMethodHelper;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pexp.bean.view.util.PexpBeanUtil;
import com.zaldator.erp.pexp.bean.view.util.PexpPayMethodHelper;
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
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import org.apache.http.HttpResponse;

/**
 * View-scoped, so currentRowIndex, accList and pexpaLimitRow keep their values between requests
 * made from the same page.
 */
@ManagedBean(name = "pexpPexp")
@ViewScoped
public class PexpBean extends FinanceModuleBean {

    private static final long serialVersionUID = 2317815376958298733L;
    /**
     * One-based row of pexpt last touched by a lookup or cell change; dialogCallback writes
     * tablelookup results to this row.
     */
    private int currentRowIndex = 0;
    /**
     * Key of the view variable that holds the data table returned by the last tablelookup dialog.
     */
    private static final String currentTable="currentTable";

    /**
     * Account ids returned by MacBeanUtil.getAccountList when an account is picked in pexpt;
     * dialogCallback hands them to assignAccount starting at the row after currentRowIndex.
     */
    List<Long> accList =new ArrayList<> ();

    /**
     * Highest pexppat row index with a journal id above 0, set in prepareUIData; rows at or below
     * it are not editable, and 0 means no row is locked.
     */
    private int pexpaLimitRow = 0;


    /**
     * Builds the labels, then creates the pay-method helper bound to the pexppat table with the
     * amount decimals. The helper is stored as the controller variable payMethodHelper, which is
     * where getPayMethodHelper reads it back.
     */
    @Override
    protected void initialized() {
        super.initialized();
        updateLabel();
        PayMethodHelper hpInfo = new PexpPayMethodHelper(getModuleController(), "pexppat", getAmtDecimal());
        controller.setVariable("payMethodHelper", (Serializable) hpInfo);
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        if ((boolean)action.getDataOrDefault(ModuleAction.ActionParam.status,false)) {
            prepareData(action);
        }
    }
    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    public String getFTName(){
        return "pexpt";
    }

    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName){
        return super.getFooterLookupType(tableName,rowIndex,columnName);
    }
    /**
     * Appends the domestic currency symbol to the translated debit and credit texts; for example
     * "Debit" and "$" give "Debit($)". With no domestic currency the label ends in "()".
     */
    public void updateLabel() {
        String sym = getDomSym();
        setDrAmtLabel(CawGlobal.getMess("ce01_core.debit") + "(" + sym + ")");
        setCrAmtLabel(CawGlobal.getMess("ce01_core.credit") + "(" + sym + ")");
    }

    /**
     * Returns "" when the domestic currency id is 0 or the id lookup finds no rows; otherwise it
     * returns the sym of the first returned row, since SqlTable rows count from 1.
     */
    public String getDomSym() {
        String curSym = "";
        if (getDomCurId() != 0) {
            SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
            if (cur != null && cur.size() > 0) {
                curSym = cur.getValueStr(1, "sym");
            }
        }
        return curSym;
    }

    private String drAmtLabel = "";
    private String crAmtLabel = "";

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
     * Sets both totals to 0, then builds display columns, rate field, currency symbol and totals
     * in that order. recalSummary needs the drAmt/crAmt columns that prepareUIData adds. Once the
     * record is referenced, AI type, AI id, currency and rate become read-only.
     * skipCheckSuspenseAmt is reset so each newly loaded record gets the balance check again on
     * save.
     */
    private void prepareData(ModuleAction action) {
        setVariable("pexpAmt", 0d);
        setVariable("creditAmt", 0d);

        prepareUIData(action);

        enableRateField();
        setCurSym();
        recalSummary();
        boolean isReferenced = isRecordReferenced();
        WebUtil.setReadonly(isReferenced, getMTName() + "_AIType", getMTName() + "_AIId", getMTName() + "_curId",
                getMTName() + "_rate");
        getPayMethodHelper().prepareData(action);
        setVariable("skipCheckSuspenseAmt",false);
    }

    /**
     * Adds display-only columns to pexpt and fills them. Account and settlement descriptions come
     * from one search each for all rows, matched back by id. The stored domAmt is split into the
     * crAmt or drAmt column according to c_d.
     */
    private void prepareUIData(ModuleAction action) {
        SqlTable pexpt = getMainFooter();

        if (pexpt != null) {
            pexpt.addField(new SqlTableField("aDesc", String.class));
            pexpt.addField(new SqlTableField("drAmt", Double.class));
            pexpt.addField(new SqlTableField("crAmt", Double.class));
            pexpt.addField(new SqlTableField("slmDesc", String.class));

            if (pexpt.size() > 0) {
                String accIdList = "";
                String slmIdList = "";

                // Builds comma-separated id lists and skips zero ids; for example accId values 12,
                // 0, 15 give "12, 15".
                for (int i = 1; i <= pexpt.size(); i++) {
                    if (pexpt.getLong(i,"accId") != 0) {
                        accIdList = accIdList + ("".equals(accIdList) ? "" : ", ") + pexpt.getLong(i,"accId");
                    }
                    if (pexpt.getLong(i,"slmId") != 0) {
                        slmIdList = slmIdList + ("".equals(slmIdList) ? "" : ", ") + pexpt.getLong(i,"slmId");
                    }
                }

                List<FormatCond> appendConds = new ArrayList<>();
                appendConds.add(ErpQueryUtil.simpleCond("id", "in", accIdList));
                SqlTable accInfo = ErpQueryUtil.searchWsData("account", null, appendConds);

                List<FormatCond> appendSlmConds = new ArrayList<>();
                appendSlmConds.add(ErpQueryUtil.simpleCond("id", "in", slmIdList));
                SqlTable slmList = ErpQueryUtil.searchWsData("settlemth", null, appendSlmConds);

                for (int i = 1; i <= pexpt.size(); i++) {
                    int rec = MacSqlTableLib.seek(accInfo, new String[]{"id"}, pexpt, new String[]{"accId"}, i);
                    if (rec != -1) {
                        pexpt.setValue(i, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accInfo, rec, "desc"));
                    }
                    rec = MacSqlTableLib.seek(slmList, new String[]{"id"}, pexpt, new String[]{"slmId"}, i);
                    if (rec != -1) {
                        pexpt.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, rec, "desc"));
                    }
                    // c_d of 1 puts domAmt in crAmt; any other value, including 0, puts it in
                    // drAmt.
                    if (pexpt.getInteger(i,"c_d") == 1) {
                        pexpt.setValue(i, "crAmt", pexpt.getDouble(i,"domAmt"));
                    } else {
                        pexpt.setValue(i, "drAmt", pexpt.getDouble(i,"domAmt"));
                    }
                }
            }
        }
        // Reset before the journal request, so a skipped or failed request leaves every schedule
        // row editable.
        pexpaLimitRow = 0;

        SqlTable pexppat = getEntity().getData("pexppat");
        if (pexppat != null) {
            pexppat.addField(new SqlTableField("jlId", Long.class));
            pexppat.addField(new SqlTableField("postStatus", Boolean.class));
            pexppat.addField(new SqlTableField("isFrozen", Boolean.class));

            if (pexppat.size() > 0) {
                // The path carries the business-entity id and the id of the main record, whose
                // journal links are loaded for each schedule row.
                StringBuffer path = new StringBuffer();
                path.append("erp/pexp/prepaid")
                        .append("/loadPexppaJl/" + getBeId() + "/" + getEntity().getMainData().getLong(1, "id"));

                RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);
                HttpResponse response = ws.sendRequest();

                // Only an OK response is read; the first table in the returned list holds the
                // journal rows, matched to schedule rows by footerKey.
                if (WsFactory.isResponseOK(response)) {
                    String str = WsFactory.resolveResponse(response);
                    List<SqlTable> results = MacJSONUtil.jsonToList(str, SqlTable.class);

                    SqlTable jlList = results.get(0);
                    int getPeriodNo = 0;

                    // rows up to the last one with a journal entry are locked for editing
                    for (int i = 1; i <= pexppat.size() ; i++) {
                        int rec = MacSqlTableLib.seek(jlList,new String[]{"footerKey"},pexppat,new String[]{"footerKey"},i);
                        if (rec != -1){
                            pexppat.setValue(i,"jlId",jlList.getValue(rec,"jlId"));
                            // postStatus is true only when the journal status text equals "P".
                            pexppat.setValue(i,"postStatus",jlList.getValueStr(rec,"postStatus").equals("P"));
                            // Keeps the highest row index whose journal id is above 0. If rows 1,
                            // 2 and 4 have journals, the limit becomes 4, so row 3 is locked as
                            // well even without a journal.
                            if (getPeriodNo < i && jlList.getLong(rec,"jlId") > 0){
                                getPeriodNo = i;
                            }
                        }
                    }
                    pexpaLimitRow = getPeriodNo;
                }
            }
            // paJlExisted is set only when the pexppat table exists, and it is true as soon as one
            // row is locked.
            setVariable("paJlExisted", pexpaLimitRow > 0);
        }
        // recalDp is the amount decimals capped at 2; for example 4 gives 2 and 0 gives 0.
        setVariable("recalDp", getAmtDecimal() < 2 ? getAmtDecimal() : 2);
    }

    public void chkLockDate(ModuleAction action) {
        PexpBeanUtil.chkPexpLockDate(getBeId(), getModule(), getMainData(), getEntity());
    }

    /**
     * Returns the helper stored by initialized; it is null if initialized has not run.
     */
    public PayMethodHelper getPayMethodHelper() {
        return (PayMethodHelper) getVariable("payMethodHelper");
    }

    /**
     * In pexpt, rate is editable only when the row currency is not the domestic one, and slmId
     * only after an account is chosen; other pexpt columns use the parent rule. In pexppat,
     * viewPaJl is enabled only for rows with a journal. Every other pexppat column is editable
     * only below the lock limit and on rows that are not frozen; with a limit of 3, row 3 is
     * locked and row 4 is open unless frozen.
     */
    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("pexpt")) {
            SqlTable pexpt = getMainFooter();
            if (isIn(columnName, new String[] {"rate"})) {
                return pexpt.getLong(rowIndex, "curId") != getDomCurId();
            } else if (isIn(columnName, new String[] {"slmId"})) {
                return pexpt.getLong(rowIndex, "accId") != 0;
            }
        } else if (tableName.equals("pexppat")) {
            SqlTable pexppat = getEntity().getData("pexppat");
            if(isIn(columnName, new String[]{"viewPaJl"})){
                return pexppat.getLong(rowIndex,"jlId") > 0;
            }
            return rowIndex > pexpaLimitRow && !pexppat.getBoolean(rowIndex,"isFrozen");
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    public boolean beforeFooterAction(String tableName, TableAction.ActionType actionType) {
        return true;
    }

    /**
     * Makes sure the parameter has a condition list before any setlookupParameter call. The lookup
     * type dcur is matched first, whatever the component. The two main-record account fields use
     * the nGroupAcc conditions. For pexpt the row is remembered, an account lookup is narrowed by
     * the row's accDesc, and an accDesc lookup is narrowed by the row's accId.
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
        if("dcur".equals(event.getLookupAction().getLookupType())){
            setlookupParameter(param,"dcur");

        }else if((getMTName() + "_accpeId").equals(compId)){
            setlookupParameter(param,"nGroupAcc");
        }else if((getMTName() + "_accexpId").equals(compId)){
            setlookupParameter(param,"nGroupAcc");
        }else if(compId.equals("pexpt")){

            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            currentRowIndex = index;

            if("nGroupAcc".equals(event.getLookupAction().getLookupType())){
                setlookupParameter(param,"nGroupAcc");
                if (columnName.equals("pexpt_accId")) {
                    loadAcctCondFromBjm(param, getMainFooter().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
                }
            }else if("bjm".equals(event.getLookupAction().getLookupType())){
                setlookupParameter(param, "bjm");
                if (columnName.equals("pexpt_accDesc")) {
                    loadBjmCondFromAcct(param, getMainFooter().getLong(index, "accId"));
                }
            }

        }

    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
    }

    /**
     * Dispatches on the action command; super.actionPerformed runs after every branch, including
     * unmatched commands.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        // The command is split on "_": in "add_A_B", "A" and "B" are passed to addRemark, so the
        // command needs at least three parts.
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("rempexp"), "rempexp", splits[2], getBeId());
        } else if ("langChanged".equals(command)) {
            updateLabel();
            WebUtil.update(new String[]{"pexpt"});
        } else if ("btn_recalhp".equals(command)) {
            // Seeds the helper inputs with the main amount and zero discount, charge and deposit
            // before the helper recalculates. calc_pexpamt then sums the rebuilt schedule.
            setVariable("ttlAmt", getMainData().getDouble(1,"amt"));
            setVariable("ttlDisc", 0d);
            setVariable("ttlCharge", 0d);
            setVariable("depositApplied", 0d);
            getPayMethodHelper().actionPerformed(vae);
            calc_pexpamt();
            MacWebUtil.reloadEditTable("pexppat");
        }else if("viewPaJl".equals(command)){
            int rowIndex = ((EditTable) vae.getComponent()).getCellRow();
            SqlTable pexppat = getEntity().getData("pexppat");
            Long jlId = pexppat.getLong(rowIndex,"jlId");
            // The journal frame opens only for a row whose jlId is above 0; other rows do nothing.
            if(jlId > 0){
                Map<String,Object> paras = new HashMap<>();
                paras.put("id",jlId);
                WebUtil.openFrame("viewJl", paras);
            }
        }else if("pexpViewJl".equals(command)){
            CawDialog dialog = new CawDialog("/view/erp/pexp/dialog/viewJl","viewJl");
            dialog.addParam("beId",getBeId());
            dialog.addParam("sTranId",getMainData().getLong(1,"id"));
            WebUtil.showDialog(dialog);
        }else if (vae.getActionCommand().equals("FooterKeySpaceEvent")) {
            if (vae.getComponent().getId().equals("pexpt")) {
                EditTable eTable = (EditTable) vae.getComponent();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                String columnName = eTable.getCellColumnName();
                SqlTable pexpt = getEntity().getData("pexpt");
                // swap debit and credit sides of the row
                if (columnName.equals("drAmt") || columnName.equals("crAmt")) {
                    // Negating c_d keeps the sign in step with the side; drAmt 100, crAmt 0, c_d
                    // -1 becomes drAmt 0, crAmt 100, c_d 1. calc_cramt then picks up the flipped
                    // sign.
                    double tempAmt = pexpt.getDouble(rowIndex,"drAmt");
                    pexpt.setValue(rowIndex, "drAmt", pexpt.getDouble(rowIndex, "crAmt"));
                    pexpt.setValue(rowIndex, "crAmt", tempAmt);
                    pexpt.setValue(rowIndex, "c_d", pexpt.getInteger(rowIndex, "c_d") * -1);
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                    calc_cramt();
                }
            }
        } else if (vae.getActionCommand().equals("FooterKeyEnterEvent")) {
            if (vae.getComponent().getId().equals("pexpt")) {
                EditTable eTable = (EditTable) vae.getComponent();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                String columnName = eTable.getCellColumnName();

                if (columnName.equals("amt") || columnName.equals("crAmt") || columnName.equals("drAmt")) {
                    SqlTable pexpt = getEntity().getData("pexpt");
                    // Pressing Enter on an empty amount cell of a row that has an account fills it
                    // with the balancing amount.
                    if (pexpt.getLong(rowIndex,"accId") > 0 && pexpt.getDouble(rowIndex,columnName) == 0){
                        autoBalance(rowIndex);
                    }
                    // After the credit column, client script moves editing to column 2 of the next
                    // row.
                    if (columnName.equals("crAmt")) {
                        FacesAssistant.getCurrentInstance().execute("EditTable.editNextRow.call($($.CawFaces.escapeClientId(\"" + WebUtil.findComponent("pexpt").getClientId()
                                + ":jqGrid\"))[0]," + eTable.getCellRow() + ", 2);");
                    }

                }
            }
        } else if ("updatePexppa".equals(command)) {
            this.updatePexppa();
        }
        else if (vae.getActionCommand().equals("goToBatchGenJL")){
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("beId", getBeId());
            params.put("tranId", getMainData().getLong(1, "id"));
            params.put("tranType", getModule());
            params.put("goToBatchGenJL", true);
            WebUtil.openFrame("pexpBatchGenJL", params);
        }
        super.actionPerformed(vae);
    }

    /**
     * Fills one pexpt row with whatever brings the account total to pexpAmt times the main rate.
     * For example, pexpAmt 1000, main rate 1 and other rows totalling 300 give 700: c_d 1, crAmt
     * 700, and amt equal to 700 divided by the row rate. A negative balance puts the amount on the
     * debit side. A zero balance or a row rate of 0 leaves the row unchanged.
     */
    private void autoBalance(int rowIndex) {
        SqlTable pexpt = getEntity().getData("pexpt");
        int row = rowIndex;
        // domestic total of all other account rows
        TableSumAdapter sum = new TableSumAdapter(pexpt) {
            @Override
            public boolean condition() {
                // Leaves out the row being balanced and rows with no account.
                return srcRow != row && src.getLong(srcRow,"accId")!= 0;
            }
            @Override
            public double sumExpr() {
                // Each row's domestic amount is rounded on its own before it is added.
                return MathLib.round(src.getDouble(srcRow,"amt") * src.getDouble(srcRow,"rate") * src.getInteger(srcRow,"c_d"), getAmtDecimal());
            }
        };

        double mamt = sum.action();
        double balaceAmt = MathLib.round(ConvertLib.toDouble(getVariable("pexpAmt")) * getMainData().getDouble(1,"rate") - mamt, getAmtDecimal());
        // A positive balance is needed on the credit side, matching c_d 1 being shown in crAmt.
        double c_d = balaceAmt > 0 ? 1 : -1;
        double domamt = MathLib.abs(balaceAmt);
        double tRate = pexpt.getDouble(rowIndex,"rate");
        if (domamt > 0 && tRate > 0) {
            double amt = MathLib.round(domamt / tRate, getAmtDecimal());

            pexpt.setValue(rowIndex, "amt", amt);
            pexpt.setValue(rowIndex, "c_d", c_d);
            pexpt.setValue(rowIndex, "drAmt", c_d > 0 ? 0 : domamt);
            pexpt.setValue(rowIndex, "crAmt", c_d > 0 ? domamt : 0);

            UIComponent eTable = WebUtil.findComponent("pexpt");
            if (eTable != null) {
                ((EditTable)eTable).fireTableRowUpdate(getTableModel("pexpt").getRowId(rowIndex));
                MacWebUtil.partialUpdateEditTable((EditTable) eTable);
            }
            // After balancing, the credit total is set straight to pexpAmt instead of being
            // recomputed by calc_cramt.
            setVariable("creditAmt", getVariable("pexpAmt"));
            updateSummaryUI();
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        String id = component.getId();
        if (!getPayMethodHelper().validateValue(ve)) {
            return false;
        }
        if ((getMTName() + "_rate").equals(id)) {
            return ConvertLib.toDouble(ve.getNewValue()) >= 0;
        }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        getPayMethodHelper().valueChange(vce);
        UIComponent component = vce.getComponent();
        String id = component.getId();

        if ((getMTName() + "_tDate").equals(id)) {
            setRateField();
            getPayMethodHelper().change_hire_purchase_duedate();
            MacWebUtil.reloadEditTable("pexppat");
        } else if ("beSelect".equals(id)) {
            updateLabel();
        } else if ((getMTName() + "_curId").equals(id)) {
            assign_cur();
            calc_cramt();
            SqlTable pexpt = getEntity().getData("pexpt");
            for (int i = 1; i <= pexpt.size(); i++) {
                if (pexpt.getLong(i,"accId") == 0) {
                    pexpt.setValue(i, "curId", getMainData().getValue(1,"curId"));
                    pexpt.setValue(i, "rate", getMainData().getValue(1,"rate"));
                }
            }
            MacWebUtil.reloadEditTable("pexpt");
            WebUtil.update(new String[]{getMTName() + "_amt"});
        } else if ((getMTName() + "_rate").equals(id)) {
            calc_cramt();
        } else if ((getMTName() + "_accpeId").equals(id)) {
            // The description is loaded only for an id above 0; an id of 0 or an id the search
            // does not find clears it.
            SqlTable accInfo = null;
            if (getMainData().getLong(1,"accpeId") > 0) {
                List<FormatCond> appendConds = new ArrayList<>();
                appendConds.add(ErpQueryUtil.simpleCond("id", "=", getMainData().getValueStr(1,"accpeId")));
                accInfo = ErpQueryUtil.searchWsData("account", null, appendConds);
            }
            if (accInfo != null && accInfo.size() > 0) {
                getMainData().setValue(1, "accpeDesc", MacBeanUtil.getI18nValueStr("chacc", accInfo, 1, "desc"));
            } else {
                getMainData().setValue(1,"accpeDesc","");
            }
            WebUtil.update(new String[]{getMTName() + "_accpeDesc"});
        } else if ((getMTName() + "_accexpId").equals(id)) {
            SqlTable accInfo = null;
            if (getMainData().getLong(1,"accexpId") > 0) {
                List<FormatCond> appendConds = new ArrayList<>();
                appendConds.add(ErpQueryUtil.simpleCond("id", "=", getMainData().getValueStr(1,"accexpId")));
                accInfo = ErpQueryUtil.searchWsData("account", null, appendConds);
            }
            if (accInfo != null && accInfo.size() > 0) {
                getMainData().setValue(1, "accexpDesc", MacBeanUtil.getI18nValueStr("chacc", accInfo, 1, "desc"));
            } else {
                getMainData().setValue(1,"accexpDesc","");
            }
            WebUtil.update(new String[]{getMTName() + "_accexpDesc"});
        } else if (id.startsWith(getMTName() + "_AI") && !(getMTName() + "_AIId").equals(id)) {
            upDateAI(id.substring(getMTName().length() + 1));
        } else if ((getMTName() + "_hpSetting").equals(id)
                || (getMTName() + "_dayOfMonth").equals(id)
                || (getMTName() + "_aInvMonth").equals(id)
                || (getMTName() + "_installNo").equals(id)) {
            // All four fields change the schedule, so pexpAmt is summed again; only hpSetting also
            // redraws the hpInfo panel.
            calc_pexpamt();

            if ((getMTName() + "_hpSetting").equals(id)) {
                WebUtil.update(new String[] { "hpInfo" });
            }
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

            if ("pexpt".equals(id)) {
                SqlTable pexpt = getMainFooter();
                currentRowIndex = rowIndex;
                if ("curId".equals(columnName)) {
                    // The rate is reset only when the currency lookup returned rows. getRate gives
                    // 0 for no currency, 1 for the domestic one, and otherwise the open rate on
                    // the transaction date. The shown side and domAmt are then rebuilt from amt
                    // times rate.
                    SqlTable dcurList = eTable.getLookupResult();
                    if (dcurList != null && dcurList.size() > 0) {
                        long curId = (long) vce.getNewValue();
                        pexpt.setDouble(rowIndex, "rate", getRate(curId));
                        // c_d 1 fills crAmt and c_d -1 fills drAmt; any other c_d updates only
                        // domAmt.
                        if (pexpt.getInteger(rowIndex, "c_d") == 1) {
                            pexpt.setValue(rowIndex, "crAmt", MathLib.round(pexpt.getDouble(rowIndex, "amt") * pexpt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        } else if (pexpt.getInteger(rowIndex, "c_d") == -1) {
                            pexpt.setValue(rowIndex, "drAmt", MathLib.round(pexpt.getDouble(rowIndex, "amt") * pexpt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        }
                        pexpt.setValue(rowIndex, "domAmt", MathLib.round(((Double) pexpt.getValue(rowIndex, "amt")).doubleValue() * pexpt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        this.calc_cramt();
                    }
                } else if ("rate".equals(columnName)) {
                    if (pexpt.getInteger(rowIndex, "c_d") == 1) {
                        pexpt.setValue(rowIndex, "crAmt", MathLib.round(pexpt.getDouble(rowIndex, "amt") * pexpt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    } else if (pexpt.getInteger(rowIndex, "c_d") == -1) {
                        pexpt.setValue(rowIndex, "drAmt", MathLib.round(pexpt.getDouble(rowIndex, "amt") * pexpt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    }
                    pexpt.setValue(rowIndex, "domAmt", MathLib.round(((Double) pexpt.getValue(rowIndex, "amt")).doubleValue() * pexpt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    this.calc_cramt();
                } else if ("amt".equals(columnName)) {
                    // Here any positive c_d counts as credit and anything else as debit; for
                    // example amt 50 at rate 7.8 with 2 decimals gives 390.00.
                    if (pexpt.getInteger(rowIndex, "c_d") > 0) {
                        pexpt.setValue(rowIndex, "crAmt", MathLib.round(pexpt.getDouble(rowIndex, "amt") * pexpt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    } else {
                        pexpt.setValue(rowIndex, "drAmt", MathLib.round(pexpt.getDouble(rowIndex, "amt") * pexpt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    }
                    pexpt.setValue(rowIndex, "domAmt", MathLib.round(((Double) pexpt.getValue(rowIndex, "amt")).doubleValue() * pexpt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    this.calc_cramt();
                } else if ("drAmt".equals(columnName)) {
                    // The typed value is a domestic debit, so the credit side is cleared, c_d set
                    // to -1 and domAmt taken as typed.
                    pexpt.setValue(rowIndex, "crAmt", 0);
                    pexpt.setValue(rowIndex, "c_d", -1);
                    // The foreign amount is worked out from the typed domestic amount. A row rate
                    // of 0 gives a foreign amount of 0.
                    pexpt.setValue(rowIndex, "amt", pexpt.getDouble(rowIndex, "rate") != 0 ? MathLib.round(pexpt.getDouble(rowIndex, "drAmt") / pexpt.getDouble(rowIndex, "rate"), getAmtDecimal()) : 0d);
                    pexpt.setValue(rowIndex, "domAmt", pexpt.getDouble(rowIndex, "drAmt"));
                    this.calc_cramt();
                } else if ("crAmt".equals(columnName)) {
                    // Mirror of the debit case: the credit side wins, c_d becomes 1 and domAmt
                    // equals the typed credit.
                    pexpt.setValue(rowIndex, "drAmt", 0);
                    pexpt.setValue(rowIndex, "c_d", 1);
                    pexpt.setValue(rowIndex, "amt", pexpt.getDouble(rowIndex, "rate") != 0 ? MathLib.round(pexpt.getDouble(rowIndex, "crAmt") / pexpt.getDouble(rowIndex, "rate"), getAmtDecimal()) : 0d);
                    pexpt.setValue(rowIndex, "domAmt", pexpt.getDouble(rowIndex, "crAmt"));
                    this.calc_cramt();
                } else if ("slmId".equals(columnName)) {
                    SqlTable slmInfo = eTable.getLookupResult();
                    if (slmInfo != null && slmInfo.size() > 0) {
                        pexpt.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
                    } else {
                        pexpt.setValue(rowIndex, "slmDesc", "");
                    }
                } else if ("accId".equals(columnName)) {
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {
                        accList = MacBeanUtil.getAccountList(getTableModel("pexpt"), pexpt, "pexpt", accInfo, eTable, rowIndex, "accId", "accDesc", getBeId(),getMainData().getValueStr(1,"tDate"));
                    } else {
                        pexpt.setValue(rowIndex, "aDesc", "");
                        pexpt.setValue(rowIndex, "slmId", 0L);
                        pexpt.setValue(rowIndex, "slmDesc", "");
                    }
                    this.calc_cramt();
                } else if ("accDesc".equals(columnName)) {
                    // ".." copies the previous row's description, "//" copies the first row's
                    if (vce.getNewValue().equals("..")) {
                        // ".." on the first row has no row above it and leaves the text unchanged.
                        // After either shortcut, loadAccIdFromBjm resolves the account from the
                        // description.
                        if (rowIndex > 1) {
                            pexpt.setValue(rowIndex, "accDesc", pexpt.getValue(rowIndex - 1, "accDesc"));
                        }
                    } else if (vce.getNewValue().equals("//")) {
                        pexpt.setValue(rowIndex, "accDesc", pexpt.getValue(1, "accDesc"));
                    }
                    List<FormatCond> bjmtConds = ListLib.newList();
                    loadAccIdFromBjm(pexpt, "pexpt", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
                    this.calc_cramt();
                }
                // The row is redrawn after any pexpt column change, including columns that no
                // branch handles.
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
            } else if ("pexppat".equals(id)) {
                calc_pexpamt();
            }
        }
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
    }

    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        boolean skipCheckSuspenseAmt = ConvertLib.toBoolean(getVariable("skipCheckSuspenseAmt"));

        if (!skipCheckSuspenseAmt && (action.getActionType().equals(ModuleAction.ActionType.save) ||
                action.getActionType().equals(ModuleAction.ActionType.saveAs) ||
                action.getActionType().equals(ModuleAction.ActionType.rename))) {
            double pexpAmt = ConvertLib.toDouble(getVariable("pexpAmt"));
            double prepaidAmt = ConvertLib.toDouble(getVariable("creditAmt"));
            double diff = MathLib.abs(pexpAmt - prepaidAmt);
            if (MathLib.round(diff, MacUtil.getAmtDecimal(getBeId())) > 0) {
                // The difference is shown with the curDomSym variable in front and is substituted
                // for %diff% in the message.
                String diffString = ConvertLib.toString(getVariable("curDomSym")) + MacUtil.rep_amt_format(getBeId(),diff);
                String errorMess = CawGlobal.getMess("ce01_ac.imBalSaveAskIf");
                errorMess = errorMess.replace("%diff%", diffString);
                setVariable("saveAction",action.getActionType());
                WebUtil.askif("askSaveDiff", null, errorMess, "");
                return false;
            }
        }
        return super.beforeSaveAction(action);
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);

        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        // Anything but YES puts back the AIId held in the oldValue variable.
        if ("blackStatus".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() != DialogObject.DialogStatus.YES) {
                getMainData().setLong(1,"AIId", (long) getVariable("oldValue"));
                WebUtil.update(new String[]{getMTName() + "_AIId"});
            }
        } else if ("cleartable".equals(dialog.getDialogName())) {
            // YES empties pexpt; any other answer restores the previous AIId.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearTableData();
            } else {
                getMainData().setLong(1,"AIId", (long) getVariable("oldValue"));
                WebUtil.update(new String[]{getMTName() + "_AIId"});
            }
        } else if("askSaveDiff".equals(dialogName)) {
            // A plain save is clicked through its button element and other save actions through a
            // link element, each only if the element exists. Declining re-enables the check and
            // redraws the form.
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if("YES".equals(status.name())) {
                // re-trigger the original save button, now skipping the balance check
                controller.setVariable("skipCheckSuspenseAmt",true);
                ModuleAction.ActionType saveAction = (ModuleAction.ActionType) getVariable("saveAction");
                if(saveAction.name().equals("save")) {
                    FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='"+saveAction.name()+"']\").length>0 ){ $(\"button[data-action='"+saveAction.name()+"']\")[0].click() }");
                }else {
                    FacesAssistant.getCurrentInstance().execute("if( $(\"a[data-action='"+saveAction.name()+"']\").length>0 ){$(\"a[data-action='"+saveAction.name()+"']\")[0].click() }");
                }
            } else {
                setVariable("skipCheckSuspenseAmt",false);
                WebUtil.update(new String[]{"pexpForm"});
            }
        } else if (dialogName.startsWith("rempexp_")) {
            if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK){
                MacBeanUtil.loadRemark(getEntity().getData("rempexp"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        }else if("tablelookup".equals(dialog.getDialogName())){
            // The returned data table is stored under currentTable. For an accDesc lookup the
            // description is loaded on OK, and any pending accounts in accList are then assigned
            // from the next row on. For an accId lookup on OK, aDesc takes the desc of the first
            // returned row, or is cleared when nothing came back.
            Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
            // The row defaults to 1 when the lookup parameters carry no rowIndex.
            currentRowIndex = 1;
            if (params != null && params.containsKey("rowIndex")) {
                currentRowIndex = ConvertLib.toInteger(params.get("rowIndex"));
            }

            Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
            SqlTable lookupResult = null;
            if (retMap != null) {
                lookupResult = (SqlTable) retMap.get("data");
            }
            setVariable(currentTable, lookupResult);

            if (params != null && params.containsKey("from")) {
                if (params.get("from").equals("pexpt_accDesc")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        loadBjmFromDialog(dialog, getMainFooter(), "pexpt", currentRowIndex, "accDesc");
                    }
                    if(accList != null && !accList.isEmpty()){
                        SqlTable pexpt = getEntity().getData("pexpt");
                        accList = MacBeanUtil.assignAccount(pexpt, "pexpt", currentRowIndex + 1, accList, "accId", "accDesc", getBeId(),getMainData().getValueStr(1,"tDate"));
                    }
                    MacWebUtil.reloadEditTable("pexpt");
                } else if (params.get("from").equals("pexpt_accId")) {

                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        EditTable eTable = (EditTable) WebUtil.findComponent("pexpt");

                        if (lookupResult != null && lookupResult.size() > 0) {
                            getMainFooter().setValue(currentRowIndex, "aDesc", lookupResult.getValue(1, "desc"));
                        } else {
                            getMainFooter().setValue(currentRowIndex, "aDesc", "");
                        }

                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(currentRowIndex));
                        MacWebUtil.partialUpdateEditTable(eTable);
                    }
                }
            }
        }
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        if ("pexpt".equals(tableName)) {
            footer.setValue(rowIndex, "c_d", 1);
            if (getMainData().getLong(1,"curId") > 0) {
                footer.setValue(rowIndex, "curId", getMainData().getLong(1,"curId"));
                footer.setValue(rowIndex, "rate", getMainData().getDouble(1,"rate"));
            } else {
                footer.setValue(rowIndex, "curId", getDomCurId());
                footer.setValue(rowIndex, "rate", 1);
            }
        }
    }

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        // A schedule row linked to a journal cannot be deleted.
        if("pexppat".equals(tableName)){
            SqlTable pexppat = getEntity().getData(tableName);
            if(pexppat.getLong(rowIndex,"jlId") > 0){
                return false;
            }
        }
        return super.beforeFooterDelete(tableName, rowIndex);
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if ("pexpt".equals(tableName)) {
            this.calc_cramt();
        }
    }

    /**
     * Sums c_d times amt times rate over rows with an account, giving a signed domestic net, then
     * converts it to main currency when the main rate is above 0. For example rows (1, 100, 7.8)
     * and (-1, 20, 7.8) give 624, and a main rate of 7.8 makes 80.00. With a main rate of 0 the
     * domestic figure is kept unrounded.
     */
    public void calc_cramt() {
        double ttlCreditAmt = 0;
        SqlTable pexpt = getEntity().getData("pexpt");
        for (int i = 1; i <= pexpt.size(); i++) {
            if (pexpt.getLong(i,"accId") != 0) {
                ttlCreditAmt += pexpt.getInteger(i,"c_d") * pexpt.getDouble(i,"amt") * pexpt.getDouble(i,"rate");
            }
        }

        if (getMainData().getDouble(1,"rate") > 0) {
            ttlCreditAmt = MathLib.round(ttlCreditAmt / getMainData().getDouble(1,"rate"), getAmtDecimal());
        }
        setVariable("creditAmt", ttlCreditAmt);
        updateSummaryUI();
    }

    /**
     * Plain sum of schedule amounts, unrounded; an empty schedule gives 0.
     */
    public void calc_pexpamt() {
        double pexpAmt = 0;
        SqlTable pexppat = getEntity().getData("pexppat");
        for (int i = 1; i <= pexppat.size(); i++) {
            pexpAmt += pexppat.getDouble(i,"amt");
        }
        setVariable("pexpAmt", pexpAmt);
        updateSummaryUI();
    }

    public void updateSummaryUI() {
        WebUtil.update(new String[] { "pexpAmt", "creditAmt" });
    }

    /**
     * Leaves pexpt with a single blank row after clearing, then recomputes both totals.
     */
    private void clearTableData() {
        this.getMainFooter().clear();
        MacWebUtil.reloadEditTable("pexpt");
        this.getMainFooter().addRow();
        recalSummary();
    }

    /**
     * Recomputes domAmt as amt times rate for every row; amt is read as a Double object.
     */
    public void recalc_footerDomAmt() {
        SqlTable pexpt = getMainFooter();
        for (int i = 1; i <= pexpt.size(); i++) {
            pexpt.setValue(i, "domAmt", MathLib.round(((Double) pexpt.getValue(i, "amt")).doubleValue() * pexpt.getDouble(i,"rate"),
                    getAmtDecimal()));
        }
    }

    public void upDateAI(String fieldName) {

    }

    private double getRate(long curId) {
        if (curId == 0) {
            return 0;
        }else if (curId == getDomCurId()){
            return 1;
        }
        SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), getMainData().getValueStr(1,"tDate"));
        if (rateInfo != null && rateInfo.size() > 0) {
            return rateInfo.getDouble(1, "openRate");
        }
        return 0;
    }

    /**
     * Credit total first, then schedule total; each call also redraws the summary fields.
     */
    public void recalSummary() {
        calc_cramt();
        calc_pexpamt();
    }

    public void updatePexppa(){

    }
    /**
     * Spreads the percentage not yet used over the installments after the last locked row. For
     * installNo 3 with no locked rows, each rate is 33.33, the sum is 99.99 and the last row gets
     * 33.34. An installNo of 0 posts a warning and stops.
     */
    @Deprecated
    public void recalc_hprate(){

        PayMethodHelper helper = getPayMethodHelper();
        int installno = getMainData().getInteger(1,"installNo");
        if(installno == 0){
            MessageUtil.postMessage(WebMessage.MessageType.WARNING, CawGlobal.getMess("ce01_core.installNo")+CawGlobal.getMess("ce01_core.emptyInput"));
            return;
        }
        SqlTable pexppat = getEntity().getData(helper.getTableName());
        int maxVoucherRow = 0;
        double usedHpRate = 0;
        // find the last row that has a journal entry or is frozen
        for (int i = pexppat.size(); i >= 1; i--) {
            if (pexppat.getLong(i,"jlId") > 0 || pexppat.getBoolean(i,"isFrozen")) {
                maxVoucherRow = i;
                // usedHpRate adds up the hpRate of rows 1 through that row, rounding to 2 decimals
                // after each addition.
                for (int j = 1; j <= i; j++) {
                    usedHpRate = MathLib.round(usedHpRate + pexppat.getDouble(j,"hpRate"),2);
                }
                break;
            }
        }

        // Nothing changes when every installment is already locked or the used percentage has
        // reached 100.
        if (installno - maxVoucherRow > 0) {
            if (MathLib.round(100 - usedHpRate,2) <= 0){
                return;
            }
            double hprate = MathLib.round((100 - usedHpRate) / (installno - maxVoucherRow), 2);
            double hp_total = MathLib.round(usedHpRate + (hprate * (installno - maxVoucherRow)),2);
            double last_hprate = MathLib.round(hprate - (hp_total - 100),2);
            // Missing schedule rows are created through the helper before any rate is written.
            // Rows after the locked one then get the even rate, the last row gets the remainder,
            // and the helper recomputes the total rate and the amounts.
            if(pexppat.size() < installno){
                helper.updateHp_installment();
            }
            for (int i = maxVoucherRow + 1; i <= installno; i++) {
                if (i == installno) {
                    pexppat.setDouble(i,"hpRate", last_hprate);
                } else {
                    pexppat.setDouble(i,"hpRate", hprate);
                }
            }
            helper.calc_ttlhprate();

            helper.recalc_hpamt();
        }
    }
}
