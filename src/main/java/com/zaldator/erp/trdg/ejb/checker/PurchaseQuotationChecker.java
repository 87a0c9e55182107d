/*
 * Validates a quotation before save without changing its data. Header cp, deporate and deposit,
 * and each "vqut" line's disc, are range-checked, and any failures are collected as locators in
 * one INPUT_INVALID message. The expiry date is checked after that and reported as its own
 * FAILED_SAVE message, so the returned list holds zero, one or two messages.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;

import java.util.Date;
import java.util.List;

public class PurchaseQuotationChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> validateValue(SeSaveParam param) {
        SqlEntity sqlEntity = param.getSqlEntity();
        SqlTable tableHead = sqlEntity.getMainData();
        String headTable = sqlEntity.getMainTableName();
        String footerName = "vqut";
        SqlTable tableBody = sqlEntity.getData(footerName);
        List<CheckMsg> msgs = ListLib.newList();
        // One shared message collects every failing field: header fields by name, and line fields
        // by name and 1-based row.
        CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
        if (tableHead.getInteger(1, "cp") < 0) {
            validError.getLocators().add(new MsgLocator(headTable, "cp"));
        }
        // Both ends are allowed: 0 and 100 pass, 101 fails.
        if (tableHead.getDouble(1, "deporate") < 0 || tableHead.getDouble(1, "deporate") > 100) {
            validError.getLocators().add(new MsgLocator(headTable, "deporate"));
        }
        if (tableHead.getDouble(1, "deposit") < 0) {
            validError.getLocators().add(new MsgLocator(headTable, "deposit"));
        }
        for (int i = 1; i <= tableBody.size(); i++) {
            if (tableBody.getDouble(i, "disc") < 0 || tableBody.getDouble(i,"disc") > 100) {
                MsgLocator locator = new MsgLocator(footerName, "disc");
                locator.setRow(i);
                validError.getLocators().add(locator);
            }
        }
        // The message is added only when some field failed. Otherwise the list may still get the
        // expiry message below, or stay empty.
        if (validError.getLocators().size() > 0) {
            msgs.add(validError);
        }
        // The expiry date may equal tDate but not fall before it; an empty expiry date (null or the
        // empty date) is no expiry.
        if(!DateLib.isEmptyDate((Date) tableHead.getObject(1, "expDate")) && ((Date) tableHead.getObject(1, "expDate")).compareTo((Date) tableHead.getObject(1, "tDate")) < 0) {
            // An expiry failure is a separate message from the range errors, so both can be
            // returned for the same save.
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE
                    , CawGlobal.getMess("ce01_core.invalid_input"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.expDateInvalid1"));
            MsgLocator locator = new MsgLocator(sqlEntity.getMainTableName(), "expDate");
            msg.getLocators().add(locator);
            msgs.add(msg);
        }
        return msgs;
    }
}
