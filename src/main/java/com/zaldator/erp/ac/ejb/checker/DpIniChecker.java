/*
 * Runs before-save checks on a single-row record held in row 1 of the entity's main table. One
 * method fills domAmt from amt and rate. The others return validation messages for several rules:
 * a date rule that applies when FinanceUtil.checkPostingModule holds, a positive rate,
 * non-negative amounts, an optional orderId that must match a mainpo row when the ce01_trdg app is
 * present, and a balance rule linking iniAmt, alAmt and amt. A null return or an empty list means
 * the record passed that check.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;
import java.util.List;

public class DpIniChecker {
    /**
     * Derives domAmt as amt times rate, rounded to the amount decimals of the business entity; amt
     * 100, rate 7.8 and 2 decimals give 780.0. It writes into mainData and returns null, so it
     * never blocks the save.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 10)
    public CheckMsg calNetArAmt(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1, "beId"));
        double rate = mainData.getDouble(1, "rate");
        mainData.setValue(1, "domAmt"
                , MathLib.round(mainData.getDouble(1, "amt") * rate, amtDecimal));
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> validateValue(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        String mainTable = entity.getMainTableName();
        List<CheckMsg> msgs = ListLib.newList();

        long beId = mainData.getLong(1, "beId");
        if(FinanceUtil.checkPostingModule(beId, entity.getModuleType())) {
            Date tDate = (Date)mainData.getValue(1, "tDate"),
                    iniDate = (Date)mainData.getValue(1, "iniDate");
            // When the date rule applies, an iniDate earlier than tDate returns at once with this
            // single message, so the rate and amount checks below are skipped.
            if(iniDate.before(tDate)) {
                CheckMsg iniDateError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                iniDateError.setInfo_desc(CawGlobal.getMess("ce01_ac.iniDateInvalid3"));
                iniDateError.getLocators().add(new MsgLocator(mainTable, "iniDate"));
                msgs.add(iniDateError);
                return msgs;
            }
        }

        // Zero and negative rates are both rejected; this message carries only a locator for rate
        // and no description.
        if(mainData.getDouble(1, "rate") <= 0) {
            CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            validError.getLocators().add(new MsgLocator(mainTable, "rate"));
            msgs.add(validError);
        }

        // One shared message collects a locator for each negative field among amt, iniAmt and
        // alAmt, and it is added only if at least one locator was attached.
        CheckMsg negativeError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
        negativeError.setInfo_desc(CawGlobal.getMess("ce01_core.negaAmt"));
        if(mainData.getDouble(1, "amt") < 0) {
            negativeError.getLocators().add(new MsgLocator(mainTable, "amt"));
        }

        if(mainData.getDouble(1, "iniAmt") < 0) {
            negativeError.getLocators().add(new MsgLocator(mainTable, "iniAmt"));
        }
        if(mainData.getDouble(1, "alAmt") < 0) {
            negativeError.getLocators().add(new MsgLocator(mainTable, "alAmt"));
        }

        if(negativeError.getLocators().size() > 0) msgs.add(negativeError);

        return msgs;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> checkReference(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        String mainTable = entity.getMainTableName();
        List<CheckMsg> msgs = ListLib.newList();

        // Created up front but added to the result only when a locator was attached, so an
        // unmatched reference yields exactly one message.
        CheckMsg validError = CheckMsgLib.createMsg(CoreError.SAVEFKERROR, "module.required");
        if (AppManager.getApp("ce01_trdg") != null) {
            Long orderId = mainData.getLong(1, "orderId");
            // An orderId of 0 means no order is linked and skips the lookup; any other value must
            // be the id of an existing mainpo row.
            if(orderId != 0) {
                StringBuffer sb = new StringBuffer();
                sb.append("select id from ").append("mainpo").append(" as a");
                sb.append(" where a.id = ").append(orderId);

                SqlTable data = CawDs.getSqlResult(sb.toString());
                if(data == null || data.size() == 0) {
                    validError.getLocators().add(new MsgLocator(mainTable, "orderId"));
                }
            }
        }

        if(validError.getLocators().size() > 0) msgs.add(validError);

        return msgs;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 20)
    public CheckMsg checkBalance(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1, "beId"));
        double amt= mainData.getDouble(1, "amt");
        double appliedAmt = mainData.getDouble(1, "alAmt");
        double iniAmt = mainData.getDouble(1, "iniAmt");
        // Rejects only a positive remainder after rounding. With iniAmt 500 and alAmt 200, amt 250
        // leaves 50 and fails, while amt 300 (0) or 350 (-50) passes. When both alAmt and iniAmt
        // are 0 the check is skipped, whatever amt is.
        if ((appliedAmt != 0 || iniAmt != 0) && MathLib.round(iniAmt - appliedAmt - amt
                , amtDecimal) > 0) {
            CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID
                    , CawGlobal.getMess("ce01_core.incorrectBalance"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.incorrectBalance"));
            return msg;
        }
        return null;
    }
}
