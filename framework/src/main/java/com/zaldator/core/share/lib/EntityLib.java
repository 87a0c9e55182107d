package com.zaldator.core.share.lib;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.lib.EaoLib;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.EntityDiffDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Ehcache;

/** Operations on module records, by the data dictionary and the module registry (CawGlobal). */
public class EntityLib {

    /** Sets the key (id) of every row of the table to 0, so that saving inserts the rows anew. */
    public static void clearPk(SqlTable table, String tableName) {
        if (table == null || !table.isFieldExist("id")) {
            return;
        }
        for (int rec : table) {
            table.setLong(rec, "id", 0L);
        }
    }

    /**
     * Clears the record's keys: the main table's id, and the id and the header link (hId) of every
     * row of the sub tables, so that saving stores the record as a new one.
     */
    public static void clearPKInfo(SqlEntity entity) {
        clearPk(entity.getMainData(), entity.getMainTableName());
        for (java.util.Map.Entry<String, SqlTable> sub : entity.getSubDatas().entrySet()) {
            SqlTable table = sub.getValue();
            if (table == entity.getMainData()) {
                continue;
            }
            clearPk(table, sub.getKey());
            if (table != null && table.isFieldExist("hId")) {
                for (int rec : table) {
                    table.setLong(rec, "hId", 0L);
                }
            }
        }
    }

    /** The query of every column of the table that the data dictionary lists, answering no row: the table's empty layout. */
    public static String getSelectTableSql(String tableName, DdTable table) {
        return "select " + String.join(", ", table.getColKeys()) + " from " + tableName + " where 1 = 0";
    }

    /**
     * The differences of the record from the other version of it (comparedEntity): in each table,
     * a changed value (MOD, with the other version's value), a row that only the record has (ADD)
     * and a row that only the other version has (DEL). Rows of the sub tables are paired by id;
     * the system columns (dates and users of the last change, revision) are not compared. A
     * locator's row is the row in the record (0 in the main table), for DEL the row in the other
     * version.
     */
    public static List<EntityDiffDto> getEntityDiff(SqlEntity entity, SqlEntity comparedEntity) {
        List<EntityDiffDto> diffs = new ArrayList<>();
        Map<String, SqlTable> tables = new LinkedHashMap<>();
        tables.put(entity.getMainTableName(), entity.getMainData());
        tables.putAll(entity.getSubDatas());
        for (Map.Entry<String, SqlTable> et : tables.entrySet()) {
            SqlTable table = et.getValue();
            SqlTable other = comparedEntity.getData(et.getKey());
            if (table == null || other == null) {
                continue;
            }
            if (table == entity.getMainData()) {
                if (table.size() > 0 && other.size() > 0) {
                    addValueDiffs(diffs, et.getKey(), table, 1, other, 1, 0);
                }
                continue;
            }
            Map<Long, Integer> otherRows = new HashMap<>();
            for (int rec = 1; other.isFieldExist("id") && rec <= other.size(); rec++) {
                otherRows.put(other.getLong(rec, "id"), rec);
            }
            Set<Integer> paired = new HashSet<>();
            for (int rec = 1; rec <= table.size(); rec++) {
                long id = table.isFieldExist("id") ? table.getLong(rec, "id") : 0;
                Integer otherRec = id > 0 ? otherRows.get(id) : null;
                if (otherRec == null) {
                    diffs.add(diff(EntityDiffDto.DiffMode.ADD, new MsgLocator(et.getKey(), "", rec), null));
                } else {
                    paired.add(otherRec);
                    addValueDiffs(diffs, et.getKey(), table, rec, other, otherRec, rec);
                }
            }
            for (int rec = 1; rec <= other.size(); rec++) {
                if (!paired.contains(rec)) {
                    diffs.add(diff(EntityDiffDto.DiffMode.DEL, new MsgLocator(et.getKey(), "", rec), null));
                }
            }
        }
        return diffs;
    }

    private static final Set<String> UNCOMPARED = new HashSet<>(Arrays.asList("id", "hId", "iRev", "createDate",
            "createUid", "lastModifyDate", "lastModifyUid"));

    private static void addValueDiffs(List<EntityDiffDto> diffs, String tableName, SqlTable table, int rec, SqlTable other,
            int otherRec, int locatorRow) {
        DdTable dd = CawGlobal.getDDTable(tableName);
        for (String field : table.getFieldsName()) {
            DdColumn col = dd == null ? null : dd.getColumn().get(field);
            if (UNCOMPARED.contains(field) || col != null && col.isSys() || !other.isFieldExist(field)) {
                continue;
            }
            Object value = table.getValue(rec, field);
            Object otherValue = other.getValue(otherRec, field);
            if (!sameValue(value, otherValue)) {
                diffs.add(diff(EntityDiffDto.DiffMode.MOD, new MsgLocator(tableName, field, locatorRow), otherValue));
            }
        }
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) == 0;
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
        }
        return ConvertLib.toString(a).equals(ConvertLib.toString(b));
    }

    private static EntityDiffDto diff(EntityDiffDto.DiffMode mode, MsgLocator locator, Object value) {
        EntityDiffDto dto = new EntityDiffDto();
        dto.setDiffMode(mode);
        dto.setLocator(locator);
        dto.setValue(value);
        return dto;
    }

    /** The column the module's codes are generated into: the module's genCodeField, else "code". */
    public static String getGenCodeField(Module module) {
        String field = module == null ? null : module.getGenCode_Field();
        return field == null || field.isEmpty() ? "code" : field;
    }

    /**
     * The statement that copies the rows of the table that meet the condition (on its own columns)
     * into its mirror table ("__v"), ending with ";"; "" when the table has no mirror.
     */
    public static Object getInsertMirSql(String tableName, String condition) {
        DdTable table = CawGlobal.getDDTable(tableName);
        if (table == null || !EaoLib.hasMirror(tableName)) {
            return "";
        }
        StringBuilder sql = new StringBuilder();
        EaoLib.appendMirSql(sql, table, "0", condition);
        return sql.toString();
    }

    /**
     * Clears the system columns of every table of the record (revision, who made and last changed
     * it and when; the keys are clearPKInfo's), so that it is saved as a record of its own.
     */
    public static void clearSysInfo(SqlEntity entity) {
        Map<String, SqlTable> tables = new LinkedHashMap<>();
        tables.put(entity.getMainTableName(), entity.getMainData());
        tables.putAll(entity.getSubDatas());
        for (Map.Entry<String, SqlTable> et : tables.entrySet()) {
            SqlTable table = et.getValue();
            DdTable dd = CawGlobal.getDDTable(et.getKey());
            if (table == null || dd == null) {
                continue;
            }
            for (DdColumn col : dd.getColumn().values()) {
                if (!col.isSys() || col.getName().equals("id") || !table.isFieldExist(col.getName())) {
                    continue;
                }
                Class<?> type = col.getValueClass();
                Object empty = java.util.Date.class.isAssignableFrom(type) ? null
                        : Number.class.isAssignableFrom(type) ? 0 : Boolean.class.equals(type) ? Boolean.FALSE : "";
                for (int rec = 1; rec <= table.size(); rec++) {
                    table.setValue(rec, col.getName(), empty);
                }
            }
        }
    }

    /**
     * Moves the texts of the translated columns ("desc_en", "desc_zh-CN", ... for a column desc
     * that the dictionary marks i18n) of each table of the record into the row's i18nField JSON;
     * the language columns are dropped unless keepField.
     */
    public static void i18nFieldToJson(Object entity, Module module, boolean keepField) {
        SqlEntity sqlEntity = (SqlEntity) entity;
        for (String tableName : tableNames(sqlEntity, module)) {
            SqlTable table = sqlEntity.getData(tableName);
            if (table == null || !table.isFieldExist(MessLib.i18nField)) {
                continue;
            }
            List<String> langFields = langFields(tableName, table);
            for (int rec = 1; rec <= table.size(); rec++) {
                JSONObject json = JSONObject.parseObject(table.getString(rec, MessLib.i18nField));
                if (json == null) {
                    json = new JSONObject();
                }
                for (String field : langFields) {
                    json.put(field, table.getString(rec, field));
                }
                table.setValue(rec, MessLib.i18nField, json.toJSONString());
            }
            if (!keepField) {
                for (String field : langFields) {
                    table.deleteField(field);
                }
            }
        }
    }

    /**
     * The translated columns of each table of the record, filled from the row's i18nField JSON:
     * for a column desc that the dictionary marks i18n, a column "desc_" + language for each i18n
     * language.
     */
    public static void jsonToI18nField(SqlEntity entity, Module module) {
        for (String tableName : tableNames(entity, module)) {
            SqlTable table = entity.getData(tableName);
            DdTable dd = CawGlobal.getDDTable(tableName);
            if (table == null || dd == null || !table.isFieldExist(MessLib.i18nField)) {
                continue;
            }
            for (DdColumn col : dd.getColumn().values()) {
                if (!col.isI18nField()) {
                    continue;
                }
                for (MyMessLang lang : MessLib.getMessInfo().getI18nLangList()) {
                    String field = col.getName() + "_" + lang.getKey();
                    if (!table.isFieldExist(field)) {
                        table.addField(new SqlTableField(field, String.class));
                    }
                    for (int rec = 1; rec <= table.size(); rec++) {
                        JSONObject json = JSONObject.parseObject(table.getString(rec, MessLib.i18nField));
                        String text = json == null ? null : json.getString(field);
                        table.setValue(rec, field, text == null ? "" : text);
                    }
                }
            }
        }
    }

    private static List<String> tableNames(SqlEntity entity, Module module) {
        List<String> names = new ArrayList<>();
        if (module != null) {
            names.addAll(module.getTable().keySet());
        } else {
            names.add(entity.getMainTableName());
            names.addAll(entity.getSubDatas().keySet());
        }
        return names;
    }

    private static List<String> langFields(String tableName, SqlTable table) {
        List<String> fields = new ArrayList<>();
        DdTable dd = CawGlobal.getDDTable(tableName);
        if (dd == null) {
            return fields;
        }
        for (DdColumn col : dd.getColumn().values()) {
            if (!col.isI18nField()) {
                continue;
            }
            for (MyMessLang lang : MessLib.getMessInfo().getI18nLangList()) {
                if (table.isFieldExist(col.getName() + "_" + lang.getKey())) {
                    fields.add(col.getName() + "_" + lang.getKey());
                }
            }
        }
        return fields;
    }

    /** The module whose main table the table is, else the first module that holds it as a footer; "" when none does. */
    public static String getTableModule(String tableName) {
        CawGlobal.init();
        Ehcache cache = CawCache.getDataCache(CawGlobal.MODULE_CACHE);
        if (cache == null || tableName == null) {
            return "";
        }
        List<?> keys = cache.getKeys();
        String footerOf = "";
        for (Object key : keys) {
            Module module = CawCache.getObject(CawGlobal.MODULE_CACHE, key);
            if (module != null && tableName.equals(module.getMainTable())) {
                return module.getName();
            }
            if (footerOf.isEmpty() && module != null && module.getTable().containsKey(tableName)) {
                footerOf = module.getName();
            }
        }
        return footerOf;
    }

    /**
     * Whether the table is one the program keeps for each record of a module by itself: its
     * attachments ("_attach"), access lists ("_white", "_black") and revisions ("__v").
     */
    public static boolean isSysTable(String tableName) {
        return tableName != null && (tableName.endsWith("_attach") || tableName.endsWith("_white")
                || tableName.endsWith("_black") || tableName.endsWith(EaoLib.MIR_SUFFIX));
    }

    /** The column that holds the module's record codes (see getGenCodeField). */
    public static String getCodeField(Module module) {
        return getGenCodeField(module);
    }
}
