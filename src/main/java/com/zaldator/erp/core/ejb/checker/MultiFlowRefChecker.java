/*
 * Rejects saving a multi-flow reference that is not expired when another unexpired reference in
 * coremoltiflowref has the same srcBeId, tarBeId and refModule.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;

public class MultiFlowRefChecker {

    /**
     * Expired references skip the check. The id != clause keeps a record from matching itself, and
     * a new record with id 0 is compared against all stored rows.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = -100)
    public CheckMsg resetCode(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();

        if (!mainData.getBoolean(1, "expired")) {
            StringBuffer buf = new StringBuffer();
            buf.append("select code from coremoltiflowref ");
            buf.append("where id != " + mainData.getLong(1, "id"));
            buf.append(" and srcBeId = " + mainData.getLong(1, "srcBeId"));
            buf.append(" and tarBeId = " + mainData.getLong(1, "tarBeId"));
            // Single quotes in refModule are doubled before being embedded in the SQL.
            buf.append(" and refModule = '" + mainData.getValueStr(1, "refModule").replace("'", "''") + "'");

            buf.append(" and expired = 0");
            SqlTable dupTable = CawDs.getResult(buf.toString());
            if (dupTable != null && dupTable.size() > 0) {
                // Only the first duplicate's code is reported, appended to the localized message
                // text.
                String mess = CawGlobal.getMess("ce01_core.dupMultiFlowRef") + " : " + dupTable.getString(1, "code");
                CheckMsg msg = CheckMsgLib.createMsg(CawError.DUP_CODE, mess);
                msg.setInfo_desc(mess);
                return msg;
            }
        }

        return null;
    }

}
