/*
 * Turns a column list into a flat tree table: first one parent row per distinct table, then one
 * child row per column filed under its table's name. Every row has the fields parentKey, curKey
 * and messCode, plus checked when the source table has that field.
 */
package com.zaldator.erp.root.bean.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.root.share.lib.RootSqlTableLib;

public class RootBeanUtil {

    public static SqlTable genTreeTableByColumnList(SqlTable columnTable) {
        SqlTable treeTable = new SqlTable();
        treeTable.addField(new SqlTableField("parentKey", String.class));
        treeTable.addField(new SqlTableField("curKey", String.class));
        treeTable.addField(new SqlTableField("messCode", String.class));
        // The checked field depends only on the source's fields, so an empty source that has it
        // still yields the field; a null source never does.
        boolean checkExists = columnTable != null && columnTable.isFieldExist("checked");
        if(checkExists)
            treeTable.addField(new SqlTableField("checked", Boolean.class));

        // Null or empty input returns the table with its fields and no rows.
        if(columnTable == null || columnTable.size() <= 0) {
            return treeTable;
        }
        // Parent rows set parentKey to the table name and leave curKey unset.
        SqlTable disTable = RootSqlTableLib.selectDistinctTable(columnTable, new String[] {"tableName", "tableMessCode"});
        for (int rec : disTable) {
            int index = treeTable.addRow();
            treeTable.setValue(index, "parentKey", disTable.getValueStr(rec, "tableName"));
            treeTable.setValue(index, "messCode", disTable.getValueStr(rec, "tableMessCode"));
        }

        // Column rows follow all parent rows, each with its column name under its table name, and
        // checked copied when present.
        for (int rec : columnTable) {
            int index = treeTable.addRow();
            treeTable.setValue(index, "parentKey", columnTable.getValueStr(rec, "tableName"));
            treeTable.setValue(index, "curKey", columnTable.getValueStr(rec, "columnName"));
            treeTable.setValue(index, "messCode", columnTable.getValueStr(rec, "messCode"));
            if(checkExists) {
                treeTable.setValue(index, "checked", columnTable.getValue(rec, "checked"));
            }
        }
        return treeTable;
    }

}
