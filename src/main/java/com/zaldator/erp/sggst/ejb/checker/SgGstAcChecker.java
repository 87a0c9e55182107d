/*
 * Validates and normalises the actaxsetting rows of the entity being saved, plus one header flag.
 * checkRequiredField drops fully blank rows, then reports rows missing vatBeId, taxCodeId or
 * effDate. checkDuplicated rejects repeated vatBeId and effDate pairs. resetValue (checkOrder 30)
 * sorts the rows and derives each row's expDate and itemNo. checkGstOutputTax allows at most one
 * other-free gstOutputTax account per coaSetId.
 */
package com.zaldator.erp.sggst.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.erp.sggst.share.message.SgGstAcError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SgGstAcChecker {
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE,actionBreaker = true)
    public CheckMsg checkRequiredField(SeSaveParam param) {

        CheckMsg msg = null;
        SqlTable actaxsetting = param.getSqlEntity().getData("actaxsetting");

        // Rows whose effDate is empty and whose vatBeId and taxCodeId are both 0 are deleted
        // before validation, so they raise no required-field errors. A row with any one of the
        // three filled is kept and checked.
        ITableDelete delete = new TableDeleteAdapter(actaxsetting) {
            @Override
            public boolean condition() {
                return DateLib.isEmptyDate((Date) actaxsetting.getObject(srcRow, "effDate")) && actaxsetting.getLong(srcRow, "vatBeId") == 0 && actaxsetting.getLong(srcRow, "taxCodeId") == 0;
            }
        };
        delete.action();

        // The three loops share one REQUIRED_FIELD message. A row missing two fields therefore
        // contributes two locators, and the locators end up grouped by field rather than by row.
        for(int i : actaxsetting) {
            if(actaxsetting.getLong(i, "vatBeId") == 0){
                if (msg == null) {
                    msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
                }

                // Because && binds tighter than ||, this reads as (import_check present and true)
                // or (import_save present and true). Import calls point the locator at
                // actaxsetting itself. Other saves point it at v_taxsetting with the
                // ce01_zacvat.acTaxSetting table message.
                if(param.getJsonParam().containsKey("import_check") && param.getJsonParam().getBooleanValue("import_check") ||
                        param.getJsonParam().containsKey("import_save") && param.getJsonParam().getBooleanValue("import_save")){
                    MsgLocator locator = new MsgLocator("actaxsetting", "vatBeId");
                    locator.setId(param.getEntityId());
                    locator.setRow(i);
                    msg.getLocators().add(locator);
                }
                else{
                    MsgLocator locator = new MsgLocator("v_taxsetting", "vatBeId");
                    locator.setTableMess("ce01_zacvat.acTaxSetting");
                    locator.setId(param.getEntityId());
                    locator.setRow(i);
                    msg.getLocators().add(locator);
                }
            }
        }

        // Same locator rules as the vatBeId loop, applied to a zero taxCodeId.
        for(int i : actaxsetting) {
            if(actaxsetting.getLong(i, "taxCodeId") == 0){

                if (msg == null) {
                    msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
                }

                if(param.getJsonParam().containsKey("import_check") && param.getJsonParam().getBooleanValue("import_check") ||
                        param.getJsonParam().containsKey("import_save") && param.getJsonParam().getBooleanValue("import_save")){
                    MsgLocator locator = new MsgLocator("actaxsetting", "taxCodeId");
                    locator.setId(param.getEntityId());
                    locator.setRow(i);
                    msg.getLocators().add(locator);
                }
                else{
                    MsgLocator locator = new MsgLocator("v_taxsetting", "taxCodeId");
                    locator.setTableMess("ce01_zacvat.acTaxSetting");
                    locator.setId(param.getEntityId());
                    locator.setRow(i);
                    msg.getLocators().add(locator);
                }
            }
        }

        // Same locator rules again, applied to an empty effDate.
        for(int i : actaxsetting) {
            if(DateLib.isEmptyDate((Date) actaxsetting.getObject(i, "effDate"))){

                if (msg == null) {
                    msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
                }

                if(param.getJsonParam().containsKey("import_check") && param.getJsonParam().getBooleanValue("import_check") ||
                        param.getJsonParam().containsKey("import_save") && param.getJsonParam().getBooleanValue("import_save")){
                    MsgLocator locator = new MsgLocator("actaxsetting", "effDate");
                    locator.setId(param.getEntityId());
                    locator.setRow(i);
                    msg.getLocators().add(locator);
                }
                else{
                    MsgLocator locator = new MsgLocator("v_taxsetting", "effDate");
                    locator.setTableMess("ce01_zacvat.acTaxSetting");
                    locator.setId(param.getEntityId());
                    locator.setRow(i);
                    msg.getLocators().add(locator);
                }
            }
        }
        return msg;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDuplicated(SeSaveParam param) {
        // Uses the same import test as checkRequiredField, computed once here.
        boolean chkImport = param.getJsonParam().containsKey("import_check") && param.getJsonParam().getBooleanValue("import_check") ||
                param.getJsonParam().containsKey("import_save") && param.getJsonParam().getBooleanValue("import_save");
        SqlEntity entity = param.getSqlEntity();
        CheckMsg msg = null;
        SqlTable actaxsetting =  entity.getData("actaxsetting");
        if (actaxsetting != null && actaxsetting.size() > 0) {
            // Duplicates are judged on the vatBeId and effDate pair. One business entity may
            // therefore have several rows, provided their dates differ.
            msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), actaxsetting, "actaxsetting", "vatBeId,effDate");
            // For non-import saves, every locator returned by the utility is redirected to
            // v_taxsetting, matching the locators built in checkRequiredField.
            if (msg != null && !chkImport) {
                for (MsgLocator l :msg.getLocators()) {
                    l.setTableName("v_taxsetting");
                    l.setTableMess("ce01_zacvat.acTaxSetting");
                }
            }

        }
        return msg;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE ,checkOrder = 30)
    public CheckMsg resetValue(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable actaxsetting = entity.getData("actaxsetting");
        List<SortField> sortFields = new ArrayList<>();
        SortField sortField = new SortField();
        sortField.setFieldName("vatBeId");
        sortField.setAscending(true);
        sortFields.add(sortField);
        SortField sortField2 = new SortField();
        sortField2.setFieldName("effDate");
        sortField2.setAscending(false);
        sortFields.add(sortField2);
        // Sorting by vatBeId ascending and effDate descending puts the newest setting of each
        // business entity first in its group.
        SqlTableLib.sort(sortFields, actaxsetting);

        // Within a group, each row's expDate is the end of the day before the effDate of the row
        // above it. The first row of a group expires at the end of the maximum date. Example: for
        // effective days D2 later than D1, the D2 row gets the maximum date and the D1 row gets
        // the end of D2 minus one day.
        long tempBeId = 0;
        Date tempDate = DateLib.toEndTime(DateLib.getMaxDate());
        for(int i = 1; i <=  actaxsetting.size() ; i++){
            // Starting tempBeId at 0 with tempDate at the maximum gives the first row the maximum
            // expiry even when its vatBeId is 0.
            if( tempBeId != actaxsetting.getLong(i,"vatBeId") ){
                tempBeId = actaxsetting.getLong(i,"vatBeId");
                tempDate = DateLib.toEndTime(DateLib.getMaxDate());
            }
            actaxsetting.setValue(i, "expDate", tempDate);
            // This value is computed after expDate is written, so it only feeds the next row of
            // the same group.
            tempDate = DateLib.toEndTime(DateLib.dateAdd((Date) actaxsetting.getValue(i, "effDate"), -1, "day"));
            actaxsetting.setValue(i,"itemNo",StringLib.padl(i + "", 6, ' '));
        }
        return  null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkGstOutputTax(SeSaveParam param) {
        SqlTable mainData = param.getSqlEntity().getMainData();
        // Only a header with gstOutputTax set is checked. The check fails if another chacc record
        // with the same coaSetId also has gstOutputTax = 1. Id 0 and this record's own id are
        // excluded from that search.
        if (mainData.getBoolean(1, "gstOutputTax")) {
            StringBuilder sb = new StringBuilder();
            sb.append("select id from chacc where id != 0 and id != " + param.getEntityId());
            sb.append(" and coaSetId = " + mainData.getLong(1, "coaSetId"));
            sb.append(" and gstOutputTax = 1");

            SqlTable chkResult = CawDs.getResult(sb.toString());
            // Any row found yields DUP_GST_OUTPUT_TAX, with a locator on this record's
            // gstOutputTax field.
            if (chkResult != null && chkResult.size() > 0) {
                CheckMsg msg = CheckMsgLib.createMsg(SgGstAcError.DUP_GST_OUTPUT_TAX);
                MsgLocator locator = new MsgLocator("chacc", "gstOutputTax");
                locator.setId(param.getEntityId());
                msg.addLocators(locator);
                return msg;
            }
        }
        return null;
    }
}
