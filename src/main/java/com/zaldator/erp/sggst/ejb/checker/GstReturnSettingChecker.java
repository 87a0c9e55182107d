/*
 * Runs three before-save checks on the gstreturnformula rows of the entity being saved. One flags
 * numeric rows that have no report setting, source field or formula. One rejects repeated boxNo
 * values. One sorts the rows by gstOrder and renumbers itemNo. Each check returns a CheckMsg
 * carrying row locators, or null when nothing needs reporting.
 */
package com.zaldator.erp.sggst.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.erp.sggst.share.message.GstReturnSettingError;

import java.util.ArrayList;
import java.util.List;

public class GstReturnSettingChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE,actionBreaker = true)
    public CheckMsg beforeSaveCheck(SeSaveParam param) {
        CheckMsg msg = null;
        SqlTable gstreturnformula = param.getSqlEntity().getData("gstreturnformula");

        // A row is flagged only when all four tests hold: gstDataType is numeric,
        // taxRepGenSettingId is 0, and both dataSrcField and formula are empty strings. The first
        // hit creates the single EMPTY_FORMULA message. Each later hit only adds a locator
        // pointing at that row's formulaBtn.
        for(int i : gstreturnformula) {
            if(gstreturnformula.getString(i, "gstDataType").equals("numeric")
                    && gstreturnformula.getLong(i, "taxRepGenSettingId") == 0
                    && gstreturnformula.getString(i, "dataSrcField").equals("")
                    && gstreturnformula.getString(i, "formula").equals("")){
                if (msg == null) {
                    msg = CheckMsgLib.createMsg(GstReturnSettingError.CHECK_EMPTY_FORMULA);
                }
                MsgLocator locator = new MsgLocator("gstreturnformula", "formulaBtn");
                locator.setId(param.getEntityId());
                locator.setRow(i);
                msg.getLocators().add(locator);
            }
        }

        return msg;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDuplicated(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        CheckMsg msg = null;
        SqlTable gstreturnformula =  entity.getData("gstreturnformula");
        // A missing or empty table skips the duplicate lookup, and the method returns null.
        if (gstreturnformula != null && gstreturnformula.size() > 0) {
            msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), gstreturnformula, "gstreturnformula", "boxNo");
        }

        return msg;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE ,checkOrder = 30)
    public CheckMsg resetValue(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable gstreturnformula = entity.getData("gstreturnformula");
        List<SortField> sortFields = new ArrayList<>();
        SortField sortField = new SortField();
        sortField.setFieldName("gstOrder");
        sortField.setAscending(true);
        sortFields.add(sortField);
        // Sorting ascending by gstOrder first makes itemNo follow gstOrder. Rows are 1-based, so
        // the third row after sorting gets "3" padded to six characters with spaces by
        // StringLib.padl. The method always returns null because it only rewrites values.
        SqlTableLib.sort(sortFields, gstreturnformula);
        for(int i = 1; i <=  gstreturnformula.size() ; i++){
            gstreturnformula.setValue(i,"itemNo",StringLib.padl(i + "", 6, ' '));
        }
        return null;
    }
}
