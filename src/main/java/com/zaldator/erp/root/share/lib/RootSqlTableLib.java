/*
 * Groups a SqlTable by one or more key fields with TableGroupSelectAdapter, giving one result row
 * per distinct key combination. The condition skips source rows that SqlTableLib.isEmptyRow
 * reports as empty over the key fields. A null or empty key array returns null. With append, the
 * result also gets the source's other columns, and each group row copies their values from
 * whichever source row the adapter is on when it calls groupReuslt.
 */
package com.zaldator.erp.root.share.lib;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableGroupSelectAdapter;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;

import java.util.Arrays;
import java.util.List;

public class RootSqlTableLib {

    public static SqlTable selectDistinctTable(SqlTable data, String keyField) {
        return selectDistinctTable(data, new String[]{keyField});
    }

    public static SqlTable selectDistinctTable(SqlTable data, String[] keyFields) {
        return selectDistinctTable(data, keyFields, false);
    }

    public static SqlTable selectDistinctTable(SqlTable data, String[] keyFields, final boolean append) {
        if (ListLib.isEmptyArray(keyFields)) {
            return null;
        }
        final List<String> fields = Arrays.asList(keyFields);
        TableGroupSelectAdapter select = new TableGroupSelectAdapter(data) {
            @Override
            public boolean condition() {
                return !SqlTableLib.isEmptyRow(src, srcRow, fields);
            }

            @Override
            public void adjustResultStru(SqlTable result) {
                if (append) {
                    // Adds only source columns that the result lacks, so the key and count columns
                    // keep the adapter's definitions.
                    for (String field : src.getFieldsName()) {
                        if (result.isFieldExist(field)) {
                            continue;
                        }
                        result.addField(src.getField(field));
                    }
                }
            }

            @Override
            public void groupReuslt(SqlTable result, int row) {
                if (append) {
                    List<String> fields = result.getFieldsName();
                    // The adapter's count column is excluded, so a same-named source column cannot
                    // overwrite the group count.
                    fields.remove("tgsa_caw_count");
                    for (String field : fields) {
                        if (src.isFieldExist(field)) {
                            result.setValue(row, field, src.getValue(srcRow, field));
                        }
                    }
                }
            }
        };

        select.setGroupFields(fields);
        return select.action();
    }
}
