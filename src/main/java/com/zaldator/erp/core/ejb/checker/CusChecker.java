/*
 * Checks and adjusts a customer record around save and delete, through methods tagged with
 * @EntityCheck that name the phase (before or after), the operation (save or delete) and sometimes
 * a checkOrder. Before-save methods return null to pass, or one or more CheckMsg objects whose
 * MsgLocators point at the table, field and sometimes row at fault. Some of them also rewrite data
 * in place: itemNo numbering, clearing cushp, and building the cusstatement period rows. The
 * request's JSON parameters carry state from before the save to after it: checkCordchatInfo stores
 * "isNewCreated" or the stored contact rows under "cordchat_cust", and sendCordchatInvite reads
 * them after the save to decide who gets an invite and who is kicked off. getTempEntity wraps one
 * contact row with the main data for each chat library call.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.CE01CordchatLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CusChecker
{

    /**
     * Returns null in every case, so it never reports a problem for a save.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDuplicated(SeSaveParam seSaveParam) {

        return null;
    }

    /**
     * Gives every sub-table row that has no itemNo yet (0) its row number, left-padded with spaces
     * to 6 characters, e.g. row 3 becomes "     3". Applies only to the ce01_core module or the
     * UDF editor.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE,checkOrder = 109,overrideMethod = "ModuleChecker.resolveItemNo")
    public CheckMsg resolveItemNo(SeSaveParam seSaveParam){
        // In any other module the numbering is skipped, unless the menu code is the UDF editor.
        if (!MacUtil.matchAppModule(seSaveParam.getModule(),"ce01_core")&&
            !MacUtil.isUdfEditor(seSaveParam.getMenuCode())){
            return null;
        }
        SqlEntity sqlEntity = seSaveParam.getSqlEntity();
        for (SqlTable subTable : sqlEntity.getSubDatas().values()) {
            if (!subTable.isFieldExist("itemNo")){
                continue;
            }
            // Row numbers are 1-based, so rec runs from 1 to size() and also serves as the itemNo
            // value.
            for(int rec = 1; rec <= subTable.size();rec++){
                if (!subTable.isFieldExist("itemNo")){
                    break;
                }
                if (subTable.getInteger(rec,"itemNo") == 0){
                    subTable.setValue(rec,"itemNo", StringLib.padl(rec+"",6,' '));
                }
            }
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE,checkOrder = 5,
        overrideMethod = "ModuleChecker.checkIRevOfSaveData")
    public CheckMsg checkIRevOfSaveData(SeCurdParam seCurdParam){
        // Delegates to MacCheckerUtil only when neither import_check nor import_save is set in the
        // JSON parameters. Imports skip this check and pass with null.
        if(!seCurdParam.getJsonParam().getBooleanValue("import_check") &&
            !seCurdParam.getJsonParam().getBooleanValue("import_save")){
            return MacCheckerUtil.checkIRevOfSaveData(seCurdParam);
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> chkValue(SeSaveParam seSaveParam) {
        SqlEntity entity = seSaveParam.getSqlEntity();
        SqlTable cus = entity.getMainData();
        SqlTable cusacc = entity.getData("cusacc");
        SqlTable cushp = entity.getData("cushp");
        SqlTable cusship = entity.getData("cusship");
        SqlTable cust = entity.getData("cust");

        SqlTable cuschild = entity.getData("cuschild");
        List<CheckMsg> msgs = ListLib.newList();
        // A zero or negative ePostCl skips the comparison. Otherwise it must be at least iPostCl:
        // ePostCl 5 with iPostCl 10 fails, and ePostCl 10 with iPostCl 10 passes.
        if(cusacc.getValueNum(1, "ePostCl") > 0 && cusacc.getValueNum(1, "ePostCl") < cusacc.getValueNum(1, "iPostCl")) {
            CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.moreThanIPostCl"));
            msg.addLocators(new MsgLocator("cusacc","ePostCl"));
            // cusacc is read only at row 1, so the locator is pinned to that row.
            msg.getLocators().get(0).setRow(1);
            msgs.add(msg);
        }
        // With method "hp", installNo must equal the number of cushp rows. For example, installNo
        // 3 with two cushp rows fails.
        if(cusacc.getString(1,"method").equals("hp") && cusacc.getInteger(1,"installNo") != cushp.size()) {
            CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.invalid_input"));
            msg.addLocators(new MsgLocator("cusacc","installNo"));
            msg.getLocators().get(0).setRow(1);
            msgs.add(msg);
        }

        // Child rows are allowed only when groupCo is set. This locator gets no row, so it points
        // at the childCoId column as a whole.
        if(!cus.getBoolean(1, "groupCo") && cuschild.size() > 0) {
            CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID,  "");
            msg.setInfo_desc(CawGlobal.getMess("core.readOnly"));
            msg.addLocators(new MsgLocator("cuschild", "childCoId"));
            msgs.add(msg);
        }
        // Each call's returned list replaces msgs, so whatever MacCheckerUtil.chkExistDefault
        // keeps or adds for cusship and cust is what the caller receives.
        msgs = MacCheckerUtil.chkExistDefault(msgs,cusship,"cusship");
        msgs = MacCheckerUtil.chkExistDefault(msgs,cust,"cust");
        return msgs;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkHpSetting(SeCurdParam seSaveParam) {
        // Takes the wider SeCurdParam type and passes quietly for any parameter that is not a
        // save.
        if(!(seSaveParam instanceof SeSaveParam)) {
            return null;
        }
        SqlEntity sqlEntity = ((SeSaveParam)seSaveParam).getSqlEntity();
        CheckMsg msg = null;
        SqlTable cushp = sqlEntity.getData("cushp");
        // Method "hp" validates the cushp installments. Any other method clears them instead.
        if(sqlEntity.getData("cusacc").getString(1, "method").equals("hp")) {

            double total_hprate = 0l;
            int total_count = 0;
            List<MsgLocator> locators = ListLib.newList();
            int hpSize = cushp.size();
            // The day-ordering rule applies only when hpSetting is "dayAfterInv".
            boolean checkAInvDay = sqlEntity.getData("cusacc").getString(1, "hpSetting").equals("dayAfterInv");
            // Within the loop, the i != hpSize guard keeps the i+1 lookup inside the table.
            for (int i=1;i<=hpSize;i++){
                //each installment's day after invoice must be less than the next one's
                if (checkAInvDay
                    && i!=hpSize
                    && cushp.getInteger(i,"aInvDay") >= cushp.getInteger(i+1,"aInvDay")){
                    // The first out-of-order pair returns at once and points at the earlier row.
                    // For example, days 30 and 30 flag row 1.
                    MsgLocator locator = new MsgLocator("cushp","aInvDay");
                    locator.setRow(i);
                    msg = new CheckMsg();
                    msg.setId(CoreError.INPUT_INVALID.getErrorId());
                    msg.setPass(false);
                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.aInvDayTooSmall"));
                    msg.getLocators().add(locator);
                    return msg;
                }
                double hpRate = cushp.getDouble(i, "hpRate");
                if(hpRate > 0) {
                    // Rounding to two decimals after each addition lets 33.33 + 33.33 + 33.34
                    // reach exactly 100.00, so the != 100 test below works.
                    total_hprate = MathLib.round(total_hprate + hpRate,2);
                    total_count++;
                } else {
                    // A zero or negative rate is neither summed nor counted. Its row is remembered
                    // for the count error.
                    MsgLocator locator = new MsgLocator("cushp", "hpRate");
                    locator.setRow(i);
                    locators.add(locator);
                }
            }
            // The total is tested before the count. For example, rates 50, 50, 0 with installNo 3
            // pass the total, then fail the count (2 ≠ 3) with a locator on row 3.
            if(total_hprate != 100) {
                msg = CheckMsgLib.createMsg(CoreError.HP_INVALID, CawGlobal.getMess("ce01_core.hpErrorMess2"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.hpErrorMess2"));

                return msg;
            }
            if(total_count != sqlEntity.getData("cusacc").getInteger(1, "installNo")) {
                msg = CheckMsgLib.createMsg(CoreError.HP_INSTALL_INVALID, CawGlobal.getMess("ce01_core.hpErrorMess3"));
                msg.getLocators().addAll(locators);
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.hpErrorMess3"));

                return msg;
            }
        } else {
            // For any method other than "hp", a non-empty cushp has deleteRow called, and
            // installNo is reset to 0 whether or not rows existed.
            if(cushp != null && cushp.size() > 0) {
                cushp.deleteRow();
            }
            sqlEntity.getData("cusacc").setValue(1,"installNo",0);
        }
        // Reached only when the hp checks passed or the method is not "hp". An expired customer
        // marks every cuschild row inactive.
        if(sqlEntity.getMainData().getBoolean(1, "expired")) {
            SqlTable cuschild = sqlEntity.getData("cuschild");
            for (int i = 1; i <= cuschild.size(); i++) {
                cuschild.setValue(i, "inactive", true);
            }

        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE,type = CheckType.SAVE,checkOrder = 80)
    public CheckMsg updateCusStatement(SeSaveParam param){
        SqlEntity entity = param.getSqlEntity();
        SqlTable cusacc = entity.getData("cusacc");
        // A periodNo below 2 is forced to 5 (0 or 1 becomes 5) before anything else. This happens
        // even when there is no cusstatement table.
        if(cusacc.getInteger(1, "periodNo") < 2) {
            cusacc.setInteger(1, "periodNo", 5);
        }

        SqlTable cusstatement =entity.getData("cusstatement");
        if(cusstatement == null){
            return null;
        }
        int ptOption = cusacc.getInteger(1,"ptOption");
        int periodNo = cusacc.getInteger(1,"periodNo");
        // When the row count already equals periodNo, the rows are recalculated in place.
        // Otherwise rows are added or removed until the count matches.
        if (cusstatement.size() ==periodNo){
            // With ptOption 1, every starting value becomes 0, and the last row (when there is
            // more than one) copies the previous ending. For example, endings 0, 30, 60 with
            // periodNo 3 become 0, 30, 30.
            if (ptOption==1){
                for (int rec=1;rec<=cusstatement.size();rec++){
                    cusstatement.setInteger(rec,"starting",0);
                    if (rec>1&&rec==periodNo){
                        cusstatement.setInteger(rec,"ending",cusstatement.getInteger(rec - 1, "ending"));
                    }
                }
            }else{
                // For any other ptOption, each starting value is the previous ending plus 1, but
                // stays 0 after an ending of 0. The last row takes the previous ending as both
                // starting and ending. For example, endings 0, 30, 60 give row 2 starting 0 and
                // row 3 starting 30, ending 30.
                for (int rec = 2;rec<=cusstatement.size();rec++){
                    int preEnding = cusstatement.getInteger(rec - 1, "ending");
                    cusstatement.setInteger(rec, "starting", preEnding == 0 ? 0 : preEnding + 1);
                    if (rec==periodNo){
                        cusstatement.setInteger(rec, "starting", preEnding);
                        cusstatement.setInteger(rec, "ending", preEnding);
                    }
                }
            }

        } else{
            // A partial table keeps its old last row. That row is no longer the final period, so
            // it is recomputed as an ordinary one before new rows are appended.
            if(cusstatement.size() > 1 && cusstatement.size() < periodNo) {
                resetCusstatement(ptOption, periodNo, cusstatement.size(), cusstatement);
            }
            // Each appended row after the first is derived from the row above it. Every appended
            // row gets its row number, padded to 6 characters, as itemNo. Row 1 gets only the
            // itemNo.
            while (cusstatement.size() < periodNo){
                int rec = cusstatement.addRow();
                if (rec>1){
                    resetCusstatement(ptOption, periodNo, rec, cusstatement);
                }
                cusstatement.setValue(rec, "itemNo", StringLib.padl(StringLib.tran(rec,0).trim(),6,' '));
            }
            // After each deleteRow call, the row at the new size is recomputed. Once the size
            // reaches periodNo, that row is treated as the final period.
            while (cusstatement.size()>periodNo){
                cusstatement.deleteRow();
                resetCusstatement(ptOption,periodNo,cusstatement.size(),cusstatement);
            }
        }
        return null;
    }

    /**
     * rec must be at least 2 because the previous row is read. For ptOption 2 from an ending of 0
     * with periodNo 4, the rows become: row 2 starting 0, ending 30; row 3 starting 31, ending 60;
     * row 4 starting 60, ending 60. Any other ptOption sets only ending, to the previous ending
     * plus 1, or a copy of it on the final row.
     */
    private void resetCusstatement(int ptOption, int periodNo, int rec, SqlTable cusStatement) {
        if (ptOption!=2){
            if (rec!=periodNo){
                cusStatement.setValue(rec,"ending",cusStatement.getInteger(rec-1,"ending")+1);
            }else{
                cusStatement.setValue(rec,"ending",cusStatement.getValue(rec-1,"ending"));
            }
        }else{
            if(rec!=periodNo){
                int preEnding = cusStatement.getInteger(rec - 1, "ending");
                cusStatement.setValue(rec, "starting", preEnding == 0 ? 0 : preEnding + 1);
                cusStatement.setValue(rec,"ending",preEnding+30);
            }else{
                cusStatement.setValue(rec,"starting",cusStatement.getInteger(rec-1,"ending"));
                cusStatement.setValue(rec,"ending",cusStatement.getInteger(rec-1,"ending"));
            }
        }
    }

    @EntityCheck(range = CheckRange.BEFORE,type = CheckType.SAVE,checkOrder = 90)
    public CheckMsg checkCusStatement(SeSaveParam param){
        // Runs only for imports, the reverse of checkIRevOfSaveData.
        if (!param.getJsonParam().getBooleanValue("import_check") &&
            !param.getJsonParam().getBooleanValue("import_save")){
            return null;
        }
        // A single message collects one locator per bad row and is returned only if at least one
        // locator was added.
        CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID,"");
        SqlEntity entity = param.getSqlEntity();
        SqlTable cusacc = entity.getData("cusacc");
        SqlTable cusstatement =entity.getData("cusstatement");
        if (cusstatement == null){
            return null;
        }
        int periodNo = cusacc.getInteger(1, "periodNo");
        for (int rec = 1; rec <= cusstatement.size(); rec++ ){
            // Row 1 must have an ending of 0 or less. The final period row must repeat the
            // previous ending, and every other row must strictly exceed it. For example, endings
            // 0, 30, 30 with periodNo 3 pass, while 0, 30, 20 flag row 3.
            if (rec==1 && cusstatement.getInteger(rec,"ending")>0){
                MsgLocator locator = new MsgLocator("cusstatement","ending");
                locator.setRow(rec);
                msg.getLocators().add(locator);
            }
            if(rec>1){
                int preEnding = cusstatement.getInteger(rec - 1, "ending");
                if (rec==periodNo && cusstatement.getInteger(rec,"ending")!=preEnding){
                    MsgLocator locator = new MsgLocator("cusstatement","ending");
                    locator.setRow(rec);
                    msg.getLocators().add(locator);
                }
                if(rec!=periodNo && cusstatement.getInteger(rec,"ending")<=preEnding){
                    MsgLocator locator = new MsgLocator("cusstatement","ending");
                    locator.setRow(rec);
                    msg.getLocators().add(locator);
                }
            }
        }
        if(msg.getLocators().size()>0){
            return msg;
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE,type = CheckType.SAVE,checkOrder = 100)
    public CheckMsg checkDeadLoop(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        // The result of GroupCoTreeUtil.checkDeadLoop for "cus", the main row and cuschild is
        // returned as is.
        return GroupCoTreeUtil.checkDeadLoop("cus", entity.getMainData(), entity.getData("cuschild"));
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101)
    public List<CheckMsg> checkValid(SeSaveParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        SqlEntity entity = param.getSqlEntity();
        SqlTable cus = entity.getMainData();
        // Applies only to a stored customer (id not 0) that is not itself a groupCo. It fails when
        // any active cuschild row lists this customer under a head other than its own groupCoId.
        if (cus.getLong(1, "id") != 0 && !cus.getBoolean(1, "groupCo")) {
            long id = cus.getLong(1, "id");
            long groupCoId = cus.getLong(1, "groupCoId");
            String sql = "select hId, childCoId from cuschild where childCoId = " + id + " and hId <> " + groupCoId + " and inactive = 0 ";
            SqlTable child = CawDs.getSqlResult(sql);
            if (child != null && child.size() > 0) {
                CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.existsActiveChildCo"));
                msgs.add(msg);
            }
        }
        return msgs;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkEmail(SeSaveParam seSaveParams) {
        // The message is built up front and returned only once a locator has been added to it.
        CheckMsg msg = CheckMsgLib.createMsg(CawError.EMAILFORMATERROR, null);
        SqlEntity entity = seSaveParams.getSqlEntity();
        String email = entity.getMainData().getString(1, "email");
        if(!StringLib.isEmpty(email)) {
            // The field holds semicolon-separated addresses. Blank pieces are ignored, and the
            // first address StringLib rejects ends the scan of that field.
            String[] emailAddrArray = email.split(";");
            for(String item : emailAddrArray) {
                email = item.trim();
                if(StringLib.isEmpty(email)) {
                    continue;
                }
                if(!StringLib.isValidEmailAddress(email)) {
                    msg.getLocators().add(new MsgLocator("cus", "email"));
                    break;
                }
            }
        }

        // A bad main-table address returns before cust and cusship are checked. Within each
        // contact table every row is scanned, with at most one locator per row.
        if(msg.getLocators().size() > 0) {
            return msg;
        }
        SqlTable cust = entity.getData("cust");
        if(cust!=null && cust.size()>0) {
            int rec = 1;
            String emails = null;
            for(rec = 1; rec<=cust.size() ;++rec) {
                emails = cust.getString(rec, "email");
                if(!StringLib.isEmpty(emails)) {
                    String[] emailAddrArray = emails.split(";");
                    for(String item : emailAddrArray) {
                        emails = item.trim();
                        if(StringLib.isEmpty(emails)) {
                            continue;
                        }
                        if(!StringLib.isValidEmailAddress(emails)) {
                            MsgLocator locator = new MsgLocator("cust", "email");
                            locator.setRow(rec);
                            msg.getLocators().add(locator);
                            break;
                        }
                    }
                }
            }
        }
        if(msg.getLocators().size() > 0) {
            return msg;
        }
        SqlTable cusship = entity.getData("cusship");
        if(cusship!=null && cusship.size()>0) {
            int rec = 1;
            String emails = null;
            for(rec = 1; rec<=cusship.size() ;rec++) {
                emails = cusship.getString(rec, "email");
                if(!StringLib.isEmpty(emails)) {
                    String[] emailAddrArray = emails.split(";");
                    for(String item : emailAddrArray) {
                        emails = item.trim();
                        if(StringLib.isEmpty(emails)) {
                            continue;
                        }
                        if(!StringLib.isValidEmailAddress(emails)) {
                            MsgLocator locator = new MsgLocator("cusship", "email");
                            locator.setRow(rec);
                            msg.getLocators().add(locator);
                            break;
                        }
                    }
                }
            }
        }
        if(msg.getLocators().size() > 0) {
            return msg;
        }
        return null;
    }

    @EntityCheck(range=CheckRange.AFTER, type=CheckType.SAVE,checkOrder = 300)
    public void upGroupCo(SeSaveParam seSaveParam) {
        SqlEntity entity = seSaveParam.getSqlEntity();
        SqlTable cus = entity.getMainData();
        // Runs after the save, so the customer's id is filled in. The stored procedure's result is
        // not used.
        String sql = "call up_group_cus(" + cus.getLong(1,"id") + ", " + cus.getLong(1, "groupCoId") + ")";
        CawDs.getSqlResult(sql);
        // Only the presence of the EXTDATE_RUN_CHECK key matters, not its value. When the key is
        // present, the tree update is skipped.
        if (!seSaveParam.getJsonParam().containsKey("EXTDATE_RUN_CHECK")) {
            GroupCoTreeUtil.runUpdateThreed("cus", cus.getLong(1, "beId"));
        }
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE,checkOrder = 101)
    public CheckMsg checkCordchatInfo(SeSaveParam param){
        SqlEntity entity = param.getSqlEntity();
        SqlTable cus = entity.getMainData();

        // An id of 0 marks a customer not yet stored.
        long cusId = cus.getLong(1, "id");
        if (cusId == 0L){
            param.getJsonParam().put("isNewCreated", true);
        }
        else{
            // Runs before the save, so this snapshot holds the contact rows as stored before the
            // change. sendCordchatInvite compares against it after the save.
            SqlTable cust = CawDs.getResult("select * from cust where ce01Module='cus' and hId = " + cusId);
            if (cust != null && cust.size() > 0) {
                param.getJsonParam().put("cordchat_cust", cust);
            }
        }
        return null;
    }

    /**
     * A new customer invites every contact. For an existing customer, rows that were not stored
     * before the save are new and get an invite (the save has given them their ids). Stored
     * contacts whose id is no longer in the table are kicked off.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg sendCordchatInvite(SeSaveParam param){
        SqlEntity entity = param.getSqlEntity();

        // The config stays empty when the global option table is missing or has no rows.
        String cordchatCusConfig = "";
        SqlTable globalOption = MacUtil.getGlobalOption();
        if (globalOption != null && globalOption.size() > 0) {
            cordchatCusConfig = globalOption.getValueStr(1, "cordchatCusConfig");
        }

        SqlTable cust = entity.getData("cust");
        if(param.getJsonParam().getBooleanValue("isNewCreated")){
            // Iterating a SqlTable yields row numbers. Each row is copied into a one-row table, so
            // the chat library sees a single contact.
            for(int rec : cust){
                SqlTable tempCust = SqlTableLib.copyRow(rec,cust);
                SqlEntity tempEntity = getTempEntity(entity, tempCust);
                CE01CordchatLib.handleSendInvite(tempEntity, cordchatCusConfig);
            }
        }
        else{
            // ids gathers contacts that were stored before and are still present. Every stored
            // contact missing from ids is kicked off. For example, stored 11 and 12 with current
            // rows 12 and a new 13 invite 13 and kick off 11.
            List<Long> ids = new ArrayList<>();
            List<Long> storedIds = new ArrayList<>();
            SqlTable stored = (SqlTable) param.getJsonParam().get("cordchat_cust");
            for (int rec = 1; stored != null && rec <= stored.size(); rec++) {
                storedIds.add(stored.getLong(rec, "id"));
            }
            for(int rec : cust){
                if(!storedIds.contains(cust.getLong(rec, "id"))){
                    SqlTable tempCust = SqlTableLib.copyRow(rec,cust);
                    SqlEntity tempEntity = getTempEntity(entity, tempCust);
                    CE01CordchatLib.handleSendInvite(tempEntity, cordchatCusConfig);
                }
                else{
                    ids.add(cust.getLong(rec, "id"));
                }
            }

            if(param.getJsonParam().containsKey("cordchat_cust")){
                SqlTable tempt = (SqlTable) param.getJsonParam().get("cordchat_cust");
                for(int rec : tempt){
                    long cusId = tempt.getLong(rec, "id");
                    if(!ids.contains(cusId)){
                        SqlTable tempCust = SqlTableLib.copyRow(rec,tempt);
                        SqlEntity tempEntity = getTempEntity(entity, tempCust);
                        CE01CordchatLib.handleKickOff(tempEntity, cordchatCusConfig);
                    }
                }
            }
        }

        return null;
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE)
    public CheckMsg kickCordchatOff(SeDeleteParam param){
        // The entity comes from the "sqlEntity" JSON parameter. Every cust row in it is kicked
        // off.
        SqlEntity entity = (SqlEntity) param.getJsonParam().get("sqlEntity");
        String cordchatCusConfig = "";
        SqlTable globalOption = MacUtil.getGlobalOption();
        if (globalOption != null && globalOption.size() > 0) {
            cordchatCusConfig = globalOption.getValueStr(1, "cordchatCusConfig");
        }
        SqlTable cust = entity.getData("cust");
        for(int rec : cust){
            SqlTable tempCust = SqlTableLib.copyRow(rec,cust);
            SqlEntity tempEntity = getTempEntity(entity, tempCust);
            CE01CordchatLib.handleKickOff(tempEntity, cordchatCusConfig);
        }
        return null;
    }

    /**
     * Passes the caller's main data and table name along with a fresh map that holds only the
     * given "cust" table.
     */
    private SqlEntity getTempEntity(SqlEntity entity, SqlTable cust){
        SqlEntity calcEntity = new SqlEntity();
        calcEntity.setMainData(entity.getMainData());
        calcEntity.setMainTableName(entity.getMainTableName());
        Map<String, SqlTable> subDatas = new HashMap<>();
        subDatas.put("cust", cust);
        calcEntity.setSubDatas(subDatas);

        return calcEntity;
    }
}
