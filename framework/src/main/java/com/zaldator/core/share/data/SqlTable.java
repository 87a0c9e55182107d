package com.zaldator.core.share.data;

import com.zaldator.core.share.data.sort.CompareLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;

import com.alibaba.fastjson.annotation.JSONType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeSet;

/**
 * An in-memory table of named, typed columns. Rows are numbered from 1 to size(), and iterating
 * the table gives those numbers. Every value is stored as its column's type: text goes into a Long
 * column as a number, into a Date column as a date, and so on, converted as ConvertLib does; null
 * and unreadable values become the type's empty value ("", 0, false, the empty date). Column names
 * are matched without regard to case.
 */
@JSONType(includes = {"name", "fields", "datas"}, orders = {"name", "fields", "datas"})
public class SqlTable implements Serializable, Iterable<Integer> {

    private static final long serialVersionUID = 1L;

    private String name;

    private final List<SqlTableField> fields = new ArrayList<>();

    /** lower-case field name to column position */
    private final Map<String, Integer> fieldIndex = new HashMap<>();

    private final ArrayList<Object[]> rows = new ArrayList<>();

    public SqlTable() {
    }

    public SqlTable(String name) {
        this.name = name;
    }

    // ================================ structure ================================

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Adds a copy of the field with empty values in every row. A field whose name is already in
     * the table is left as it is.
     */
    public void addField(SqlTableField field) {
        String key = key(field.getName());
        if (fieldIndex.containsKey(key)) {
            return;
        }
        SqlTableField copy = field.getCopy();
        fieldIndex.put(key, fields.size());
        fields.add(copy);
        Object empty = emptyValue(copy);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = rows.get(i);
            Object[] grown = new Object[row.length + 1];
            System.arraycopy(row, 0, grown, 0, row.length);
            grown[row.length] = copyOf(empty);
            rows.set(i, grown);
        }
    }

    public void deleteField(String fieldName) {
        Integer col = fieldIndex.get(key(fieldName));
        if (col == null) {
            return;
        }
        fields.remove((int) col);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = rows.get(i);
            Object[] shrunk = new Object[row.length - 1];
            System.arraycopy(row, 0, shrunk, 0, col);
            System.arraycopy(row, col + 1, shrunk, col, row.length - col - 1);
            rows.set(i, shrunk);
        }
        reindex();
    }

    public void deleteField(SqlTableField field) {
        deleteField(field.getName());
    }

    public boolean isFieldExist(String fieldName) {
        return fieldName != null && fieldIndex.containsKey(key(fieldName));
    }

    /** The field of that name, or null when the table has none. */
    public SqlTableField getField(String fieldName) {
        Integer col = fieldName == null ? null : fieldIndex.get(key(fieldName));
        return col == null ? null : fields.get(col);
    }

    /** The table's own fields, in column order. */
    public List<SqlTableField> getFields() {
        return fields;
    }

    /** Used when the table is read back from JSON. */
    public void setFields(List<SqlTableField> fields) {
        this.fields.clear();
        this.fieldIndex.clear();
        this.rows.clear();
        for (SqlTableField field : fields) {
            addField(field);
        }
    }

    /** A new list of the field names, in column order; changing it leaves the table alone. */
    public List<String> getFieldsName() {
        List<String> names = new ArrayList<>(fields.size());
        for (SqlTableField field : fields) {
            names.add(field.getName());
        }
        return names;
    }

    public int getFieldCount() {
        return fields.size();
    }

    /** Renames a field, keeping its values. */
    public void replaceDataSetFieldName(String fieldName, String replaceName) {
        SqlTableField field = getField(fieldName);
        if (field == null || (isFieldExist(replaceName) && !key(fieldName).equals(key(replaceName)))) {
            return;
        }
        field.setName(replaceName);
        reindex();
    }

    /** Adds tarCol as a copy of srcCol, type and values; nothing when the table has no srcCol (the columns a search left out). */
    public void addDupCol(String srcCol, String tarCol) {
        if (!isFieldExist(srcCol)) {
            return;
        }
        SqlTableField src = field(srcCol);
        SqlTableField dup = src.getCopy();
        dup.setName(tarCol);
        addField(dup);
        int from = column(srcCol);
        int to = column(tarCol);
        for (Object[] row : rows) {
            row[to] = convert(fields.get(to), copyOf(row[from]));
        }
    }

    /** Puts null in place of every "" of the column. */
    public void resetEmptyStrToNull(String fieldName) {
        int col = column(fieldName);
        for (Object[] row : rows) {
            if ("".equals(row[col])) {
                row[col] = null;
            }
        }
    }

    // ================================ rows ================================

    public int size() {
        return rows.size();
    }

    public void ensureCapacityInternal(int minCapacity) {
        rows.ensureCapacity(minCapacity);
    }

    /** Appends an empty row and returns its number. */
    public int addRow() {
        rows.add(emptyRow());
        return rows.size();
    }

    /**
     * Inserts an empty row at number rec, moving the rows from rec on down by one; a number past
     * the end appends. Returns the new row's number.
     */
    public int addRow(int rec) {
        if (rec < 1) {
            rec = 1;
        }
        if (rec > rows.size()) {
            return addRow();
        }
        rows.add(rec - 1, emptyRow());
        return rec;
    }

    public void addRows(int count) {
        for (int i = 0; i < count; i++) {
            addRow();
        }
    }

    /** Appends a copy of row srcRow and returns the copy's number. */
    public int copyRow(int srcRow) {
        Object[] copy = rowAt(srcRow).clone();
        for (int i = 0; i < copy.length; i++) {
            copy[i] = copyOf(copy[i]);
        }
        rows.add(copy);
        return rows.size();
    }

    /** Overwrites row tarRow with the values of row srcRow; returns tarRow. */
    public int coverRow(int srcRow, int tarRow) {
        Object[] src = rowAt(srcRow);
        Object[] tar = rowAt(tarRow);
        for (int i = 0; i < src.length; i++) {
            tar[i] = copyOf(src[i]);
        }
        return tarRow;
    }

    public boolean deleteRow(int rec) {
        if (rec < 1 || rec > rows.size()) {
            return false;
        }
        rows.remove(rec - 1);
        return true;
    }

    /** Deletes the last row. */
    public boolean deleteRow() {
        return deleteRow(rows.size());
    }

    /** Deletes the listed rows, numbered as before the call; false when none was in range. */
    public boolean deleteRows(Collection<Integer> recs) {
        if (recs == null || recs.isEmpty()) {
            return false;
        }
        boolean deleted = false;
        for (int rec : new TreeSet<>(recs).descendingSet()) {
            deleted |= deleteRow(rec);
        }
        return deleted;
    }

    /** Deletes every row, keeping the fields. */
    public void clear() {
        rows.clear();
    }

    /**
     * Puts the rows in the given order: the new row i is the old row order[i - 1]. The array holds
     * every row number once, as SqlTableLib's sort produces it.
     */
    public void sort(Integer[] order) {
        List<Object[]> sorted = new ArrayList<>(order.length);
        for (Integer rec : order) {
            sorted.add(rowAt(rec));
        }
        rows.clear();
        rows.addAll(sorted);
    }

    /**
     * Compares the field's values in two rows; ascending 1 gives the natural order, -1 the
     * reverse. A field the table lacks orders nothing (TradingFileBean sorts its detached module
     * rows by moduleOrder, which only the record's rows hold).
     */
    public int compare(String fieldName, int rec1, int rec2, int ascending) {
        if (!isFieldExist(fieldName)) {
            return 0;
        }
        return CompareLib.compareObject(getValue(rec1, fieldName), getValue(rec2, fieldName), ascending);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private int next = 1;

            @Override
            public boolean hasNext() {
                return next <= size();
            }

            @Override
            public Integer next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return next++;
            }
        };
    }

    // ================================ copies ================================

    /** A table of the same name and fields, without rows. */
    public SqlTable genEmptyTable() {
        SqlTable table = new SqlTable(getName());
        for (SqlTableField field : getFields()) {
            table.addField(field);
        }
        return table;
    }

    public SqlTable genEmptyCopy() {
        return genEmptyTable();
    }

    /** A table of the same name, fields and values. */
    public SqlTable genCopy() {
        SqlTable table = genEmptyTable();
        List<String> names = getFieldsName();
        for (int rec = 1; rec <= size(); rec++) {
            int row = table.addRow();
            for (String fieldName : names) {
                table.setValue(row, fieldName, copyOf(getValue(rec, fieldName)));
            }
        }
        return table;
    }

    // ================================ values ================================

    /** The value of a row's field; a row out of the table reads as empty (null). */
    public Object getValue(int rec, String fieldName) {
        int col = column(fieldName);
        return rec < 1 || rec > rows.size() ? null : rowAt(rec)[col];
    }

    public Object getObject(int rec, String fieldName) {
        return getValue(rec, fieldName);
    }

    /** Stores the value in the column's type; a row out of the table, or a field it lacks, takes nothing. */
    public void setValue(int rec, String fieldName, Object value) {
        if (rec >= 1 && rec <= rows.size() && isFieldExist(fieldName)) {
            int col = column(fieldName);
            rowAt(rec)[col] = convert(fields.get(col), value);
        }
    }

    public void setObject(int rec, String fieldName, Object value) {
        setValue(rec, fieldName, value);
    }

    public void setString(int rec, String fieldName, String value) {
        setValue(rec, fieldName, value);
    }

    public void setLong(int rec, String fieldName, long value) {
        setValue(rec, fieldName, value);
    }

    public void setInteger(int rec, String fieldName, int value) {
        setValue(rec, fieldName, value);
    }

    public void setDouble(int rec, String fieldName, double value) {
        setValue(rec, fieldName, value);
    }

    public void setBoolean(int rec, String fieldName, boolean value) {
        setValue(rec, fieldName, value);
    }

    public String getString(int rec, String fieldName) {
        return ConvertLib.toString(getValue(rec, fieldName));
    }

    public String getValueStr(int rec, String fieldName) {
        return ConvertLib.toString(getValue(rec, fieldName));
    }

    public long getLong(int rec, String fieldName) {
        return ConvertLib.toLong(getValue(rec, fieldName));
    }

    public int getInteger(int rec, String fieldName) {
        return ConvertLib.toInteger(getValue(rec, fieldName));
    }

    public double getDouble(int rec, String fieldName) {
        return ConvertLib.toDouble(getValue(rec, fieldName));
    }

    public double getValueNum(int rec, String fieldName) {
        return ConvertLib.toDouble(getValue(rec, fieldName));
    }

    public boolean getBoolean(int rec, String fieldName) {
        return ConvertLib.toBoolean(getValue(rec, fieldName));
    }

    public Object[] getObjectArray(String fieldName) {
        Object[] values = new Object[size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = getValue(i + 1, fieldName);
        }
        return values;
    }

    public String[] getStringArray(String fieldName) {
        String[] values = new String[size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = getString(i + 1, fieldName);
        }
        return values;
    }

    public long[] getLongArray(String fieldName) {
        long[] values = new long[size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = getLong(i + 1, fieldName);
        }
        return values;
    }

    public int[] getIntegerArray(String fieldName) {
        int[] values = new int[size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = getInteger(i + 1, fieldName);
        }
        return values;
    }

    public double[] getDoubleArray(String fieldName) {
        double[] values = new double[size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = getDouble(i + 1, fieldName);
        }
        return values;
    }

    public boolean[] getBooleanArray(String fieldName) {
        boolean[] values = new boolean[size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = getBoolean(i + 1, fieldName);
        }
        return values;
    }

    /** The rows as lists of values in column order, as JSON carries them. */
    public List<List<Object>> getDatas() {
        List<String> names = getFieldsName();
        List<List<Object>> datas = new ArrayList<>(size());
        for (int rec = 1; rec <= size(); rec++) {
            List<Object> values = new ArrayList<>(names.size());
            for (String fieldName : names) {
                values.add(getValue(rec, fieldName));
            }
            datas.add(values);
        }
        return datas;
    }

    /** Replaces the rows with the given values, in column order, converted to the columns' types. */
    public void setDatas(List<List<Object>> datas) {
        clear();
        List<String> names = getFieldsName();
        for (List<Object> values : datas) {
            int rec = addRow();
            for (int i = 0; i < names.size() && i < values.size(); i++) {
                setValue(rec, names.get(i), values.get(i));
            }
        }
    }

    @Override
    public String toString() {
        return (name == null ? "SqlTable" : name) + fields + " " + size() + " rows";
    }

    // ================================ internals ================================

    private static String key(String fieldName) {
        return fieldName.toLowerCase();
    }

    private void reindex() {
        fieldIndex.clear();
        for (int i = 0; i < fields.size(); i++) {
            fieldIndex.put(key(fields.get(i).getName()), i);
        }
    }

    private int column(String fieldName) {
        Integer col = fieldName == null ? null : fieldIndex.get(key(fieldName));
        if (col == null) {
            throw new IllegalArgumentException("Field " + fieldName + " does not exist in table " + name + " " + getFieldsName());
        }
        return col;
    }

    private SqlTableField field(String fieldName) {
        return fields.get(column(fieldName));
    }

    private Object[] rowAt(int rec) {
        if (rec < 1 || rec > rows.size()) {
            throw new IndexOutOfBoundsException("Row " + rec + " is out of table " + name + " of " + rows.size() + " rows");
        }
        return rows.get(rec - 1);
    }

    private Object[] emptyRow() {
        Object[] row = new Object[fields.size()];
        for (int i = 0; i < row.length; i++) {
            row[i] = emptyValue(fields.get(i));
        }
        return row;
    }

    private static Object copyOf(Object value) {
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    /** The value a new row holds: "", 0 in the column's number type, false, the empty date, or null. */
    static Object emptyValue(SqlTableField field) {
        return convert(field, null);
    }

    /** The value in the field's type, as ConvertLib reads it. */
    public static Object convert(SqlTableField field, Object value) {
        Class<?> clazz = field.getFieldClass();
        if (clazz == String.class) {
            return value == null ? "" : ConvertLib.toString(value);
        } else if (clazz == Long.class) {
            return ConvertLib.toLong(value);
        } else if (clazz == Integer.class) {
            return ConvertLib.toInteger(value);
        } else if (clazz == Double.class) {
            return ConvertLib.toDouble(value);
        } else if (clazz == Boolean.class) {
            return ConvertLib.toBoolean(value);
        } else if (Date.class.isAssignableFrom(clazz)) {
            return toDate(value);
        } else if (clazz == BigDecimal.class) {
            return value instanceof BigDecimal ? value : BigDecimal.valueOf(ConvertLib.toDouble(value));
        } else if (clazz == Float.class) {
            return (float) ConvertLib.toDouble(value);
        } else if (clazz == Short.class) {
            return (short) ConvertLib.toLong(value).longValue();
        } else if (clazz == Byte.class) {
            return (byte) ConvertLib.toLong(value).longValue();
        } else if (clazz == Number.class) {
            return value instanceof Number ? value : ConvertLib.toDouble(value);
        }
        return value;
    }

    private static Date toDate(Object value) {
        Date date = null;
        if (value instanceof Date) {
            date = new Date(((Date) value).getTime());
        } else if (value instanceof Number) {
            date = new Date(((Number) value).longValue());
        } else if (value != null) {
            date = ConvertLib.toDate(value.toString());
        }
        return date == null ? DateLib.getEmptyTime() : date;
    }
}
