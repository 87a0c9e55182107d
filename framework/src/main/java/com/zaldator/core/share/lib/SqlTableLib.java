package com.zaldator.core.share.lib;

import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableGroupSelectAdapter;
import com.zaldator.core.share.data.group.CalcField;
import com.zaldator.core.share.data.group.GroupType;
import com.zaldator.core.share.data.sort.IsortField;
import com.zaldator.core.share.data.sort.SqlTableComparator;
import com.zaldator.logging.CawLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Copying, appending, sorting, grouping and converting of {@link SqlTable}s. Rows copy between
 * tables field by field by name, each value converted to the target column's type.
 */
public class SqlTableLib {

    /** A new table of the listed fields (those that exist) and all rows. */
    public static SqlTable subSelect(SqlTable src, List<String> fields) {
        SqlTable result = new SqlTable(src.getName());
        for (String fieldName : fields) {
            if (src.isFieldExist(fieldName)) {
                result.addField(src.getField(fieldName));
            }
        }
        append(result, src);
        return result;
    }

    /** Appends a row to tar holding row srcRow of src; returns the new row. */
    public static int copyRow(int srcRow, SqlTable src, SqlTable tar) {
        int tarRow = tar.addRow();
        copyRow(srcRow, src, tarRow, tar);
        return tarRow;
    }

    /** A new table of src's structure holding only row srcRow. */
    public static SqlTable copyRow(int srcRow, SqlTable src) {
        SqlTable result = src.genEmptyTable();
        copyRow(srcRow, src, result);
        return result;
    }

    /** Copies the fields that both tables have from row srcRow of src into row tarRow of tar. */
    public static void copyRow(int srcRow, SqlTable src, int tarRow, SqlTable tar) {
        for (String fieldName : src.getFieldsName()) {
            if (tar.isFieldExist(fieldName)) {
                tar.setValue(tarRow, fieldName, src.getValue(srcRow, fieldName));
            }
        }
    }

    /**
     * Copies srcFields[i] of row srcRow into tarFields[i] of row tarRow, pair by pair; a pair with
     * a missing field is skipped.
     */
    public static void copyRow(int srcRow, SqlTable src, List<String> srcFields, int tarRow, SqlTable tar, List<String> tarFields) {
        for (int i = 0; i < srcFields.size() && i < tarFields.size(); i++) {
            if (src.isFieldExist(srcFields.get(i)) && tar.isFieldExist(tarFields.get(i))) {
                tar.setValue(tarRow, tarFields.get(i), src.getValue(srcRow, srcFields.get(i)));
            }
        }
    }

    /** Appends every row of src to tar. */
    public static void append(SqlTable tar, SqlTable src) {
        if (tar == null || src == null) {
            return;
        }
        for (int rec = 1; rec <= src.size(); rec++) {
            copyRow(rec, src, tar);
        }
    }

    /**
     * Sorts the rows of the table by the sort keys (IsortField), the first key first; equal rows
     * keep their order.
     */
    public static void sort(List<? extends Object> sortFields, SqlTable table) {
        if (table == null || table.size() < 2 || sortFields == null || sortFields.isEmpty()) {
            return;
        }
        List<IsortField> keys = new ArrayList<>();
        for (Object sortField : sortFields) {
            keys.add((IsortField) sortField);
        }
        Integer[] order = new Integer[table.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i + 1;
        }
        Arrays.sort(order, new SqlTableComparator(keys, table));
        table.sort(order);
    }

    /** True when every listed field of the row that the table has is empty for its type. */
    public static boolean isEmptyRow(SqlTable table, int rec, List<String> fields) {
        for (String fieldName : fields) {
            if (table.isFieldExist(fieldName) && !isEmptyValue(table.getValue(rec, fieldName))) {
                return false;
            }
        }
        return true;
    }

    /** The key of a row for genSeekIndex: the texts of the fields joined. */
    public static String createSeekKey(SqlTable table, int rec, String... fields) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                key.append('\u0001');
            }
            key.append(table.getValueStr(rec, fields[i]));
        }
        return key.toString();
    }

    /** Each key of createSeekKey with the rows that have it, in row order. */
    public static Map<String, List<Integer>> genSeekIndex(SqlTable table, String... fields) {
        Map<String, List<Integer>> index = new HashMap<>();
        for (int rec = 1; rec <= table.size(); rec++) {
            index.computeIfAbsent(createSeekKey(table, rec, fields), k -> new ArrayList<>()).add(rec);
        }
        return index;
    }

    /**
     * Groups the table by groupFields; each CalcField puts into its result column (fieldName) the
     * SUM, COUNT or AVG of its source column (calcField) over the group.
     */
    public static SqlTable group(SqlTable table, List<String> groupFields, List<CalcField> calcFields) {
        TableGroupSelectAdapter select = new TableGroupSelectAdapter(table) {
            @Override
            public void adjustResultStru(SqlTable result) {
                for (CalcField calc : calcFields) {
                    Class<?> clazz = calc.getCalcType() == GroupType.COUNT ? Integer.class : Double.class;
                    if (calc.getCalcType() != GroupType.COUNT && calc.getFieldType() != null && calc.getFieldType() != SqlClassType.Num
                            && src.isFieldExist(calc.getCalcField())) {
                        clazz = src.getField(calc.getCalcField()).getFieldClass();
                    }
                    result.addField(new SqlTableField(calc.getFieldName(), clazz));
                }
            }

            @Override
            public void groupReuslt(SqlTable result, int row) {
                for (CalcField calc : calcFields) {
                    if (calc.getCalcType() == GroupType.COUNT) {
                        result.setInteger(row, calc.getFieldName(), result.getInteger(row, calc.getFieldName()) + 1);
                    } else {
                        result.setDouble(row, calc.getFieldName(),
                                result.getDouble(row, calc.getFieldName()) + src.getDouble(srcRow, calc.getCalcField()));
                    }
                }
            }
        };
        select.setGroupFields(groupFields);
        SqlTable result = select.action();
        for (int row = 1; row <= result.size(); row++) {
            int count = result.getInteger(row, TableGroupSelectAdapter.COUNT_FIELD);
            for (CalcField calc : calcFields) {
                if (calc.getCalcType() == GroupType.AVG) {
                    result.setDouble(row, calc.getFieldName(), result.getDouble(row, calc.getFieldName()) / count);
                }
            }
        }
        result.deleteField(TableGroupSelectAdapter.COUNT_FIELD);
        return result;
    }

    /**
     * True when the tables differ in the listed fields: in row count or in the text of any value,
     * row by row.
     */
    public static boolean isTableDiff(SqlTable table1, SqlTable table2, Object unused, List<String> fields) {
        if (table1 == null || table2 == null) {
            return table1 != table2;
        }
        if (table1.size() != table2.size()) {
            return true;
        }
        for (int rec = 1; rec <= table1.size(); rec++) {
            for (String fieldName : fields) {
                boolean in1 = table1.isFieldExist(fieldName);
                if (in1 != table2.isFieldExist(fieldName)) {
                    return true;
                }
                if (in1 && !table1.getValueStr(rec, fieldName).equals(table2.getValueStr(rec, fieldName))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The table as JSON: its name, fields and rows. */
    public static String sqlTable2jsonStr(SqlTable table) {
        return JSON.toJSONString(table);
    }

    public static SqlTable jsonStr2sqlTable(String json) {
        return JSON.parseObject(json, SqlTable.class);
    }

    public static JSONArray genDataJson(SqlTable table) {
        return genDataJson(table, false);
    }

    /**
     * The rows as JSON objects of field name and value; with dateAsText, dates are written as
     * "yyyy-MM-dd" (or with the time of day when they have one).
     */
    public static JSONArray genDataJson(SqlTable table, boolean dateAsText) {
        JSONArray array = new JSONArray();
        List<String> fields = table.getFieldsName();
        for (int rec = 1; rec <= table.size(); rec++) {
            JSONObject obj = new JSONObject(true);
            for (String fieldName : fields) {
                Object value = table.getValue(rec, fieldName);
                obj.put(fieldName, dateAsText && value instanceof Date ? ConvertLib.toString(value) : value);
            }
            array.add(obj);
        }
        return array;
    }

    /** A table of the result set's columns and rows, read to the end. */
    public static SqlTable genSqlTable(ResultSet rs) {
        try {
            ResultSetMetaData meta = rs.getMetaData();
            SqlTable table = new SqlTable(meta.getColumnCount() > 0 ? meta.getTableName(1) : null);
            int count = meta.getColumnCount();
            String[] names = new String[count];
            List<String> renamed = new ArrayList<>();
            for (int i = 1; i <= count; i++) {
                names[i - 1] = meta.getColumnLabel(i);
                table.addField(fieldOf(names[i - 1], meta, i));
                // a column that the query renames (a.id as proId) keeps its label against a table's column of that
                // name after it (a.*); of other columns of one label the last is kept
                if (!names[i - 1].equalsIgnoreCase(meta.getColumnName(i))) {
                    renamed.add(names[i - 1].toLowerCase());
                } else if (renamed.contains(names[i - 1].toLowerCase())) {
                    names[i - 1] = null;
                }
            }
            while (rs.next()) {
                int rec = table.addRow();
                for (int i = 1; i <= count; i++) {
                    table.setValue(rec, names[i - 1], rs.getObject(i));
                }
            }
            return table;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One object of the class per row, each property set through its setter from the field of the
     * same name.
     */
    public static <T> List<T> toObjectList(SqlTable table, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        Map<String, Method> setters = new HashMap<>();
        for (Method method : clazz.getMethods()) {
            if (method.getName().startsWith("set") && method.getParameterCount() == 1 && method.getName().length() > 3) {
                String property = method.getName().substring(3);
                for (String fieldName : table.getFieldsName()) {
                    if (fieldName.equalsIgnoreCase(property)) {
                        setters.put(fieldName, method);
                    }
                }
            }
        }
        try {
            for (int rec = 1; rec <= table.size(); rec++) {
                T obj = clazz.getDeclaredConstructor().newInstance();
                for (Map.Entry<String, Method> entry : setters.entrySet()) {
                    Method setter = entry.getValue();
                    setter.invoke(obj, ClassLib.convert(table.getValue(rec, entry.getKey()), setter.getParameterTypes()[0]));
                }
                list.add(obj);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot fill " + clazz.getName() + " from table " + table.getName(), e);
        }
        return list;
    }

    /** Writes the listed fields (all when null) of every row to the log, as a grid. */
    public static void printSqlTable(SqlTable table, List<String> fields) {
        List<String> names = fields == null ? table.getFieldsName() : fields;
        StringBuilder sb = new StringBuilder(String.valueOf(table.getName())).append(" (").append(table.size()).append(" rows)\n");
        sb.append(String.join(" | ", names)).append('\n');
        for (int rec = 1; rec <= table.size(); rec++) {
            List<String> values = new ArrayList<>();
            for (String fieldName : names) {
                values.add(table.isFieldExist(fieldName) ? table.getValueStr(rec, fieldName) : "");
            }
            sb.append(String.join(" | ", values)).append('\n');
        }
        CawLog.info(sb.toString());
    }

    private static boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0;
        } else if (value instanceof Boolean) {
            return !(Boolean) value;
        } else if (value instanceof Date) {
            return DateLib.isEmptyDate((Date) value);
        }
        return false;
    }

    private static SqlTableField fieldOf(String name, ResultSetMetaData meta, int col) throws SQLException {
        switch (meta.getColumnType(col)) {
            case Types.BIGINT:
                return new SqlTableField(name, Long.class);
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return new SqlTableField(name, Integer.class);
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return new SqlTableField(name, Double.class);
            case Types.BIT:
            case Types.BOOLEAN:
                return new SqlTableField(name, Boolean.class);
            case Types.DATE:
                return new SqlTableField(name, Date.class);
            case Types.TIMESTAMP:
            case Types.TIME:
                SqlTableField field = new SqlTableField(name, Date.class);
                field.setClassType(SqlClassType.DateTime);
                return field;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return new SqlTableField(name, byte[].class);
            default:
                return new SqlTableField(name, String.class);
        }
    }
}
