/*
 * Two save hooks for mobile app records. Before the save, the template rows are scanned and the
 * first row with a non-zero tranBeId but a zero templateId stops the save with a required-field
 * message located at that row. After the save, the main table is cached under its code and a
 * cluster event carrying the record id is raised.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;

public class MobileAppChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDuplicated(SeSaveParam param){
        SqlEntity sqlEntity = param.getSqlEntity();
        SqlTable template = sqlEntity.getData("coremobiletemplate");
        // Rows are 1-based, so the loop runs up to size inclusive. An empty template table yields
        // no message.
        for (int i = 1; i <= template.size(); i++) {
            if(template.getLong(i,"tranBeId") != 0L){
                if(template.getLong(i,"templateId") == 0L){
                    // The required-field text has its %s replaced by the default-template label,
                    // so the message names the missing field.
                    String mess = CawGlobal.getMess("core.requiredEmpty").replace("%s", CawGlobal.getMess("ce01_core.defaultTemplate"));
                    CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, mess);
                    msg.setInfo_desc(mess);
                    msg.addLocators(new MsgLocator("coremobiletemplate", "templateId", i));
                    return msg;
                }
            }
        }
        return null;
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg checkCache(SeSaveParam param){
        SqlEntity sqlEntity = param.getSqlEntity();
        SqlTable main = sqlEntity.getMainData();
        String moduleName = main.getValueStr(1, "code");
        // The whole main table is stored in the erp_mobileApp cache, keyed by the code value of
        // the first main row.
        CawCache.putObject("erp_mobileApp", moduleName, main);
        CawClusterLib.callClusterEvent(ErpClusterEvent.COREMOBILEAPP, main.getValueStr(1, "id"));
        return null;
    }

}
