/*
 * Runs before-save checks on a single-row record kept in row 1 of the entity's main table.
 * calNetArAmt fills domAmt from amt and rate. The other methods return messages for several rules:
 * a date rule under FinanceUtil.checkPostingModule, a positive rate, non-negative amounts, an
 * optional sorId that must exist in mainso when the ce01_trdg app is present, an exact balance
 * between iniAmt, alAmt and amt, and, on request, a customer match against a source transaction. A
 * null return or an empty list means the record passed that check.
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
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;
import java.util.List;

public class DrIniChecker {
    /**
     * Writes domAmt as amt times rate, rounded to the amount decimals of beId; amt 250, rate 0.5
     * and 2 decimals give 125.0. It returns null, so it only changes the data and never rejects
     * the save.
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
            // When the date rule applies, an iniDate earlier than tDate returns immediately with
            // only this message, so the rate and amount checks are not reached.
            if(iniDate.before(tDate)) {
                CheckMsg iniDateError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                iniDateError.setInfo_desc(CawGlobal.getMess("ce01_ac.iniDateInvalid2"));
                iniDateError.getLocators().add(new MsgLocator(mainTable, "iniDate"));
                msgs.add(iniDateError);
                return msgs;
            }
        }

        if(mainData.getDouble(1, "rate") <= 0) {
            CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            validError.getLocators().add(new MsgLocator(mainTable, "rate"));
            msgs.add(validError);
        }

        // A single message gathers one locator per negative field among amt, iniAmt and alAmt, and
        // is added only when at least one locator exists.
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

        // Built before the lookup and added only if a locator ends up attached, so the result
        // holds at most one reference message.
        CheckMsg validError = CheckMsgLib.createMsg(CoreError.SAVEFKERROR, "module.required");
        if (AppManager.getApp("ce01_trdg") != null) {
            Long sorId = mainData.getLong(1, "sorId");
            // A sorId of 0 means no sales order is linked and skips the query; any other value
            // must match an id in mainso.
            if(sorId != 0) {
                StringBuffer sb = new StringBuffer();
                sb.append("select id from ").append("mainso").append(" as a");
                sb.append(" where a.id = ").append(sorId);

                SqlTable data = CawDs.getSqlResult(sb.toString());
                if(data == null || data.size() == 0) {
                    validError.getLocators().add(new MsgLocator(mainTable, "sorId"));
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
        // Requires the rounded remainder to be exactly zero whenever alAmt or iniAmt is nonzero.
        // With iniAmt 500 and alAmt 200, amt must be 300, so 250 (remainder 50) and 350 (remainder
        // -50) both fail. With both at 0, amt is not checked.
        if ((appliedAmt != 0 || iniAmt != 0)
                && MathLib.round(iniAmt - appliedAmt - amt, amtDecimal) != 0) {
            CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID
                    , CawGlobal.getMess("ce01_core.incorrectBalance"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.incorrectBalance"));
            return msg;
        }
        return null;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 30)
    public CheckMsg chkUnMatchAIId(SeSaveParam param) {
        // Runs only when the save request's JSON parameters contain EXTDATE_RUN_CHECK; otherwise
        // no query or comparison is done.
        if(!param.getJsonParam().containsKey("EXTDATE_RUN_CHECK")) return null;

        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        String tranType = mainData.getString(1, "sTranType");
        long tranId = mainData.getLong(1, "sTranId");
        String AIType = mainData.getString(1, "AIType");
        // Only records whose AIType is cus are compared; any other type returns null.
        if(!"cus".equals(AIType)) return null;

        // sTranType names a module and sTranId a row in that module's main table; an empty type or
        // an id of 0 means there is no source transaction to compare.
        if (!tranType.isEmpty() && tranId != 0) {
            Module module = CawGlobal.getModule(tranType);
            if (module != null && !StringLib.isEmpty(module.getMainTable())) {
                SqlTable sourceData = CawDs.getSqlResult("select * from " + module.getMainTable()
                        + " where id = " + tranId + ";");
                // The mismatch is reported only if the source row exists, has a cusId column and
                // its cusId differs from this record's AIId.
                if (sourceData != null && sourceData.size() > 0 && sourceData.isFieldExist("cusId") &&
                        mainData.getLong(1, "AIId") != sourceData.getLong(1, "cusId")) {
                    // Fills the errFieldNotSame template: %chkfield gets the text for the AIType,
                    // %type this record's label and code, and %reftype the module's label and the
                    // source row's code.
                    String error = CawGlobal.getMess("ce01_core.errFieldNotSame").replace("%chkfield", CawGlobal.getMess("ce01_core." + AIType)).replace("%type", "[" + CawGlobal.getMess
                            ("ce01_ac.drIni") + "] (" + mainData.getString(1, "code") +
                            ")").replace("%reftype", "[" + CawGlobal.getMess(module.getMess()) + "] (" + sourceData.getString(1, "code") + ")");
                    CheckMsg errorMsg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, error);
                    errorMsg.setInfo_desc(error);

                    // The locator points at sTranId of the maindrini row that has this record's
                    // id.
                    MsgLocator locator = new MsgLocator("maindrini", "sTranId");
                    locator.setId(mainData.getLong(1, "id"));
                    errorMsg.getLocators().add(locator);
                    return errorMsg;
                }
            }
        }
        return null;
    }
}
