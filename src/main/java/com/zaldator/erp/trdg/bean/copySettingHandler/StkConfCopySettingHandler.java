/*
 * Checks, before stock settings are copied, that the source and target BEs agree on inventory
 * modules and on use of the lot number table. beforeCopyCheck compares each module in the source
 * BE's cached view setting and returns an error at the first module whose inventory flag differs,
 * or when that cache entry is missing. It then hands over to checkUseLotno, using the lot
 * configuration of whichever BE uses lot numbers and preferring the source BE. A null result means
 * no difference was found.
 */
package com.zaldator.erp.trdg.bean.copySettingHandler;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.copySettingHandler.CopySettingHandler;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.erp.web.BeCopySetUpData;

import java.util.List;

public class StkConfCopySettingHandler implements CopySettingHandler {

    @Override
    public CheckMsg beforeCopyCheck(String moduleName, Long fromBeId, Long toBeId, BeCopySetUpData copySetUpData) {
        CheckMsg msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM);
        msg.setType(MsgType.Error);
        // The module list comes only from the source BE, so modules that exist only in the target
        // BE are never compared.
        SqlTable fromBsflowsource = (SqlTable) CawCache.getObject("erp_viewSetting", fromBeId);
        if(fromBsflowsource != null) {
            for (int i = 1; i<=fromBsflowsource.size(); i++) {
                String module = fromBsflowsource.getValueStr(i, "module");
                boolean fromIsInventory = TradeUtil.checkInventoryModule(fromBeId, module);
                boolean toIsInventory = TradeUtil.checkInventoryModule(toBeId, module);
                if (fromIsInventory != toIsInventory) {
                    String info = CawGlobal.getMess("ce01_trdg.beModuleInventoryDiff");
                    msg.setInfo(info);
                    msg.setInfo_desc(info);
                    return msg;
                }
            }
            boolean fromUseLotno = TradeUtil.getUseLotno(fromBeId);
            boolean toUseLotno = TradeUtil.getUseLotno(toBeId);
            // If neither BE uses lot numbers there is nothing to compare, and the check passes.
            if(fromUseLotno) {
               return checkUseLotno(fromBeId, toBeId, fromBeId);
            } else if(toUseLotno) {
               return checkUseLotno(fromBeId, toBeId, toBeId);
            } else return null;
        } else {
            String info = CawGlobal.getMess("ce01_trdg.beModuleInventoryDiff");
            msg.setInfo(info);
            msg.setInfo_desc(info);
            return msg;
        }
    }

    private CheckMsg checkUseLotno(long fromBeId, long toBeId, long chkBeId) {
        CheckMsg msg = null;
        SqlTable lotnoTable = null;
        // The cached value for chkBeId is a list of tables, and the element at index 1 supplies
        // the module rows compared here.
        List<SqlTable> lotnoConfList = (List<SqlTable>) CawCache.getObject("trdg_lotnoConf", chkBeId);
        if (lotnoConfList != null) {
            lotnoTable = lotnoConfList.get(1);
        }
        if (lotnoTable != null && lotnoTable.size() > 0) {
            // Each module is compared between both BEs, whichever BE supplied the list, and the
            // first mismatch returns an error.
            for (int i = 1; i<=lotnoTable.size(); i++) {
                String module = lotnoTable.getValueStr(i, "module");
                boolean fromUseLotnoTable = TradeUtil.checkUseLotnoTable(fromBeId, module);
                boolean toUseLotnoTable = TradeUtil.checkUseLotnoTable(toBeId, module);
                if (fromUseLotnoTable != toUseLotnoTable) {
                    String info = CawGlobal.getMess("ce01_trdg.beLotnoTableDiff");
                    msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM);
                    msg.setType(MsgType.Error);
                    msg.setInfo(info);
                    msg.setInfo_desc(info);
                    return msg;
                }
            }
        }
        // msg is still null at this point, so no mismatch, or no cached lot configuration, gives a
        // passing check.
        return msg;
    }
}
