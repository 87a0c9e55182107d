/*
 * Guards and filters lot-number configuration copied between BEs. beforeCopyCheck rejects the copy
 * with an error when the target BE does not use lot numbers. beforeCopy then removes rows that use
 * the lot number table for modules that are not inventory modules in the target BE, and returns a
 * warning when any row was removed.
 */
package com.zaldator.erp.trdg.bean.copySettingHandler;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.copySettingHandler.CopySettingHandler;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.erp.web.BeCopySetUpData;

public class LotnoConfCopySettingHandler implements CopySettingHandler {

    @Override
    public CheckMsg beforeCopyCheck(String moduleName, Long fromBeId, Long toBeId, BeCopySetUpData copySetUpData) {
        // The message is built up front but returned only on failure; a null return means the
        // check passed.
        CheckMsg msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM);
        msg.setType(MsgType.Error);
        boolean befileUseLotno = TradeUtil.getUseLotno(toBeId);
        if (!befileUseLotno) {
            String info = CawGlobal.getMess("ce01_trdg.beNotUseLotno");
            msg.setInfo(info);
            msg.setInfo_desc(info);
            return msg;
        }
        return null;
    }

    @Override
    public CheckMsg beforeCopy(String moduleName, Long fromBeId, Long toBeId, SqlEntity entity) {
        CheckMsg msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM);
        msg.setType(MsgType.Warning);
        SqlTable lotnoconf = entity.getData("lotnoconf");
        // temp, an empty table shaped like lotnoconf, collects the removed rows and is used only
        // to tell whether any were removed.
        SqlTable temp = lotnoconf.genEmptyTable();
        // Iterates from the end so that deleteRow does not shift rows not yet visited.
        for (int i = lotnoconf.size(); i>=1; i--) {
            if (lotnoconf.getBoolean(i, "useLotnoTable")) {
                String module = lotnoconf.getValueStr(i, "module");
                boolean isInventory = TradeUtil.checkInventoryModule(toBeId, module);
                if (!isInventory) {
                    SqlTableLib.copyRow(i, lotnoconf, temp);
                    lotnoconf.deleteRow(i);
                }
            }
        }
        if (temp.size() > 0) {
            String info = CawGlobal.getMess("ce01_trdg.beModuleInventoryDiff");
            // Unlike the error from beforeCopyCheck, this warning is flagged with setPass(true).
            msg.setPass(true);
            msg.setInfo(info);
            msg.setInfo_desc(info);
            return msg;
        }
        return null;
    }
}
