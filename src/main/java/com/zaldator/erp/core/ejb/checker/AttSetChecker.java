/*
 * Runs save-time checks for records whose main table carries an id and an appModule, with detail
 * tables attsett and attsetfieldgen. Each check returns null to let the save go on, or a CheckMsg
 * that stops it and can point at the offending fields and rows. The BEFORE checks compare the
 * module with the stored row, reject duplicate priorities, positions and attribute types, require
 * field-generation values, and require each attribute type to be a required one of the same
 * module. initConflictTable stores conflicting records in the shared conflictTable field.
 * updateDelAttType reads that field in the SAVING phase, so it depends on initConflictTable having
 * run first for the same save.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfAttributeUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AttSetChecker {
    /**
     * Holds the rows returned by the last initConflictTable call. It starts as an empty table, so
     * updateDelAttType does nothing if no conflict rows were gathered.
     */
    SqlTable conflictTable = new SqlTable();
    /**
     * Blocks a module change on a record that already exists. Only an id above zero triggers the
     * lookup of the stored attset row, so new records skip this check. For example, if the stored
     * row has appModule "A" and the incoming one has "B", the save fails and the message points at
     * appModule.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkModuleChanged(SeSaveParam param) {
        CheckMsg msg = null;

        SqlEntity entity = param.getSqlEntity();
        if (entity == null) {
            return null;
        }

        SqlTable mainData = entity.getMainData();

        long attSetId = mainData.getLong(1, "id");

        if (attSetId > 0) {
            SqlTable myTable = MacCheckerUtil.excuteQuery("attset", "id = " + attSetId);

            // An empty query result is treated as no conflict, so the check passes.
            if (myTable != null
                    && myTable.size() > 0
                    && !mainData.getString(1, "appModule").equals(myTable.getString(1, "appModule"))) {
                String msgStr = CawGlobal.getMess("ce01_core.attSetModuleError");
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, msgStr);
                msg.setInfo_desc(msgStr);

                msg.addLocators(new MsgLocator("attset", "appModule"));

                return msg;
            }
        }

        return msg;
    }

    /**
     * Returns at the first problem, checking attsett rows before attsetfieldgen rows. Within one
     * attsett row, a duplicate priority is reported ahead of a duplicate position.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg validateData(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        if (entity == null) {
            return null;
        }
        SqlTable attsett = entity.getData("attsett");
        if (attsett != null && attsett.size() > 0) {
            List<Integer> priorityList = new ArrayList<>();
            HashMap<String, Integer> rowColMap = new HashMap<String, Integer>();
            // SqlTable rows are numbered from 1, so the loop runs from 1 to size inclusive.
            for (int i = 1; i <= attsett.size(); i++) {
                int curPriority = attsett.getInteger(i, "priority");
                if (priorityList.contains(curPriority)) {
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.dupPriority"));
                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.dupPriority"));
                    return msg;
                } else {
                    priorityList.add(curPriority);
                }

                // Builds a text key for the position. Row 2, column 3 gives "2-3", so two rows
                // with the same key share a cell.
                String curRowCol = attsett.getInteger(i, "row") + "-" + attsett.getInteger(i, "col");
                if (rowColMap.containsKey(curRowCol)) {
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("dataIsDup"));
                    msg.setInfo_desc(CawGlobal.getMess("dataIsDup"));

                    // Marks both the current row and the row that first claimed the position,
                    // which the map stored by key.
                    msg.getLocators().add(new MsgLocator("attsett", "row", i));
                    msg.getLocators().add(new MsgLocator("attsett", "col", i));
                    msg.getLocators().add(new MsgLocator("attsett", "row", rowColMap.get(curRowCol)));
                    msg.getLocators().add(new MsgLocator("attsett", "col", rowColMap.get(curRowCol)));
                    return msg;
                } else {
                    // "0-0" means no position assigned, so it may repeat
                    if (!curRowCol.equals("0-0"))
                        rowColMap.put(curRowCol, i);
                }
            }
        }

        SqlTable attsetfieldgen = entity.getData("attsetfieldgen");
        if (attsetfieldgen != null && attsetfieldgen.size() > 0) {
            for (int i = 1; i <= attsetfieldgen.size(); i++) {
                String tarField = attsetfieldgen.getString(i, "tarField");
                String genRule = attsetfieldgen.getString(i, "genRule");
                // tarField is checked before genRule, so a row missing both reports only tarField.
                if (StringLib.isEmpty(tarField)) {
                    msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, CawGlobal.getMess("msg.requiredFieldMiss"));
                    msg.setInfo_desc(CawGlobal.getMess("msg.requiredFieldMiss"));

                    MsgLocator locator = new MsgLocator("attsetfieldgen", "tarField");
                    locator.setRow(i);
                    msg.getLocators().add(locator);
                    return msg;
                }
                if (StringLib.isEmpty(genRule)) {
                    msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, CawGlobal.getMess("msg.requiredFieldMiss"));
                    msg.setInfo_desc(CawGlobal.getMess("msg.requiredFieldMiss"));

                    MsgLocator locator = new MsgLocator("attsetfieldgen", "genRule");
                    locator.setRow(i);
                    msg.getLocators().add(locator);
                    return msg;
                }
            }
        }

        return msg;
    }

    /**
     * Unlike validateData, this check does not stop at the first hit. It collects a locator for
     * every repeat after the first occurrence. With attTypeIds 5, 7, 5, 5, rows 3 and 4 are marked
     * and row 1 is not.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDuplicateAttType(SeSaveParam param) {
        // The message is built before any rows are scanned. Whether it is returned depends only on
        // whether any locators were added.
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.attSetSameAttType"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.attSetSameAttType"));

        SqlEntity entity = param.getSqlEntity();
        if (entity == null) {
            return null;
        }
        SqlTable attsett = entity.getData("attsett");
        if (attsett != null && attsett.size() > 0) {
            List<Long> attTypeIdList = new ArrayList<>();
            for (int i = 1; i <= attsett.size(); i++) {
                long attTypeId = attsett.getLong(i, "attTypeId");
                if (attTypeIdList.contains(attTypeId)) {
                    MsgLocator loc = new MsgLocator("attsett", "attTypeId");
                    loc.setRow(i);
                    msg.addLocators(loc);
                } else {
                    attTypeIdList.add(attTypeId);
                }
            }
        }

        if (msg.getLocators().size() > 0) {
            return msg;
        } else {
            return null;
        }
    }

    /**
     * Always returns null, so it never blocks the save. It works out the conflicting records for
     * this id and entity and keeps them in conflictTable for the SAVING-phase step.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg initConflictTable(SeSaveParam param) {

        SqlEntity entity = param.getSqlEntity();
        long id = entity.getMainData().getLong(1, "id");

        conflictTable = UdfAttributeUtil.getRemoveAttSetConflictTable(id, entity);

        return null;
    }

    /**
     * Runs inside the save transaction with its connection, ordered by checkOrder 200. For each
     * conflict row, it loads the referenced record in its own module, clears the field of the
     * removed attribute type, and saves the record on the same connection.
     */
    @EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 200)
    public CheckMsg updateDelAttType(SeSaveParam param, Connection conn) {

        SqlEntity entity = param.getSqlEntity();

        long id = entity.getMainData().getLong(1, "id");

        // No conflicts means no dependent records to clear.
        if (conflictTable == null || conflictTable.size() <= 0) {
            return null;
        }

        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        // A missing EAO is only logged; the save goes on without clearing any records.
        if (curdEao == null) {
            CawLog.error("SqlEntityEAOLocal is null");
            return null;
        }

        for (int i = 1; i <= conflictTable.size(); i++) {
            String moduleName = conflictTable.getString(i, "moduleName");
            long dataId = conflictTable.getLong(i, "id");

            String attTypeCode = conflictTable.getString(i, "attTypeCode");

            // Converts the attribute type code into the field name that holds that attribute's
            // value on the dependent record.
            String attTypeFieldName = MacUtil.getUDFAttFieldName(attTypeCode);

            String colType = conflictTable.getString(i, "colType");

            SeReadParam readParam = new SeReadParam(moduleName);
            readParam.setEntityId(dataId);

            SqlEntity tempEntity = curdEao.loadEntity(readParam);

            // A dependent record that cannot be loaded is skipped without an error.
            if(tempEntity != null) {

                // reset the removed attribute field to its empty value
                switch (colType) {
                    // The cleared value depends on colType: 0 for lookup and number, "" for
                    // text-like types, the library's empty time for date, and false for boolean.
                    // Any other colType leaves the field as it is, and the record is still saved.
                    case "lookup": {
                        tempEntity.getMainData().setValue(1, attTypeFieldName, 0);
                        break;
                    }
                    case "string":
                    case "text":
                    case "image": {
                        tempEntity.getMainData().setValue(1, attTypeFieldName, "");
                        break;
                    }
                    case "date": {
                        tempEntity.getMainData().setValue(1, attTypeFieldName, DateLib.getEmptyTime());
                        break;
                    }
                    case "number": {
                        tempEntity.getMainData().setValue(1, attTypeFieldName, 0);
                        break;
                    }
                    case "boolean": {
                        tempEntity.getMainData().setValue(1, attTypeFieldName, false);
                        break;
                    }
                }

                SeSaveParam saveParam = new SeSaveParam(moduleName);
                saveParam.setSqlEntity(tempEntity);
                long savedId = curdEao.saveEntity(saveParam, conn);
                // A returned id of 0 counts as a failed save. The first such failure stops the
                // loop and returns a message naming the attribute code, module and record code.
                if (savedId == 0) {
                    String moduleMess = conflictTable.getString(i, "moduleMess");

                    String code = conflictTable.getString(i, "code");

                    String errorMsg = CawGlobal.getMess("ce01_core.attSetDeleteAttTypeError").replace("%attTypeCode%", attTypeCode).replace("%module%", moduleMess).replace("%code%", code);

                    CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
                    msg.setInfo_desc(errorMsg);

                    return msg;
                }
            }
        }

        return null;
    }

    /**
     * Requires every attribute type in attsett to appear in the search result. The search is
     * filtered to attribute types whose appModule equals this record's appModule and that are
     * marked required. The first type not found stops the save with a message naming it and the
     * module.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkAttTypeReference(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        if (entity == null) {
            return null;
        }
        String appliedModule = entity.getMainData().getString(1, "appModule");
        List<FormatCond> appCond = new ArrayList<>();
        appCond.add(MacUtil.simpleCond("coreSearchAttType.id.attTypeFooter.appModule", "=", appliedModule + ""));
        appCond.add(MacUtil.simpleCond("coreSearchAttType.id.attTypeFooter.required", "=", "1"));
        SqlTable attType = MacEJBLib.getMacSearchEJB().searchData(0L, "coreSearchAttType", (List) null, appCond);

        SqlTable attsett = entity.getData("attsett");
        // Indexes the search result by its id column as text, so lookups must also pass the id as
        // a string.
        TableStaticIndexAdapter attTypeIndex = new TableStaticIndexAdapter(attType) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "id");
            }
        };
        // Builds the index; this must happen before seek is called.
        attTypeIndex.action();
        if (attsett != null && attsett.size() > 0) {
            for (int i = 1; i <= attsett.size(); i++) {

                long attTypeId = attsett.getLong(i, "attTypeId");

                // The long is turned into text to match the index keys, so attTypeId 42 looks up
                // "42". A negative result means the type is not in the filtered list.
                int rowIndex = attTypeIndex.seek(attTypeId + "");

                if (rowIndex < 0) {
                    Module m = CawGlobal.getModule(appliedModule);
                    // Falls back to "--" when the module cannot be resolved, and to an empty code
                    // when the attribute type lookup returns nothing, so the message can still be
                    // built.
                    String moduleMess = "--";
                    String attTypeCode = "";
                    if (m != null) {
                        moduleMess = CawGlobal.getMess(m.getMess());
                    }

                    StLookupDto dto = StLookupLib.getDto("attTypeFooter", attTypeId);
                    if (dto != null) {
                        attTypeCode = dto.getCode();
                    }

                    String errorMsg = CawGlobal.getMess("ce01_core.attTypeNotMatchAttSetModule").replace("%attTypeCode%", attTypeCode).replace("%module%", moduleMess);
                    CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
                    msg.setInfo_desc(errorMsg);

                    return msg;
                }
            }
        }
        return null;
    }
}
