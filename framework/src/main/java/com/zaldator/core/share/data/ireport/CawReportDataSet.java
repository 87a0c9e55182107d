package com.zaldator.core.share.data.ireport;

import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The data of one report: the result sets a provider fills, each under an alias (in the order the
 * query returned them), the table each alias stands for in the data dictionary, the relations
 * between them and the sub reports cut from them. A report field is named "alias.field": it is
 * read from the current row of its own table, or from the row that the relations lead to.
 */
public class CawReportDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How many relation steps a field is followed through, as setRelTables collects them. */
    private static final int RELATION_DEPTH = 5;

    private static final String SUB_PREFIX = "@sub@";

    private final Vector<String> queryAlias = new Vector<>();
    private final Hashtable<String, CawReportTable> allData = new Hashtable<>();
    private final Hashtable<String, String> tableNames = new Hashtable<>();
    private final Map<String, FieldRight> fieldRightMap = new HashMap<>();
    private final Map<String, SubReportStru> subReports = new LinkedHashMap<>();
    private int mainQuery = 0;
    private CheckMsg message;

    public int addResultSet(CawReportSqlTable sqlResult) {
        int n = queryAlias.size();
        while (queryAlias.contains("query" + n) || allData.containsKey("query" + n)) {
            n++;
        }
        return addResultSet(sqlResult, "query" + n);
    }

    public int addResultSet(CawReportSqlTable sqlResult, String alias) {
        return addTable(alias, sqlResult);
    }

    public int addTable(String alias, CawReportSqlTable sqlResult) {
        queryAlias.add(alias);
        allData.put(alias, new CawReportTable(alias, sqlResult));
        return queryAlias.size() - 1;
    }

    public void removeTable(Object aliasOrIndex) {
        int queryInd = indexOf(aliasOrIndex);
        if (queryInd < 0) {
            return;
        }
        String alias = queryAlias.remove(queryInd);
        allData.remove(alias);
        tableNames.remove(alias);
        if (mainQuery > queryInd) {
            mainQuery--;
        }
    }

    /**
     * Names the result set at queryInd; without a table name the alias stands for the table of
     * its own name. An index past the result sets is ignored.
     */
    public void setAlias(int queryInd, String alias) {
        setAlias(queryInd, alias, alias);
    }

    public void setAlias(int queryInd, String alias, String tableName) {
        if (queryInd < 0 || queryInd >= queryAlias.size()) {
            CawLog.warn("setAlias: no result set " + queryInd + " for " + alias);
            return;
        }
        String old = queryAlias.get(queryInd);
        CawReportTable table = allData.remove(old);
        tableNames.remove(old);
        table.setAlias(alias);
        queryAlias.set(queryInd, alias);
        allData.put(alias, table);
        tableNames.put(alias, tableName);
    }

    /** Makes the result set at an index or alias the main one, the one the report runs over. */
    public boolean setQuery(Object aliasOrIndex) {
        int queryInd = indexOf(aliasOrIndex);
        if (queryInd < 0) {
            return false;
        }
        mainQuery = queryInd;
        return true;
    }

    public String getMainQueryAlias() {
        return mainQuery < queryAlias.size() ? queryAlias.get(mainQuery) : null;
    }

    public CawReportTable getMainData() {
        String alias = getMainQueryAlias();
        return alias == null ? null : allData.get(alias);
    }

    public String getTableAlias(int queryInd) {
        return queryInd >= 0 && queryInd < queryAlias.size() ? queryAlias.get(queryInd) : null;
    }

    public CawReportTable getMacReportTable(Object aliasOrIndex) {
        int queryInd = indexOf(aliasOrIndex);
        return queryInd < 0 ? null : allData.get(queryAlias.get(queryInd));
    }

    public CawReportSqlTable getSqlResult(Object aliasOrIndex) {
        CawReportTable table = getMacReportTable(aliasOrIndex);
        return table == null ? null : table.getData();
    }

    public int reccount(String alias) {
        CawReportTable table = allData.get(alias);
        return table == null ? 0 : table.reccount();
    }

    /** Puts every table's cursor before its first row; false when there is no main table. */
    public boolean resetToFirst() {
        for (CawReportTable table : allData.values()) {
            if (table.getData() != null) {
                table.getData().resetToFirst();
            }
        }
        return getMainData() != null;
    }

    public void setTableName(Serializable alias, Serializable tableName) {
        if (alias instanceof String[]) {
            String[] aliases = (String[]) alias;
            String[] names = (String[]) tableName;
            for (int i = 0; i < aliases.length; i++) {
                tableNames.put(aliases[i], names[i]);
            }
        } else {
            tableNames.put((String) alias, (String) tableName);
        }
    }

    public String getTableName(String alias) {
        return tableNames.get(alias);
    }

    public Hashtable<String, String> getTableNames() {
        return tableNames;
    }

    /** Column descriptions are message codes, for one column or a list of them. */
    public void setColumnDesc(Object aliasOrIndex, Serializable colName, Serializable messCode) {
        CawReportTable table = getMacReportTable(aliasOrIndex);
        if (table == null) {
            return;
        }
        if (colName instanceof String[]) {
            String[] cols = (String[]) colName;
            String[] messes = (String[]) messCode;
            for (int i = 0; i < cols.length; i++) {
                table.colDesc.put(cols[i], messes[i]);
            }
        } else {
            table.colDesc.put((String) colName, (String) messCode);
        }
    }

    /** The column's description in a language: the message set for it, else its dictionary message. */
    public String getColumnDesc(String langCode, String alias, String colName) {
        CawReportTable table = allData.get(alias);
        String mess = table == null ? null : table.colDesc.get(colName);
        if (mess == null) {
            DdColumn col = getDdCol(alias, colName);
            mess = col == null ? null : col.getMess();
        }
        return mess == null ? colName : CawGlobal.getMess(langCode, mess);
    }

    public void subAddColDesc(String alias, Hashtable<String, String> cols) {
        CawReportTable table = allData.get(alias);
        if (table != null) {
            table.colDesc.putAll(cols);
        }
    }

    public void setColumnPattern(String alias, String colName, CawPattern pattern) {
        setColumnPattern(alias, colName, pattern, true);
    }

    public void setColumnPattern(String alias, String colName, CawPattern pattern, boolean overWrite) {
        CawReportTable table = allData.get(alias);
        if (table != null && (overWrite || !table.colPattern.containsKey(colName))) {
            table.colPattern.put(colName, pattern);
        }
    }

    /** The pattern set for the column, else the default pattern of its dictionary column. */
    public CawPattern getColumPattern(String alias, String colName) {
        CawReportTable table = allData.get(alias);
        if (table != null && table.colPattern.containsKey(colName)) {
            return table.colPattern.get(colName);
        }
        DdColumn col = getDdCol(alias, colName);
        return col == null ? null : CawGlobal.getPattern(col.getDefPattern());
    }

    public DdColumn getDdCol(String alias, String colName) {
        String tableName = tableNames.get(alias);
        DdTable ddTable = tableName == null ? null : CawGlobal.getDDTable(tableName);
        return ddTable == null ? null : ddTable.getColumn().get(colName);
    }

    /** Each row of fromQuery is related to the row of toQuery that holds the same value in field. */
    public void setRelationTo(String fromQuery, String field, String toQuery) {
        setRelationTo(fromQuery, new String[] { field }, new String[] { field }, toQuery);
    }

    public void setRelationTo(String fromQuery, Serializable fromField, Serializable toField, String toQuery) {
        String[] fromFields = fromField instanceof String[] ? (String[]) fromField : new String[] { (String) fromField };
        String[] toFields = toField instanceof String[] ? (String[]) toField : new String[] { (String) toField };
        CawReportTable from = allData.get(fromQuery);
        if (from == null || !allData.containsKey(toQuery) || fromFields.length != toFields.length) {
            CawLog.warn("setRelationTo: no relation from " + fromQuery + " to " + toQuery);
            return;
        }
        from.relations.add(new CawReportTable.Relation(fromFields, toFields, toQuery));
    }

    /** Adds to relTables the aliases that src reaches through its relations, loop steps deep. */
    public void setRelTables(CawReportTable src, Set<String> relTables, int loop) {
        if (src == null || loop <= 0) {
            return;
        }
        for (CawReportTable.Relation rel : src.relations) {
            if (relTables.add(rel.toAlias)) {
                setRelTables(allData.get(rel.toAlias), relTables, loop - 1);
            }
        }
    }

    public void assignSubReport(String srcName, String tarName, String[] tables, Serializable field) {
        String[] fields = field instanceof String[] ? (String[]) field : new String[] { (String) field };
        assignSubReport(srcName, tarName, tables, fields, fields);
    }

    /**
     * Cuts tarName into a sub report of srcName: each row of srcName gets, in the field
     * "@sub@" + tarName, a data source over the rows of tarName whose tarFields hold the values of
     * its srcFields (null when there are none). The sub report reads the tables given, those
     * tarName relates to, the main table and srcName.
     */
    public void assignSubReport(String srcName, String tarName, String[] tables, Serializable srcField, Serializable tarField) {
        String[] srcFields = srcField instanceof String[] ? (String[]) srcField : new String[] { (String) srcField };
        String[] tarFields = tarField instanceof String[] ? (String[]) tarField : new String[] { (String) tarField };
        CawReportTable srcTable = allData.get(srcName);
        CawReportTable tarTable = allData.get(tarName);
        if (srcTable == null || tarTable == null || srcFields.length != tarFields.length || srcFields.length == 0) {
            CawLog.error("assignSubReport miss table or field info: " + srcName + " -> " + tarName);
            return;
        }
        CawReportSqlTable srcData = srcTable.getData();
        CawReportSqlTable tarData = tarTable.getData();
        for (int i = 0; i < srcFields.length; i++) {
            if (!srcData.isFieldExist(srcFields[i]) || !tarData.isFieldExist(tarFields[i])) {
                CawLog.error("assignSubReport miss field info: " + srcFields[i] + " / " + tarFields[i]);
                return;
            }
        }
        String subField = SUB_PREFIX + tarName;
        if (srcData.isFieldExist(subField)) {
            CawLog.error("assignSubReport subRep is exist = " + subField);
            return;
        }
        SubReportStru subStru = new SubReportStru();
        subStru.setSrcName(srcName);
        subStru.setTarName(tarName);
        if (tables != null) {
            for (String table : tables) {
                subStru.getTables().add(table);
            }
        }
        setRelTables(tarTable, subStru.getTables(), RELATION_DEPTH);
        subStru.getTables().add(getMainQueryAlias());
        subStru.getTables().add(srcName);
        subStru.setSrcFields(srcFields);
        subStru.setTarFields(tarFields);
        subReports.put(tarName, subStru);

        // a row of the sub report reads its source row back through the same fields
        tarTable.relations.add(new CawReportTable.Relation(tarFields, srcFields, srcName));

        Map<String, List<Integer>> tarRows = new HashMap<>();
        for (int row = 1; row <= tarData.size(); row++) {
            tarRows.computeIfAbsent(seekKey(tarData, row, tarFields), k -> new ArrayList<>()).add(row);
        }
        srcData.addField(new SqlTableField(subField, Object.class));
        for (int row = 1; row <= srcData.size(); row++) {
            List<Integer> rows = tarRows.get(seekKey(srcData, row, srcFields));
            DataSourceSub ds = null;
            if (rows != null) {
                ds = new DataSourceSub(this, tarName);
                ds.setSubRepIndexs(rows);
            }
            srcData.setValue(row, subField, ds);
        }
    }

    public void subAddReportData(String alias, CawReportTable reportData) {
        allData.put(alias, reportData);
    }

    public void subAddAlias(String alias) {
        queryAlias.add(alias);
    }

    /**
     * The value of a report field read from a row of the table alias: "field" or "alias.field"
     * of that table itself, else "other.field" of the row the relations lead to (null when none
     * does). A sub report field comes back ready to be read from its first row.
     */
    public Object getValue(String alias, int row, String name) {
        int dot = name.indexOf('.');
        String tarAlias = dot < 0 ? alias : name.substring(0, dot);
        String field = dot < 0 ? name : name.substring(dot + 1);
        Set<String> seen = new HashSet<>();
        Deque<Object[]> todo = new ArrayDeque<>();
        todo.add(new Object[] { alias, row, 0 });
        while (!todo.isEmpty()) {
            Object[] step = todo.poll();
            String curAlias = (String) step[0];
            int curRow = (Integer) step[1];
            int depth = (Integer) step[2];
            CawReportTable table = allData.get(curAlias);
            if (table == null || !seen.add(curAlias)) {
                continue;
            }
            if (curAlias.equals(tarAlias)) {
                CawReportSqlTable data = table.getData();
                if (!data.isFieldExist(field) || curRow < 1 || curRow > data.size()) {
                    return null;
                }
                Object value = data.getValue(curRow, field);
                if (value instanceof DataSourceSub) {
                    ((DataSourceSub) value).index = 0;
                }
                return value;
            }
            if (depth >= RELATION_DEPTH) {
                continue;
            }
            for (CawReportTable.Relation rel : table.relations) {
                int relRow = seekRelation(table, curRow, rel);
                if (relRow > 0) {
                    todo.add(new Object[] { rel.toAlias, relRow, depth + 1 });
                }
            }
        }
        return null;
    }

    private int seekRelation(CawReportTable from, int row, CawReportTable.Relation rel) {
        CawReportTable to = allData.get(rel.toAlias);
        if (to == null || to.getData() == null) {
            return 0;
        }
        CawReportSqlTable fromData = from.getData();
        CawReportSqlTable toData = to.getData();
        for (String field : rel.fromFields) {
            if (!fromData.isFieldExist(field)) {
                return 0;
            }
        }
        if (rel.index == null) {
            Map<String, Integer> index = new HashMap<>();
            boolean fieldsExist = true;
            for (String field : rel.toFields) {
                fieldsExist &= toData.isFieldExist(field);
            }
            for (int i = 1; fieldsExist && i <= toData.size(); i++) {
                index.putIfAbsent(seekKey(toData, i, rel.toFields), i);
            }
            rel.index = index;
        }
        Integer found = rel.index.get(seekKey(fromData, row, rel.fromFields));
        return found == null ? 0 : found;
    }

    private static String seekKey(CawReportSqlTable data, int row, String[] fields) {
        StringBuilder key = new StringBuilder();
        for (String field : fields) {
            key.append(data.getValueStr(row, field)).append('\u0001');
        }
        return key.toString();
    }

    private int indexOf(Object aliasOrIndex) {
        if (aliasOrIndex instanceof Number) {
            int queryInd = ((Number) aliasOrIndex).intValue();
            return queryInd >= 0 && queryInd < queryAlias.size() ? queryInd : -1;
        }
        return queryAlias.indexOf(aliasOrIndex);
    }

    public Hashtable<String, CawReportTable> getAllData() {
        return allData;
    }

    public Vector<String> getQueryAlias() {
        return queryAlias;
    }

    public Map<String, FieldRight> getFieldRightMap() {
        return fieldRightMap;
    }

    public Map<String, SubReportStru> getSubReports() {
        return subReports;
    }

    public CheckMsg getMessage() {
        return message;
    }

    public void setMessage(CheckMsg message) {
        this.message = message;
    }
}
