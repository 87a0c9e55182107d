/*
 * Validates and normalises the seriestaxsetting rows of a series record before save.
 * checkRequiredField removes blank rows and then enforces, in turn, the VAT business entity, the
 * tax code and the effective date, stopping at the first group that has gaps. checkDuplicated
 * rejects repeated keys, and resetValue sorts the rows and recomputes expiry dates per business
 * entity. Whether rows are keyed by vatBeId depends on VatUtil.isBESeparate for the module. Each
 * message locator points at the raw seriestaxsetting table during an import and at the
 * v_taxsetting view otherwise.
 */
package com.zaldator.erp.vat.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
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
import com.zaldator.erp.vat.share.util.VatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VatSeriesChecker {

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true)
    public CheckMsg checkRequiredField(SeSaveParam param) {

        CheckMsg checkMsg = null;

        SqlTable mainTable = param.getSqlEntity().getMainData();
        SqlTable seriestaxsetting = param.getSqlEntity().getData("seriestaxsetting");

        // drop completely blank rows before validating
        ITableDelete tableDelete = new TableDeleteAdapter(seriestaxsetting) {
            @Override
            public boolean condition() {
                return DateLib.isEmptyDate((Date) seriestaxsetting.getObject(this.srcRow, "effDate"))
                        && seriestaxsetting.getLong(this.srcRow, "vatBeId") == 0
                        && seriestaxsetting.getLong(this.srcRow, "taxCodeId") == 0;
            }
        };
        tableDelete.action();

        // When business entities are not separate, each row names its own VAT business entity, so
        // vatBeId is required on every remaining row.
        if (!VatUtil.isBESeparate(param.getModule())) {
            for (int i : seriestaxsetting) {
                if (seriestaxsetting.getLong(i, "vatBeId") == 0) {
                    if (checkMsg == null) {
                        checkMsg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
                    }
                    // A row is reported against seriestaxsetting when the JSON params carry
                    // import_check or import_save as true. Otherwise it is reported against the
                    // v_taxsetting view with the ce01_vat.seriesTaxSetting message key, and every
                    // locator in this method makes the same choice.
                    if ((param.getJsonParam().containsKey("import_check") && param.getJsonParam().getBooleanValue("import_check")) ||
                            (param.getJsonParam().containsKey("import_save") && param.getJsonParam().getBooleanValue("import_save"))) {
                        MsgLocator locator = new MsgLocator("seriestaxsetting", "vatBeId");

                        locator.setId(param.getEntityId());
                        locator.setRow(i);

                        checkMsg.getLocators().add(locator);
                    } else {
                        MsgLocator locator = new MsgLocator("v_taxsetting", "vatBeId");
                        locator.setTableMess("ce01_vat.seriesTaxSetting");
                        locator.setId(param.getEntityId());
                        locator.setRow(i);
                        checkMsg.getLocators().add(locator);
                    }

                }
            }
        }

        // Returning here means tax codes and dates are not examined until every row has a business
        // entity. Example: if row 2 lacks vatBeId and row 3 lacks effDate, only row 2 is reported
        // on this save.
        if (checkMsg != null) return checkMsg;

        if (VatUtil.isBESeparate(param.getModule())) {

            // With separate business entities, whether a tax code is required is decided once from
            // the main record's beId and applies to every row.
            if (VatUtil.isRequireTaxCode(mainTable.getLong(1, "beId")) && seriestaxsetting != null && seriestaxsetting.size() > 0) {

                for (int i : seriestaxsetting) {
                    if (seriestaxsetting.getLong(i, "taxCodeId") == 0) {

                        if (checkMsg == null) {
                            checkMsg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
                        }

                        if ((param.getJsonParam().containsKey("import_check") && param.getJsonParam().getBooleanValue("import_check")) ||
                                (param.getJsonParam().containsKey("import_save") && param.getJsonParam().getBooleanValue("import_save"))) {

                            MsgLocator locator = new MsgLocator("seriestaxsetting", "taxCodeId");
                            locator.setId(param.getEntityId());
                            locator.setRow(i);
                            checkMsg.getLocators().add(locator);
                        } else {

                            MsgLocator locator = new MsgLocator("v_taxsetting", "taxCodeId");
                            locator.setTableMess("ce01_vat.seriesTaxSetting");
                            locator.setId(param.getEntityId());
                            locator.setRow(i);
                            checkMsg.getLocators().add(locator);
                        }
                    }
                }
            }

        } else {

            if (seriestaxsetting != null && seriestaxsetting.size() > 0) {

                for (int i : seriestaxsetting) {

                    // Otherwise the requirement is looked up per row from that row's own vatBeId,
                    // so rows under different business entities can differ.
                    if (VatUtil.isRequireTaxCode(seriestaxsetting.getLong(i, "vatBeId")) &&
                            seriestaxsetting.getLong(i, "taxCodeId") == 0) {

                        if (checkMsg == null) {
                            checkMsg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
                        }

                        if ((param.getJsonParam().containsKey("import_check") && param.getJsonParam().getBooleanValue("import_check")) ||
                                (param.getJsonParam().containsKey("import_save") && param.getJsonParam().getBooleanValue("import_save"))) {

                            MsgLocator locator = new MsgLocator("seriestaxsetting", "taxCodeId");
                            locator.setId(param.getEntityId());
                            locator.setRow(i);
                            checkMsg.getLocators().add(locator);
                        } else {

                            MsgLocator locator = new MsgLocator("v_taxsetting", "taxCodeId");
                            locator.setTableMess("ce01_vat.seriesTaxSetting");
                            locator.setId(param.getEntityId());
                            locator.setRow(i);
                            checkMsg.getLocators().add(locator);
                        }
                    }
                }
            }
        }

        // Dates are checked last, only once every row has passed the entity and tax code stages.
        if (checkMsg != null) return checkMsg;

        for (int i : seriestaxsetting) {
            if (DateLib.isEmptyDate((Date) seriestaxsetting.getObject(i, "effDate"))) {

                if (checkMsg == null) {
                    checkMsg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
                }

                if ((param.getJsonParam().containsKey("import_check") && param.getJsonParam().getBooleanValue("import_check")) ||
                        (param.getJsonParam().containsKey("import_save") && param.getJsonParam().getBooleanValue("import_save"))) {

                    MsgLocator locator = new MsgLocator("seriestaxsetting", "effDate");
                    locator.setId(param.getEntityId());
                    locator.setRow(i);
                    checkMsg.getLocators().add(locator);

                } else {

                    MsgLocator locator = new MsgLocator("v_taxsetting", "effDate");
                    locator.setTableMess("ce01_vat.seriesTaxSetting");
                    locator.setId(param.getEntityId());
                    locator.setRow(i);
                    checkMsg.getLocators().add(locator);
                }
            }
        }

        return checkMsg;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg checkDuplicated(SeCurdParam param) {
        if (!(param instanceof SeSaveParam)) return null;
        // chkImport is true when either import flag is set, and only then are duplicate locators
        // left on the raw table.
        boolean chkImport = (param.getJsonParam().containsKey("import_check") && param.getJsonParam().getBooleanValue("import_check")) ||
                (param.getJsonParam().containsKey("import_save") && param.getJsonParam().getBooleanValue("import_save"));
        SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
        CheckMsg checkMsg = null;
        SqlTable seriestaxsetting = entity.getData("seriestaxsetting");
        if (seriestaxsetting != null && seriestaxsetting.size() > 0) {
            if (!VatUtil.isBESeparate(param.getModule())) {
                // Duplicates are judged on vatBeId and effDate together, so two rows may share a
                // date as long as they belong to different business entities.
                checkMsg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), seriestaxsetting, "seriestaxsetting", "vatBeId,effDate");
                if (checkMsg != null && !chkImport) {
                    // Outside imports, the locators are retargeted to the v_taxsetting view with
                    // the same message key that checkRequiredField uses.
                    for (MsgLocator l : checkMsg.getLocators()) {
                        l.setTableName("v_taxsetting");
                        l.setTableMess("ce01_vat.seriesTaxSetting");
                    }
                }
            } else {
                // With separate business entities there is no vatBeId key, so effDate alone must
                // be unique.
                checkMsg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), seriestaxsetting, "seriestaxsetting", "effDate");
                if (checkMsg != null && !chkImport) {
                    for (MsgLocator l : checkMsg.getLocators()) {
                        l.setTableName("v_taxsetting");
                        l.setTableMess("ce01_vat.seriesTaxSetting");
                    }
                }
            }
        }
        return checkMsg;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 30)
    public CheckMsg resetValue(SeSaveParam param) {

        SqlEntity entity = param.getSqlEntity();
        SqlTable seriestaxsetting = entity.getData("seriestaxsetting");

        // Sorting by vatBeId ascending and then effDate descending groups each business entity's
        // rows together, newest first, which the per-entity expiry chain below relies on.
        List<SortField> sortFields = new ArrayList<>();
        SortField sortField = new SortField();
        sortField.setFieldName("vatBeId");
        sortField.setAscending(true);
        sortFields.add(sortField);

        SortField sortField2 = new SortField();
        sortField2.setFieldName("effDate");
        sortField2.setAscending(false);
        sortFields.add(sortField2);

        SqlTableLib.sort(sortFields, seriestaxsetting);

        // expiry dates are chained per VAT business entity, newest first
        long tempBeId = 0;
        // Because tempBeId starts at 0 and tempDate already holds the max date, rows whose vatBeId
        // is 0 also begin their chain at the max date without a reset.
        Date tempDate = DateLib.toEndTime(DateLib.getMaxDate());
        for (int i = 1; i <= seriestaxsetting.size(); i++) {

            // A new vatBeId restarts the chain at the max date. Example: rows (5, D2), (5, D1),
            // (7, D3) get expDate max, then D2 minus one day, then max again for entity 7.
            if(tempBeId!=seriestaxsetting.getLong(i, "vatBeId")) {
                tempBeId = seriestaxsetting.getLong(i, "vatBeId");
                tempDate = DateLib.toEndTime(DateLib.getMaxDate());
            }

            seriestaxsetting.setValue(i, "expDate", tempDate);

            tempDate = DateLib.toEndTime(DateLib.dateAdd((Date) seriestaxsetting.getValue(i, "effDate"), -1, "day"));

            // itemNo counts across the whole sorted table and does not restart for each business
            // entity.
            seriestaxsetting.setValue(i, "itemNo", StringLib.padl(i + "", 6, ' '));
        }

        return null;
    }
}
