/*
 * Vetoes copying a voucher rule settings record from one beId to another. beforeCopyCheck compares
 * source and target on three things in a fixed order: the coaSet id, the useVat plugin flag and
 * the enableBuyXGetY plugin flag. It stops at the first difference it finds. beforeCopy rejects a
 * record whose module fails FinanceUtil.checkPostingModule for the target. Each method returns
 * null to let the copy go on, or an error CheckMsg whose texts come from CawGlobal message keys.
 */
package com.zaldator.erp.ac.bean.copySettingHandler;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.copySettingHandler.CopySettingHandler;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.web.BeCopySetUpData;

public class AccDFCopySettingHandler implements CopySettingHandler {

    @Override
    public CheckMsg beforeCopy(String moduleName, Long fromBeId, Long toBeId, SqlEntity sqlEntity, BeCopySetUpData copySetUpData) {
        // The error message is prepared up front, even though it is discarded when every check
        // passes. Callers tell success from failure only by whether null comes back.
        CheckMsg msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM);
        msg.setType(MsgType.Error);

        // Reads the module column from row 1 of the entity's main table, and checks it against the
        // target beId rather than the source.
        String voucherRuleModule = sqlEntity.getMainData().getValueStr(1, "module");
        boolean isPosting = FinanceUtil.checkPostingModule(toBeId, voucherRuleModule);
        if (!isPosting) {
            // Fills the %module% placeholder with the localized display name of the module, looked
            // up through that module's own message key.
            String info = CawGlobal.getMess("ce01_ac.notGenVoucher").replace("%module%", CawGlobal.getMess(CawGlobal.getModule(voucherRuleModule).getMess()));
            msg.setInfo(CawGlobal.getMess("ce01_ac.notGenAcVoucherModule"));
            msg.setInfo_desc(CawGlobal.getMess(info));
            return msg;
        }

        // null means no objection, so the copy may continue.
        return null;
    }

    @Override
    public CheckMsg beforeCopyCheck(String moduleName, Long fromBeId, Long toBeId, BeCopySetUpData copySetUpData) {
        CheckMsg msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM);
        msg.setType(MsgType.Error);

        // source and target coaSet must match
        long fromCoaSet = MacUtil.getCoaSetId(fromBeId);
        long toCoaSet = MacUtil.getCoaSetId(toBeId);
        // A coaSet mismatch ends the check here. A later plugin-flag difference is not reported
        // until this one is resolved.
        if (fromCoaSet != toCoaSet) {
            String info = CawGlobal.getMess("ce01_ac.diffFound").replace("%setting%", CawGlobal.getMess("ce01_core.coaSet"));
            msg.setInfo(info);
            msg.setInfo_desc(info);
            return msg;
        }

        // useVat
        boolean fromUseVat = MacUtil.isBePluginSettingEnabled(fromBeId, "useVat");
        boolean toUseVat = MacUtil.isBePluginSettingEnabled(toBeId, "useVat");
        // Only a difference matters: both enabled or both disabled passes.
        if (fromUseVat != toUseVat) {
            String info = CawGlobal.getMess("ce01_ac.diffFound").replace("%setting%", CawGlobal.getMess("ce01_vat.enableVat"));
            msg.setInfo(info);
            msg.setInfo_desc(info);
            return msg;
        }

        // enableBuyXGetY
        boolean fromUseBuyXGetY = MacUtil.isBePluginSettingEnabled(fromBeId, "enableBuyXGetY");
        boolean toUseBuyXGetY = MacUtil.isBePluginSettingEnabled(toBeId, "enableBuyXGetY");
        if (fromUseBuyXGetY != toUseBuyXGetY) {
            // The shared diffFound text gets the name of the differing setting in %setting%, and
            // info and info_desc carry the same string.
            String info = CawGlobal.getMess("ce01_ac.diffFound").replace("%setting%", CawGlobal.getMess("ce01_bxgy.enableBuyXGetY"));
            msg.setInfo(info);
            msg.setInfo_desc(info);
            return msg;
        }

        return null;
    }
}
