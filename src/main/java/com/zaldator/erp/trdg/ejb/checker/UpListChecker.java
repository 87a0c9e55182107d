/*
 * Runs two checks before an upload list is saved. Rows in the upphoto table must not repeat the
 * same footerKey and photoId pair, and the main record's tDate must not be later than its dDate.
 * The first failure found is returned as a message, and null lets the save continue.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;

import java.util.Date;

/**
 *
 * Transaction checker for Upload List
 *
 * @see EntityCheck
 */
public class UpListChecker {

    /**
     * Save data check
     *
     * Checks:
     * <ul>
     *   <li>Duplicate photos in the upphoto table</li>
     * </ul>
     *
     * @param param the SeSaveParam include the SqlEntity
     * @return the check message
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDupPhoto(SeSaveParam param) {
        // The duplicate check runs on the combination of both fields, so the same photoId may
        // appear under different footerKeys.
        SqlEntity entity = param.getSqlEntity();
        SqlTable upphoto = entity.getData("upphoto");
        return ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), upphoto, "upphoto", "footerKey,photoId");
    }

    /**
     * Only a strictly later tDate fails: with tDate and dDate both on the same day compareTo gives
     * 0 and the save passes.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDate(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();

        if(((Date)mainData.getValue(1, "tDate")).compareTo((Date)mainData.getValue(1, "dDate")) > 0 ) {
            String msgStr = CawGlobal.getMess("ce01_trdg.msgEffDateNotBeforeExpDate");
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, msgStr);
            msg.setInfo_desc(msgStr);
            // Both date fields on mainup get a locator so the screen can mark the pair together.
            msg.addLocators(new MsgLocator("mainup", "tDate"));
            msg.addLocators(new MsgLocator("mainup", "dDate"));
            return msg;
        }
        return msg;
    }

}
