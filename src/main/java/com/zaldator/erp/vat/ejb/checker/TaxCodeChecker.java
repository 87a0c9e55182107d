/*
 * Prepares the taxcodet detail rows of a tax code before it is saved. One check asks
 * ModuleCheckerUtil to flag rows that repeat an effDate. The other sorts the rows newest effDate
 * first and rewrites each row's expDate and itemNo, so the periods chain without gaps.
 */
package com.zaldator.erp.vat.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaxCodeChecker {

    /**
     * Returns null, meaning no objection, when taxcodet is absent or empty; otherwise it returns
     * the message from checkDupTableField for the effDate column.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg checkDuplicated(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        CheckMsg checkMsg = null;
        SqlTable taxcodet = entity.getData("taxcodet");
        if (taxcodet != null && taxcodet.size() > 0) {
            checkMsg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), taxcodet, "taxcodet", "effDate");
        }
        return checkMsg;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 30)
    public CheckMsg resetValue(SeSaveParam param) {

        SqlEntity entity = param.getSqlEntity();
        SqlTable taxcodet = entity.getData("taxcodet");
        if (taxcodet == null) {
            return null;
        }

        // The loop below needs descending effDate order, because each row's expiry comes from the
        // row before it, which is the next newer one. Example with effDates D3 > D2 > D1: the D3
        // row expires at the end of the max date, D2 at the end of D3 minus one day, and D1 at the
        // end of D2 minus one day.
        List<SortField> sortFields = new ArrayList<>();
        SortField sortField = new SortField();
        sortField.setFieldName("effDate");
        sortField.setAscending(false);
        sortFields.add(sortField);
        SqlTableLib.sort(sortFields, taxcodet);

        // newest row never expires; each older row expires the day before the next newer one takes effect
        Date tempDate = DateLib.toEndTime(DateLib.getMaxDate());
        for (int i = 1; i <= taxcodet.size(); i++) {

            taxcodet.setValue(i, "expDate", tempDate);

            tempDate = DateLib.toEndTime(DateLib.dateAdd((Date) taxcodet.getValue(i, "effDate"), -1, "day"));

            // itemNo is rewritten as the row's sorted position padded to six characters, so
            // numbering follows the new order.
            taxcodet.setValue(i, "itemNo", StringLib.padl(i + "", 6, ' '));
        }

        return null;
    }
}
