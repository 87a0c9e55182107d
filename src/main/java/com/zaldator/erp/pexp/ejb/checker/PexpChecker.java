/*
 * Checks and tidies a pexp entity before it is saved. It recomputes domestic amounts on the
 * "pexpt" rows and drops rows that have no account or no amount. It requires the "pexppat"
 * instalment amounts to add up to the header amount and the instalment rates to total 100, and it
 * numbers each instalment. Once a voucher with sumJLId > 0 exists for the transaction, it rejects
 * any change to the fields that vouchers are built from. All checks share the SeSaveParam entity,
 * and the earlier checks edit its tables in place, so later checks see the trimmed and numbered
 * rows.
 */
package com.zaldator.erp.pexp.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Save-time checks for the pexp entity, each run before save in ascending checkOrder: setSkipCheck
 * (-1), checkCrAmt (10), checkHpInfo (20), then checkGeneratedVoucherFields (30).
 */
public class PexpChecker {

    /**
     * Returns null on success, or one FAILED_SAVE message when the pexppat total does not match
     * the header amt.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 10)
    public CheckMsg checkCrAmt(SeSaveParam param){
        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        SqlTable info = entity.getData("pexpt");
        int showAmt = MacUtil.getAmtDecimal(main.getLong(1, "beId"));
        // Walks the rows backwards, so deleteRow(i) only shifts rows that have already been
        // visited; a forward loop would skip the row after each deleted one.
        for (int i = info.size(); i >=1 ; i--) {
            // domAmt is amt times rate, rounded to the amount decimals of the header's beId. For
            // example, amt 100, rate 7.8 and 2 decimals give 780.0. It is set before the empty-row
            // test, so rows about to be removed get one too.
            info.setValue(i, "domAmt", MathLib.round((Double) info.getValue(i, "amt") * info.getDouble(i,"rate"), showAmt));
            //if empty rows
            if(info.getLong(i, "accId") == 0l|| info.getDouble(i, "amt") == 0){
                info.deleteRow(i);
            }
        }
        double pexpAmt = 0;
        SqlTable subInfo = entity.getData("pexppat");
        for (int i = 1; i <= subInfo.size(); i++) {
            pexpAmt += subInfo.getDouble(i, "amt");
        }
        // A tolerance is needed because summed doubles are rarely exact. An empty pexppat table
        // sums to 0, so it passes only when the header amt is also 0.
        if(Math.abs(pexpAmt - main.getDouble(1, "amt")) > 0.0000001){
            CheckMsg checkMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE,CawGlobal.getMess("ce01_pexp.pexpAmtNotEqlPayAmt"));
            checkMsg.setInfo_desc(CawGlobal.getMess("ce01_pexp.pexpAmtNotEqlPayAmt"));
            return checkMsg;
        }
        return null;
    }

    /**
     * Returns up to three messages (invalid inputs, out-of-order dates, rate total), or null when
     * there are none. It also writes periodNo, jlCode and the header's installNo, even when it
     * returns messages.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 20)
    public List<CheckMsg> checkHpInfo(SeSaveParam param){
        List<CheckMsg> checkMsgs = ListLib.newList();
        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        String mainTableName = entity.getMainTableName();
        String tableName = "pexppat";
        // This message is built with locators for dayOfMonth and aInvDay, and is added to
        // checkMsgs only when it holds any locator.
        CheckMsg checkMsg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
        int dayofmonth = main.getInteger(1, "dayOfMonth");
        // Accepts 0 to 31 inclusive, so 0 is not flagged.
        if(dayofmonth> 31 || dayofmonth < 0){
            checkMsg.getLocators().add(new MsgLocator(mainTableName,"dayOfMonth"));
        }
        double ttlhprate = 0;
        double ttlhpamt = 0;
        String hpSetting = main.getString(1, "hpSetting");//checking cp date range start
        SqlTable instalments = entity.getData(tableName);
        Date previousDate = DateLib.getEmptyTime();
        List<MsgLocator> locators = new ArrayList<>();
        for (int i = 1; i <= instalments.size(); i++) {
            if(i!=1){
                // Only a cpDate strictly earlier than the row before it is flagged; equal dates
                // pass. Dates of the 5th then the 3rd flag row 2. The initial previousDate is
                // never compared, because row 1 is skipped.
                previousDate = (Date)instalments.getValue(i-1,"cpDate");
                if(((Date)instalments.getValue(i,"cpDate")).compareTo(previousDate)<0){
                    MsgLocator msgLocator = new MsgLocator(tableName, "cpDate");
                    msgLocator.setRow(i);
                    locators.add(msgLocator);
                }
            }
            // aInvDay is required to be non-zero only when hpSetting is "dayAfterInv".
            if(hpSetting.equals("dayAfterInv") && instalments.getInteger(i, "aInvDay") == 0){
                MsgLocator msgLocator = new MsgLocator(tableName, "aInvDay");
                msgLocator.setRow(i);
                checkMsg.getLocators().add(msgLocator);
            } //checking cp date range end
            // The running total is rounded at each step, so 33.33 + 33.33 + 33.34 reaches exactly
            // 100 and the exact != 100 test below holds.
            ttlhprate = MathLib.round(ttlhprate + instalments.getDouble(i, "hpRate"),2);
            ttlhpamt += instalments.getDouble(i, "amt");
            instalments.setValue(i, "periodNo", i);
            // Builds the code from the header code and the 1-based row number padded to three
            // digits. Header code "PE1" and row 7 give "PE1-007".
            instalments.setValue(i, "jlCode", main.getString(1, "code") + "-" + StringLib.padl(i+"", 3, '0'));
            MacUtil.genSubFooterkey(i, instalments);
        }
        main.setValue(1, "installNo", instalments.size());
        if(checkMsg.getLocators().size()>0){
            checkMsgs.add(checkMsg);
        }

        if(locators.size()>0) {
            CheckMsg dateRangeCheckMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.hpErrorMess6"));
            dateRangeCheckMsg.setInfo_desc(CawGlobal.getMess("ce01_core.hpErrorMess6"));
            dateRangeCheckMsg.setLocators(locators);
            checkMsgs.add(dateRangeCheckMsg);
        }

        // An empty instalment table totals 0, so it always fails here.
        if(ttlhprate != 100){
            CheckMsg percentageCheckMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_pexp.hpErrorMess2"));
            percentageCheckMsg.setInfo_desc(CawGlobal.getMess("ce01_pexp.hpErrorMess2"));
            checkMsgs.add(percentageCheckMsg);
        }
        if(checkMsgs.size()>0){
            return checkMsgs;
        }
        return null;
    }

    /**
     * Once a voucher of the expense is generated, the amounts, accounts and dates its vouchers are made from
     * stay as they were saved (as a fixed asset holds its generated part): a generated voucher is not made again,
     * so the expense and its vouchers would disagree.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 30)
    public CheckMsg checkGeneratedVoucherFields(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        long id = entity.getMainData().getLong(1, "id");
        // A generated voucher here means an actempvoucher row for this module and transaction with
        // sumJLId > 0.
        MacQuery generated = new MacQuery("select id from actempvoucher where ce01Module = :module and sTranId = :tranId and sumJLId > 0");
        generated.addParam("module", param.getModule());
        generated.addParam("tranId", id);
        // An id of 0 is an entity not yet saved. The || short-circuits, so the query is not run
        // for it.
        if (id == 0 || CawDs.getSqlResult(generated).size() == 0) {
            return null;
        }
        SeReadParam readParam = new SeReadParam(param.getModule());
        readParam.setEntityId(id);
        SqlEntity oldEntity = MacCheckerUtil.getSqlEntityEAO().loadEntity(readParam);
        // Passes when no stored entity can be loaded, or when the stored and new snapshots match
        // exactly.
        if (oldEntity == null || voucherFields(oldEntity).equals(voucherFields(entity))) {
            return null;
        }
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.batchGenVoucherError"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.batchGenVoucherError"));
        return msg;
    }

    private String voucherFields(SqlEntity entity) {
        // Joins the header, pexpt and pexppat snapshots in one fixed order, so adding, removing or
        // reordering rows also changes the result.
        return voucherFields(entity.getMainData(), "tDate", "curId", "rate", "amt", "accpeId", "accexpId")
                + voucherFields(entity.getData("pexpt"), "accId", "c_d", "curId", "rate", "amt")
                + voucherFields(entity.getData("pexppat"), "cpDate", "amt");
    }

    private String voucherFields(SqlTable table, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= table.size(); i++) {
            for (String field : fields) {
                Object value = table.getValue(i, field);
                // Each value is followed by '|'. Dates become date strings, and numbers are
                // compared by their value rounded to six decimals rather than by their type or
                // trailing digits.
                sb.append(value instanceof Date ? DateLib.dateToString((Date) value)
                        : value instanceof Number ? MathLib.round(((Number) value).doubleValue(), 6) : value).append('|');
            }
        }
        return sb.toString();
    }

    /**
     * Runs first of all the checks, only sets the two skip flags in the JSON param, and always
     * returns null.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = -1)
    public CheckMsg setSkipCheck(SeSaveParam param) {
        param.getJsonParam().put("skipPostingChecking", true);
        param.getJsonParam().put("skipLockDateChecking", true);
        return null;
    }
}
