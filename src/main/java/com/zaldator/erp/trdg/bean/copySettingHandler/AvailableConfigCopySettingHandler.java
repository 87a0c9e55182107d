/*
 * Replaces the availability tables being copied to another BE with cached availability type,
 * quantity type and source rows, then removes formula rows that use a non-standard quantity type
 * whose beList names the target BE. If any rows are removed it returns a warning that lists those
 * type codes; otherwise it returns null. The refill has to come before the filtering, because the
 * filter reads the refilled qtyType table.
 */
package com.zaldator.erp.trdg.bean.copySettingHandler;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.copySettingHandler.CopySettingHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvailableConfigCopySettingHandler implements CopySettingHandler {

    @Override
    public CheckMsg beforeCopy(String moduleName, Long fromBeId, Long toBeId, SqlEntity entity) {
        SqlTable availType = entity.getData("availtype");
        SqlTable qtyType = entity.getData("qtytype");
        SqlTable availSource = entity.getData("availsourceconf");
        // All three cache entries are read under key 0L rather than per BE, so the rows loaded do
        // not depend on fromBeId.
        SqlTable cacheAvailType = (SqlTable) CawCache.getObject("erp_availType", 0L);
        SqlTable cacheQtyType = (SqlTable) CawCache.getObject("erp_qtyType", 0L);
        SqlTable cacheAvailSource = (SqlTable) CawCache.getObject("erp_availSource", 0L);
        // Clearing first means a missing or empty cache entry leaves that table empty instead of
        // keeping the source BE's rows.
        availType.clear();
        qtyType.clear();
        availSource.clear();
        if(cacheAvailType != null && cacheAvailType.size() > 0) {
            SqlTableLib.append(availType, cacheAvailType);
        }
        if(cacheQtyType != null && cacheQtyType.size() > 0) {
            SqlTableLib.append(qtyType, cacheQtyType);
        }
        if(cacheAvailSource != null && cacheAvailSource.size() > 0) {
            SqlTableLib.append(availSource, cacheAvailSource);
        }

        // Drop formula rows that reference non-standard qty types listed for the target BE
        String excludeQtyTypeCode = "";
        // Maps each quantity type id to its code, so removed formula rows can be reported by code.
        Map<Long, String> excludeQtyTypes = new HashMap<>();
        for (int i = 1; i <= qtyType.size(); i++) {
            if (!qtyType.getBoolean(i, "isStandard")) {
                String beListStr = qtyType.getValueStr(i, "beList");
                // The match is exact text. For toBeId 12, a beList of "5,12" matches, but "5, 12"
                // does not, because the split keeps the space.
                List<String> beList = Arrays.asList(beListStr.split(","));
                for(String be: beList) {
                    if(be.equals(toBeId + "")) {
                        excludeQtyTypes.put(qtyType.getLong(i, "id"), qtyType.getValueStr(i, "code"));
                    }
                }
            }
        }
        SqlTable availformulaconf = entity.getData("availformulaconf");
        // Walks backwards so that deleting row i does not shift rows that are still to be checked.
        for(int i = availformulaconf.size(); i>=1; i--) {
            long qtyTypeId = availformulaconf.getLong(i, "qtyTypeId");
            if(excludeQtyTypes.containsKey(qtyTypeId)) {
                availformulaconf.deleteRow(i);
                // Codes are joined with ", ". Because rows are visited from last to first, a type
                // used by two rows is listed twice.
                excludeQtyTypeCode += (excludeQtyTypeCode.isEmpty() ? "" : ", ") + excludeQtyTypes.get(qtyTypeId);
            }
        }
        if(!excludeQtyTypeCode.isEmpty()) {
            CheckMsg msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM);
            msg.setType(MsgType.Warning);
            String info = CawGlobal.getMess("ce01_trdg.qtyTypesNotCopy").replace("%qtyTypes%", excludeQtyTypeCode);
            msg.setInfo(info);
            msg.setInfo_desc(info);
            return msg;
        }
        return null;
    }
}
