/*
 * Runs before-save checks for the accounting modules and repairs rates on a few documents before
 * they are saved. checkMultiLookupValue searches for each id stored in selected lookup columns and
 * collects a locator for every row whose id does not resolve. resetSourceRate changes nothing in
 * the result; it rewrites invoice and deposit rate columns in the detail tables in place, using
 * the static reset helpers. Those helpers group rows by source type, run one search per type with
 * an "in" list of ids, index the result and copy each matched "rate" back onto its row.
 * checkConfigSetting blocks the save when the finance setting or the business-flow source setting
 * for the business entity is missing.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.ModuleFuncRight;
import com.zaldator.erp.ac.share.AcError;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAcc;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.stCodeHandler.CoreHandlerLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state; every method reads the entity in the save parameter, and the two reset helpers
 * are static so other code can call them on any table.
 */
public class FinanceExtDataChecker {

    /**
     * Reports invalid ids in lookup columns, or returns null when none is found or the check does
     * not apply.
     */
    @EntityCheck(range = CheckRange.BEFORE,
            type = CheckType.SAVE)
    public CheckMsg checkMultiLookupValue(SeSaveParam param) {
        CheckMsg msg = null;
        String moduleName = param.getMenuCode();
        // Only menu codes matched to the "ce01_ac" application module are checked; any other menu
        // returns null at once.
        if (!MacUtil.matchAppModule(moduleName, "ce01_ac")) {
            return msg;
        }
        // The check runs when either EXTDATE_RUN_CHECK is present or runExtDataChecker_checkLookup
        // is true; it returns null only when both are absent or false.
        if (!param.getJsonParam().containsKey("EXTDATE_RUN_CHECK") &&
                !param.getJsonParam().getBooleanValue("runExtDataChecker_checkLookup")) {
            return msg;
        }
        // Import checking and import saving skip this per-row lookup search entirely.
        if (param.getJsonParam().getBooleanValue("import_check") || param.getJsonParam().getBooleanValue("import_save")) {
            return msg;
        }
        SearchLocal searchEJB = MacEJBLib.getSearchEJB();
        if (searchEJB == null) {
            return msg;
        }
        // The message is created before the loops so every failing row can add a locator to it;
        // the result is only returned at the end if at least one locator was added.
        msg = CheckMsgLib.createMsg(CawError.DATATRAN_INVALIDLOOKUPVALUE, "invalid lookup value");
        SqlEntity entity = param.getSqlEntity();
        String menuCode = param.getMenuCode();
        // Row 1 of the main table holds the header; a zero id means the record has not been saved
        // yet.
        long mainId = entity.getMainData().getLong(1, "id");
        long beId = entity.getMainData().getLong(1, "beId");
        Module module = param.getModuleInfo();
        // Walks every table the module declares, skipping any the entity holds no rows for, and
        // then each column of that table's data dictionary.
        for (String tableName : module.getTable().keySet()) {
            SqlTable sqlTable = entity.getData(tableName);
            if (sqlTable == null || sqlTable.size() == 0) {
                continue;
            }
            DdTable ddTable = CawGlobal.getDDTable(tableName);
            for (DdColumn ddColumn : ddTable.getColumn().values()) {
                if(ddColumn.isCheckLookupVal()) {
                    continue;
                }
                String columnField = ddColumn.getName();

                // The access, expiry, approval and lock filters apply only to new records; for an
                // existing record (mainId not 0) all four flags are false, so saved references are
                // only checked for existence.
                boolean isNew = (mainId == 0L);
                boolean checkAccess = isNew && ddColumn.isCheckAccess();
                boolean checkExpired = isNew && ddColumn.isCheckExpired();
                boolean checkApv = isNew && ddColumn.isCheckApv();
                boolean checkLocked = isNew && ddColumn.isCheckLocked();

                // A contact person column is validated against its parent: the row's AIType picks
                // the contact person lookup, and the search must find a record whose id is the
                // contact and whose hId is the row's AIId.
                if ("manId".equals(columnField)) {
                    if (sqlTable.isFieldExist("AIId") && sqlTable.isFieldExist("AIType")) {
                        for (int rec : sqlTable) {
                            long contactId = sqlTable.getLong(rec, columnField);
                            // Rows with no contact, no AIType, an unknown AIType or an AIType
                            // without a contact person lookup type are not checked.
                            if (contactId == 0L) {
                                continue;
                            }
                            long AIId = sqlTable.getLong(rec, "AIId");
                            String curAIType = sqlTable.getValueStr(rec, "AIType");
                            if (StringLib.isEmpty(curAIType)) {
                                continue;
                            }
                            if (AITypeUtil.getAIType(curAIType) == null) {
                                continue;
                            }
                            String contactPersonLookupType = AITypeUtil.getAIType(curAIType).getContactPersonLookupType();
                            if (StringLib.isEmpty(contactPersonLookupType)) {
                                continue;
                            }
                            // The search parameter carries the lookup type, menu, business entity
                            // and the four filter flags; the two equality conditions below narrow
                            // it to the one expected record.
                            StParameter stParam = CoreHandlerLib.initParamter(contactPersonLookupType,
                                    menuCode, beId, checkAccess, checkExpired, checkApv, checkLocked);
                            FormatCond cond = new FormatCond();
                            cond.setLeftField("id");
                            cond.setOperator(Operators.EQUAL.getValue());
                            cond.setRightField(ConvertLib.toString(contactId));
                            stParam.getAppendConds().add(cond);

                            FormatCond cond2 = new FormatCond();
                            cond2.setLeftField("hId");
                            cond2.setOperator(Operators.EQUAL.getValue());
                            cond2.setRightField(ConvertLib.toString(AIId));
                            stParam.getAppendConds().add(cond2);

                            SearchResult result = searchEJB.searchData(stParam);
                            SqlTable resultTable = result.getResultTable();
                            // Any returned row means the contact belongs to that parent, so the
                            // row passes; an empty or null result falls through and marks the row.
                            if (resultTable != null && resultTable.size() != 0) {
                                continue;
                            }
                            // The locator records table, column, header id and row number, and
                            // whether the table is the entity's main table.
                            CoreHandlerLib.addLocator(tableName, columnField, msg, mainId, rec,
                                    tableName.equals(entity.getMainTableName()));
                        }
                    }
                } else {
                    // For other columns the dictionary names a sibling field that holds each row's
                    // source type; the column is only checked when that field exists in the data.
                    String sourceTypeField = ddColumn.getMultiLookup();
                    if (!StringLib.isEmpty(sourceTypeField) && sqlTable.isFieldExist(sourceTypeField)) {
                        // Only these five id/type column pairs are validated; any other
                        // multi-lookup column is left alone.
                        if (("AIId".equals(columnField) && "AIType".equals(sourceTypeField)) ||
                                ("cusId".equals(columnField) && "debtorType".equals(sourceTypeField)) ||
                                ("venId".equals(columnField) && "creditorType".equals(sourceTypeField)) ||
                                ("sTranId".equals(columnField) && "sTranType".equals(sourceTypeField)) ||
                                ("sorId".equals(columnField) && "refType".equals(sourceTypeField))) {
                            for (int rec : sqlTable) {
                                long sourceId = sqlTable.getLong(rec, columnField);
                                // A zero id means the reference is empty and is not checked.
                                if (sourceId == 0L) {
                                    continue;
                                }
                                String sourceType = sqlTable.getValueStr(rec, sourceTypeField);
                                // isIdValid resolves the id through the search service using the
                                // row's own type, so each row may point at a different kind of
                                // record.
                                if (!CoreHandlerLib.isIdValid(searchEJB, sourceType, menuCode, sourceId, beId,
                                        checkAccess, checkExpired, checkApv, checkLocked)) {
                                    CoreHandlerLib.addLocator(tableName, columnField, msg, mainId, rec,
                                            tableName.equals(entity.getMainTableName()));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Returns the message only when at least one row was marked, otherwise null so the save
        // goes on.
        if (msg.getLocators().size() > 0) {
            return msg;
        }
        return null;
    }

    /**
     * Refreshes stored rates on the detail tables of the listed modules before save and never
     * returns a message.
     */
    @EntityCheck(range = CheckRange.BEFORE,
            type = CheckType.SAVE)
    public CheckMsg resetSourceRate(SeSaveParam param) {
        String moduleName = param.getMenuCode();
        // Unlike the lookup check, this runs only when EXTDATE_RUN_CHECK is present in the JSON
        // parameters.
        if (!param.getJsonParam().containsKey("EXTDATE_RUN_CHECK")) {
            return null;
        }
        if (!MacUtil.isIn(moduleName, new String[]{"siso", "pi", "arTran", "apTran", "recReg", "payReg",
                "multiRec", "multiPay", "arapAllo"})) {
            return null;
        }
        SqlEntity entity = param.getSqlEntity();
        long beId = entity.getMainData().getLong(1, "beId");
        MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
        if (searchEJB == null) {
            return null;
        }
        // Each module maps to fixed table names: receipt and payment registers refresh both
        // invoice rows and deposit rows, while transaction and invoice modules only refresh
        // deposit rows.
        if (moduleName.equals("arTran")) {
            resetDepositRate(searchEJB, beId, entity.getData("artrandepo"));
        } else if (moduleName.equals("siso")) {
            resetDepositRate(searchEJB, beId, entity.getData("sidepo"));
        } else if (moduleName.equals("recReg")) {
            resetInvoiceRate(searchEJB, beId, entity.getData("recregt"));
            resetDepositRate(searchEJB, beId, entity.getData("recregdepo"));
        } else if (moduleName.equals("multiRec")) {
            resetInvoiceRate(searchEJB, beId, entity.getData("multirect"));
            resetDepositRate(searchEJB, beId, entity.getData("multirecdepo"));
        } else if (moduleName.equals("apTran")) {
            resetDepositRate(searchEJB, beId, entity.getData("aptrandepo"));
        } else if (moduleName.equals("pi")) {
            resetDepositRate(searchEJB, beId, entity.getData("pidepo"));
        } else if (moduleName.equals("payReg")) {
            resetInvoiceRate(searchEJB, beId, entity.getData("payregt"));
            resetDepositRate(searchEJB, beId, entity.getData("payregdepo"));
        } else if (moduleName.equals("multiPay")) {
            resetInvoiceRate(searchEJB, beId, entity.getData("multipayt"));
            resetDepositRate(searchEJB, beId, entity.getData("multipaydepo"));
        } else if (moduleName.equals("arapAllo")) {
            // Allocation uses one table for both kinds of row and writes both refreshed rates into
            // its "invRate" column, with the field names passed explicitly.
            resetInvoiceRate(searchEJB, beId, entity.getData("arapallot"),
                    "sTranType", "sTranId", "invRate");
            resetDepositRate(searchEJB, beId, entity.getData("arapallot"),
                    "sTranType", "sTranId", "refType", "sorId", "lot", "invRate");
            resetDepositRate(searchEJB, beId, entity.getData("arapallot"),
                    "sTranType", "sTranId", "refType", "sorId", "lot", "invRate");
        }
        return null; //default no msg
    }

    /**
     * Applies the default field names sTranType, sTranId and invRate.
     */
    public static void resetInvoiceRate(MacSearchLocal searchEJB, long beId, SqlTable chkTable) {
        String sourceTypeField = "sTranType";
        String sourceIdField = "sTranId";
        String sourceRateField = "invRate";
        resetInvoiceRate(searchEJB, beId, chkTable, sourceTypeField, sourceIdField, sourceRateField);
    }

    /**
     * Nothing happens if the table is null or any of the three named fields is missing from it.
     */
    public static void resetInvoiceRate(MacSearchLocal searchEJB, long beId, SqlTable chkTable,
                                        String sourceTypeField, String sourceIdField, String sourceRateField) {
        if (chkTable == null) {
            return;
        }
        if (!chkTable.isFieldExist(sourceTypeField) || !chkTable.isFieldExist(sourceIdField)
                || !chkTable.isFieldExist(sourceRateField)) {
            return;
        }
        // Only "rate" is requested as an extra field from each source search.
        List<String> extraFieldList = new ArrayList<>();
        extraFieldList.add("rate");
        Map<String, List<Integer>> tranMap = new HashMap<>();
        // Rows are numbered from 1; only rows whose settleType is "invoice" are collected, grouped
        // by their source type so each type needs one search.
        for (int rec = 1; rec <= chkTable.size(); rec++) {
            if (!chkTable.getValueStr(rec, "settleType").equals("invoice")) {
                continue;
            }
            String sourceType = chkTable.getValueStr(rec, sourceTypeField);
            List<Integer> recList = new ArrayList<>();
            if (tranMap.containsKey(sourceType)) {
                recList = tranMap.get(sourceType);
            }
            recList.add(rec);
            tranMap.put(sourceType, recList);
        }
        for (String sourceType : tranMap.keySet()) {
            List<Integer> recList = tranMap.get(sourceType);
            // Builds a comma-separated id list for the "in" condition; the comma is added before
            // every id except the first, so rows 1 and 3 holding ids 10 and 12 give "10,12".
            String ids = "";
            for (Integer rec : recList) {
                if (!StringLib.isEmpty(ids)) {
                    ids += ",";
                }
                ids += chkTable.getValueStr(rec, sourceIdField);
            }
            List<FormatCond> appendConds = new ArrayList<>();
            appendConds.add(MacUtil.simpleCond("id", "in", ids));
            // The search runs within the business entity and the row's source type, returning the
            // matching records with their rate.
            SqlTable sourceTable = searchEJB.searchData(beId, sourceType, extraFieldList, appendConds, false);
            if (sourceTable != null && sourceTable.size() > 0) {
                // Indexes the result rows by their "id" value so each table row can be matched
                // without a nested scan.
                ITableStaticIndex sourceIndex = new TableStaticIndexAdapter(sourceTable) {
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "id");
                    }
                };
                sourceIndex.action();
                for (Integer rec : recList) {
                    int index = sourceIndex.seek(chkTable.getValueStr(rec, sourceIdField));
                    // seek returns a row number above zero on a match; rows whose source was not
                    // found keep their current rate.
                    if (index > 0) {
                        chkTable.setValue(rec, sourceRateField, sourceTable.getValue(index, "rate"));
                    }
                }
            }
        }
    }

    /**
     * Applies the default field names sTranType, sTranId, refType, sorId, lot and depositRate.
     */
    public static void resetDepositRate(MacSearchLocal searchEJB, long beId, SqlTable chkTable) {
        String sourceTypeField = "sTranType";
        String sourceIdField = "sTranId";
        String refTypeField = "refType";
        String refIdField = "sorId";
        String sourceLotField = "lot";
        String sourceRateField = "depositRate";
        resetDepositRate(searchEJB, beId, chkTable, sourceTypeField, sourceIdField, refTypeField, refIdField,
                sourceLotField, sourceRateField);
    }

    public static void resetDepositRate(MacSearchLocal searchEJB, long beId, SqlTable chkTable,
                                        String sourceTypeField, String sourceIdField,
                                        String refTypeField, String refIdField,
                                        String sourceLotField, String sourceRateField) {
        // Nothing happens if the table is null or any of the six named fields is missing.
        if (chkTable == null) {
            return;
        }
        if (!chkTable.isFieldExist(sourceTypeField) || !chkTable.isFieldExist(sourceIdField)
                || !chkTable.isFieldExist(refTypeField) || !chkTable.isFieldExist(refIdField)
                || !chkTable.isFieldExist(sourceLotField) || !chkTable.isFieldExist(sourceRateField)) {
            return;
        }
        Map<String, List<Integer>> tranMap = new HashMap<>();
        List<String> extraFieldList = new ArrayList<>();
        extraFieldList.add("rate");
        // The first two extra fields, rate and ce01Module, are requested for every source type;
        // further fields are appended per type below.
        extraFieldList.add("ce01Module");
        // Only rows whose source type is recReg, drIni, payReg or dpIni are collected, grouped by
        // that type; rows of any other type keep their rate.
        for (int rec = 1; rec <= chkTable.size(); rec++) {
            String sourceType = chkTable.getValueStr(rec, sourceTypeField);
            if (MacUtil.isIn(sourceType, new String[]{"recReg", "drIni", "payReg", "dpIni"})) {
                List<Integer> recList = new ArrayList<>();
                if (tranMap.containsKey(sourceType)) {
                    recList = tranMap.get(sourceType);
                }
                recList.add(rec);
                tranMap.put(sourceType, recList);
            }
        }
        for (String sourceType : tranMap.keySet()) {
            List<Integer> recList = tranMap.get(sourceType);
            String ids = "";
            for (Integer rec : recList) {
                if (!StringLib.isEmpty(ids)) {
                    ids += ",";
                }
                ids += chkTable.getValueStr(rec, sourceIdField);
            }
            List<FormatCond> appendConds = new ArrayList<>();
            // extraFieldList is shared across the loop, so it is cut back to its first two entries
            // before each type adds its own fields; without this the fields of an earlier type
            // would carry into the next search.
            extraFieldList.subList(2, extraFieldList.size()).clear();
            SqlTable sourceTable = null;
            // For recReg and payReg the row id is a register header, so deposit lines are searched
            // in the register footer view by hId with settleType "deposit", fetching header id,
            // source type, source id and lot.
            if (sourceType.equals("recReg")) {
                appendConds.add(MacUtil.simpleCond("hId", "in", ids));
                appendConds.add(MacUtil.simpleCond("settleType", "=", "deposit"));
                extraFieldList.add("hId");
                extraFieldList.add("sTranType");
                extraFieldList.add("sTranId");
                extraFieldList.add("lot");
                sourceTable = searchEJB.searchData(beId, "recRegMainFooter", extraFieldList, appendConds, false);
            } else if (sourceType.equals("drIni")) {
                // For drIni and dpIni the row id is the deposit record itself, searched directly
                // by id.
                appendConds.add(MacUtil.simpleCond("id", "in", ids));
                extraFieldList.add("sTranType");
                extraFieldList.add("sTranId");
                sourceTable = searchEJB.searchData(beId, sourceType, extraFieldList, appendConds, false);
            } else if (sourceType.equals("payReg")) {
                appendConds.add(MacUtil.simpleCond("hId", "in", ids));
                appendConds.add(MacUtil.simpleCond("settleType", "=", "deposit"));
                extraFieldList.add("hId");
                extraFieldList.add("sTranType");
                extraFieldList.add("sTranId");
                extraFieldList.add("lot");
                sourceTable = searchEJB.searchData(beId, "payRegMainFooter", extraFieldList, appendConds, false);
            } else if (sourceType.equals("dpIni")) {
                appendConds.add(MacUtil.simpleCond("id", "in", ids));
                extraFieldList.add("sTranType");
                extraFieldList.add("sTranId");
                sourceTable = searchEJB.searchData(beId, sourceType, extraFieldList, appendConds, false);
            }
            if (sourceTable != null && sourceTable.size() > 0) {
                // tranId gives every result the same key part: the header id for registers, the
                // record's own id otherwise.
                if (MacUtil.isIn(sourceType, new String[]{"recReg", "payReg"})) {
                    sourceTable.addDupCol("hId", "tranId");
                } else {
                    sourceTable.addDupCol("id", "tranId");
                    // Adds sTranType, sTranId and lot fields so the index key below finds every
                    // field it reads.
                    sourceTable.addField(new SqlTableField("sTranType", String.class));
                    sourceTable.addField(new SqlTableField("sTranId", Long.class));
                    sourceTable.addField(new SqlTableField("lot", String.class));
                }
                // The key joins module, tranId, source type, source id and lot with "^v^", so a
                // deposit is identified by the document that holds it and the document it came
                // from.
                ITableStaticIndex sourceIndex = new TableStaticIndexAdapter(sourceTable) {
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "ce01Module") + "^v^"
                                + src.getValueStr(srcRow, "tranId") + "^v^"
                                + src.getValueStr(srcRow, "sTranType") + "^v^"
                                + src.getValueStr(srcRow, "sTranId") + "^v^"
                                + src.getValueStr(srcRow, "lot");
                    }
                };
                sourceIndex.action();
                for (Integer rec : recList) {
                    // The row's key maps its source type to ce01Module, its source id to tranId,
                    // its refType and sorId to the source's sTranType and sTranId, and its lot to
                    // lot; for example a recReg row with sTranId 55, refType R, sorId 7 and lot L1
                    // seeks "recReg^v^55^v^R^v^7^v^L1".
                    String key = chkTable.getValueStr(rec, sourceTypeField) + "^v^"
                            + chkTable.getValueStr(rec, sourceIdField) + "^v^"
                            + chkTable.getValueStr(rec, refTypeField) + "^v^"
                            + chkTable.getValueStr(rec, refIdField) + "^v^"
                            + chkTable.getValueStr(rec, sourceLotField);
                    int index = sourceIndex.seek(key);
                    // Only matched rows take the source rate; unmatched rows keep theirs.
                    if (index > 0) {
                        chkTable.setValue(rec, sourceRateField, sourceTable.getValue(index, "rate"));
                    }
                }
            }
        }
    }

    /**
     * Checks that the configuration an accounting save depends on exists, returning an error
     * message when it does not.
     */
    @EntityCheck(range = CheckRange.BEFORE,
            type = CheckType.SAVE,
            checkOrder = 100, actionBreaker = true)
    public CheckMsg checkConfigSetting(SeSaveParam param) {
        String moduleName = param.getMenuCode();
        // Applies only to "ce01_ac" menus saved with EXTDATE_RUN_CHECK present.
        if (!MacUtil.matchAppModule(moduleName, "ce01_ac")) {
            return null;
        }
        if (!param.getJsonParam().containsKey("EXTDATE_RUN_CHECK")) {
            return null;
        }
        SqlEntity entity = param.getSqlEntity();
        Long beId = entity.getMainData().getLong(1, "beId");
        // A header without a business entity has no settings to check, so the save is not blocked.
        if (beId == 0L) {
            return null;
        }
        // A missing finance setting is reported only when the module uses business entities and
        // its nav menu offers the save-new function; otherwise it is passed over.
        if (FinanceUtil.getFinanceSetting(beId) == null) {
            Module module = CawGlobal.getModule(moduleName);
            MenuItemConfig mic = CawGlobal.getNavMenu(moduleName);
            if (module != null && module.isUseBe() && mic != null &&
                    mic.getFuncs().contains(ModuleFuncRight.SAVE_NEW.getValue())) {
                return CheckMsgLib.createMsg(AcError.FINANCE_FILE_NOT_SET, "");
            }
        }
        // Modules with a business-flow account definition, or whose udfType parameter is
        // "finance", must also have at least one business-flow source setting row for this
        // business entity.
        BsFlowAcc flow = BsFlowAccUtil.getBsFlowAcc(moduleName);
        Module m = CawGlobal.getModule(moduleName);
        if (flow != null || (m != null && m.getParam().containsKey("udfType")
                && m.getParam().get("udfType").equals("finance"))) {
            SqlTable srcSetting = FinanceUtil.getBsFlowSrcSetting(beId, moduleName);
            if (srcSetting == null || srcSetting.size() == 0) {
                return CheckMsgLib.createMsg(AcError.BSFLOW_SOURCE_NOT_SET, "");
            }
        }
        return null; //default no msg
    }
}
