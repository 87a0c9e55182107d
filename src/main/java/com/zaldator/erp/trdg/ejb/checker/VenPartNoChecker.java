/*
 * Runs before-save checks on a vendor part-number record, whose main table is mainvenref and
 * detail table is venreft. When the JSON params hold EXTDATE_RUN_CHECK, the record's code must
 * match the code of the vendor given by venId. Separately, the record's code is overwritten with
 * that vendor's code. The record must also contain venreft rows.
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

public class VenPartNoChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
    public CheckMsg chkCodeDiff(SeSaveParam param) {
        // Only the key's presence matters; its value is not read.
        if (!param.getJsonParam().containsKey("EXTDATE_RUN_CHECK")) {
            return null;
        }
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        // Reads the vendor's code by venId; when no vendor is found the check passes.
        SqlTable ven = CawDs.getSqlResult("select code from ven where id = " + mainData.getLong(1, "venId"));

        if (ven != null && ven.size() > 0) {
            if (!mainData.getValueStr(1, "code").equals(ven.getValueStr(1, "code"))) {
                CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "ce01_trdg.venrefCodeDiff");
                msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.venrefCodeDiff"));
                // Locators on both code and venId let the screen mark either field as the one to
                // correct.
                msg.getLocators().add(new MsgLocator("mainvenref", "code"));
                msg.getLocators().add(new MsgLocator("mainvenref", "venId"));
                return msg;
            }
        }

        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> validateValue(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        // Same vendor lookup as chkCodeDiff; when no vendor is found the code is left as entered.
        SqlTable ven = CawDs.getSqlResult("select code from ven where id = " + mainData.getLong(1, "venId"));
        if (ven != null && ven.size() > 0) {
            // Copies the vendor's code into the record being saved, so the stored code follows the
            // vendor; the method never reports a message and returns an empty list.
            mainData.setValue(1, "code", ven.getString(1, "code"));
        }
        return ListLib.newList();
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
    public CheckMsg checkEmptyTable(SeSaveParam param) {
        CheckMsg msg = null;
        // Delegates to MacCheckerUtil with the venreft table and its name; the message it returns,
        // or null, is passed on unchanged.
        msg = MacCheckerUtil.checkEmptyTable(param.getSqlEntity().getData("venreft"), "venreft");

        return msg;
    }

}
