/*
 * Checks records that carry fromSoId and fromSiId links. The delete check takes only the entity id
 * from the request, so it loads the stored record through the entity EAO to read those links. A
 * record linked by fromSoId may be deleted only if the delete request's JSON parameters hold
 * isFromSo set to true, and one linked only by fromSiId only if they hold isFromSi set to true.
 * Otherwise the delete is refused with a message.
 */
package com.zaldator.erp.trdgac.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.logging.CawLog;

import java.util.List;

public class RecRegExtensionChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
    public List<CheckMsg> saveGenReceipt(SeSaveParam param) {
        // An empty returned list means the save has no errors from this check.
        List<CheckMsg> msgs = ListLib.newList();

        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();

        if (mainData.getLong(1, "fromSoId") != 0 || mainData.getLong(1, "fromSiId") != 0) {
        }
        return msgs;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 10)
    public CheckMsg deleteGenReceipt(SeDeleteParam param) {
        CheckMsg msg = null;
        String moduleName = param.getModule();
        SqlEntity entity = null;
        // Without the EAO the record cannot be read, so the error is logged and null lets the
        // delete go on.
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        if (curdEao == null) {
            CawLog.error("SqlEntityEAOLocal is null");
            return null;
        }
        // The read uses the module named in the delete request and the id being deleted.
        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(param.getEntityId());
        entity = curdEao.loadEntity(readParam);
        // If no stored record is found there are no links to check, so the delete is not blocked.
        if (entity == null) {
            return msg;
        }

        SqlTable mainData = entity.getMainData();
        long fromSoId = mainData.getLong(1, "fromSoId");
        long fromSiId = mainData.getLong(1, "fromSiId");
        long beId = mainData.getLong(1, "beId");
        long entityId = mainData.getLong(1, "id");

        JSONObject deleteParamJSON = param.getJsonParam();

        // fromSoId is checked first: when both links are set, only isFromSo decides.
        if (fromSoId != 0) {
            // A missing key or a false value refuses the delete. For example, with fromSoId 12,
            // the parameters {"isFromSo":true} give null, while {} gives the error.
            if (!deleteParamJSON.containsKey("isFromSo") || !(Boolean) deleteParamJSON.get("isFromSo")) {
                // The same localized text is used for both the message and its info description.
                CheckMsg errorMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_stockaddin.cannotDeleteFromSo"));
                errorMsg.setInfo_desc(CawGlobal.getMess("ce01_stockaddin.cannotDeleteFromSo"));
                msg = errorMsg;
            }
        } else if (fromSiId != 0) {
            if (!deleteParamJSON.containsKey("isFromSi") || !(Boolean) deleteParamJSON.get("isFromSi")) {
                CheckMsg errorMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_stockaddin.cannotDeleteFromSi"));
                errorMsg.setInfo_desc(CawGlobal.getMess("ce01_stockaddin.cannotDeleteFromSi"));
                msg = errorMsg;
            }
        }
        // Null is returned when neither link is set or when the matching flag is true.
        return msg;
    }

}
