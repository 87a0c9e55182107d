/*
 * Blocks a save that turns a location type's calcCost on or off while any allstock row sits in a
 * location of that type.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;

public class LocTypeChecker {

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 210)
    public CheckMsg checkCost(SeSaveParam param) {
        CheckMsg msg = null;
        Long id = param.getSqlEntity().getMainData().getLong(1, "id");
        // Records with id 0 skip the check, because there is no stored row to compare against.
        if (id != 0) {

            // Reads the stored row so the incoming calcCost can be compared with the saved value;
            // if the value is unchanged, no further query runs.
            SqlTable v_mainData = MacCheckerUtil.excuteQuery("loctype", "id = " + id);

            if (v_mainData.getBoolean(1, "calcCost") != param.getSqlEntity().getMainData().getBoolean(1, "calcCost")) {
                // Counts the allstock rows whose location carries this type. A count above zero
                // rejects the save, while a missing or empty result lets it pass.
                String sql = "select count(1) as ctn from allstock a, loc b " +
                                     " where a.locId = b.id and b.locTypeId =" + id;
                SqlTable chkTable = CawDs.getSqlResult(sql);
                if(chkTable != null && chkTable.size()>0 && ConvertLib.toDouble(chkTable.getValue(1,"ctn")) > 0) {
                    msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal.getMess("ce01_core.locInLoctypeUsed"));
                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.locInLoctypeUsed"));
                }
            }

        }
        return msg;
    }

}
