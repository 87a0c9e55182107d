package com.zaldator.core.share.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the rows of src that meet {@link #condition()} into a new table, one row per distinct
 * value of the group fields, in order of first appearance. The result holds the group fields, the
 * count of rows of each group ("tgsa_caw_count") and whatever {@link #adjustResultStru} adds;
 * {@link #groupReuslt} is called for every source row with its group's result row, so it can
 * accumulate. Groups failing {@link #having} are dropped at the end.
 */
public class TableGroupSelectAdapter {

    /** The column that counts the source rows of each group. */
    public static final String COUNT_FIELD = "tgsa_caw_count";

    /** The source row being grouped. */
    public int srcRow;

    public SqlTable src;

    public List<String> groupFields;

    public TableGroupSelectAdapter(SqlTable src) {
        this.src = src;
    }

    public void setGroupFields(List<String> groupFields) {
        this.groupFields = groupFields;
    }

    /** Adds the result's own columns; nothing by default. */
    public void adjustResultStru(SqlTable result) {
    }

    /** Whether row srcRow takes part; every row by default. */
    public boolean condition() {
        return true;
    }

    /** Folds row srcRow into its group's result row. */
    public void groupReuslt(SqlTable result, int row) {
    }

    /** Whether a finished group stays in the result; all by default. */
    public boolean having(SqlTable result, int row) {
        return true;
    }

    /** Whether groups are keyed by {@link #getGroupbyStr()} rather than by the group fields. */
    public boolean useUserGroup() {
        return false;
    }

    /** The key of row srcRow: the texts of its group fields. */
    public String getGroupbyStr() {
        return defaultKey(existingGroupFields());
    }

    public SqlTable action() {
        SqlTable result = new SqlTable(src.getName());
        List<String> fields = existingGroupFields();
        for (String fieldName : fields) {
            result.addField(src.getField(fieldName));
        }
        result.addField(new SqlTableField(COUNT_FIELD, Integer.class));
        adjustResultStru(result);
        Map<String, Integer> groups = new HashMap<>();
        for (srcRow = 1; srcRow <= src.size(); srcRow++) {
            if (!condition()) {
                continue;
            }
            String key = useUserGroup() ? getGroupbyStr() : defaultKey(fields);
            Integer row = groups.get(key);
            if (row == null) {
                row = result.addRow();
                groups.put(key, row);
                for (String fieldName : fields) {
                    result.setValue(row, fieldName, src.getValue(srcRow, fieldName));
                }
            }
            result.setInteger(row, COUNT_FIELD, result.getInteger(row, COUNT_FIELD) + 1);
            groupReuslt(result, row);
        }
        List<Integer> dropped = new ArrayList<>();
        for (int row = 1; row <= result.size(); row++) {
            if (!having(result, row)) {
                dropped.add(row);
            }
        }
        result.deleteRows(dropped);
        return result;
    }

    private String defaultKey(List<String> fields) {
        StringBuilder key = new StringBuilder();
        for (String fieldName : fields) {
            key.append(src.getValueStr(srcRow, fieldName)).append('\u0001');
        }
        return key.toString();
    }

    private List<String> existingGroupFields() {
        List<String> fields = new ArrayList<>();
        if (groupFields != null) {
            for (String fieldName : groupFields) {
                if (src.isFieldExist(fieldName) && !fields.contains(fieldName)) {
                    fields.add(fieldName);
                }
            }
        }
        return fields;
    }
}
