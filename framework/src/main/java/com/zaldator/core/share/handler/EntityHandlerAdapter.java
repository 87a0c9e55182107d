/*
 * Gives every entity-handler hook a do-nothing default, so a handler subclass overrides only the
 * hooks it needs. Collection answers are new mutable objects made on each call, and the one hook
 * that takes a result hands it back as it came. Where a hook has a shorter and a longer form, the
 * longer form carries more context and by default calls the shorter one, so a subclass can
 * override either form and still be reached by callers of the longer one.
 * EntityHandlerLib.getIdByCode calls the longer getIdByCode of each registered handler in turn and
 * takes the first answer that is not null.
 */
package com.zaldator.core.share.handler;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataTran.DataExportConfig;
import com.zaldator.core.share.dataTran.DataImportConfig;
import com.zaldator.core.share.dto.WorkbookMapping;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.sync.ss.FmDataStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What an application adds to the handling of a module's records in data import and export,
 * lookups by code and batch actions. Each method answers that it adds nothing (null, empty, or the
 * data it was given); a handler overrides those it takes part in.
 */
public class EntityHandlerAdapter {

    public void afterDataImportFinished(String moduleName, long beId, DataImportConfig config, Set<Long> updateSuccessIdSet) {
    }

    public Map<String,List<DdColumn>> getExportExtraColumn(String moduleName, long beId) {
        return new HashMap<>();
    }

    public List<FormatCond> getExtendCondsForExport(String moduleName, long beId, DataExportConfig config) {
        return new ArrayList<>();
    }

    public List<String> handleExtraBeforeAllColumn(String table) {
        return new ArrayList<>();
    }

    public Map<String,Set<String>> getExportSkipColumn(String moduleName, long beId) {
        return new HashMap<>();
    }

    /**
     * Null, not an empty map, tells EntityHandlerLib.getIdByCode that this handler does not know
     * the codes, so it asks the next handler and then the search; an empty map there would end the
     * lookup with no ids.
     */
    public Map<String,Long> getIdByCode(String searchType, String moduleType, Collection<String> codeList, long beId, Map<String, Map<String, Long>> lookupCaches, SqlEntity entity, String tableName, String fieldName, int sqlTableRow) {
        return null;
    }

    public Set<String> appendCoverRange(String moduleName) {
        return new HashSet<>();
    }

    public String getWfTodoWidgetExtendDesc(String moduleName, long recordId, long beId) {
        return "";
    }

    public Map<String,List<DdColumn>> getImportExtraColumn(String moduleName, long beId) {
        return new HashMap<>();
    }

    /**
     * This is the form EntityHandlerLib calls; by default it drops paramMap and asks the shorter
     * form, so a handler that overrides only the shorter form still answers.
     */
    public Map<String,Long> getIdByCode(String searchType, String moduleType, Collection<String> codeList, long beId, Map<String, Map<String, Long>> lookupCaches, SqlEntity entity, String tableName, String fieldName, int sqlTableRow, Map<String, Object> paramMap) {
        return getIdByCode(searchType, moduleType, codeList, beId, lookupCaches, entity, tableName, fieldName, sqlTableRow);
    }

    /**
     * Drops the module name by default, so an override of the table-only form is still used by
     * callers that pass both.
     */
    public List<String> handleExtraBeforeAllColumn(String moduleName, String table) {
        return handleExtraBeforeAllColumn(table);
    }

    public void handlerEntityBeforeImport(SqlEntity entity) {
    }

    /**
     * Hands back the same SqlTable it was given, not a copy, so a caller's result passes through
     * untouched.
     */
    public SqlTable extendResultRange(String lookupType, String moduleName, Long recordId, SqlTable result, Set<String> coverModule) {
        return result;
    }

    public Map<String,Set<String>> getImportSkipColumn(String moduleName, long beId) {
        return new HashMap<>();
    }

    public CheckMsg changeBeShareStatus(String module, FmDataStatus fds) {
        return null;
    }

    public Set<String> getImportSkipTable(String moduleName, long beId) {
        return new HashSet<>();
    }

    /**
     * The longer form ignores save, beId and the import settings by default and hands the entity
     * to the one-argument form.
     */
    public void handlerEntityBeforeImport(SqlEntity entity, boolean save, long beId, DataImportConfig dataImportConfig) {
        handlerEntityBeforeImport(entity);
    }

    public Set<String> getExportSkipTable(String moduleName, long beId) {
        return new HashSet<>();
    }

    public String getCodeById(String searchType, String moduleType, String menuCode, long id, long beId, SqlEntity entity, String tableName, String fieldName, int sqlTableRow) {
        return null;
    }

    public Map<Long,CheckMsg> beforeBactchAction(String moduleName, String action, Set<Long> ids, long beId) {
        return new HashMap<>();
    }

    public void updateExportExtraColumnValue(SqlEntity entity, DataExportConfig exportConfig) {
    }

    public SqlTable dealWithFk(String moduleName, long id, String table, String col, String fk_table, String fk_col, String fk_menu) {
        return null;
    }

    public void updateExtraColumnValue(SqlEntity entity, int sqlTableRow, String moduleName, String tableName, DdColumn ddColumn, Object cellValue, long beId) {
    }

    public CheckMsg checkInfoBeforeDataImport(String menuCode, String moduleName, long beId, WorkbookMapping mapping, DataImportConfig dataImportConfig) {
        return null;
    }
}
