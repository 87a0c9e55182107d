/*
 * Fills in and checks the header row of an AR entity before it is saved, working only on row 1 of
 * the main table. calNetArAmt writes domAmt from amt and rate, while validateValue and
 * checkBalance return messages without changing data. validateValue sets no checkOrder; the other
 * two carry 10 and 20. The class keeps no state.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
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

public class ArIniChecker {

    /* Calculate Domestic AR Amount */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 10)
    public CheckMsg calNetArAmt(SeSaveParam param) {
        // Sets domAmt to amt converted at the header rate and rounded to the beId's amount
        // decimals, e.g. amt 12.345 at rate 7.8 gives 96.291, stored as 96.29 with 2 decimals. The
        // method always returns null.
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();

        int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1, "beId"));
        double rate = mainData.getDouble(1, "rate");

        mainData.setValue(1, "domAmt", MathLib.round(mainData.getDouble(1, "amt") * rate, amtDecimal));

        return null;
    }

    /* Invalid Input Error in Header */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> validateValue(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        String mainTable = entity.getMainTableName();
        List<CheckMsg> msgs = ListLib.newList();
        long beId = mainData.getLong(1, "beId");
        // When FinanceUtil.checkPostingModule is true for this beId and module type, an iniDate
        // earlier than tDate is reported on the iniDate field. The method then returns at once and
        // skips the remaining rules.
        if (FinanceUtil.checkPostingModule(beId, entity.getModuleType())) {
            Date tDate = (Date) mainData.getValue(1, "tDate");
            Date iniDate = (Date) mainData.getValue(1, "iniDate");
            if (iniDate.before(tDate)) {
                CheckMsg iniDateError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                iniDateError.setInfo_desc(CawGlobal.getMess("ce01_ac.iniDateInvalid1"));
                iniDateError.getLocators().add(new MsgLocator(mainTable, "iniDate"));
                msgs.add(iniDateError);
                return msgs;
            }
        }
        // The remaining rules share one message that gathers a locator for each bad field. The
        // rate must be above 0, eDiscRate must lie within 0 to 100 inclusive, and cpDate must not
        // be before tDate. For example, rate 0 with eDiscRate 120 yields one message pointing at
        // both fields; with no locators, nothing is added.
        CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
        validError.setInfo_desc(CawGlobal.getMess("ce01_core.invalid_input"));
        if (mainData.getDouble(1, "rate") <= 0) {
            validError.getLocators().add(new MsgLocator(mainTable, "rate"));
        }
        if (mainData.getDouble(1, "eDiscRate") < 0
                || mainData.getDouble(1, "eDiscRate") > 100) {
            validError.getLocators().add(new MsgLocator(mainTable, "eDiscRate"));
        }
        if (((Date) mainData.getValue(1, "cpDate"))
                .compareTo((Date) mainData.getValue(1, "tDate")) < 0) {
            validError.getLocators().add(new MsgLocator(mainTable, "cpDate"));
        }
        if (validError.getLocators().size() > 0) {
            msgs.add(validError);
        }
        return msgs;
    }

    /* Balance Error in Header */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 20)
    public CheckMsg checkBalance(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();

        double amt = mainData.getDouble(1, "amt");
        double appliedAmt = mainData.getDouble(1, "alAmt");
        double iniAmt = mainData.getDouble(1, "iniAmt");

        // Passes when both alAmt and iniAmt are zero, or when iniAmt minus alAmt equals amt after
        // both sides are rounded to 4 decimals. For example, iniAmt 500 and alAmt 200 match amt
        // 300 but not 250.
        if ((appliedAmt == 0 && iniAmt == 0)
                || MathLib.round(iniAmt - appliedAmt, 4) == MathLib.round(amt, 4)) return null;

        CheckMsg msg =
                CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal.getMess("ce01_core.incorrectBalance"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.incorrectBalance"));
        return msg;
    }
}
