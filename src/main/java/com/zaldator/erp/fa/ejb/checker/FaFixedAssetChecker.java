/*
 * Validates, recalculates and guards a fixed asset record when it is saved or deleted, and posts
 * its vouchers during the save. Each annotated method takes the save or delete parameter and reads
 * row 1 of the main table along with the child tables fadepredbt and fadepret. It returns a
 * CheckMsg whose locators point at the offending fields and rows, or null when there is nothing to
 * report. Several checks change the entity in place: they fill domestic totals and running
 * accumulations, sort fadepret, default account ids from the asset group, recompute residualRate
 * and set flags in the JSON parameter. Later checks and the save itself see those changes.
 */
package com.zaldator.erp.fa.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.sort.CompareLib;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherLib;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.fa.share.util.FixedAssetUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;

public class FaFixedAssetChecker {
    @EJB
    CawEntityCurdAction curdEJB;

    /**
     * Runs before save. It returns a list rather than one message, so that range errors and
     * currency-rate mismatches can be reported together.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> validateValue(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        String mainTable = entity.getMainTableName();
        List<CheckMsg> msgs = ListLib.newList();

        // One message gathers every out-of-range main field. rate must be strictly positive, and
        // the two percentage fields must lie in 0..100 inclusive, so 100 passes and 100.01 is
        // flagged.
        CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
        if (mainData.getDouble(1, "rate") <= 0)
            validError.getLocators().add(new MsgLocator(mainTable, "rate"));
        if (mainData.getDouble(1, "residualRate") < 0 || mainData.getDouble(1, "residualRate") > 100)
            validError.getLocators().add(new MsgLocator(mainTable, "residualRate"));
        if (mainData.getDouble(1, "reducingBalRate") < 0 || mainData.getDouble(1, "reducingBalRate") > 100)
            validError.getLocators().add(new MsgLocator(mainTable, "reducingBalRate"));

        // The message is only added when at least one field was flagged; an empty message is never
        // returned.
        if (validError.getLocators().size() > 0)
            msgs.add(validError);

        //rate go with depretab_curId & rate
        CheckMsg validError2 = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
        // The second message flags fadepredbt rows that use the main currency but a different
        // rate. The comparison is exact double inequality, so 7.8 against 7.80001 is reported.
        validError2.setInfo_desc(CawGlobal.getMess("ce01_core.rate") + CawGlobal.getMess("ce01_core.not_same"));

        long curId = mainData.getLong(1, "curId");
        double rate = mainData.getDouble(1, "rate");
        SqlTable fadepredbt = entity.getData("fadepredbt");
        // Rows in another currency are ignored whatever their rate. fadepred rows are numbered
        // from 1, like all SqlTable access here.
        for (int i = 1; i <= fadepredbt.size(); i++) {
            if (fadepredbt.getLong(i, "curId") == curId && fadepredbt.getDouble(i, "rate") != rate) {
                MsgLocator loc = new MsgLocator("fadepredbt", "rate");
                loc.setRow(i);
                validError2.getLocators().add(loc);
            }
        }

        // When any row mismatches, the main rate field is also located, so the user sees both
        // sides of the conflict.
        if (validError2.getLocators().size() > 0) {
            validError2.getLocators().add(new MsgLocator(mainTable, "rate"));
            msgs.add(validError2);
        }

        return msgs;
    }

    /**
     * Fills the domestic-currency summary fields on the main row. It then rejects a zero cost,
     * initial amounts above cost, or a depreciation schedule that does not close to the residual
     * value.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg reCalSummaryFields(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        long beId = mainData.getLong(1, "beId");
        // Every domestic amount is rounded to the business entity's amount precision, so the
        // totals match what is stored.
        int amtDecimal = MacUtil.getAmtDecimal(beId);

        double cost = mainData.getDouble(1, "cost");
        double initDepreciation = mainData.getDouble(1, "initDepre");
        double initImpairment = mainData.getDouble(1, "initImpair");
        double rate = mainData.getDouble(1, "rate");
        // Each domestic figure is the foreign amount times the exchange rate. For example, with
        // cost 1000, rate 7.8 and 2 decimals, domCost is 7800.00; with initDepre 100, domInitDepre
        // is 780.00.
        double domCost = MathLib.round(cost * rate, amtDecimal);
        double domInitDepreciation = MathLib.round(initDepreciation * rate, amtDecimal);
        double domInitImpairment = MathLib.round(initImpairment * rate, amtDecimal);
        double domCreditAmt = 0;
        SqlTable fadepredbt = entity.getData("fadepredbt");
        if (fadepredbt != null && fadepredbt.size() > 0) {
            for (int i = 1; i <= fadepredbt.size(); i++) {
                // c_d acts as a sign multiplier on each row's domestic amount. Rows (c_d 1, domAmt
                // 500) and (c_d -1, domAmt 200) give domCreditAmt 300.
                domCreditAmt += fadepredbt.getInteger(i, "c_d") * fadepredbt.getDouble(i, "domAmt");
            }
        }
        // domSuspense is what is left after initial depreciation, initial impairment and the
        // fadepredbt credit. In the example it is 7800 - 780 - 0 - 300 = 6720.00. The fields are
        // written back before any error return, so they are set even when the save is rejected.
        double domSuspense = MathLib.round(domCost - domInitDepreciation - domInitImpairment - domCreditAmt, amtDecimal);
        mainData.setValue(1, "domCost", domCost);
        mainData.setValue(1, "domInitDepre", domInitDepreciation);
        mainData.setValue(1, "domInitImpair", domInitImpairment);
        mainData.setValue(1, "domCreditAmt", domCreditAmt);
        mainData.setValue(1, "domSuspenseAmt", domSuspense);

        // A zero cost is only an error when depreciation is required. Assets flagged depreNotReq
        // may have cost 0.
        if (!mainData.getBoolean(1, "depreNotReq") && cost == 0) {
            CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            msg.setInfo_desc(CawGlobal.getMess("ce01_fa.costWarning1"));
            msg.getLocators().add(new MsgLocator("famainfa", "cost"));
            return msg;
        }
        // Both sides are rounded first, so a difference below the amount precision is not
        // reported. For example, cost 100.004 against 100.00 at 2 decimals passes.
        if (MathLib.round(cost, amtDecimal) < MathLib.round(initDepreciation + initImpairment, amtDecimal)) {
            CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            msg.setInfo_desc(CawGlobal.getMess("ce01_fa.costWarning2"));
            msg.getLocators().add(new MsgLocator("famainfa", "cost"));
            msg.getLocators().add(new MsgLocator("famainfa", "initDepre"));
            msg.getLocators().add(new MsgLocator("famainfa", "initImpair"));
            return msg;
        }

        double ttlDepreciation = 0;
        double domAccuDepreciation = 0;
        double ttlImpairment = 0;
        double domAccuImpairment = 0;
        // The residual value is read already in domestic currency and is not rescaled by rate.
        double domResidualVal = mainData.getDouble(1, "domResidualValue");

        SqlTable fadepret = entity.getData("fadepret");
        // Opening-balance rows (isInitBalance true) come first, then the rest by ascending date.
        // Running totals therefore start from the opening balance and follow the calendar. The
        // sort reorders the entity's own table.
        List<SortField> sortFields = new ArrayList<>();
        SortField sortField = new SortField();
        sortField.setFieldName("isInitBalance");
        sortField.setAscending(false);
        sortFields.add(sortField);

        sortField = new SortField();
        sortField.setFieldName("tDate");
        sortField.setAscending(true);
        sortFields.add(sortField);

        SqlTableLib.sort(sortFields, fadepret);
        if (fadepret != null && fadepret.size() > 0) {
            for (int i = 1; i <= fadepret.size(); i++) {
                double curDepreciation = fadepret.getDouble(i, "depreAmt");
                double curImpairment = fadepret.getDouble(i, "impairAmt");
                ttlDepreciation += curDepreciation;
                domAccuDepreciation += curDepreciation;
                ttlImpairment += curImpairment;
                domAccuImpairment += curImpairment;
                // Each row gets the rounded cumulative depreciation and impairment up to and
                // including itself. For example, depreAmt 100, 200 and 300 give accuDepreAmt 100,
                // 300 and 600.
                fadepret.setValue(i, "accuDepreAmt", MathLib.round(domAccuDepreciation, amtDecimal));
                fadepret.setValue(i, "accuImpairAmt", MathLib.round(domAccuImpairment, amtDecimal));
            }
        }
        ttlDepreciation = MathLib.round(ttlDepreciation, amtDecimal);
        ttlImpairment = MathLib.round(ttlImpairment, amtDecimal);
        // The schedule must exhaust cost down to the residual value unless depreciation is not
        // required. With domCost 7800, residual 800 and depreciation total 7000 the remainder
        // rounds to 0 and passes; any non-zero remainder fails the save.
        if (MathLib.abs(MathLib.round(domCost - ttlDepreciation - ttlImpairment - domResidualVal, amtDecimal)) > 0 &&
                !mainData.getBoolean(1, "depreNotReq")) {
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_fa.errorCostNotBalance"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_fa.errorCostNotBalance"));
            msg.getLocators().add(new MsgLocator("faFixedAssets.ttlAmt"));
            msg.getLocators().add(new MsgLocator("famainfa", "domCost"));
            return msg;
        }
        return null;
    }

    /**
     * When the asset belongs to a group, any of the five account ids left at 0 on the main row is
     * filled from that group's record. Ids already set are kept.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkFixedAssetGroupAcc(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_fa.faGroupAccNotMatchFaAcc"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_fa.faGroupAccNotMatchFaAcc"));

        long faGroupId = mainData.getLong(1, "faGroupId");
        long beId = mainData.getLong(1, "beId");
        if (faGroupId > 0) { // copy data from group as default value
            List<String> extraFields = new ArrayList<>();
            extraFields.add("faAccId");
            extraFields.add("accDepreAccId");
            extraFields.add("depreExpAccId");
            extraFields.add("accImpairAccId");
            extraFields.add("impairAccId");
            List<FormatCond> appendConds = new ArrayList<>();
            // The group is looked up by its id through the search service, asking for the five
            // account columns as extra fields. Only the first returned row is used.
            appendConds.add(MacUtil.simpleCond("id", "=", faGroupId + ""));
            SqlTable faGroup = MacEJBLib.getMacSearchEJB().searchData(beId, "faFixedAssetGroup", extraFields, appendConds, true);
            if (faGroup != null && faGroup.size() > 0) {

                long faAccId = mainData.getLong(1, "faAccId");
                long accDepreAccId = mainData.getLong(1, "accDepreAccId");
                long depreExpAccId = mainData.getLong(1, "depreExpAccId");
                long accImpairAccId = mainData.getLong(1, "accImpairAccId");
                long impairAccId = mainData.getLong(1, "impairAccId");

                if (faAccId == 0)
                    mainData.setValue(1, "faAccId", faGroup.getLong(1, "faAccId"));
                if (accDepreAccId == 0)
                    mainData.setValue(1, "accDepreAccId", faGroup.getLong(1, "accDepreAccId"));
                if (depreExpAccId == 0)
                    mainData.setValue(1, "depreExpAccId", faGroup.getLong(1, "depreExpAccId"));
                if (accImpairAccId == 0)
                    mainData.setValue(1, "accImpairAccId", faGroup.getLong(1, "accImpairAccId"));
                if (impairAccId == 0)
                    mainData.setValue(1, "impairAccId", faGroup.getLong(1, "impairAccId"));
            }
        }
        // Only locators decide whether the message is returned. The defaulting branch adds none.
        if (msg.getLocators().size() > 0) {
            return msg;
        }
        return null;
    }

    /**
     * For an asset that already exists and has generated vouchers, rejects changes to fields and
     * schedule rows that those vouchers depend on. It compares the incoming entity against the
     * copy loaded from storage.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
    public CheckMsg checkReadOnlyFields(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable fadepredbt = entity.getData("fadepredbt");
        SqlTable fadepret = entity.getData("fadepret");
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_fa.voucherGeneratedFieldsAmended"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_fa.voucherGeneratedFieldsAmended"));

        long id = mainData.getLong(1, "id");
        // A new record (id 0 or less) has no vouchers, so all of the comparison is skipped.
        if (id > 0) {
            boolean voucherGenerated = false;
            // maxVoucherDate starts at the empty time, so any real voucher date is later. If it
            // stays empty, the fadepret comparison below is skipped.
            java.util.Date maxVoucherDate = DateLib.getEmptyTime();
            List<Date> voucherDates = new ArrayList<>();
            SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
            // The module name is passed through quoteSqlText because it is spliced into a quoted
            // SQL literal. A voucher counts when it is linked to this asset and has a non-zero
            // sumJLId or at least one row in t whose hId matches it.
            SqlTable vouchers = MacEJBLib.getMacSearchEJB().searchDataByCond("maint", "ce01Module = '" + quoteSqlText(param.getModule()) + "' AND A.sTranId = " + id + " AND (A.sumJLId != 0 or exists ( select * from t abc where abc.hId = A.id ) )");
            if (vouchers != null && vouchers.size() > 0) {
                voucherGenerated = true;
                for (int i = 1; i <= vouchers.size(); i++) {
                    java.util.Date voucherDate = (java.util.Date) vouchers.getObject(i, "tDate");
                    if (voucherDate != null && voucherDate.after(maxVoucherDate)) {
                        maxVoucherDate = voucherDate;
                    }
                    voucherDates.add(voucherDate);
                }
            }
            if (voucherGenerated) {
                // compare against the saved entity; voucher-related fields must not change
                SeReadParam readParam = new SeReadParam(param.getModule());
                readParam.setEntityId(id);
                // The stored entity is loaded through the entity EAO by module and id. If nothing
                // is found, no fields are compared and the save is not blocked.
                SqlEntity oldEntity = curdEao.loadEntity(readParam);
                if (oldEntity != null) {
                    SqlTable oldMainTable = oldEntity.getMainData();
                    // department
                    if (oldMainTable.getLong(1, "virDeptId") != mainData.getLong(1, "virDeptId")) {
                        msg.getLocators().add(new MsgLocator("famainfa", "virDeptId"));
                    }
                    //docType
                    if (oldMainTable.getLong(1, "doctypeId") != mainData.getLong(1, "doctypeId")) {
                        msg.getLocators().add(new MsgLocator("famainfa", "doctypeId"));
                    }
                    //staff
                    if (oldMainTable.getLong(1, "staffId") != mainData.getLong(1, "staffId")) {
                        msg.getLocators().add(new MsgLocator("famainfa", "staffId"));
                    }
                    //cn Dept
                    if (oldMainTable.getLong(1, "cnDeptId") != mainData.getLong(1, "cnDeptId")) {
                        msg.getLocators().add(new MsgLocator("famainfa", "cnDeptId"));
                    }
                    //faGroup
                    if (oldMainTable.getLong(1, "faGroupId") != mainData.getLong(1, "faGroupId")) {
                        msg.getLocators().add(new MsgLocator("famainfa", "faGroupId"));
                    }
                    //trans date
                    if (!((java.util.Date) oldMainTable.getObject(1, "tDate")).equals(mainData.getObject(1, "tDate"))) {
                        msg.getLocators().add(new MsgLocator("famainfa", "tDate"));
                    }
                    //cost
                    if (Math.abs(MathLib.round(oldMainTable.getDouble(1, "domCost") - mainData.getDouble(1, "domCost"), 2)) > 0) {
                        msg.getLocators().add(new MsgLocator("famainfa", "domCost"));
                    }
                    //initDepre
                    if (Math.abs(MathLib.round(oldMainTable.getDouble(1, "domInitDepre") - mainData.getDouble(1, "domInitDepre"), 2)) > 0) {
                        msg.getLocators().add(new MsgLocator("famainfa", "domInitDepre"));
                    }
                    //initImpair
                    if (Math.abs(MathLib.round(oldMainTable.getDouble(1, "domInitImpair") - mainData.getDouble(1, "domInitImpair"), 2)) > 0) {
                        msg.getLocators().add(new MsgLocator("famainfa", "domInitImpair"));
                    }
                    //rate
                    if (Math.abs(MathLib.round(oldMainTable.getDouble(1, "rate") - mainData.getDouble(1, "rate"), 2)) > 0) {
                        msg.getLocators().add(new MsgLocator("famainfa", "rate"));
                    }
                    //curId
                    if (oldMainTable.getLong(1, "curId") != mainData.getLong(1, "curId")) {
                        msg.getLocators().add(new MsgLocator("famainfa", "curId"));
                    }
                    //depreMethod
                    if (!StringLib.isEqual(oldMainTable.getString(1, "depreMethod"), mainData.getString(1, "depreMethod"))) {
                        msg.getLocators().add(new MsgLocator("famainfa", "depreMethod"));
                    }
                    //monthUsed
                    if (oldMainTable.getInteger(1, "monthUsed") != mainData.getInteger(1, "monthUsed")) {
                        msg.getLocators().add(new MsgLocator("famainfa", "monthUsed"));
                    }
                    //AI field
                    for (int i = 1; i <= ErpStaticVar.AICode.numAICode.intValue(); i++) {
                        if (oldMainTable.getLong(1, "AI" + i) != mainData.getLong(1, "AI" + i)) {
                            msg.getLocators().add(new MsgLocator("famainfa", "AI" + i));
                        }
                    }

                    //==== accId field
                    //faAccId
                    if (oldMainTable.getLong(1, "faAccId") != mainData.getLong(1, "faAccId")) {
                        msg.getLocators().add(new MsgLocator("famainfa", "faAccId"));
                    }
                    //accDepreAccId
                    if (oldMainTable.getLong(1, "accDepreAccId") != mainData.getLong(1, "accDepreAccId")) {
                        msg.getLocators().add(new MsgLocator("famainfa", "accDepreAccId"));
                    }
                    //depreExpAccId
                    if (oldMainTable.getLong(1, "depreExpAccId") != mainData.getLong(1, "depreExpAccId")) {
                        msg.getLocators().add(new MsgLocator("famainfa", "depreExpAccId"));
                    }
                    //accImpairAccId
                    if (oldMainTable.getLong(1, "accImpairAccId") != mainData.getLong(1, "accImpairAccId")) {
                        msg.getLocators().add(new MsgLocator("famainfa", "accImpairAccId"));
                    }
                    //impairAccId
                    if (oldMainTable.getLong(1, "impairAccId") != mainData.getLong(1, "impairAccId")) {
                        msg.getLocators().add(new MsgLocator("famainfa", "impairAccId"));
                    }

                    SqlTable oldfadepredbt = oldEntity.getData("fadepredbt");
                    // If either copy of fadepredbt is missing, or the row counts differ, the whole
                    // table is flagged through its accId column instead of row by row.
                    if (oldfadepredbt != null && fadepredbt != null) {
                        if (oldfadepredbt.size() != fadepredbt.size()) {
                            msg.getLocators().add(new MsgLocator("fadepredbt", "accId"));
                        } else {
                            // With equal sizes, every field of the stored table's field list is
                            // compared cell by cell at the same row number. A null stored value
                            // only counts as a change when the new value is non-null.
                            List<SqlTableField> fieldList = oldfadepredbt.getFields();
                            for (int i = 1; i <= oldfadepredbt.size(); i++) {
                                for (SqlTableField column : fieldList) {
                                    String fieldName = column.getName();
                                    Object sValue = oldfadepredbt.getValue(i, fieldName);
                                    Object tValue = fadepredbt.getValue(i, fieldName);
                                    if (sValue == null) {
                                        if (tValue != null) {
                                            MsgLocator msgLoc = new MsgLocator("fadepredbt", fieldName);
                                            msgLoc.setRow(i);
                                            msg.getLocators().add(msgLoc);
                                        }
                                    } else {
                                        if (CompareLib.compareObject(sValue, tValue, 1) != 0) {
                                            MsgLocator msgLoc = new MsgLocator("fadepredbt", fieldName);
                                            msgLoc.setRow(i);
                                            msg.getLocators().add(msgLoc);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        msg.getLocators().add(new MsgLocator("fadepredbt", "accId"));
                    }
                    //fadepret
                    List<SortField> sortFields = new ArrayList<>();
                    SortField sortField = new SortField();
                    sortField.setFieldName("isInitBalance");
                    sortField.setAscending(false);
                    sortFields.add(sortField);

                    sortField = new SortField();
                    sortField.setFieldName("tDate");
                    sortField.setAscending(true);
                    sortFields.add(sortField);
                    SqlTableLib.sort(sortFields, fadepret);
                    SqlTable oldfadepret = oldEntity.getData("fadepret");
                    SqlTableLib.sort(sortFields, oldfadepret);
                    int checkMaxIndex = 0;
                    // last old schedule row dated on or before the latest voucher
                    if (!DateLib.isEmptyDate(maxVoucherDate) && oldfadepret != null && oldfadepret.size() > 0) {
                        for (int i = 1; i <= oldfadepret.size(); i++) {
                            java.util.Date tDate = (java.util.Date) oldfadepret.getObject(i, "tDate");
                            if (tDate != null && !maxVoucherDate.before(tDate)) {
                                checkMaxIndex = i;
                            }
                        }
                    }
                    // Only rows up to that index are protected; later periods may still change.
                    // The check is skipped when the new schedule has fewer rows than the index.
                    if (checkMaxIndex > 0 && fadepret != null && fadepret.size() >= checkMaxIndex) {
                        for (int i = 1; i <= checkMaxIndex; i++) {
                            //isInitBalance
                            if (oldfadepret.getBoolean(i, "isInitBalance") != fadepret.getBoolean(i, "isInitBalance")) {
                                MsgLocator msgLoc = new MsgLocator("fadepret", "isInitBalance");
                                msgLoc.setRow(i);
                                msg.getLocators().add(msgLoc);
                            }
                            //depreAmt
                            if (Math.abs(MathLib.round(oldfadepret.getDouble(i, "depreAmt") - fadepret.getDouble(i, "depreAmt"), 2)) > 0) {
                                MsgLocator msgLoc = new MsgLocator("fadepret", "depreAmt");
                                msgLoc.setRow(i);
                                msg.getLocators().add(msgLoc);
                            }
                            //impairAmt
                            if (Math.abs(MathLib.round(oldfadepret.getDouble(i, "impairAmt") - fadepret.getDouble(i, "impairAmt"), 2)) > 0) {
                                MsgLocator msgLoc = new MsgLocator("fadepret", "impairAmt");
                                msgLoc.setRow(i);
                                msg.getLocators().add(msgLoc);
                            }
                        }
                    }
                }

            }
        }

        if (msg.getLocators().size() > 0) {
            return msg;
        }
        return null;
    }

    /**
     * Blocks saving an asset that already has a disposal record. FixedAssetUtil.getFADisposalId
     * returns a positive id when one exists.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkIsSaveDisposed(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        CheckMsg msg = null;

        if (mainData != null) {
            long faId = mainData.getLong(1, "id");
            if (faId > 0) {
                long disposalId = FixedAssetUtil.getFADisposalId(faId);
                if (disposalId > 0) {
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_fa.alreadyDisposalError"));
                    msg.setInfo_desc(CawGlobal.getMess("ce01_fa.alreadyDisposalError"));
                }
            }
        }
        return msg;
    }

    /**
     * The delete counterpart of checkIsSaveDisposed. It works from the entity id in the delete
     * parameter, because no entity data is loaded.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
    public CheckMsg checkIsDeleteDisposed(SeDeleteParam param) {
        long faId = param.getEntityId();
        CheckMsg msg = null;
        if (faId > 0) {
            long disposalId = FixedAssetUtil.getFADisposalId(faId);
            if (disposalId > 0) {
                msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_fa.alreadyDisposalError"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_fa.alreadyDisposalError"));
            }
        }
        return msg;
    }

    /**
     * Runs during the save on the given connection and generates accounting vouchers for the
     * asset. It is declared as overriding the check named VoucherChecker.saveVoucher.
     */
    @EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 999, overrideMethod = "VoucherChecker.saveVoucher")
    public CheckMsg saveVoucher(SeSaveParam param, Connection conn) {
        // Imports, whether in the checking or the saving pass, never generate vouchers.
        if (param.getJsonParam().getBooleanValue("import_check") || param.getJsonParam().getBooleanValue("import_save")) {
            return null;
        }

        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        String moduleName = param.getModule();

        SqlTable mainData = entity.getMainData();
        Long beId = mainData.getLong(1, "beId");

        Module module = CawGlobal.getModule(moduleName);
        boolean genJl = false;
        boolean genExtJl = false;
        // Vouchers are only generated for modules that use a business entity. The main voucher
        // additionally needs the module to be a posting module for that business entity, and the
        // extra voucher needs it to be an extended-journal module.
        if (module != null && module.isUseBe() && FinanceUtil.checkPostingModule(beId, moduleName)) {
            genJl = true;
        }
        if (module != null && module.isUseBe() && FinanceUtil.isExtJlModule(beId, moduleName)) {
            genExtJl = true;
        }
        boolean skipVoucherError = false;
        // With skipVoucherError set, a voucher failure is dropped and the save goes on without
        // that voucher.
        if (param.getJsonParam() != null && param.getJsonParam().containsKey("skipVoucherError")) {
            skipVoucherError = ConvertLib.toBoolean(param.getJsonParam().get("skipVoucherError"));
        }

        if (genJl) {
            // The main voucher is generated first. If it fails and errors are not skipped, the
            // method returns and the extended voucher is never attempted.
            msg = VoucherLib.generateVoucher(beId, moduleName, entity, conn);
            if (msg != null) {
                if (skipVoucherError)
                    return null;
                else
                    return msg;
            }
        }

        if (genExtJl) {
            // The extended voucher uses the same entity and connection, passing false and the
            // accDFE key.
            msg = VoucherLib.generateVoucher(beId, moduleName, entity, conn, false, "accDFE");
            if (msg != null) {
                if (skipVoucherError)
                    return null;
                else
                    return msg;
            }
        }
        return msg;
    }

    /**
     * Requires the schedule to hold one row more than the remaining life. With life 60 and
     * monthUsed 12, netLife is 48 and fadepret must have 49 rows.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 30)
    public CheckMsg checkNetLife(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable fadepret = entity.getData("fadepret");
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_fa.netLifeValid"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_fa.netLifeValid"));
        MsgLocator msgLoc;

        int usefulLife = mainData.getInteger(1, "life");
        int initMonthUsed = mainData.getInteger(1, "monthUsed");
        int netLife = usefulLife - initMonthUsed;
        if (netLife + 1 != fadepret.size()) {
            // The net-life field is located on the main row of famainfa, with its own message key
            // and the record id, so the error points at the asset header.
            msgLoc = new MsgLocator("faFixedAssets.netLife");
            msgLoc.setTableName("famainfa");
            msgLoc.setColMess("ce01_fa.netLife");
            msgLoc.setRow(1);
            msgLoc.setId(mainData.getLong(1, "id"));
            msg.getLocators().add(msgLoc);
            // The loop takes each row number the table yields. Rows past netLife + 1 have their
            // tDate flagged: with 51 rows against 49 expected, rows 50 and 51 are marked. When the
            // schedule is too short, only the header locator is added.
            for (int i : fadepret) {
                if (i > netLife + 1) {
                    msgLoc = new MsgLocator("fadepret", "tDate");
                    msgLoc.setRow(i);
                    msg.getLocators().add(msgLoc);
                }
            }
        }
        if (msg.getLocators().size() > 0)
            return msg;
        return null;
    }

    /**
     * Recomputes residualRate as the domestic residual value converted back by rate, taken as a
     * percentage of cost and rounded to 2 decimals. For example, domResidualValue 780, rate 7.8
     * and cost 1000 give 10.00; a cost of zero or below gives 0.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
    public CheckMsg resetReadOnlyField(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        double cost = mainData.getDouble(1, "cost");
        double domResidualValue = mainData.getDouble(1, "domResidualValue");
        double rate = mainData.getDouble(1, "rate");
        double residualRate = 0.00;
        if (cost > 0) {
            residualRate = MathLib.round(domResidualValue / rate / cost * 100, 2);
        }
        mainData.setValue(1, "residualRate", residualRate);
        // When dateSetting is "end", startDay is forced to 1.
        if (mainData.getString(1, "dateSetting").equals("end")) {
            mainData.setValue(1, "startDay", 1);
        }
        return null;
    }

    /**
     * Sets the flags that skip posting and lock-date checking in the save parameter. It reports
     * nothing.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = -1)
    public CheckMsg setSkipCheck(SeSaveParam param) {
        param.getJsonParam().put("skipPostingChecking", true);
        param.getJsonParam().put("skipLockDateChecking", true);
        return null;
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal; for example, a'b
     * becomes a''b. null becomes the empty string.
     */
    private static String quoteSqlText(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Calls MacUtil.genSubFooterkey for every row number of fadepret, passing the table, and
     * reports nothing.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg genFooterKey(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable fadepret = entity.getData("fadepret");
        for (int i : fadepret) {
            MacUtil.genSubFooterkey(i, fadepret);
        }
        return null;
    }

}
