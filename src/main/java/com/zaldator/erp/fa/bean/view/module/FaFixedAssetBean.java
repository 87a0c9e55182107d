/*
 * Backs the fixed asset view as a view-scoped JSF bean that keeps three things in step while the
 * user edits: the header amounts converted to the domestic currency, the depreciation schedule
 * footer (fadepret) and the credit detail footer (fadepredbt). The lifecycle hooks call
 * prepareData, which loads the asset's vouchers, flags schedule rows that already have one, fills
 * the debit and credit columns and works out the totals. Edits then go through valueChange, which
 * recomputes the converted amounts, the suspense balance and the totals; header fields that shape
 * the schedule also call recalDepreciation. The methods share state through view variables such as
 * maxVoucherDate, netLife, curDomSym and skipCheckSuspenseAmt, so prepareData has to run before
 * the checks that read them. A save with a nonzero suspense amount stops at an ask dialog, and
 * dialogCallback resubmits the save if the user confirms.
 */
package com.zaldator.erp.fa.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.fa.bean.view.util.FaBeanUtil;
import com.zaldator.erp.fa.share.interfaces.local.FaFixedAssetLocal;
import com.zaldator.erp.fa.share.lib.FaEJBLib;
import com.zaldator.erp.fa.share.util.FixedAssetUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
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

@ManagedBean(name = "faFixedAsset")
@ViewScoped
public class FaFixedAssetBean extends FinanceModuleBean {

    private static final long serialVersionUID = 2317815376958298733L;

    /**
     * Account ids returned by MacBeanUtil.getAccountList when an account is picked in a fadepredbt
     * row. dialogCallback hands any that are left to MacBeanUtil.assignAccount, starting at the
     * row after currentRowIndex, and keeps whatever that call returns.
     */
    List<Long> accList=new ArrayList<Long>();
    /**
     * Row of fadepredbt last touched by a lookup or value change. dialogCallback overwrites it
     * from the browse parameters and writes the dialog result into this row.
     */
    private int currentRowIndex=0;
    @Override
    protected void initialized() {
        super.initialized();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // A new asset is bought in the domestic currency at rate 1, which its amounts are converted at.
        getMainData().setValue(1, "curId", getDomCurId());
        getMainData().setValue(1, "rate", 1);
        // prepareData runs after the currency defaults, so a new record starts with the same added
        // columns, labels and view variables as a loaded one.
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // A plain read leaves the derived state as it is. prepareData runs again only when the
        // action carries a status parameter that converts to true; a missing parameter counts as
        // false.
        if(ConvertLib.toBoolean(action.getDataOrDefault(ModuleAction.ActionParam.status, false))){
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * Rebuilds every derived value the view depends on after a create, refresh or status read. It
     * loads voucher state, adds display-only columns to both footers and fills them, resolves
     * account and settlement descriptions, looks up a disposal record for the asset, recomputes
     * the totals and resets the save-check flag. The order matters: later steps read
     * maxVoucherDate, netLife and curDomSym, which earlier steps set.
     */
    private void prepareData(ModuleAction action){
        // setCurSym is called first and the curSym variable is read right after, so the domestic
        // symbol comes from whatever that call leaves in the view. It is then stored as curDomSym,
        // which the footer cur column, the debit and credit labels and the suspense message all
        // read.
        MacWebUtil.setCurSym(getDomCurId());
        String curDomSym = ConvertLib.toString(getVariable("curSym"));
        setVariable("curDomSym",curDomSym);

        // id is 0 for a record that has not been saved. In that case no voucher or disposal lookup
        // is made, and faDisposalId stays 0.
        long id = getMainData().getLong(1,"id");
        // Must run before the footer loop. Besides returning the vouchers keyed by source-mapping
        // key, it sets the maxVoucherDate and voucherGenerated variables that the editability
        // checks read later.
        Map<String,SqlTable> voucherDates = refreshVoucherStatus();
        cal_netUsefulLife();
        // The voucherGenerated, postStatus, isFrozen and jlId columns added here are the ones
        // footerCellEditable, footerActionEnable and the btn_view action read for each schedule
        // row.
        if (getMainFooter() != null) {
            getMainFooter().addField(new SqlTableField("desc", String.class));
            getMainFooter().addField(new SqlTableField("cur", String.class));
            getMainFooter().addField(new SqlTableField("jlId", Long.class));
            getMainFooter().addField(new SqlTableField("voucherGenerated", Boolean.class));
            getMainFooter().addField(new SqlTableField("postStatus", Boolean.class));
            getMainFooter().addField(new SqlTableField("isFrozen", Boolean.class));
            if (getMainFooter().size() > 0) {
                for(int i = 1; i <= getMainFooter().size(); i++) {
                    // Each row is matched against two candidate voucher keys, built with the "D"
                    // and "I" suffixes from the same row.
                    String sourceMappingKeyD = FixedAssetUtil.getJlSourceMappingKey("fadepret", getMainFooter(), i, "D");
                    String sourceMappingKeyI = FixedAssetUtil.getJlSourceMappingKey("fadepret", getMainFooter(), i, "I");

                    getMainFooter().setValue(i,"cur",curDomSym);

                    // Opening-balance rows get a translated description and take their voucher, if
                    // there is one, from the map entry whose key is empty.
                    if(getMainFooter().getBoolean(i,"isInitBalance")){
                        getMainFooter().setValue(i,"desc", CawGlobal.getMess("ce01_core.openBal"));

                        if(voucherDates.containsKey("")){
                            getMainFooter().setValue(i,"voucherGenerated",true);
                            SqlTable voucher = voucherDates.get("");
                            if(voucher!=null && voucher.size()>0){
                                // postStatus is true only when the voucher's postStatus field
                                // equals "P"; any other value leaves it false.
                                getMainFooter().setValue(i,"postStatus",voucher.getValueStr(1,"postStatus").equals("P"));
                                getMainFooter().setValue(i,"jlId",voucher.getLong(1,"jlId"));
                            }
                        }
                    }

                    // The "D" key is checked first. The "I" key is used only when there is no "D"
                    // entry, so a row gets at most one voucher from these two lookups.
                    if(voucherDates.containsKey(sourceMappingKeyD)){
                        getMainFooter().setValue(i,"voucherGenerated",true);
                        SqlTable voucher = voucherDates.get(sourceMappingKeyD);
                        if(voucher!=null && voucher.size()>0){
                            getMainFooter().setValue(i,"postStatus",voucher.getValueStr(1,"postStatus").equals("P"));
                            getMainFooter().setValue(i,"jlId",voucher.getLong(1,"jlId"));
                        }
                    }else if(voucherDates.containsKey(sourceMappingKeyI)){
                        getMainFooter().setValue(i,"voucherGenerated",true);
                        SqlTable voucher = voucherDates.get(sourceMappingKeyI);
                        if(voucher!=null && voucher.size()>0){
                            getMainFooter().setValue(i,"postStatus",voucher.getValueStr(1,"postStatus").equals("P"));
                            getMainFooter().setValue(i,"jlId",voucher.getLong(1,"jlId"));
                        }
                    }
                }
            }
        }

        // fadepredbt stores one amount, domAmt, plus a sign in c_d. The drAmt and crAmt columns
        // added here split that amount into two display columns.
        SqlTable fadepredbt = getEntity().getData("fadepredbt");
        if(fadepredbt != null){
            fadepredbt.addField(new SqlTableField("drAmt",Double.class));
            fadepredbt.addField(new SqlTableField("crAmt",Double.class));
            fadepredbt.addField(new SqlTableField("aDesc",String.class));
            fadepredbt.addField(new SqlTableField("slmDesc",String.class));
            fadepredbt.addField(new SqlTableField("isFixedCur",Boolean.class));

            if(fadepredbt.size()>0){
                for(int i = 1;i<=fadepredbt.size();i++){
                    // A c_d of 1 puts the rounded domAmt in crAmt. Any other value puts it in
                    // drAmt. For example, domAmt 1234.567 with 2 amount decimals and c_d -1 gives
                    // drAmt 1234.57.
                    if (fadepredbt.getInteger(i, "c_d") == 1) {
                        fadepredbt.setValue(i, "crAmt", MathLib.round(fadepredbt.getDouble(i, "domAmt"),getAmtDecimal() ));
                    } else {
                        fadepredbt.setValue(i, "drAmt", MathLib.round(fadepredbt.getDouble(i, "domAmt"),getAmtDecimal()));
                    }
                }
            }
            // Account descriptions also set isFixedCur, which footerCellEditable uses to lock the
            // currency column. The table is reloaded afterwards so the filled columns appear on
            // screen.
            updateAccName();
            updateSlmDesc();

            MacWebUtil.reloadEditTable("fadepredbt");
        }

        // faDisposalId is the id of the first faDisposal row whose faId matches this asset, or 0
        // if there is none. The view reads it as a variable.
        long faDisposalId=0L;
        if(id != 0) {
            List<FormatCond> appendConds = new ArrayList<>();
            appendConds.add(MacUtil.simpleCond("faId", "=", id + ""));
            SqlTable faDisposal = ErpQueryUtil.searchWsData("faDisposal", null, appendConds);
            if(faDisposal != null && faDisposal.size() >0){
                faDisposalId = faDisposal.getLong(1,"id");
            }
        }

        // The totals run last because cal_ttlAmt reads domResidualValue and the schedule rows as
        // they stand after the steps above.
        cal_allFooterSummary();
        setVariable("drAmtLabel",CawGlobal.getMess("ce01_core.debit")+"("+curDomSym+")");
        setVariable("crAmtLabel",CawGlobal.getMess("ce01_core.credit")+"("+curDomSym+")");
        setVariable("faDisposalId",faDisposalId);
        // Putting the flag back to false means the suspense check in beforeSaveAction applies
        // again after every create, refresh or status read, even if the user confirmed an
        // unbalanced save earlier.
        setVariable("skipCheckSuspenseAmt", false);
        afterDepreNotReq();
    }

    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        boolean skipCheckSuspenseAmt = ConvertLib.toBoolean(getVariable("skipCheckSuspenseAmt"));
        if(!skipCheckSuspenseAmt){
            if (action.getActionType().equals(ModuleAction.ActionType.save) || action.getActionType().equals(ModuleAction.ActionType.saveAs) || action.getActionType().equals(ModuleAction.ActionType.rename)) {
                // The domestic values are recomputed first so the check sees current figures
                // rather than whatever was last displayed.
                cal_allDomVal();
                double diff = MathLib.abs(getMainData().getDouble(1, "domSuspenseAmt"));
                // The absolute difference is rounded to the business entity's amount decimals. A
                // leftover of 0.004 with 2 decimals rounds to 0 and lets the save through, while
                // 0.01 opens the dialog.
                if (MathLib.round(diff,MacUtil.getAmtDecimal(getBeId())) > 0) {
                    String diffString = ConvertLib.toString(getVariable("curDomSym")) + MacUtil.rep_amt_format(getBeId(), diff);
                    String errorMess = CawGlobal.getMess("ce01_ac.imBalSaveAskIf");
                    errorMess = errorMess.replace("%diff%", diffString);
                    // The action type is stored so dialogCallback can press the matching save,
                    // saveAs or rename control again after a YES.
                    setVariable("saveAction", action.getActionType());
                    WebUtil.askif("askSaveDiff", null, errorMess, "");
                    // Returning false stops this save attempt. A YES in the dialog starts a new
                    // one with the check skipped.
                    return false;
                }
            }
        }
        return super.beforeSaveAction(action);
    }

    /**
     * Loads this asset's vouchers through the fixed-asset EJB, records the latest voucher date and
     * whether any voucher exists, and returns one copied row per source-mapping key. If two
     * vouchers share a key, the later one replaces the earlier. With no saved id or no EJB, the
     * map is empty and maxVoucherDate stays at DateLib's empty time.
     */
    private Map<String,SqlTable> refreshVoucherStatus(){
        boolean voucherGenerated=false;
        // The search starts from DateLib's empty time, and a voucher with a null tDate is skipped.
        // If no voucher has a date, this empty time is what gets stored.
        Date maxVoucherDate = DateLib.getEmptyTime();
        Map<String,SqlTable> voucherDates=new HashMap<>();
        if(getMainData()!=null){
            long id = getMainData().getLong(1,"id");
            if(id>0){
                FaFixedAssetLocal local = FaEJBLib.getFaFixedAssetsEJB();
                if(local!=null){
                    SqlTable vouchers = local.loadFaVoucher(getBeId(),getModule(), id+"","accDF");
                    if(vouchers!=null && vouchers.size()>0){
                        voucherGenerated=true;
                        for (int i = 1; i <= vouchers.size(); i++) {
                            Date voucherDate = (Date) vouchers.getObject(i,"tDate");
                            if(voucherDate != null && voucherDate.after(maxVoucherDate)){
                                maxVoucherDate = voucherDate;
                            }
                            String  sourceMappingKey = vouchers.getValueStr(i,"sourceMappingKey");
                            // Each row is copied into a table of its own, so prepareData can read
                            // any voucher at row 1.
                            voucherDates.put(sourceMappingKey, SqlTableLib.copyRow(i, vouchers));
                        }
                    }
                }
            }
        }
        // Both variables are always written, even when nothing was loaded, so a stale value from a
        // previous record never survives a refresh.
        setVariable("voucherGenerated",voucherGenerated);
        setVariable("maxVoucherDate",maxVoucherDate);
        return voucherDates;
    }

    /**
     * Hands the lock-date check on the header and entity data to FaBeanUtil. Nothing is returned,
     * so any effect comes from that call.
     */
    public void chkLockDate(ModuleAction action){
        FaBeanUtil.chkFixedAssetLockDate(getBeId(),getModule(),getMainData(),getEntity());
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if("fadepret".equals(tableName)){
            SqlTable fadepret=getMainFooter();
            if(fadepret!=null){
                if(MacUtil.isIn(columnName,"btn_view")){
                    // The view button is editable only when the row has a voucher id to open.
                    return fadepret.getLong(rowIndex,"jlId")>0;
                }else{
                    Date maxVoucherDate = (Date) getVariable("maxVoucherDate");
                    Date tDate=(Date) fadepret.getObject(rowIndex,"tDate");
                    // A row whose date is on or before the latest voucher date is locked. For
                    // example, a row dated in the same month as the latest voucher is locked,
                    // while a row one month later goes on to the flag test below.
                    if(maxVoucherDate!=null && !maxVoucherDate.before(tDate)){
                        return false;
                    }

                    // A row stays editable only while all four flags are false: no voucher
                    // generated, not posted, not frozen and not an opening balance.
                    return !fadepret.getBoolean(rowIndex,"voucherGenerated") && !fadepret.getBoolean(rowIndex,"postStatus") && !fadepret.getBoolean(rowIndex,"isFrozen") && !fadepret.getBoolean(rowIndex,"isInitBalance");
                }
            }
        }
        else if("fadepredbt".equals(tableName)){
            SqlTable fadepredbt=getEntity().getData("fadepredbt");
            if("rate".equals(columnName)){
                // The rate can be edited only for a foreign currency. A row in the domestic
                // currency keeps the rate set elsewhere, which is 1 for the first row.
                return fadepredbt.getLong(rowIndex,"curId")!=getDomCurId();
            }else if("curId".equals(columnName)){
                // Accounts with a currency of their own mark the row isFixedCur in updateAccName,
                // and that locks the currency column.
                return !fadepredbt.getBoolean(rowIndex,"isFixedCur");
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public boolean footerActionEnable(String tableName, int rowIndex, String columnName, String action) {
        if ("fadepret".equals(tableName)) {
            SqlTable fadepret = getEntity().getData("fadepret");
            if (fadepret != null) {
                if (fadepret.getBoolean(rowIndex, "isInitBalance")) {
                    return false;
                }

                if (fadepret.getBoolean(rowIndex, "voucherGenerated")) {
                    return false;
                }

                Date maxVoucherDate = (Date)this.getVariable("maxVoucherDate");
                Date tDate = (Date)fadepret.getObject(rowIndex, "tDate");
                if (maxVoucherDate != null && tDate != null && !maxVoucherDate.before(tDate)) {
                    return false;
                }
            }
        }
        return super.footerActionEnable(tableName, rowIndex, columnName, action);
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        if("fadepredbt".equals(tableName)){
            // New credit-detail rows start with c_d 1, the sign that cal_domCreditDetail adds and
            // that shows in crAmt. Only the first row also gets the domestic currency at rate 1.
            footer.setValue(rowIndex,"c_d",1);
            if(rowIndex==1){
                footer.setValue(rowIndex,"curId",getDomCurId());
                footer.setValue(rowIndex,"rate",1);
            }
        }
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        // After a schedule row is deleted, the running totals are rebuilt from row 1. For example,
        // depreAmt values 100, 100 and 100 left after a delete give accuDepreAmt 100, 200 and 300.
        if("fadepret".equals(tableName)){
            if(getEntity().getData("fadepret")!=null){
                SqlTable fadepret=getEntity().getData("fadepret");
                double accuDepreAmt=0.0;
                double accuImpairAmt=0.0;
                for(int i=1;i<=fadepret.size();i++){
                    accuDepreAmt+=fadepret.getDouble(i,"depreAmt");
                    accuImpairAmt+=fadepret.getDouble(i,"impairAmt");
                    fadepret.setDouble(i,"accuDepreAmt", MathLib.round(accuDepreAmt,getAmtDecimal()));
                    fadepret.setDouble(i,"accuImpairAmt",MathLib.round(accuImpairAmt,getAmtDecimal()));
                }
                MacWebUtil.reloadEditTable("fadepret");
                cal_allFooterSummary();
            }
        }
        else if("fadepredbt".equals(tableName)){
            if(getEntity().getData("fadepredbt")!=null){
                // Removing a credit line changes domCreditAmt and so the suspense amount. The
                // header cost figures are unchanged, so only the credit summary is recomputed.
                cal_creditSummary();
            }
        }
    }

    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        // A duplicated credit row adds its signed domAmt again, so the credit total and suspense
        // must be recomputed.
        super.afterFooterDupRow(tableName, orgIndex, tarIndex);
        if("fadepredbt".equals(tableName)){
            if(getEntity().getData("fadepredbt")!=null){
                cal_creditSummary();
            }
        }
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String lookupType = event.getLookupAction().getLookupType();
        String compId=event.getComponentId();
        if("nGroupAcc".equals(lookupType)){
            appendConds.add(MacUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));
        } else if (compId.equals(this.getMTName() + "_faGroupId")) {
            appendConds.add(MacUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));
        }

        if("fadepredbt".equals(compId)){
            String columnName =  event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            SqlTable fadepredbt = getEntity().getData("fadepredbt");
            currentRowIndex=index;
            // An account lookup from the accId column takes its conditions from the row's accDesc
            // text, while a bjm lookup takes its conditions from the row's chosen accId. Each
            // column's lookup is filtered by the other column.
            if("nGroupAcc".equals(lookupType)){
                if("accId".equals(columnName)){
                    loadAcctCondFromBjm(param,fadepredbt.getValueStr(index,"accDesc"),getCoaSetId(),getBeId());
                }
            }
            else if("bjm".equals(lookupType)){
                setlookupParameter(param,"bjm");
                loadBjmCondFromAcct(param,fadepredbt.getLong(index,"accId"));
            }
        }
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // Handles view commands after the inherited handler. The branches are tested in order, and
        // the last one, the schedule view button, is reached only when no earlier command matched.
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if ("btnRecalDepreciation".equals(command)) {
            recalDepreciation();
        } else if ("langChanged".equals(command)) {
            String curDomSym = ConvertLib.toString(getVariable("curDomSym"));
            setVariable("drAmtLabel", CawGlobal.getMess("ce01_core.debit") + "(" + curDomSym + ")");
            setVariable("crAmtLabel", CawGlobal.getMess("ce01_core.credit") + "(" + curDomSym + ")");
        } else if(vae.getActionCommand().equals("FooterKeySpaceEvent")) {
            if (vae.getComponent().getId().equals("fadepredbt")) {
                EditTable eTable = (EditTable) vae.getComponent();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                String columnName = eTable.getCellColumnName();
                SqlTable fadepredbt=getEntity().getData("fadepredbt");
                // The space key on an amount cell swaps debit and credit and flips the sign. For
                // example, drAmt 0, crAmt 500, c_d 1 becomes drAmt 500, crAmt 0, c_d -1. domAmt
                // keeps its value because it holds the unsigned amount.
                if (columnName.equals("drAmt") || columnName.equals("crAmt")) {// switch debit/credit
                    double tempAmt = fadepredbt.getDouble(rowIndex, "drAmt");
                    fadepredbt.setValue(rowIndex,"drAmt", fadepredbt.getDouble(rowIndex,"crAmt"));
                    fadepredbt.setValue(rowIndex,"crAmt", tempAmt);
                    fadepredbt.setValue(rowIndex,"c_d",fadepredbt.getInteger(rowIndex,"c_d") * -1);
                }
                cal_creditSummary();
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
            }
        }else if(vae.getActionCommand().equals("FooterKeyEnterEvent")){
            if (vae.getComponent().getId().equals("fadepredbt")) {
                EditTable eTable = (EditTable) vae.getComponent();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                String columnName = eTable.getCellColumnName();
                SqlTable fadepredbt=getEntity().getData("fadepredbt");
                if (columnName.equals("amt") || columnName.equals("crAmt") || columnName.equals("drAmt")) {
                    if(fadepredbt.getLong(rowIndex,"accId")>0) {
                        // Enter on an empty amount cell of a row that has an account fills the row
                        // with whatever balances the entry, through autoBalance.
                        if (fadepredbt.getDouble(rowIndex, columnName) == 0) {// auto balance
                            autoBalance(rowIndex);
                        }
                    }
                    cal_creditSummary();
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                }
            }
        } else if (vae.getActionCommand().equals("goToBatchGenJL")) {
            // The batch journal frame is opened for this asset, with the module as the transaction
            // type.
            Map<String,Object> params = new HashMap<>();
            params.put("beId", getBeId());
            params.put("tranId", getMainData().getLong(1,"id"));
            params.put("tranType", getModule());
            params.put("goToBatchGenJL", true);
            WebUtil.openFrame("faBatchGenJL", params);
        } else if (command.startsWith("add_")) {
            // The command is split on underscores, and its second and third parts are passed to
            // addRemark. For example, "add_x_y" passes "x" and "y". A command with fewer than
            // three parts cannot reach addRemark.
            String[] splits = vae.getActionCommand().split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("faremdepre"), "faremdepre", splits[2], getBeId());
        }else if (vae.getComponent().getId().equals("fadepret")) {
            EditTable eTable = (EditTable) vae.getSource();
            String tableName = eTable.getTableName();
            EditTableModel tableModel = getTableModel(tableName);
            // The row is found from the cell's row id through the table model, not from a screen
            // position.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            if("btn_view".equals(command)){
                long jlId = getMainFooter().getLong(rowIndex,"jlId");
                if(jlId > 0){
                    Map<String, Object> paras = new HashMap<String, Object>();
                    paras.put("id", jlId);
                    WebUtil.openFrame("viewJl", paras);
                }
            }
        }
    }

    /**
     * Recomputes the depreciation schedule. The cutoff date passed to FixedAssetUtil is the later
     * of the latest voucher date and the maxDepretFrozenDate variable, when that variable is set.
     * Voucher status is reloaded first so the cutoff reflects vouchers created since the view
     * opened.
     */
    public void recalDepreciation() {
        refreshVoucherStatus();
        Date maxVoucherDate = (Date) getVariable("maxVoucherDate");
        // refreshVoucherStatus always stores a date, but the null check still falls back to the
        // empty time so the comparison below cannot fail.
        if(maxVoucherDate == null){
            maxVoucherDate = DateLib.getEmptyTime();
        }

        Date maxFrozenDate = (Date) getVariable("maxDepretFrozenDate");
        if(maxFrozenDate!=null && maxFrozenDate.compareTo(maxVoucherDate)>0){
            maxVoucherDate=maxFrozenDate;
        }
        String curDomSym = ConvertLib.toString(getVariable("curDomSym"));

        FixedAssetUtil.recalDepreciation(getEntity(),maxVoucherDate,curDomSym,getAmtDecimal());
        WebUtil.update("fadepret");
        // The schedule rows may have changed, so the totals that sum depreAmt and impairAmt are
        // recomputed.
        cal_allFooterSummary();
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        String id = component.getId();
        if ((getMTName() + "_domResidualValue").equals(id)) {
            return ConvertLib.toDouble(value) <= getMainData().getValueNum(1, "domCost") ;
        } else if ((getMTName() + "_changeMonth").equals(id)) {
            return ConvertLib.toInteger(value) <= ConvertLib.toInteger(getVariable("netLife"));
        } else if ((getMTName() + "_notReqMonth").equals(id)) {
            int netLift = ConvertLib.toInteger(getVariable("netLife"));
            int genVoucherCount = getDepreVoucherCount();

            return ConvertLib.toInteger(value) <= (netLift - genVoucherCount);
        }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        boolean isEditTable = false;
        if ((vce.getComponent() instanceof EditTable)) {
            isEditTable = true;
        }
        UIComponent component = vce.getComponent();
        String id = component.getId();

        if ((getMTName() + "_curId").equals(id)) {
            // A currency change re-assigns the currency before the converted amounts are
            // recomputed, because every conversion multiplies by the header rate.
            assign_cur();
            cal_domResidualValue();
            cal_allDomVal();
        } else if (isIn(id,
                new String[]{this.getMTName() + "_tDate", this.getMTName() + "_rate", this.getMTName() +
                        "_initDepre", this.getMTName() + "_initImpair", this.getMTName() + "_cost", this.getMTName() + "_depreMethod"})) {
            cal_domResidualValue();
            cal_allDomVal();
        } else if ((getMTName() + "_faGroupId").equals(id)) {
            // The five account fields are cleared before the group is read. Clearing the group, or
            // choosing a group that is not found, leaves them empty rather than keeping the old
            // group's accounts.
            long newGroupId = ConvertLib.toLong(vce.getNewValue());
            getMainData().setValue(1, "faAccId", 0L);
            getMainData().setValue(1, "accDepreAccId", 0L);
            getMainData().setValue(1, "depreExpAccId", 0L);
            getMainData().setValue(1, "accImpairAccId", 0L);
            getMainData().setValue(1, "impairAccId", 0L);

            if (newGroupId > 0) {
                List<String> extraFields = new ArrayList<>();
                extraFields.add("life");
                extraFields.add("residualRate");
                extraFields.add("faAccId");
                extraFields.add("accDepreAccId");
                extraFields.add("depreExpAccId");
                extraFields.add("accImpairAccId");
                extraFields.add("impairAccId");
                List<FormatCond> appendConds = new ArrayList<>();
                appendConds.add(MacUtil.simpleCond("id", "=", newGroupId + ""));
                SqlTable faGroup = ErpQueryUtil.searchWsData("faFixedAssetGroup", extraFields, appendConds);
                if (faGroup != null && faGroup.size() > 0) {
                    getMainData().setValue(1, "life", faGroup.getValue(1, "life"));
                    getMainData().setValue(1, "residualRate", faGroup.getValue(1, "residualRate"));
                    // The residual value is recomputed right after residualRate is copied, because
                    // cal_allFooterSummary below adds domResidualValue into ttlAmt.
                    cal_domResidualValue();
                    getMainData().setValue(1, "faAccId", faGroup.getValue(1, "faAccId"));
                    getMainData().setValue(1, "accDepreAccId", faGroup.getValue(1, "accDepreAccId"));
                    getMainData().setValue(1, "depreExpAccId", faGroup.getValue(1, "depreExpAccId"));
                    getMainData().setValue(1, "accImpairAccId", faGroup.getValue(1, "accImpairAccId"));
                    getMainData().setValue(1, "impairAccId", faGroup.getValue(1, "impairAccId"));

                    // Copying life changes netLife, which has to be current before
                    // defaultNotReqMonths works out the months left.
                    cal_netUsefulLife();
                    cal_allFooterSummary();
                    WebUtil.update(new String[]{getMTName() + "_life", getMTName() + "_residualRate"});
                    defaultNotReqMonths();
                }
            }
            // The account fields are refreshed outside the group check, so the cleared values also
            // show when no group is loaded.
            WebUtil.update(new String[]{getMTName() + "_faAccId", getMTName() + "_accDepreAccId", getMTName() + "_depreExpAccId",
                    getMTName() + "_accImpairAccId",getMTName() + "_impairAccId"});
        } else if ((getMTName() + "_life").equals(id)) {
            cal_netUsefulLife();
            defaultNotReqMonths();
        } else if ((getMTName() + "_monthUsed").equals(id)) {
            cal_netUsefulLife();
            defaultNotReqMonths();
        } else if ((getMTName() + "_residualRate").equals(id)) {
            cal_allFooterSummary();
        } else if ((getMTName() + "_domResidualValue").equals(id)) {
            // Typing a residual value works the rate out backwards from it, the inverse of
            // cal_domResidualValue, before the totals are recomputed.
            cal_residualRate();
            cal_allFooterSummary();
        } else if ((getMTName() + "_depreNotReq").equals(id)) {
            // Toggling depreNotReq enables or disables the recalculation button and re-defaults
            // notReqMonth, which becomes 0 when the flag is off.
            afterDepreNotReq();
            defaultNotReqMonths();
        } else if (isEditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

            // Lookup columns report their chosen record through getLookupResult. An empty result
            // means nothing was picked.
            SqlTable myTable = eTable.getLookupResult();
            if("fadepredbt".equals(id)){
                SqlTable fadepredbt = getEntity().getData("fadepredbt");
                currentRowIndex=rowIndex;
                if (fadepredbt != null) {
                    if ("curId".equals(columnName)) {
                        Date tDate = (Date) getMainData().getObject(1, "tDate");

                        if (myTable != null && myTable.size() > 0) {
                            long curId = ConvertLib.toLong(vce.getNewValue());
                            // The rate is taken for the new currency at the header's tDate. The
                            // amount on the row's side is then rebuilt, for example amt 200 at
                            // rate 7.8 gives 1560 in crAmt and domAmt when c_d is 1.
                            fadepredbt.setDouble(rowIndex,"rate", MacBeanUtil.getRate(getBeId(),curId,DateLib.dateToString(tDate)));
                            if (fadepredbt.getInteger(rowIndex,"c_d") == 1) {
                                fadepredbt.setValue(rowIndex,"crAmt", MathLib.round(fadepredbt.getDouble(rowIndex,"amt") * fadepredbt.getDouble(rowIndex,"rate"),getAmtDecimal()));
                                fadepredbt.setValue(rowIndex,"domAmt", fadepredbt.getValue(rowIndex,"crAmt"));
                            } else if (fadepredbt.getInteger(rowIndex,"c_d") == -1) {
                                fadepredbt.setValue(rowIndex,"drAmt", MathLib.round(fadepredbt.getDouble(rowIndex,"amt") * fadepredbt.getDouble(rowIndex,"rate"),getAmtDecimal()));
                                fadepredbt.setValue(rowIndex,"domAmt", fadepredbt.getValue(rowIndex,"drAmt"));
                            }
                        }
                        // The credit summary is recomputed even when the lookup returned nothing,
                        // and the row is then left as it was.
                        cal_creditSummary();
                    } else if ("rate".equals(columnName)) {
                        // A new rate keeps amt and rebuilds the domestic amount. The result goes
                        // into crAmt or drAmt depending on c_d, and always into domAmt.
                        double domAmt = MathLib.round(fadepredbt.getDouble(rowIndex,"amt") * fadepredbt.getDouble(rowIndex,"rate"),getAmtDecimal());
                        if (fadepredbt.getInteger(rowIndex,"c_d") == 1) {
                            fadepredbt.setValue(rowIndex,"crAmt", domAmt);
                        } else if (fadepredbt.getInteger(rowIndex,"c_d") == -1) {
                            fadepredbt.setValue(rowIndex,"drAmt",domAmt);
                        }
                        fadepredbt.setValue(rowIndex,"domAmt",domAmt);
                        cal_creditSummary();
                    } else if ("amt".equals(columnName)) {
                        // This first read of domAmt is replaced below, once the opposite column
                        // has been zeroed and the side column rebuilt from amt times rate.
                        double domAmt = fadepredbt.getDouble(rowIndex,"domAmt");
                        String crDrField = "crAmt";
                        if (fadepredbt.getInteger(rowIndex,"c_d") == -1) {
                            crDrField = "drAmt";
                            fadepredbt.setValue(rowIndex,"crAmt", 0);
                        } else {
                            fadepredbt.setValue(rowIndex,"drAmt", 0);
                        }
                        domAmt = MathLib.round(fadepredbt.getDouble(rowIndex,"amt") * fadepredbt.getDouble(rowIndex,"rate"),getAmtDecimal());
                        fadepredbt.setValue(rowIndex,crDrField,domAmt);
                        fadepredbt.setValue(rowIndex,"domAmt",domAmt);
                        cal_creditSummary();
                    } else if ("drAmt".equals(columnName)) {
                        // Typing a debit amount makes the row a debit (c_d -1) and derives the
                        // foreign amount from it. For example, drAmt 780 at rate 7.8 gives amt
                        // 100.
                        fadepredbt.setValue(rowIndex,"crAmt", 0);
                        fadepredbt.setValue(rowIndex,"c_d", -1);
                        fadepredbt.setValue(rowIndex,"domAmt", ConvertLib.toDouble(vce.getNewValue()));
                        fadepredbt.setValue(rowIndex,"amt", MathLib.round(fadepredbt.getDouble(rowIndex,"drAmt") / fadepredbt.getDouble(rowIndex,"rate"),getAmtDecimal()));
                        cal_creditSummary();

                    } else if ("crAmt".equals(columnName)) {
                        // This mirrors the debit case: a typed credit zeroes drAmt, sets c_d 1 and
                        // derives amt as crAmt divided by rate.
                        fadepredbt.setValue(rowIndex,"drAmt", 0);
                        fadepredbt.setValue(rowIndex,"c_d", 1);
                        fadepredbt.setValue(rowIndex,"domAmt", ConvertLib.toDouble(vce.getNewValue()));
                        fadepredbt.setValue(rowIndex,"amt", MathLib.round(fadepredbt.getDouble(rowIndex,"crAmt") / fadepredbt.getDouble(rowIndex,"rate"),getAmtDecimal()));
                        cal_creditSummary();
                    }else if("slmId".equals(columnName)){
                        SqlTable slmInfo = eTable.getLookupResult();
                        if(slmInfo != null && slmInfo.size() > 0){
                            fadepredbt.setValue(rowIndex,"slmDesc",slmInfo.getValue(1,"desc"));
                        }else {
                            fadepredbt.setValue(rowIndex,"slmDesc","");
                        }
                    } else if ("accId".equals(columnName)){
                        SqlTable accInfo = eTable.getLookupResult();
                        if (accInfo != null && accInfo.size() > 0) {
                            // getAccountList fills the row from the lookup and returns account ids
                            // that are not yet placed. These are kept in accList for
                            // dialogCallback to spread over the following rows.
                            accList= MacBeanUtil.getAccountList(getTableModel("fadepredbt"),fadepredbt, "fadepredbt", accInfo, eTable,rowIndex,"accId", "accDesc", getBeId(),getMainData().getValueStr(1, "tDate"));
                            // A picked account on a row with no amount but a currency and a
                            // positive rate has its amount columns set to zero.
                            if(fadepredbt.getDouble(rowIndex,"amt")==0 && fadepredbt.getLong(rowIndex,"curId")>0 && fadepredbt.getDouble(rowIndex,"rate")>0){
                                fadepredbt.setValue(rowIndex,"amt",0);
                                fadepredbt.setValue(rowIndex,"drAmt",0);
                                fadepredbt.setValue(rowIndex,"crAmt",0);
                            }
                        } else {
                            fadepredbt.setValue(rowIndex,"aDesc","");
                            fadepredbt.setValue(rowIndex,"slmId",0L);
                            fadepredbt.setValue(rowIndex,"slmDesc","");
                            fadepredbt.setValue(rowIndex,"isFixedCur",false);
                        }
                        cal_creditSummary();
                    }  else if ("accDesc".equals(columnName)) {
                        // The text ".." copies accDesc from the row above, and is ignored on the
                        // first row. The text "//" copies accDesc from the first row. In every
                        // case the account is then resolved from the resulting accDesc.
                        if (vce.getNewValue().equals("..")) {
                            if (rowIndex > 1) {
                                fadepredbt.setValue(rowIndex,"accDesc",fadepredbt.getValue(rowIndex - 1,"accDesc"));
                            }
                        } else if (vce.getNewValue().equals("//")) {
                            fadepredbt.setValue(rowIndex,"accDesc",fadepredbt.getValue(1,"accDesc"));
                        }
                        List<FormatCond> bjmtConds = ListLib.newList();
                        loadAccIdFromBjm(fadepredbt, "fadepredbt", rowIndex,
                                "accId", "accDesc", getCoaSetId(),
                                bjmtConds, getBeId());
                    }
                }
            }
            else if("fadepret".equals(id)) {
                SqlTable fadepret = getEntity().getData("fadepret");
                if (fadepret != null) {
                    if ("depreAmt".equals(columnName)) {
                        // The running total restarts from the accumulated value of the row above,
                        // or 0 for the first row, and is carried down to the last row. For
                        // example, totals 100, 200, 300 with row 2 changed to 150 become 100, 250,
                        // 350.
                        double accuDomDepreciation = 0;
                        if (rowIndex > 1) {
                            accuDomDepreciation = fadepret.getDouble(rowIndex - 1,"accuDepreAmt") ;
                        }
                        for (int i = rowIndex; i <= fadepret.size(); i++) {
                            accuDomDepreciation += fadepret.getDouble(i,"depreAmt");
                            fadepret.setDouble(i,"accuDepreAmt",MathLib.round(accuDomDepreciation,getAmtDecimal()));
                            if (i != rowIndex) {
                                // Only the rows below the edited one are fired for update. The
                                // edited row itself is not fired here.
                                eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                            }
                        }
                    }

                    if ("impairAmt".equals(columnName)) {
                        double accuImpairAmt = 0;
                        if (rowIndex > 1) {
                            accuImpairAmt = fadepret.getDouble(rowIndex - 1,"accuImpairAmt");
                        }
                        for (int i = rowIndex; i <= fadepret.size(); i++) {
                            accuImpairAmt += fadepret.getDouble(i,"impairAmt");
                            fadepret.setDouble(i,"accuImpairAmt",MathLib.round(accuImpairAmt,getAmtDecimal()));
                            if (i != rowIndex) {
                                eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                            }
                        }
                    }
                }
                // cal_allFooterSummary runs for any edit in the schedule table, not only for the
                // two amount columns.
                cal_allFooterSummary();
            }
        }

        // Every header field that can change the schedule's inputs ends with a full recalculation.
        // Some fields, such as notReqMonth, depreNextMonth, reducingBalRate and changeMonth,
        // trigger only this step.
        if (isIn(id, new String[]{this.getMTName() + "_curId",
                this.getMTName() + "_tDate", this.getMTName() + "_rate",
                this.getMTName() + "_initDepre", this.getMTName() + "_initImpair",
                this.getMTName() + "_cost", this.getMTName() + "_depreMethod",
                this.getMTName() + "_faGroupId", this.getMTName() + "_life",
                this.getMTName() + "_monthUsed", this.getMTName() + "_residualRate",
                this.getMTName() + "_domResidualValue",
                this.getMTName() + "_depreNotReq", this.getMTName() + "_notReqMonth",
                this.getMTName() + "_depreNextMonth",
                this.getMTName() + "_reducingBalRate",
                this.getMTName() + "_changeMonth", this.getMTName() + "_dateSetting",
                this.getMTName() + "_startDay"
        })) {
            recalDepreciation();
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("tablelookup".equals(dialogName)){
            Map<String, Object> params = (Map) getModuleController().getVariable("browseDataParam");
            if (params != null) {
                // The row index comes from the browse parameters rather than the stored field, so
                // the dialog result goes to the row the lookup was opened from.
                currentRowIndex = Integer.parseInt(params.get("rowIndex").toString());
                if (params.containsKey("from")) {
                    String formName = ConvertLib.toString(params.get("from"));
                    if ("fadepredbt_accDesc".equals(formName)) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            loadBjmFromDialog(dialog, getEntity().getData("fadepredbt"), "fadepredbt", currentRowIndex,
                                    "accDesc");
                        }

                        // Any account ids still pending from an earlier account pick are placed
                        // from the next row down, and the returned list replaces the pending one.
                        if (accList != null && !accList.isEmpty()) {
                            SqlTable fadepredbt = getEntity().getData("fadepredbt");
                            accList = MacBeanUtil.assignAccount(fadepredbt, "fadepredbt", currentRowIndex+1,
                                    accList, "accId", "accDesc", getBeId(),
                                    getMainData().getValueStr(1, "tDate"));
                        }
                        MacWebUtil.reloadEditTable("fadepredbt");
                    } else if ("fadepredbt_accId".equals(formName)) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            // Several rows may be filled from one dialog. Each updated row is
                            // fired for update, and then the table is partly redrawn.
                            List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getEntity().getData("fadepredbt"),
                                    "fadepredbt", currentRowIndex, "accId", "aDesc");
                            EditTable eTable = (EditTable) WebUtil.findComponent("fadepredbt");
                            for (int i : updatedRowIndexes) {
                                eTable.fireTableRowUpdate((eTable.getModel().getRowId(i)));
                            }
                            MacWebUtil.partialUpdateEditTable(eTable);
                        }
                    }
                }
            }
        } else if("askSaveDiff".equals(dialogName)){
            DialogObject.DialogStatus status = dialog.getCloseStatus();

            if("YES".equals(status.name())){//YES
                // A YES sets the skip flag and clicks the save control on the page again, so
                // beforeSaveAction lets the repeated action pass. A plain save looks for a button
                // carrying the action name; saveAs and rename look for a link.
                controller.setVariable("skipCheckSuspenseAmt",true);
                ModuleAction.ActionType saveAction = (ModuleAction.ActionType) getVariable("saveAction");

                if(saveAction.name().equals("save")) {
                    FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='" + saveAction.name() + "']\").length>0 ){ $(\"button[data-action='" + saveAction.name() + "']\")[0].click() }");
                }else{
                    FacesAssistant.getCurrentInstance().execute("if( $(\"a[data-action='" + saveAction.name() + "']\").length>0 ){$(\"a[data-action='" + saveAction.name() + "']\")[0].click() }");
                }
            }else{//NO
                // A NO keeps the check active and redraws the form, so the blocked save leaves no
                // trace.
                setVariable("skipCheckSuspenseAmt",false);
                WebUtil.update(new String[]{"faFixedAssetForm"});
            }
        }
        else if (dialog.getDialogName().startsWith("faremdepre_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("faremdepre"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        }
    }

    /**
     * Converts the header cost at the header rate. For example, cost 1000 at rate 7.8 gives
     * domCost 7800.
     */
    private void cal_domCost() {
        double oriCost = getMainData().getDouble(1,"cost");
        double rate = getMainData().getDouble(1,"rate");
        getMainData().setValue(1,"domCost", MathLib.round(oriCost * rate,getAmtDecimal()));
        WebUtil.update(this.getMTName() + "_domCost");
    }

    private void cal_domInitDepreciation() {
        double initDepre = getMainData().getDouble(1,"initDepre");
        double rate = getMainData().getDouble(1,"rate");
        getMainData().setValue(1,"domInitDepre", MathLib.round(initDepre * rate,getAmtDecimal()));
        WebUtil.update(this.getMTName() + "_domInitDepre");
    }

    private void cal_domInitImpairment() {
        double initImpair = getMainData().getDouble(1,"initImpair");
        double rate = getMainData().getDouble(1,"rate");
        getMainData().setValue(1,"domInitImpair", MathLib.round(initImpair * rate,getAmtDecimal()));
        WebUtil.update(this.getMTName() + "_domInitImpair");
    }

    /**
     * Adds up the signed domestic amounts of the credit rows that have an account. Credits (c_d 1)
     * add and debits (c_d -1) subtract, so credits 8000 and debits 500 give domCreditAmt 7500.
     * Rows without an account are left out.
     */
    private void cal_domCreditDetail() {
        double domCreditAmt = 0;
        SqlTable fadepredbt = getEntity().getData("fadepredbt");
        if (fadepredbt != null&&fadepredbt.size() > 0) {
            for (int i = 1; i <= fadepredbt.size(); i++) {
                if (fadepredbt.getLong(i,"accId") > 0) {
                    domCreditAmt += fadepredbt.getInteger(i,"c_d") * fadepredbt.getDouble(i,"domAmt");
                }
            }
        }

        getMainData().setValue(1,"domCreditAmt",MathLib.round(domCreditAmt,getAmtDecimal()));
        WebUtil.update(this.getMTName() + "_domCreditAmt");
    }

    /**
     * The suspense is whatever part of the net book value the credit lines do not cover. For
     * example, domCost 10000, domInitDepre 2000, domInitImpair 0 and domCreditAmt 7500 give 500,
     * which blocks saving until it is confirmed.
     */
    private void cal_domSuspense() {
        double domCost = getMainData().getDouble(1,"domCost");
        double domInitDepre = getMainData().getDouble(1,"domInitDepre");
        double domInitImpair = getMainData().getDouble(1,"domInitImpair");
        double domCreditAmt = getMainData().getDouble(1,"domCreditAmt");

        getMainData().setValue(1,"domSuspenseAmt",
                MathLib.round(domCost - domInitDepre - domInitImpair - domCreditAmt,getAmtDecimal()));
        WebUtil.update(this.getMTName() + "_domSuspenseAmt");
    }

    /**
     * The order matters: domCost, the initial depreciation and impairment, and domCreditAmt must
     * be current before cal_domSuspense subtracts them.
     */
    private void cal_allDomVal() {
        cal_domCost();
        cal_domInitDepreciation();
        cal_domInitImpairment();
        cal_domCreditDetail();
        cal_domSuspense();
        cal_domResidualValue();
    }

    /**
     * ttlAmt reads the two total variables, so both have to be computed first.
     */
    private void cal_allFooterSummary() {
        cal_ttlDepreciation();
        cal_ttlImpairment();
        cal_ttlAmt();
    }

    /**
     * This is used when only credit rows change, because the header cost figures that the suspense
     * also needs are unchanged.
     */
    private void cal_creditSummary(){
        cal_domCreditDetail();
        cal_domSuspense();
    }

    private void cal_ttlDepreciation() {
        SqlTable fadepret = getEntity().getData("fadepret");
        double ttlDomDepreciation = 0;
        for (int i = 1; i <= fadepret.size(); i++) {
            double depreAmt = fadepret.getDouble(i,"depreAmt");
            ttlDomDepreciation += depreAmt;
        }
        ttlDomDepreciation= MathLib.round(ttlDomDepreciation,getAmtDecimal());

        setVariable("ttlDomDepreciation", ttlDomDepreciation);
        WebUtil.update("ttlDomDepreciation");
    }

    private void cal_ttlImpairment() {
        SqlTable fadepret = getEntity().getData("fadepret");
        double ttlDomImpairment = 0;
        for (int i = 1; i <= fadepret.size(); i++) {
            double impairAmt = fadepret.getDouble(i,"impairAmt");
            ttlDomImpairment += impairAmt;
        }
        ttlDomImpairment= MathLib.round(ttlDomImpairment,getAmtDecimal());
        setVariable("ttlDomImpairment", ttlDomImpairment);
        WebUtil.update("ttlDomImpairment");
    }

    private void cal_domResidualValue() {
        double domResidualValue = 0;
        double cost = getMainData().getDouble(1,"cost");
        double residualRate = getMainData().getDouble(1,"residualRate");
        double rate = getMainData().getDouble(1,"rate");
        // The residual rate is a percentage of the foreign cost, converted at the header rate. For
        // example, cost 1000, residualRate 5 and rate 7.8 give 1000 × 5 / 100 × 7.8 = 390.
        domResidualValue = MathLib.round(cost * residualRate / 100.0 * rate, getAmtDecimal());
        getMainData().setValue(1,"domResidualValue", domResidualValue);
        WebUtil.update(this.getMTName() + "_domResidualValue");
    }

    private void cal_residualRate() {
        double cost = getMainData().getDouble(1,"cost");
        double domResidualValue = getMainData().getDouble(1,"domResidualValue");
        double rate = getMainData().getDouble(1,"rate");
        double residualRate = 0;
        // This is the inverse of cal_domResidualValue, rounded to 2 decimals. For example, 390 /
        // 7.8 / 1000 × 100 gives 5. A cost of zero or less sets the rate to 0.
        if (cost > 0) {
            residualRate = MathLib.round(((domResidualValue / rate) / cost) * 100,2);
        }
        getMainData().setValue(1,"residualRate", residualRate);
        WebUtil.update(this.getMTName() + "_residualRate");
    }

    private void cal_ttlAmt() {
        double ttlDepreciation = ConvertLib.toDouble(getVariable("ttlDomDepreciation"));
        double ttlImpairment = ConvertLib.toDouble(getVariable("ttlDomImpairment"));
        double residualValue = getMainData().getValueNum(1,"domResidualValue");
        // The total is depreciation plus impairment plus residual value, and it is stored without
        // further rounding.
        double ttlAmt = ttlDepreciation + ttlImpairment + residualValue;
        setVariable("ttlAmt",ttlAmt);
        WebUtil.update("ttlAmt");
    }

    private void cal_netUsefulLife() {
        int usefulLife = getMainData().getInteger(1,"life");
        int initMonthUsed = getMainData().getInteger(1,"monthUsed");
        // netLife is the useful life minus the months already used. For example, 60 - 12 = 48. It
        // is not clamped here, so defaultNotReqMonths clamps its own result at 0.
        setVariable("netLife", usefulLife - initMonthUsed);
        WebUtil.update("netLife");
    }

    /**
     * Fills aDesc for every credit row from one query over the distinct nonzero account ids. Rows
     * are matched through an index on account id, and rows with no matching account keep their
     * description.
     */
    private void updateAccName() {
        SqlTable fadepredbt = getEntity().getData("fadepredbt");
        SqlTable account = MacSqlTableLib.selectDistinctTable(fadepredbt,"accId");

        if(account!=null && account.size()>0){
            List<Long> idList = new ArrayList<>();
            for(int i=1;i<=account.size();i++){
                if(account.getLong(i,"accId")!=0){
                    idList.add(account.getLong(i,"accId"));
                }
            }
            if(idList.size() > 0){
                List<String> extraFields = ListLib.newList();
                extraFields.add("curId");
                SqlTable accList = ErpQueryUtil.searchData("nGroupAcc",idList,extraFields);
                TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accList) {
                    @Override
                    public String getIndexKey() {
                        return src.getValueStr(srcRow,"id");
                    }
                };
                accStaticIndex.action();
                int accIndex = 0;
                for(int i=1;i<=fadepredbt.size();i++){
                    accIndex = accStaticIndex.seek(fadepredbt.getValueStr(i,"accId"));
                    if(accIndex > 0){
                        fadepredbt.setValue(i,"aDesc", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
                        // An account with a currency of its own marks the row isFixedCur. This
                        // method never sets the flag back to false, so that only happens when the
                        // account is cleared in valueChange.
                        if(accList.getLong(accIndex,"curId")!=0){
                            fadepredbt.setValue(i,"isFixedCur",true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills slmDesc for credit rows in the same way as updateAccName, but from settlemth records
     * keyed by the row's slmId.
     */
    private void updateSlmDesc(){
        SqlTable fadepredbt = getEntity().getData("fadepredbt");
        SqlTable slmInfo = MacSqlTableLib.selectDistinctTable(fadepredbt,"slmId");

        if(slmInfo!=null && slmInfo.size()>0){
            List<Long> idList = new ArrayList<>();
            for(int i=1;i<=slmInfo.size();i++){
                if(slmInfo.getLong(i,"slmId")!=0){
                    idList.add(slmInfo.getLong(i,"slmId"));
                }
            }
            if(idList.size() > 0){
                SqlTable slmList = ErpQueryUtil.searchData("settlemth",idList);
                TableStaticIndexAdapter slmStaticIndex = new TableStaticIndexAdapter(slmList) {
                    @Override
                    public String getIndexKey() {
                        return src.getValueStr(srcRow,"id");
                    }
                };
                slmStaticIndex.action();
                int slmIndex = 0;
                for(int i=1;i<=fadepredbt.size();i++){
                    slmIndex = slmStaticIndex.seek(fadepredbt.getValueStr(i,"slmId"));
                    if(slmIndex > 0){
                        fadepredbt.setValue(i,"slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex, "desc"));
                    }
                }
            }
        }
    }

    /**
     * When depreciation is not required, the recalculation button is disabled, and it is enabled
     * otherwise.
     */
    public void afterDepreNotReq(){
        boolean depreNotReq = getMainData().getBoolean(1,"depreNotReq");
        WebUtil.setDisabled(depreNotReq,"btnRecalDepreciation");
        WebUtil.update("btnRecalDepreciation");
    }

    /**
     * With depreNotReq on, notReqMonth defaults to the months left after vouchered periods, and
     * never goes below 0. For example, netLife 48 with a voucher count of 12 gives 36, while
     * netLife 10 with a count of 12 gives 0. With the flag off it is 0.
     */
    public void defaultNotReqMonths(){
        boolean depreNotReq = getMainData().getBoolean(1,"depreNotReq");
        int notReqMonth = 0;
        if(depreNotReq){
            int netLift = ConvertLib.toInteger(getVariable("netLife"));
            int genVoucherCount = getDepreVoucherCount();

            notReqMonth = ((netLift - genVoucherCount)>=0) ? (netLift - genVoucherCount) : 0;
        }
        getMainData().setValue(1,"notReqMonth",notReqMonth);
        WebUtil.update("mainHeader");
    }

    /**
     * Returns help text for the two month fields, with %N% replaced by the header's notReqMonth.
     * Any other field gets an empty string.
     */
    public String getFieldInfo(String fieldName){
        if(fieldName.equals("notReqMonth")){
            return CawGlobal.getMess("ce01_fa.notReqMonthInfo").replace("%N%",getMainData().getValueStr(1,"notReqMonth"));
        } else if(fieldName.equals("changeMonth")){
            return CawGlobal.getMess("ce01_fa.changeMonthInfo").replace("%N%",getMainData().getValueStr(1,"notReqMonth"));
        }
        return "";
    }

    /**
     * Scans the main footer from the last row up to row 2 and returns the index of the highest row
     * with voucherGenerated, minus one. Row 1 is never examined. For example, vouchers on rows 1
     * to 4 give 3, and none gives 0.
     */
    public int getDepreVoucherCount(){
        int depreVoucherCount = 0;
        for (int i = getMainFooter().size(); i > 1; i--) {
            if(getMainFooter().getBoolean(i,"voucherGenerated")){
                depreVoucherCount = i-1;
                break;
            }
        }
        return depreVoucherCount;
    }

    /**
     * Fills one credit row with the amount that makes the entry balance. It does nothing when the
     * balance is zero or the row's rate is not positive.
     */
    private void autoBalance(final int rowIndex){
        SqlTable fadepredbt = getEntity().getData("fadepredbt");

        TableSumAdapter sum = new TableSumAdapter(fadepredbt){
            @Override
            public boolean condition() {
                // The sum covers every other row that has an account, and each row adds amt × rate
                // × c_d. This differs from cal_domCreditDetail, which uses the stored domAmt.
                return srcRow!=rowIndex && src.getLong(srcRow,"accId")!=0;
            }

            @Override
            public double sumExpr() {
                return MathLib.round(src.getDouble(srcRow, "amt") * src.getDouble(srcRow, "rate") * src.getInteger(srcRow, "c_d"), getAmtDecimal());
            }
        };
        double mamt = sum.action();

        double domCost = getMainData().getDouble(1,"domCost");
        double domInitDepre = getMainData().getDouble(1,"domInitDepre");
        double domInitImpair = getMainData().getDouble(1,"domInitImpair");

        // The balance is the net book value minus the other lines. For example, domCost 10000,
        // domInitDepre 2000 and other lines of 5000 leave 3000. A positive balance is booked as a
        // credit and a negative one as a debit of the same size.
        double balaceAmt = MathLib.round(domCost - domInitDepre - domInitImpair - mamt,getAmtDecimal());
        double c_d = (balaceAmt > 0) ? 1 : -1;
        double domamt = MathLib.abs(balaceAmt);
        double tRate = fadepredbt.getDouble(rowIndex,"rate");

        if (domamt>0 && tRate>0) {
            // The foreign amount is derived from the row's own rate. For example, 3000 at rate 1.5
            // gives amt 2000, with domAmt 3000 placed in crAmt when c_d is 1.
            double amt = MathLib.round(domamt / tRate, getAmtDecimal());
            fadepredbt.setValue(rowIndex, "amt", amt);
            fadepredbt.setValue(rowIndex, "domAmt", domamt);
            fadepredbt.setValue(rowIndex, "c_d", c_d);
            fadepredbt.setValue(rowIndex, "drAmt", (c_d > 0 ? 0 : domamt));
            fadepredbt.setValue(rowIndex, "crAmt", (c_d > 0 ? domamt : 0));
        }
    }

}
