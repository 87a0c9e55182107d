package com.zaldator.core.share.data.sort;

import com.zaldator.core.share.data.SqlTable;

import java.util.Comparator;
import java.util.List;

/**
 * Orders row numbers of a table by its sort keys, the first key first; rows equal on every key
 * keep their order when used with a stable sort.
 */
public class SqlTableComparator implements Comparator<Integer> {

    private final List<? extends IsortField> sortFields;

    private final SqlTable table;

    public SqlTableComparator(List<? extends IsortField> sortFields, SqlTable table) {
        this.sortFields = sortFields;
        this.table = table;
    }

    @Override
    public int compare(Integer rec1, Integer rec2) {
        for (IsortField sortField : sortFields) {
            int result = table.compare(sortField.getFieldName(), rec1, rec2, sortField.isAscending() ? 1 : -1);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
