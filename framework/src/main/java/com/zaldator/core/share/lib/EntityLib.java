package com.zaldator.core.share.lib;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.EntityDiffDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;

import java.util.List;

/**
 * Operations on module records. Those that read the data dictionary or the module registry of the
 * server are not written here yet and throw.
 */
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

    /** The query of every column of the table that the data dictionary lists. */
    public static String getSelectTableSql(String tableName, DdTable table) {
        return "select " + String.join(", ", table.getColKeys()) + " from " + tableName;
    }

    public static List<EntityDiffDto> getEntityDiff(SqlEntity entity, SqlEntity comparedEntity) {
        throw new UnsupportedOperationException();
    }

    public static String getGenCodeField(Module module) {
        throw new UnsupportedOperationException();
    }

    public static Object getInsertMirSql(String tableName, String condition) {
        throw new UnsupportedOperationException();
    }

    public static void clearSysInfo(SqlEntity entity) {
        throw new UnsupportedOperationException();
    }

    public static void i18nFieldToJson(Object entity, Module module, boolean keepField) {
        throw new UnsupportedOperationException();
    }

    public static String getTableModule(String tableName) {
        throw new UnsupportedOperationException();
    }

    public static boolean isSysTable(String tableName) {
        throw new UnsupportedOperationException();
    }

    public static String getCodeField(Module module) {
        throw new UnsupportedOperationException();
    }

    public static void jsonToI18nField(SqlEntity entity, Module module) {
        throw new UnsupportedOperationException();
    }
}
