package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acPayReg")
@ViewScoped
public class PayRegBean extends MacAcCalcModuleBean {
    public int currentRowIndex = 0;
    private Date startDate;
    private Date endDate;
    private Date sDueDate;
    private Date eDueDate;
    private String sStaffCode;
    private String eStaffCode;

    private String curDepoAmtLabel = "";
    private String footerCurDomAmtLabel = "";
    List<Long> accList = new ArrayList<>();
    private SqlTable creditorNameTable = new SqlTable();
    private String sTranType = "";

    /**
     * Fills each dbt row's account description, and sets isFixedCur when the account has its own
     * currency. Rows whose account id is 0 or not found are left as they are.
     */
    private void updateAccName(){
        SqlTable payregdbt = getDbt();
        SqlTable account = MacSqlTableLib.selectDistinctTable(payregdbt, "accId");
        if (account != null && account.size() > 0){
            List<Long> idList = new ArrayList<>();
            // SqlTable rows are 1-based, so loops run from 1 to size.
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
                    // seek returns a positive row index on a match.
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
     * Fills settlement method descriptions for dbt rows, with the same skip rule for id 0 and for
     * ids not found.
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

    public void clearMainFooter(int rowIndex){
        clearMainFooter(rowIndex, false);
    }

    /**
     * Resets a footer row to unassigned: no transaction, zero amounts, empty dates. The default
     * transaction type is reloaded only when clearStranType is true.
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
        // curId and rate go to 0. With rate 0, calAvailableBalance returns 0 for this row until a
        // transaction is assigned.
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
     * Marks deposit footer rows as referenced when this record's id and the row's order and lot
     * appear in any applied-deposit table. Returns early when no deposit rows exist, so no empty
     * in-list is queried.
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
        if ("".equals(orderList)) {
            return ;
        }
        // The condition is built from numeric ids only, taken straight from long values.
        String cond = "sTranId = " + id + " and sorId in ( " + orderList + " )";
        SqlTable myUsedRecord = null;
        for (String depoTable: depoTableList) {
            myUsedRecord = ErpQueryUtil.searchDataByCond(depoTable, cond);
            if (myUsedRecord != null && myUsedRecord.size() > 0) {
                for (int i = 1; i <= payregt.size(); i++) {
                    if ("deposit".equals(payregt.getString(i, "settleType"))) {
                        // A result of -1 means no match; any other index sets isRef on the row.
                        int rec = MacSqlTableLib.seek(myUsedRecord, new String[]{"sTranId", "sorId", "lot"}, payregt, new String[]{"hId", "sTranId", "lot"}, i);
                        if (rec != -1) {
                            payregt.setBoolean(i, "isRef", true);
                        }
                    }
                }
            }
        }
    }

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
        // A blank row is added only when not called from the inter-account edit, and when the
        // footer does not already hold exactly one unassigned row (size 1 with sTranId 0). This
        // avoids piling up empty rows on repeated loads.
        if (!ConvertLib.toBoolean(getVariable("fromEditInterAc")) && (getMainFooter().size() != 1 || (getMainFooter().size() != 0 && getMainFooter().getLong(1, "sTranId") != 0))) {
            getTableModel("payregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            // currentRowIndex follows the new row, so the deposit rows assigned next start after
            // it.
            rowIndex = eTable.getNewIndex();
            currentRowIndex = rowIndex;
        }

        SqlTable depositList = removeRecordWithoutAccessRight(load_depositBalance());
        if (depositList != null && depositList.size() > 0) {
            assign_depositfooter(eTable, depositList);
        }
        // Totals are recalculated after both invoice and deposit rows are in place, because each
        // total reads the whole footer.
        calReceivedAmt();
        calSettledAmt();
        calSuspenseAmt();

        if (!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
            MacWebUtil.reloadEditTable("payregt");
        }
    }

    public void autoLoadDepoUtilised() {
        EditTable eTable = (EditTable) WebUtil.findComponent("payregdepo");
        int rowIndex = 1;
        currentRowIndex =  rowIndex;

        SqlTable OSDepoUtilised = removeRecordWithoutAccessRight(load_depositReceipt());
        if (OSDepoUtilised != null && OSDepoUtilised.size() > 0) {
            assign_depofooter(eTable, OSDepoUtilised);
        }
        // Same one-blank-row rule as the invoice footer, applied to the deposit table.
        if (!ConvertLib.toBoolean(getVariable("fromEditInterAc")) && (getDepo().size() != 1 || (getDepo().size() != 0 &&  getDepo().getLong(1, "sTranId") != 0))) {
            getTableModel("payregdepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            rowIndex = eTable.getNewIndex();
            currentRowIndex = rowIndex;
        }
        // Deposit applied amounts come first, because the received, settled and suspense totals
        // depend on them.
        calDepoAppliedAmt();
        calReceivedAmt();
        calSettledAmt();
        calSuspenseAmt();
        if (!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
            MacWebUtil.reloadEditTable("payregdepo");
        }
    }

    public double calAvailableBalance(int rowIndex){
        return calAvailableBalance(false, true, rowIndex);
    }

    /**
     * Sums the balance left to settle, in the currency of footer row rowIndex, or in domestic
     * currency with rate 1 when rowIndex is 0. Result is credit lines plus applied deposits minus
     * settled footer amounts. If the row's rate is 0 the method returns 0 at once, since every
     * foreign amount is divided by it.
     */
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
                // With isExcludeFirstDBT set, dbt row 1 is left out of the credit total.
                if (!(isExcludeFirstDBT && i == 1)){
                    if (payregdbt.getLong(i, "curId") == curId){
                        // A positive c_d adds the line amount; zero or negative subtracts it.
                        if (payregdbt.getInteger(i, "c_d") > 0){
                            ttlCreditAmt += payregdbt.getDouble(i, "amt");
                        } else {
                            ttlCreditAmt -= payregdbt.getDouble(i, "amt");
                        }
                    } else {
                        if (payregdbt.getInteger(i, "c_d") > 0){
                            // A foreign line is converted through its own rate, then divided by
                            // the target rate and rounded per line. Example: amt 100 at rate 7.8
                            // into a row at rate 1 gives 780.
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
                // With isCountMainFooter set, the row being priced is skipped, so its own amount
                // does not reduce the balance it may take.
                if (!(isCountMainFooter && i == rowIndex)){
                    if ("invoice".equals(payregt.getString(i, "settleType"))) {
                        if (payregt.getLong(i, "curId") == curId) {
                            ttlSettledAmt += payregt.getDouble(i, "amt");
                            // Invoice rows count net of early discount, since the discount also
                            // clears the invoice.
                            ttlSettledAmt -= payregt.getDouble(i, "eDiscAmt");
                        } else {
                            ttlSettledAmt += MathLib.round(payregt.getDouble(i, "amt") * payregt.getDouble(i, "rate") / rate, getAmtDecimal());
                            ttlSettledAmt -= MathLib.round(payregt.getDouble(i, "eDiscAmt") * payregt.getDouble(i, "rate") / rate, getAmtDecimal());
                        }
                    } else if (payregt.getLong(i, "curId") == curId) {
                        ttlSettledAmt += payregt.getDouble(i, "amt");
                    } else {
                        // A non-invoice row in another currency is converted from its domestic
                        // amount, not from amt times rate.
                        ttlSettledAmt += MathLib.round(payregt.getDouble(i, "domAmt") / rate, getAmtDecimal());
                    }
                }
            }
        }
        availBal = ttlCreditAmt + ttlDepoAppliedAmt - ttlSettledAmt;
        return availBal;
    }

    public String getCreditorName(String aiTypeName, long id){
        // Descriptions are cached per type and id pair. A lookup that finds nothing is not cached
        // and is retried on the next call.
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
                // The cached description is the language-resolved desc__lang of the first match.
                creditorNameTable.setValue(creditorNameTable.size(), "desc" , debtorInfo.getString(1, "desc__lang"));
                return creditorNameTable.getString(creditorNameTable.size(), "desc");
            }
        }
        return "";
    }

    /**
     * Takes the AI type and id from the first distinct row of the result set only. The header
     * changes only when that id is positive.
     */
    public void assign_header(SqlTable resultSet) {
        SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, new String[]{"AIType", "AIId"});
        if (aiDistinctTable != null && aiDistinctTable.size() > 0) {
            String aiType = aiDistinctTable.getString(1, "AIType");
            long aiId = aiDistinctTable.getLong(1, "AIId");
            if (aiId > 0) {
                String fromModuleName = getMainData().getValueStr(1, "AIType");
                String toModuleName = aiType;
                // The module switch runs before the header type is overwritten, because it reads
                // the old type as the source.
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

    private void reCalEarlyDiscountAmt(int rowIndex){
        SqlTable payregt = getMainFooter();
        // Early discount applies only while the discount date is on or after the transaction date;
        // otherwise the stored discount values are kept.
        if (payregt.getValue(rowIndex, "cpDate") != null && (((Date)payregt.getValue(rowIndex, "cpDate")).compareTo((Date)getMainData().getValue(1, "tDate")) >= 0)){
            double eDiscAmt = MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "eDiscRate")/100, getAmtDecimal());

            // A positive available discount caps the discount from above. A zero or negative one
            // acts as a floor, which fits credit-side rows with negative amounts.
            if (payregt.getDouble(rowIndex, "eDiscAmtAvail") > 0){
                payregt.setValue(rowIndex, "eDiscAmt", MathLib.min(eDiscAmt, payregt.getDouble(rowIndex, "eDiscAmtAvail")));
            } else {
                payregt.setValue(rowIndex, "eDiscAmt", MathLib.max(eDiscAmt, payregt.getDouble(rowIndex, "eDiscAmtAvail")));
            }

            // The domestic discount uses the invoice rate, while the current-domestic discount
            // uses the settlement rate. Example: discount 10 at invRate 7.8 gives 78, and at rate
            // 7.75 gives 77.5.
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

    public void handleSettle(int rowIndex) {handleSettle(rowIndex, false);}

    private void handleSettle(int rowIndex, boolean fromSelectAll){
        SqlTable payregt = getMainFooter();
        if (payregt.getBoolean(rowIndex, "settle")) {
            // Auto-settle runs only when there is a balance left, or for a deposit row with no
            // transaction type yet, which has no balance to check.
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

    public void autoSettleTopDown(int rowIndex){autoSettleTopDown(rowIndex, false);}
}
