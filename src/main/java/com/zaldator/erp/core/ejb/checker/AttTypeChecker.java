/*
 * Validates and maintains attribute-type records around their save and delete, as hooks marked
 * with EntityCheck that run before or after the operation. Before-save hooks refuse three cases: a
 * parent chain that loops back, invalid column settings, and dropping a module (or an attribute
 * set's module) whose records still depend on the type. Before-delete hooks refuse deletion while
 * values are in use, then remove the matching user-defined fields through the udfField web
 * service. After-save hooks create the user-defined column in each required module's main table,
 * write the label message row, and push message and search-cache refreshes to the cluster. A null
 * return means the hook has nothing to report; several hooks first read isPass so they act only
 * when earlier checks passed.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.ejb.lib.UdfFieldCheckLib;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.localinterface.general.MessLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.restful.base.WsType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.udf.UdfField;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.cluster.ErpCacheLib;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfAttributeUtil;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Holds no fields, so hooks share no state between calls; each works only from its parameter plus
 * global lookups, search results and web-service calls.
 */
public class AttTypeChecker {

    /**
     * Loads every stored attribute type with its parent and builds a map from each parent id to
     * all of its descendant ids. It then tests the incoming parent against the record's own entry.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDeadLoop(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        if (entity == null) {
            return null;
        }

        // Both values come from row 1, the single main row of the entity being saved.
        long curId = entity.getMainData().getLong(1, "id");
        long curSupAttTypeId = entity.getMainData().getLong(1, "supAttType");
        // A record without a parent cannot close a loop, and an unsaved record with id 0 cannot
        // yet be anyone's parent, so the search is skipped and null is returned.
        if (curId == 0 || curSupAttTypeId == 0) {
            return msg;
        }

        // Without the search bean the hierarchy cannot be built, so the save is refused with a
        // NULL_EXCEPTION message instead of being let through unchecked.
        MacSearchLocal search = MacEJBLib.getMacSearchEJB();
        if (search == null) {
            msg = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "Can not access MacSearchLocal");
            msg.setInfo_desc("Can not access MacSearchLocal");
            return msg;
        }

        List<FormatCond> appCond = new ArrayList<>();
        appCond.add(MacUtil.simpleCond("id", "!=", "0"));
        List<String> extraFields = new ArrayList<>();
        extraFields.add("attType.supAttType");
        // The id != 0 condition loads every stored type; the extra field adds the parent column
        // read as supAttType below.
        SqlTable attTypes = search.searchData(0L, "attType", extraFields, appCond);
        if (attTypes == null || attTypes.size() <= 0) {
            return msg;
        }
        // Key is a parent id; the value lists every descendant found so far, not only direct
        // children.
        Map<Long, List<Long>> attTypeHir = new HashMap<>();
        for (int i = 1; i <= attTypes.size(); i++) {
            long attTypeId = attTypes.getLong(i, "id");
            long supAttTypeId = attTypes.getLong(i, "supAttType");

            // Top-level types have no parent and add nothing to the map, though they can still
            // appear as keys once children name them.
            if (supAttTypeId != 0) {
                List<Long> subAttTypeList = new ArrayList<>();

                // Reusing the stored list lets siblings accumulate under one parent; the fresh
                // list is put into the map before it is filled, so later additions are visible
                // through the map.
                if (attTypeHir.containsKey(supAttTypeId)) {
                    subAttTypeList = attTypeHir.get(supAttTypeId);
                } else {
                    attTypeHir.put(supAttTypeId, subAttTypeList);
                }

                if (!subAttTypeList.contains(attTypeId)) {
                    subAttTypeList.add(attTypeId);
                }

                // Descendants already collected under attTypeId are copied into the parent's list,
                // so a child seen before its own children still ends up with them. Example: rows
                // 3→2 then 2→1 leave 1 holding both 2 and 3.
                if (attTypeHir.containsKey(attTypeId)) {
                    for (long subAttTypeId : attTypeHir.get(attTypeId)) {
                        if (!subAttTypeList.contains(subAttTypeId)) {
                            subAttTypeList.add(subAttTypeId);
                        }
                    }
                }

                // After linking attTypeId under supAttTypeId, every list that already holds
                // supAttTypeId (an ancestor of it) also gains attTypeId and its descendants, so each
                // list grows toward all descendants. Example: rows 3→2 then 2→1 give map {2:[3], 1:[2,3]} once the
                // second row copies 2's list into 1's. Adding to a list while iterating the entry
                // set is allowed because only values change, not keys.
                for (Map.Entry<Long, List<Long>> tempHirMap : attTypeHir.entrySet()) {
                    // The key comparison unboxes the Long key to long, so it compares values; the
                    // parent's own list is skipped because it was just filled above.
                    if (tempHirMap.getKey() != supAttTypeId && tempHirMap.getValue().contains(supAttTypeId)) {
                        for (long subAttTypeId : subAttTypeList) {
                            if (!tempHirMap.getValue().contains(subAttTypeId)) {
                                tempHirMap.getValue().add(subAttTypeId);
                            }
                        }
                    }
                }
            }
        }

        // A dead loop exists when the chosen parent is the record itself or already a descendant of
        // the record being saved. Example: with map {1:[2,3]}, saving id 1 with parent 3 is refused.
        if (curSupAttTypeId == curId || (attTypeHir.containsKey(curId) && attTypeHir.get(curId).contains(curSupAttTypeId))) {
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.attTypeDeadLoop"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.attTypeDeadLoop"));
            return msg;
        }
        // Reached with msg still null, so the save is allowed.
        return msg;
    }

    /**
     * Runs late in the before-save phase, only when earlier checks passed, and only for an
     * existing record. For each module the stored record lists as required but the incoming
     * atttypet rows no longer mark required, it refuses the save if that module holds values in
     * the attribute's column; otherwise it deletes that module's user-defined field.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 900)
    public CheckMsg checkSaveReference(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        if (entity == null) {
            return null;
        }
        if (!param.isPass()) {
            return null;
        }

        long curAttTypeId = entity.getMainData().getLong(1, "id");
        if (curAttTypeId > 0) {
            SqlTable curAtttypet = entity.getData("atttypet");
            List<String> curReqModules = new ArrayList<>();
            // Modules still marked required in the incoming detail rows keep their field and are
            // skipped in the loop below.
            if (curAtttypet != null && curAtttypet.size() > 0) {
                for (int i = 1; i <= curAtttypet.size(); i++) {
                    if (curAtttypet.getBoolean(i, "required")) {
                        curReqModules.add(curAtttypet.getString(i, "appModule"));
                    }
                }
            }

            List<FormatCond> appCond = new ArrayList<>();
            // The search returns the stored type once per footer row with required = 1, so each
            // row names one module that currently has the field; code and colType are the same on
            // every row and are read from row 1.
            appCond.add(MacUtil.simpleCond("id", "=", curAttTypeId + ""));
            appCond.add(MacUtil.simpleCond("coreSearchAttType.id.attTypeFooter.required", "=", "1"));
            List<String> extraFields = new ArrayList<>();
            extraFields.add("colType");
            extraFields.add("coreSearchAttType.id.attTypeFooter.appModule");
            SqlTable attTypeModules = MacEJBLib.getMacSearchEJB().searchData(0L, "coreSearchAttType", extraFields, appCond);
            if (attTypeModules == null || attTypeModules.size() <= 0) {
                return null;
            }

            String curAttTypeCode = attTypeModules.getString(1, "code");
            String colType = attTypeModules.getString(1, "colType");
            String columnName = MacUtil.getUDFAttFieldName(curAttTypeCode);
            // One udffield row exists per table that carries a field with this column name; the
            // index below picks the row for a given table.
            SqlTable udfFieldSqlTable = MacEJBLib.getMacSearchEJB().searchDataByCond("udffield", "code = " + toSqlString(columnName));
            if (udfFieldSqlTable == null || udfFieldSqlTable.size() <= 0) {
                return null;
            }
            // The separator joins code and tableSrc into one key, so seek can find the row for one
            // exact column and table pair.
            String sep = "~^~";
            TableStaticIndexAdapter udfFieldIndex = new TableStaticIndexAdapter(udfFieldSqlTable) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "code") + sep + src.getValueStr(srcRow, "tableSrc");
                }
            };

            // action builds the index over every source row; seek below only works after this
            // call.
            udfFieldIndex.action();

            for (int i = 1; i <= attTypeModules.size(); i++) {
                String curModuleName = attTypeModules.getString(i, "coreSearchAttType.id.attTypeFooter.appModule");
                // Still required in the incoming data, so its field and values are left alone.
                if (curReqModules.contains(curModuleName)) {
                    continue;
                }

                Module module = CawGlobal.getModule(curModuleName);
                if (module == null) {
                    continue;
                }

                String mainTableName = module.getMainTable();
                DdTable ddt = CawGlobal.getDDTable(mainTableName);
                if (ddt == null) {
                    continue;
                }

                String mainTableMessCode = ddt.getMess();
                // A main table without the column has no values to protect and no field to remove.
                if (!ddt.getColumn().containsKey(columnName)) {
                    continue;
                }
                List<FormatCond> moduleAppCond = new ArrayList<>();

                // The condition matches records where the column holds a value: non-empty text or
                // image, nonzero number or lookup id, true boolean, or a date after 1900-01-01. An
                // unknown type adds no condition.
                switch (colType) {
                    case "string":
                    case "text":
                    case "image":
                        moduleAppCond.add(MacUtil.simpleCond(columnName, "<>", ""));
                        break;
                    case "number":
                        moduleAppCond.add(MacUtil.simpleCond(columnName, "!=", "0"));
                        break;
                    case "boolean":
                        moduleAppCond.add(MacUtil.simpleCond(columnName, "=", "1"));
                        break;
                    case "date":
                        moduleAppCond.add(MacUtil.simpleCond(columnName, ">", "1900-01-01"));
                        break;
                    case "lookup":
                        moduleAppCond.add(MacUtil.simpleCond(columnName, "!=", "0"));
                        break;
                    default:
                        break;
                }
                // Any matching record in the module refuses the save, naming the module by its
                // message label.
                SqlTable moduleData = MacEJBLib.getMacSearchEJB().searchData(0L, curModuleName, (List<String>) null, moduleAppCond);
                if (moduleData != null && moduleData.size() > 0) {
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.delModuleUsedAttType")
                            .replace("%module%", CawGlobal.getMess(module.getMess())));
                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.delModuleUsedAttType")
                            .replace("%module%", CawGlobal.getMess(module.getMess())));
                    return msg;
                }

                // A result of zero or less means no udffield row exists for this column on this
                // table, so there is nothing to remove.
                int rowIndex = udfFieldIndex.seek(columnName + sep + mainTableName);
                if (rowIndex <= 0) {
                    continue;
                }

                long udfId = udfFieldSqlTable.getLong(rowIndex, "id");
                // The field is removed before the save completes; a failed call stops at once with
                // a message naming the type code and the table's label.
                HttpResponse response = removeUDFField(udfId, curModuleName);
                if (!WsLib.isResponseOK(response)) {
                    String errorMsg = CawGlobal.getMess("ce01_core.deleteFieldFailInTable")
                            .replace("%1", curAttTypeCode)
                            .replace("%2", CawGlobal.getMess(mainTableMessCode));
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
                    msg.setInfo_desc(errorMsg);
                    return msg;
                }
            }
        }

        return null;
    }

    /**
     * Refuses deleting an attribute type while any module marked required for it has records
     * holding a value in its column. It uses the same per-type value conditions as
     * checkSaveReference but removes no fields; deleteUDFField does that later.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
    public CheckMsg checkDeleteReference(SeDeleteParam param) {
        CheckMsg msg = null;
        // A nonpositive id skips every check, so the delete is not refused here.
        long curAttTypeId = param.getEntityId();
        if (curAttTypeId > 0) {
            List<FormatCond> appCond = new ArrayList<>();
            appCond.add(MacUtil.simpleCond("id", "=", curAttTypeId + ""));
            appCond.add(MacUtil.simpleCond("coreSearchAttType.id.attTypeFooter.required", "=", "1"));
            List<String> extraFields = new ArrayList<>();
            extraFields.add("coreSearchAttType.id.attTypeFooter.appModule");
            extraFields.add("colType");
            SqlTable attTypeModules = MacEJBLib.getMacSearchEJB().searchData(0L, "coreSearchAttType",
                    extraFields, appCond);
            // Each row is one required module; code and colType are read once from row 1 because
            // they belong to the type, not the module.
            if (attTypeModules != null && attTypeModules.size() > 0) {
                String curAttTypeCode = attTypeModules.getString(1, "code");
                String curAttTypeFieldName = MacUtil.getUDFAttFieldName(curAttTypeCode);
                String colType = attTypeModules.getString(1, "colType");
                for (int i = 1; i <= attTypeModules.size(); i++) {
                    String curModuleName = attTypeModules.getString(i, "coreSearchAttType.id.attTypeFooter.appModule");
                    Module module = CawGlobal.getModule(curModuleName);
                    if (module != null) {
                        String mainTableName = module.getMainTable();
                        DdTable ddt = CawGlobal.getDDTable(mainTableName);
                        // Modules whose main table lacks the column are passed over, since no
                        // record there can hold a value.
                        if (ddt != null && ddt.getColumn().containsKey(curAttTypeFieldName)) {
                            List<FormatCond> moduleAppCond = new ArrayList<>();

                            switch (colType) {
                                case "string":
                                case "text":
                                case "image":
                                    moduleAppCond.add(MacUtil.simpleCond(curAttTypeFieldName, "<>", ""));
                                    break;
                                case "number":
                                    moduleAppCond.add(MacUtil.simpleCond(curAttTypeFieldName, "!=", "0"));
                                    break;
                                case "boolean":
                                    moduleAppCond.add(MacUtil.simpleCond(curAttTypeFieldName, "=", "1"));
                                    break;
                                case "date":
                                    moduleAppCond.add(MacUtil.simpleCond(curAttTypeFieldName, ">", "1900-01-01"));
                                    break;
                                case "lookup":
                                    moduleAppCond.add(MacUtil.simpleCond(curAttTypeFieldName, "!=", "0"));
                                    break;
                                default:
                                    break;
                            }
                            SqlTable moduleData = MacEJBLib.getMacSearchEJB().searchData(0L, curModuleName, (List<String>) null, moduleAppCond);
                            if (moduleData != null && moduleData.size() > 0) {
                                // The first module with a stored value refuses the delete, and
                                // later modules are not checked.
                                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.delUsedAttType"));
                                msg.setInfo_desc(CawGlobal.getMess("ce01_core.delUsedAttType"));
                                return msg;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs late in the before-delete phase and only when earlier checks passed. It removes the
     * user-defined field that this type created in the main table of each module linked through
     * its footer rows.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 900)
    public CheckMsg deleteUDFField(SeDeleteParam param) {
        CheckMsg msg = null;
        MacSearchLocal search = MacEJBLib.getMacSearchEJB();
        // The search bean is checked before isPass, so a missing bean refuses the delete even when
        // earlier checks had already failed.
        if (search == null) {
            msg = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "Can not access MacSearchLocal");
            msg.setInfo_desc("Can not access MacSearchLocal");
            return msg;
        }
        if (!param.isPass()) {
            return null;
        }

        long id = param.getEntityId();
        if (id > 0) {
            List<String> extraFields = new ArrayList<>();
            extraFields.add("coreSearchAttType.id.attTypeFooter.appModule");
            List<FormatCond> appendConds = new ArrayList<>();
            appendConds.add(MacUtil.simpleCond("id", "=", id + ""));
            // No required filter here, so every footer row's module is visited, not only required
            // ones.
            SqlTable attType = search.searchData(0L, "coreSearchAttType", extraFields, appendConds);
            if (attType == null || attType.size() <= 0) {
                return null;
            }
            // The column name is derived from the type code, the same way saveUDFField names the
            // field when creating it.
            String columeName = MacUtil.getUDFAttFieldName(attType.getString(1, "code"));
            SqlTable udfFieldSqlTable = search.searchDataByCond("udffield", "code = " + toSqlString(columeName));
            if (udfFieldSqlTable == null || udfFieldSqlTable.size() <= 0) {
                return null;
            }
            String sep = "~^~";
            TableStaticIndexAdapter udfFieldIndex = new TableStaticIndexAdapter(udfFieldSqlTable) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "code") + sep + src.getValueStr(srcRow, "tableSrc");
                }
            };

            udfFieldIndex.action();

            for (int i = 1; i <= attType.size(); i++) {
                String moduleName = attType.getString(i, "coreSearchAttType.id.attTypeFooter.appModule");
                // Rows with no footer module have an empty module name and are skipped.
                if (StringLib.isEmpty(moduleName)) {
                    continue;
                }
                Module m = CawGlobal.getModule(moduleName);
                if (m == null) {
                    continue;
                }
                String mainTableName = m.getMainTable();
                DdTable ddt = CawGlobal.getDDTable(mainTableName);
                if (ddt == null) {
                    continue;
                }
                String mainTableMessCode = ddt.getMess();
                if (!ddt.getColumn().containsKey(columeName)) {
                    continue;
                }

                // Same code-plus-table key as built by the index above; zero or less means this
                // table has no such field.
                int rowIndex = udfFieldIndex.seek(columeName + sep + mainTableName);
                if (rowIndex <= 0) {
                    continue;
                }
                long udfId = udfFieldSqlTable.getLong(rowIndex, "id");
                HttpResponse response = removeUDFField(udfId, moduleName);
                if (!WsLib.isResponseOK(response)) {
                    // The code comes from row 1 because every row of this search carries the same
                    // type code.
                    String errorMsg = CawGlobal.getMess("ce01_core.deleteFieldFailInTable")
                            .replace("%1", attType.getString(1, "code"))
                            .replace("%2", CawGlobal.getMess(mainTableMessCode));
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
                    msg.setInfo_desc(errorMsg);
                    return msg;
                }
            }
        }

        return null;
    }

    /**
     * Enforces field rules in a fixed order, and the first failure wins: a parent only for lookup
     * types, text length 1 to 4000 for string, precision 1 to 24 and scale 0 to 8 for number, and
     * a code of upper-case letters and digits only.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg validateValue(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        if (entity == null) {
            return null;
        }
        SqlTable mainData = entity.getMainData();
        String colType = mainData.getString(1, "colType");
        long supAttType = mainData.getLong(1, "supAttType");

        // Example: a number type with supAttType 5 is refused here, before its precision is even
        // looked at.
        if (supAttType > 0 && !"lookup".equals(colType)) {
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.colTypeNotSupSupAttType"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.colTypeNotSupSupAttType"));
            // The locator names the table and column so the message can be tied to the offending
            // field.
            msg.getLocators().add(new MsgLocator(entity.getMainTableName(), "colType"));
            return msg;
        }
        if ("string".equals(colType)) {
            int textLength = mainData.getInteger(1, "textLength");

            if (textLength < 1 || textLength > 4000) {
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.attTypeInvalidTextLength"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.attTypeInvalidTextLength"));
                msg.getLocators().add(new MsgLocator(entity.getMainTableName(), "textLength"));

                return msg;
            }
        }

        // Precision and scale are checked separately; precision 10 with scale 9 passes both ranges
        // here.
        if ("number".equals(colType)) {
            int numPoint = mainData.getInteger(1, "numPoint");
            int numDecimal = mainData.getInteger(1, "numDecimal");
            if (numPoint < 1 || numPoint > 24) {
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.attTypeInvalidNumPoint"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.attTypeInvalidNumPoint"));
                msg.getLocators().add(new MsgLocator(entity.getMainTableName(), "numPoint"));

                return msg;
            }
            if (numDecimal < 0 || numDecimal > 8) {
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.attTypeInvalidNumDecimal"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.attTypeInvalidNumDecimal"));
                msg.getLocators().add(new MsgLocator(entity.getMainTableName(), "numDecimal"));

                return msg;
            }
        }
        String code = mainData.getString(1, "code");

        // The pattern allows zero or more of A–Z and 0–9, so "AB1" passes, "ab" and "A-1" fail,
        // and an empty code matches.
        if (!code.matches("^[A-Z0-9]*$")) {
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.attTypeCodeValidate"));
            // The detail text puts the code into the cannot-save message, then appends the rule
            // text.
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.attTypeCannotSave").replace("%1", code) + " " + CawGlobal.getMess("ce01_core.attTypeCodeValidate"));
            msg.getLocators().add(new MsgLocator(entity.getMainTableName(), "code"));
            return msg;
        }

        return null;
    }

    /**
     * After save, writes one mymess row whose code is derived from the type code, holding the
     * type's description in each configured language, so the type has a translatable label.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 90)
    public CheckMsg languageUpdate(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        if (entity == null || entity.getMainData() == null) {
            return null;
        }
        SqlTable attType = entity.getMainData();

        // When desc is stored per language, each language reads its own desc_<key> column (key
        // "en" reads desc_en); otherwise every language gets the single desc value.
        boolean useI18n = MessLib.isUseI18n("atttype", "desc");
        MessInfo info = MessLib.getMessInfo();

        // Looks up any existing message row with the same code so its id can be reused below.
        SqlTable oldMess = CawDs.getSqlResult(
                "SELECT id, code FROM mymess WHERE code = " +
                        toSqlString(UdfAttributeUtil.getMessCode(attType.getString(1, "code")))
        );

        SqlTableCurdEAO stEAO = new SqlTableCurdEAO();
        SqlTable myMess = stEAO.getEmptyTable("mymess");
        // addRow returns the new row's index; only a positive index is filled.
        int i = myMess.addRow();
        if (i > 0) {
            if (oldMess != null && oldMess.size() > 0) {
                long oldMessId = oldMess.getLong(1, "id");
                // Carrying over the existing id ties the new row to the stored message record, not
                // a fresh one.
                if (oldMessId > 0)
                    myMess.setValue(i, "id", oldMessId);
            }
            myMess.setValue(i, "code", UdfAttributeUtil.getMessCode(attType.getString(1, "code")));
            myMess.setValue(i, "sysUse", false);
            // Languages with an empty key are skipped, since the key is used as the column name in
            // mymess.
            for (MyMessLang lang : info.getI18nLangList()) {
                if (StringLib.isEmpty(lang.getKey())) {
                    continue;
                }

                String field = useI18n ? "desc_" + lang.getKey() : "desc";
                myMess.setValue(i, lang.getKey(), attType.getString(1, field));
            }
        }

        if (myMess != null && myMess.size() > 0) {
            StUpdateParam updateParam = new StUpdateParam();
            updateParam.setTableName("mymess");
            updateParam.setData(myMess);
            // A SQL failure is only logged; msg stays null, so the save is not refused or
            // reported.
            try {
                stEAO.save(updateParam);
            } catch (SQLException e) {
                CawLog.logException(e);
            }
        }

        return msg;
    }

    /**
     * Reloads message texts through MessEJB, logging any failure, and then broadcasts the type's
     * message code with the updateMess cluster event. The broadcast is sent even when the local
     * reload failed.
     */
    @SuppressWarnings("Duplicates")
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 100)
    public CheckMsg updateMess(SeSaveParam param) {
        try {
            MessLocal messEJB = JNDILocator.getInstance().lookupEJB("MessEJB", MessLocal.class);
            messEJB.updateMess();
        } catch (Exception e) {
            CawLog.logException(e);
        }

        SqlEntity entity = param.getSqlEntity();
        SqlTable attType = entity.getMainData();
        // The code goes through the same conversion as in languageUpdate, so the event names the
        // row written there.
        String messcode = UdfAttributeUtil.getMessCode(attType.getString(1, "code"));
        CawClusterLib.callClusterEvent("updateMess", messcode);

        return null;
    }

    /**
     * After save, rebuilds the cached unique pattern and attribute-type relations for this entity
     * id, then sends the create event with the id so other cluster nodes can do the same.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg updateStSearchCache(SeSaveParam param) {
        ErpCacheLib.reInitAttTypeUniquePattern(param.getEntityId());
        ErpCacheLib.addRelationBaseOnAttType(param.getEntityId());
        CawClusterLib.callClusterEvent(ErpClusterEvent.CORECREATEATTTYPE, param.getEntityId() + "");

        return null;
    }

    /**
     * Before the field is created, runs the table-structure check for each required module whose
     * main table does not yet have the attribute column. The first module that yields messages
     * stops the loop, and its list is returned.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 500)
    public List<CheckMsg> checkSaveUDFField(SeSaveParam param) {
        SqlTable atttypet = param.getSqlEntity().getData("atttypet");
        if (atttypet != null && atttypet.size() > 0) {
            for (int i = 1; i <= atttypet.size(); i++) {
                String curModuleName = atttypet.getString(i, "appModule");
                // Only modules marked required get a column, so only their tables need checking.
                if (!atttypet.getBoolean(i, "required")) {
                    continue;
                }

                Module module = CawGlobal.getModule(curModuleName);
                if (module == null) {
                    continue;
                }

                String mainTableName = module.getMainTable();
                DdTable table = CawGlobal.getDDTable(mainTableName);
                // The column name comes from the type code; a table that already has it needs no
                // new field and is not checked.
                if (!table.getColumn().containsKey(MacUtil.getUDFAttFieldName(param.getSqlEntity().getMainData().getString(1, "code")))) {
                    List<CheckMsg> msgList = UdfFieldCheckLib.checkTableStruct(mainTableName);
                    if (msgList.size() > 0) {
                        return msgList;
                    }
                }
            }
        }
        return null;
    }

    /**
     * After save, creates the user-defined field through the web service for every required module
     * whose main table lacks the column. Failures do not stop the loop; they are gathered into one
     * message at the end.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 20)
    public CheckMsg saveUDFField(SeSaveParam param) {
        // The counter and the comma-joined table labels collect failures across modules for the
        // final message.
        int errorCounter = 0;
        String editorMess = "";

        SqlTable atttype = param.getSqlEntity().getMainData();
        if (atttype == null) {
            return null;
        }

        String colType = atttype.getString(1, "colType");
        // Length, precision and scale are read once and reused for each module's field.
        int textLength = atttype.getInteger(1, "textLength");
        int numPoint = atttype.getInteger(1, "numPoint");
        int numDecimal = atttype.getInteger(1, "numDecimal");

        SqlTable atttypet = param.getSqlEntity().getData("atttypet");
        if (atttypet != null && atttypet.size() > 0) {
            for (int i = 1; i <= atttypet.size(); i++) {
                String curModuleName = atttypet.getString(i, "appModule");
                if (!atttypet.getBoolean(i, "required")) {
                    continue;
                }

                Module module = CawGlobal.getModule(curModuleName);
                if (module == null) {
                    continue;
                }

                String mainTableName = module.getMainTable();
                DdTable table = CawGlobal.getDDTable(mainTableName);
                String mainTableMess = CawGlobal.getMess(table.getMess());
                if (!table.getColumn().containsKey(
                        MacUtil.getUDFAttFieldName(
                                param.getSqlEntity().getMainData().getString(1, "code")))) {
                    // The field is optional, not translated, has no foreign key, uses the type's
                    // message code as its label, and targets this module's main table.
                    UdfField myField = new UdfField();
                    myField.setTextLength(textLength);
                    myField.setColType(colType);
                    myField.setColReq(false);
                    myField.setCode(MacUtil.getUDFAttFieldName(param.getSqlEntity().getMainData().getString(1, "code")));
                    myField.setI18nField(false);
                    myField.setLabelMess(UdfAttributeUtil.getMessCode(param.getSqlEntity().getMainData().getString(1, "code")));
                    myField.setTableSrc(mainTableName);
                    myField.setUpdated(true);
                    myField.setEnableFk(false);

                    // A lookup field gets a search type built from a fixed prefix and the entity
                    // id (id 42 gives "core_attValue_attType_42"); a number field gets precision
                    // and scale.
                    switch (colType) {
                        case "lookup":
                            myField.setStSearchType("core_attValue_attType_" + param.getEntityId());
                            break;
                        case "number":
                            myField.setNumDecimal(numDecimal);
                            myField.setNumPoint(numPoint);
                            break;
                        default:
                            break;
                    }

                    WsParameter udfSaveParam = WsLib.createWsParam("udfField/saveField", WsType.post);
                    // The field is sent as a JSON query parameter built by fastjson.
                    udfSaveParam.addQueryParam("udfFieldJson", JSON.toJSONString(myField));
                    HttpResponse response = WsLib.callWs(udfSaveParam);
                    if (!WsLib.isResponseOK(response)) {
                        // Labels are joined with ", "; failures on tables labelled A then B give
                        // "A, B".
                        editorMess = editorMess + (StringLib.isEmpty(editorMess) ? "" : ", ") + mainTableMess;
                        errorCounter++;
                        if (param.getEntityId() > 0) {
                            // For a stored record, the failed module's required flag is cleared in
                            // the detail table so the record no longer claims a field that was not
                            // created.
                            CawDs.getSqlResult("UPDATE atttypet set required = 0" + " WHERE appModule = " + toSqlString(curModuleName) +
                                    "  and hId = " + (param.getEntityId()));
                        }
                    } else {
                        // On success the cached type is reset and the module's attribute value
                        // pattern is rebuilt.
                        MacUtil.resetAttType(param.getSqlEntity().getMainData().getLong(1, "id"));
                        AttTypeUtil.initAttValueTypePattern(curModuleName);
                    }

                }
            }
        }

        // Failures are returned as an Info message marked as passed, not as an error, and the text
        // lists the type code and every failed table.
        if (errorCounter > 0) {
            String errorMsg = CawGlobal.getMess("ce01_core.createFieldFailInTable")
                    .replace("%1", param.getSqlEntity().getMainData().getString(1, "code"))
                    .replace("%2", editorMess);
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
            msg.setInfo_desc(errorMsg);
            msg.setPass(true);
            msg.setType(MsgType.Info);
            return msg;
        }

        return null;
    }

    /**
     * Wraps the value in single quotes and doubles any quote inside it, so "it's" becomes 'it''s';
     * a null value becomes 'null' through String.valueOf.
     */
    private static String toSqlString(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Sends a DELETE to udfField/deleteField with the field id and the module code as menuCode. It
     * returns the raw response, which callers test with WsLib.isResponseOK.
     */
    @SuppressWarnings("Duplicates")
    private HttpResponse removeUDFField(long id, String menuCode) {
        WsParameter wsparam = null;
        wsparam = WsLib.createWsParam("udfField/deleteField", WsType.delete);
        wsparam.addQueryParam("fieldId", String.valueOf(id));
        wsparam.addQueryParam("menuCode", menuCode);

        return WsLib.callWs(wsparam);
    }

    /**
     * Refuses a save while an attribute set that includes this type belongs to a module the
     * incoming detail rows no longer mark as required. New records have no id and skip the check.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkAttSetReference(SeSaveParam param) {
        if (param.getEntityId() <= 0) {
            return null;
        }
        List<FormatCond> appCond = new ArrayList<>();
        appCond.add(MacUtil.simpleCond("coreSearchAttSet.id.attSetFooter.attTypeId", "=", param.getEntityId() + ""));
        List<String> extraFields = new ArrayList<>();
        extraFields.add("appModule");//index 0
        extraFields.add("coreSearchAttSet.id.attSetFooter.attTypeId");//index 1

        SqlTable attSet = MacEJBLib.getMacSearchEJB().searchData(0L, "coreSearchAttSet", extraFields, appCond);
        // Collected only when some attribute set uses the type; each module appears once.
        List<String> appModuleRequired = new ArrayList<>();
        if (attSet != null && attSet.size() > 0) {
            SqlTable atttypet = param.getSqlEntity().getData("atttypet");
            // With no detail rows the list stays empty, so any attribute set on a known module
            // refuses the save.
            if (atttypet != null && atttypet.size() > 0) {
                for (int i = 1; i <= atttypet.size(); i++) {
                    if (atttypet.getBoolean(i, "required")) {
                        String curModule = atttypet.getString(i, "appModule");
                        if (!appModuleRequired.contains(curModule)) {
                            appModuleRequired.add(curModule);
                        }
                    }
                }
            }

            for (int i = 1; i <= attSet.size(); i++) {
                String curModule = attSet.getString(i, "appModule");
                String code = attSet.getString(i, "code");
                // The first attribute set whose module is not required refuses the save, naming
                // the set code and the module label.
                if (!appModuleRequired.contains(curModule)) {
                    Module m = CawGlobal.getModule(curModule);
                    // Module names that resolve to no module are passed over without a message.
                    if (m != null) {
                        String errorMsg = CawGlobal.getMess("ce01_core.attSetUsedAttType")
                                .replace("%attSetCode%", code)
                                .replace("%module%", CawGlobal.getMess(m.getMess()));
                        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
                        msg.setInfo_desc(errorMsg);
                        return msg;
                    }
                }
            }
        }
        return null;
    }
}
