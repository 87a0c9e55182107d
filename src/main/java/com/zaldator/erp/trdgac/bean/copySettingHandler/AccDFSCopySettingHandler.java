/*
 * Guards the copying of account default settings from one BE to another. beforeCopyCheck compares
 * only the two ids and rejects the copy when their COA set ids differ. beforeCopy inspects the
 * entity being copied and rejects it when its voucher rule module is not an inventory module for
 * the target BE. Each method returns null to let the copy proceed, or a filled CheckMsg to stop
 * it.
 */
package com.zaldator.erp.trdgac.bean.copySettingHandler;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.copySettingHandler.AccDFCopySettingHandler;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.erp.web.BeCopySetUpData;

public class AccDFSCopySettingHandler extends AccDFCopySettingHandler {

    @Override
    public CheckMsg beforeCopy(String moduleName, Long fromBeId, Long toBeId, SqlEntity entity, BeCopySetUpData copySetUpData) {

        // The module is read from the first row of the entity's main data.
        String voucherRuleModule = entity.getMainData().getValueStr(1, "module");

        boolean isPosting = TradeUtil.checkInventoryModule(toBeId, voucherRuleModule);

        CheckMsg msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM);

        if (!isPosting) {
            // The %module% placeholder is replaced with the localized name of the voucher rule's
            // module, so the description names that module.
            String desc = CawGlobal.getMess("ce01_trdgac.notGenVoucher").replace("%module%",
                    CawGlobal.getMess(CawGlobal.getModule(voucherRuleModule).getMess()));
            msg.setInfo(CawGlobal.getMess("ce01_trdgac.notGenStockVoucherModule"));
            msg.setInfo_desc(desc);
            return msg;
        }
        return null;
    }

    @Override
    public CheckMsg beforeCopyCheck(String moduleName, Long fromBeId, Long toBeId, BeCopySetUpData copySetUpData) {
        // Unlike beforeCopy, this message is explicitly typed as Error.
        CheckMsg msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM);
        msg.setType(MsgType.Error);
        long fromCoaSet = MacUtil.getCoaSetId(fromBeId);
        long toCoaSet = MacUtil.getCoaSetId(toBeId);
        // The COA set ids of fromBeId and toBeId are compared as primitive longs. Any difference
        // stops the copy.
        if (fromCoaSet != toCoaSet) {
            // The same text serves as both info and description, with %setting% replaced by the
            // localized COA set label.
            String info = CawGlobal.getMess("ce01_ac.diffFound").replace("%setting%", CawGlobal.getMess("ce01_core.coaSet"));
            msg.setInfo(info);
            msg.setInfo_desc(info);
            return msg;
        }
        return null;
    }

}
