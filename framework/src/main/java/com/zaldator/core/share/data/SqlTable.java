package com.zaldator.core.share.data;

import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;

public class SqlTable implements Serializable, Iterable<Integer> {

    private final List<SqlTableField> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public SqlTable genEmptyTable() {
        throw new UnsupportedOperationException();
    }

    public void setLong(int arg0, String arg1, long arg2) {
        throw new UnsupportedOperationException();
    }

    public int addRow(int arg0) {
        throw new UnsupportedOperationException();
    }

    public int addRow() {
        rows.add(new HashMap<>());
        return rows.size();
    }

    public double getDouble(int arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void replaceDataSetFieldName(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public int[] getIntegerArray(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void sort(Integer[] arg0) {
        throw new UnsupportedOperationException();
    }

    public void setObject(int arg0, String arg1, Object arg2) {
        throw new UnsupportedOperationException();
    }

    public Spliterator<Integer> spliterator() {
        throw new UnsupportedOperationException();
    }

    public void addField(SqlTableField arg0) {
        if (!isFieldExist(arg0.getName())) {
            fields.add(arg0);
        }
    }

    public int size() {
        return rows.size();
    }

    public void setName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setString(int arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public int getRowIndex(String arg0) {
        throw new UnsupportedOperationException();
    }

    public List<SqlTableField> getFields() {
        return fields;
    }

    public int getInteger(int arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public int coverRow(int arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public long[] getLongArray(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean deleteRow(int arg0) {
        throw new UnsupportedOperationException();
    }

    public void setBoolean(int arg0, String arg1, boolean arg2) {
        throw new UnsupportedOperationException();
    }

    public boolean deleteRow() {
        throw new UnsupportedOperationException();
    }

    public String getValueStr(int arg0, String arg1) {
        Object value = getValue(arg0, arg1);
        return value == null ? "" : value.toString();
    }

    public List<String> getFieldsName() {
        List<String> names = new ArrayList<>();
        for (SqlTableField field : fields) {
            names.add(field.getName());
        }
        return names;
    }

    public boolean triggerTableEvent(EditTable arg0, TableAction.ActionType arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean deleteRows(Collection<Integer> arg0) {
        throw new UnsupportedOperationException();
    }

    public int compare(String arg0, int arg1, int arg2, int arg3) {
        throw new UnsupportedOperationException();
    }

    public int copyRow(int arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean[] getBooleanArray(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void deleteField(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getValue(int arg0, String arg1) {
        return rows.get(arg0 - 1).get(arg1);
    }

    public void addListener(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public void setAppendData(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void resetEmptyStrToNull(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean getBoolean(int arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public Object[] getObjectArray(String arg0) {
        throw new UnsupportedOperationException();
    }

    public SqlTable genEmptyCopy() {
        throw new UnsupportedOperationException();
    }

    public String[] getStringArray(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void ensureCapacityInternal(int arg0) {
        throw new UnsupportedOperationException();
    }

    public SqlTableField getField(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isFieldExist(String arg0) {
        for (SqlTableField field : fields) {
            if (field.getName().equals(arg0)) {
                return true;
            }
        }
        return false;
    }

    public void assignedLookupData(String arg0, int arg1, SqlTable arg2, int arg3) {
        throw new UnsupportedOperationException();
    }

    public void setValue(int arg0, String arg1, Object arg2) {
        rows.get(arg0 - 1).put(arg1, arg2);
    }

    public long getLong(int arg0, String arg1) {
        Object value = getValue(arg0, arg1);
        return value instanceof Number ? ((Number) value).longValue() : value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public Object getObject(int arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void addRows(int arg0) {
        throw new UnsupportedOperationException();
    }

    public int getFieldCount() {
        throw new UnsupportedOperationException();
    }

    public double[] getDoubleArray(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getRowId(int arg0) {
        throw new UnsupportedOperationException();
    }

    public void setDouble(int arg0, String arg1, double arg2) {
        throw new UnsupportedOperationException();
    }

    public double getValueNum(int arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public SqlTable genCopy() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public Iterator<Integer> iterator() {
        List<Integer> rowNos = new ArrayList<>();
        for (int i = 1; i <= rows.size(); i++) {
            rowNos.add(i);
        }
        return rowNos.iterator();
    }

    public void addDupCol(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void setInteger(int arg0, String arg1, int arg2) {
        throw new UnsupportedOperationException();
    }

    public String getString(int arg0, String arg1) {
        return getValueStr(arg0, arg1);
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }
}
