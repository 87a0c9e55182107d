/*
 * Vetoes copying a settings record between two beIds, with the same beforeCopyCheck as the posting
 * handler. It compares the coaSet id, then the useVat flag, then the enableBuyXGetY flag, and
 * returns the first difference as an error. beforeCopy instead asks FinanceUtil.isExtJlModule
 * whether the record's module is accepted for the target beId. It rejects the record with the
 * notGenExtVoucher text when the answer is no. A null return from either method lets the copy
 * proceed.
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

public class AccDFECopySettingHandler implements CopySettingHandler {

    @Override
    public CheckMsg beforeCopy(String moduleName, Long fromBeId, Long toBeId, SqlEntity sqlEntity, BeCopySetUpData copySetUpData) {
        // Built before any check, but only returned when a check fails; a passing call returns
        // null instead.
        CheckMsg msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM);
        msg.setType(MsgType.Error);

        // The module is read from row 1 of the main table and tested against the target beId, not
        // the source.
        String voucherRuleModule = sqlEntity.getMainData().getValueStr(1, "module");
        boolean isPosting = FinanceUtil.isExtJlModule(toBeId, voucherRuleModule);
        if (!isPosting) {
            // The %module% placeholder receives the module's localized name, and info and
            // info_desc both get the filled text.
            String info = CawGlobal.getMess("ce01_ac.notGenExtVoucher").replace("%module%", CawGlobal.getMess(CawGlobal.getModule(voucherRuleModule).getMess()));
            msg.setInfo(info);
            msg.setInfo_desc(info);
            return msg;
        }

        return null;
    }

    @Override
    public CheckMsg beforeCopyCheck(String moduleName, Long fromBeId, Long toBeId, BeCopySetUpData copySetUpData) {
        CheckMsg msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM);
        msg.setType(MsgType.Error);

        // source and target coaSet must match
        long fromCoaSet = MacUtil.getCoaSetId(fromBeId);
        long toCoaSet = MacUtil.getCoaSetId(toBeId);
        // Checked first: a coaSet mismatch returns at once, so plugin-flag differences are not
        // examined.
        if (fromCoaSet != toCoaSet) {
            String info = CawGlobal.getMess("ce01_ac.diffFound").replace("%setting%", CawGlobal.getMess("ce01_core.coaSet"));
            msg.setInfo(info);
            msg.setInfo_desc(info);
            return msg;
        }

        // useVat
        boolean fromUseVat = MacUtil.isBePluginSettingEnabled(fromBeId, "useVat");
        boolean toUseVat = MacUtil.isBePluginSettingEnabled(toBeId, "useVat");
        // Fails only when exactly one side has useVat enabled.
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
            // The diffFound template names the differing setting through its own message key, so
            // all three checks share one text.
            String info = CawGlobal.getMess("ce01_ac.diffFound").replace("%setting%", CawGlobal.getMess("ce01_bxgy.enableBuyXGetY"));
            msg.setInfo(info);
            msg.setInfo_desc(info);
            return msg;
        }

        return null;
    }
}
