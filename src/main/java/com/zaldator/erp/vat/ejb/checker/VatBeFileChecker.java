/*
 * Validates and normalises the betaxsetting rows of a business entity record before save.
 * beforeSaveCheck demands both a supply and a purchase tax code on every dated row when the main
 * record has requireTaxCode set. checkDuplicated rejects repeated effDate values. resetValue sorts
 * the rows newest first and recomputes expDate and itemNo as a continuous chain of periods.
 */
package com.zaldator.erp.vat.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VatBeFileChecker {
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg beforeSaveCheck(SeSaveParam param) {
        CheckMsg checkMsg = null;

        SqlTable mainTable = param.getSqlEntity().getMainData();
        SqlTable betaxsetting = param.getSqlEntity().getData("betaxsetting");

        // Only row 1 of the main table is read for requireTaxCode; with the flag off, or with no
        // betaxsetting rows, the method returns null and the save goes ahead.
        if (mainTable.getBoolean(1, "requireTaxCode") && betaxsetting != null && betaxsetting.size() > 0) {
            for (int i : betaxsetting) {
                // Rows with no effective date are skipped, so they are never reported here as
                // missing tax codes.
                if (DateLib.isEmptyDate((Date) betaxsetting.getObject(i, "effDate"))) {
                    continue;
                }
                if (betaxsetting.getLong(i, "supTaxCodeId") == 0 ||
                        betaxsetting.getLong(i, "purTaxCodeId") == 0) {

                    // All rows share one REQUIRED_FIELD message, created at the first gap; each
                    // missing field adds its own locator, so a row lacking both codes contributes
                    // two locators.
                    if (checkMsg == null) {
                        checkMsg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
                    }

                    if (betaxsetting.getLong(i, "supTaxCodeId") == 0) {
                        MsgLocator locator = new MsgLocator("betaxsetting", "supTaxCodeId");
                        locator.setId(param.getEntityId());
                        locator.setRow(i);

                        checkMsg.getLocators().add(locator);
                    }

                    if (betaxsetting.getLong(i, "purTaxCodeId") == 0) {
                        MsgLocator locator = new MsgLocator("betaxsetting", "purTaxCodeId");
                        locator.setId(param.getEntityId());
                        locator.setRow(i);

                        checkMsg.getLocators().add(locator);
                    }
                }
            }
        }

        return checkMsg;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg checkDuplicated(SeCurdParam param) {
        if(!(param instanceof SeSaveParam))  return null;
        SqlEntity entity = ((SeSaveParam)param).getSqlEntity();
        CheckMsg checkMsg = null;
        SqlTable betaxsetting = entity.getData("betaxsetting");
        if (betaxsetting != null && betaxsetting.size() > 0) {
            checkMsg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), betaxsetting, "betaxsetting", "effDate");
        }
        return checkMsg;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 30)
    public CheckMsg resetValue(SeSaveParam param) {

        SqlEntity entity = param.getSqlEntity();
        SqlTable betaxsetting = entity.getData("betaxsetting");
        if (betaxsetting == null) {
            return null;
        }

        List<SortField> sortFields = new ArrayList<>();
        SortField sortField = new SortField();
        sortField.setFieldName("effDate");
        sortField.setAscending(false);
        sortFields.add(sortField);
        // The loop depends on descending effDate order: each row's expDate comes from the effDate
        // of the row before it, which is the next newer setting.
        SqlTableLib.sort(sortFields, betaxsetting);

        // newest row never expires; each older row expires the day before the next newer one takes effect
        Date tempDate = DateLib.toEndTime(DateLib.getMaxDate());
        for (int i = 1; i <= betaxsetting.size(); i++) {

            betaxsetting.setValue(i, "expDate", tempDate);

            // Example: if the row just written took effect on day D, the next, older row gets the
            // end of day D minus one as its expDate.
            tempDate = DateLib.toEndTime(DateLib.dateAdd((Date) betaxsetting.getValue(i, "effDate"), -1, "day"));

            // itemNo becomes the sorted position padded to six characters, replacing whatever
            // numbering the rows arrived with.
            betaxsetting.setValue(i, "itemNo", StringLib.padl(i + "", 6, ' '));
        }

        return null;
    }

}
