/*
 * Checks the footer rows of extgpt against the header before a save. The header's tDate is
 * required first. Each footer row's tDate is then filled from the header when empty, or otherwise
 * must equal it, and each footer rate must be positive. Problems are reported as at most one
 * message per kind, not one per row.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;

import java.util.Date;
import java.util.List;

public class ExtAccountBalChecker {

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public List<CheckMsg> checkFooterDate(SeSaveParam param) {
        List<CheckMsg> msgs = ListLib.newList();

        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable extgpt = entity.getData("extgpt");

        Date headerDate = (Date)mainData.getValue(1, "tDate");
        // A missing header date returns at once, because footer dates are filled from it and
        // compared with it.
        if(StringLib.isEmpty(mainData.getValueStr(1, "tDate"))
                || DateLib.isEmptyDate(headerDate)) {
            CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID
                    , CawGlobal.getMess("ce01_ac.invalidHeaderDate"));
            validError.setInfo_desc(CawGlobal.getMess("ce01_ac.invalidHeaderDate"));
            msgs.add(validError);
            return msgs;
        }

        if(extgpt != null && extgpt.size() > 0) {
            boolean invalidDate = false;
            boolean invalidRate = false;
            for (int i = 1; i <= extgpt.size(); i++) {
                if (StringLib.isEmpty(extgpt.getValueStr(i, "tDate"))
                        || DateLib.isEmptyDate((Date) extgpt.getValue(i, "tDate"))) {
                    // Empty footer dates are written back with the header date, so this check
                    // changes the saved data as well as validating it.
                    extgpt.setValue(i, "tDate", headerDate);
                } else if (((Date) extgpt.getValue(i, "tDate")).compareTo(headerDate) != 0) {
                    invalidDate = true;
                }

                if (extgpt.getDouble(i, "rate") <= 0) {
                    invalidRate = true;
                }
            }

            // The flags only record that some row failed; the message does not say which rows.
            if (invalidDate) {
                CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID
                        , CawGlobal.getMess("ce01_ac.invalidFooterDate"));
                validError.setInfo_desc(CawGlobal.getMess("ce01_ac.invalidFooterDate"));
                msgs.add(validError);
            }
            if (invalidRate) {
                CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID
                        , CawGlobal.getMess("ce01_ac.invalidFooterRate"));
                validError.setInfo_desc(CawGlobal.getMess("ce01_ac.invalidFooterRate"));
                msgs.add(validError);
            }
        }
        return msgs;
    }
}
