/*
 * Runs three before-save checks on an order with a header row, a "pot" line table and a "pophoto"
 * table. One passes the photo rows to a shared duplicate check. One sets the header "completed"
 * flag from the lines. One range-checks header and line values into a single INPUT_INVALID
 * message, and also corrects delivery dates and pproId in place. None sets a checkOrder, and the
 * last two write into the same SqlEntity that is then saved.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.erp.core.share.message.CoreError;

import java.util.Date;
import java.util.List;

public class PurchaseOrderChecker {
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDupPhoto(SeSaveParam param) {
        SqlEntity sqlEntity = param.getSqlEntity();
        SqlTable detail = sqlEntity.getData("pophoto");
        return ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), detail, "pophoto", "footerKey, photoId");
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkClosed(SeSaveParam param) {
        SqlEntity sqlEntity = param.getSqlEntity();
        SqlTable tableBody = sqlEntity.getData("pot");
        // The order counts as completed only when every product line is completed
        sqlEntity.getMainData().setBoolean(1, "completed", true);
        for (int i = 1; i <= tableBody.size(); i++) {
            // Lines without a product id do not count either way.
            if (tableBody.getLong(i, "proId") != 0L) {
                if (!tableBody.getBoolean(i, "completed")) {
                    sqlEntity.getMainData().setBoolean(1, "completed", false);
                    // One incomplete line decides the result, so the rest of the lines are not
                    // read.
                    break;
                }
            }
        }
        // Returns no message, so this check never stops the save; its only effect is the header
        // flag.
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> validateValue(SeSaveParam param) {
        SqlEntity sqlEntity = param.getSqlEntity();
        SqlTable tableHead = sqlEntity.getMainData();
        String headTable = sqlEntity.getMainTableName();
        String footerName = "pot";
        SqlTable tableBody = sqlEntity.getData(footerName);
        Date tDate = (Date) tableHead.getValue(1, "tDate");
        Date dDate = (Date) tableHead.getValue(1,"dDate");
        // An empty delivery date, or one before tDate, is replaced by tDate. For example, tDate
        // the 10th and dDate the 8th gives a dDate of the 10th, while a dDate of the 12th is kept.
        if (DateLib.isEmptyDate(dDate) || !(dDate.compareTo(tDate) >= 0)) {
            tableHead.setValue(1,"dDate", tDate);
        }
        List<CheckMsg> msgs = ListLib.newList();
        // Every range failure adds a locator to this one message, so all bad fields are reported
        // together.
        CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
        if (tableHead.getInteger(1, "cp") < 0) {
            validError.getLocators().add(new MsgLocator(headTable, "cp"));
        }
        // The range is inclusive: 0 and 100 pass, while -1 and 100.5 are flagged.
        if (tableHead.getDouble(1, "deporate") < 0 || tableHead.getDouble(1, "deporate") > 100) {
            validError.getLocators().add(new MsgLocator(headTable, "deporate"));
        }
        if (tableHead.getDouble(1, "deposit") < 0) {
            validError.getLocators().add(new MsgLocator(headTable, "deposit"));
        }
        for (int i = 1; i <= tableBody.size(); i++) {
            if (tableBody.getDouble(i, "disc") < 0 || tableBody.getDouble(i,"disc") > 100) {
                MsgLocator locator = new MsgLocator(footerName, "disc");
                // The locator carries the 1-based line number, so the error points at the exact
                // line.
                locator.setRow(i);
                validError.getLocators().add(locator);
            }
            // Each line's delivery date follows the same rule, checked against the header tDate.
            // The date fixes are made whether or not any range check failed.
            dDate = (Date) tableBody.getValue(i,"dDate");
            if (DateLib.isEmptyDate(dDate) || !(dDate.compareTo(tDate) >= 0)) {
                tableBody.setValue(i,"dDate", tDate);
            }
            // pproId is overwritten with proId when it is 0, when the line has no sourceId, or
            // when its sourceType is "pro". Otherwise the value already on the line is kept.
            if (tableBody.getLong(i, "pproId") == 0L || tableBody.getLong(i, "sourceId") == 0L || tableBody.getValueStr(i, "sourceType").equals("pro")) {
                tableBody.setValue(i, "pproId", tableBody.getLong(i, "proId"));
            }
        }
        // An empty list means every value passed.
        if (validError.getLocators().size() > 0) {
            msgs.add(validError);
        }
        return msgs;
    }
}
