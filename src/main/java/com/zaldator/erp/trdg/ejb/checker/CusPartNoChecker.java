/*
 * Save checks for a customer reference record whose main row carries a cusId and a code. One check
 * fails the save when the code differs from the referenced customer's code, but only if the
 * request's JSON parameters contain EXTDATE_RUN_CHECK. Another overwrites the code with the
 * customer's code. A third rejects an empty cusreft detail table through a shared helper.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.message.CoreError;

import java.util.List;

public class CusPartNoChecker {

    /*********************************************************************************************
     * Validate the value
     ********************************************************************************************/
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true)
    public CheckMsg chkCodeDiff(SeSaveParam param) {
        // Without this key the comparison is skipped entirely, and the code is simply replaced by
        // validateValue.
        if (!param.getJsonParam().containsKey("EXTDATE_RUN_CHECK")) {
            return null;
        }

        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();

        // A cusId with no customer row gives an empty result, and the check passes.
        SqlTable cus = CawDs.getSqlResult("select code from cus where id = " + mainData.getLong(1, "cusId"));
        if (cus != null && cus.size() > 0) {
            if (!mainData.getValueStr(1, "code").equals(cus.getValueStr(1, "code"))) {
                CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "ce01_trdg.cusrefCodeDiff");
                msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.cusrefCodeDiff"));
                // Both locators point into maincusref, so the message marks the code and customer
                // fields together.
                msg.getLocators().add(new MsgLocator("maincusref", "code"));
                msg.getLocators().add(new MsgLocator("maincusref", "cusId"));
                return msg;
            }
        }
        return null;
    }

    /**
     * Copies the customer's code into the main row, so the saved code follows cusId. Nothing is
     * added to the list, so this check never reports a failure.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public List<CheckMsg> validateValue(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();

        SqlTable cus = CawDs.getSqlResult("select code from cus where id = " + mainData.getLong(1, "cusId"));
        if (cus != null && cus.size() > 0) {
            mainData.setValue(1, "code", cus.getString(1, "code"));
        }

        List<CheckMsg> msgs = ListLib.newList();

        return msgs;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true)
    public CheckMsg checkEmptyTable(SeSaveParam param) {
        CheckMsg msg = null;
        msg = MacCheckerUtil.checkEmptyTable(param.getSqlEntity().getData("cusreft"), "cusreft");
        return msg;
    }
}
