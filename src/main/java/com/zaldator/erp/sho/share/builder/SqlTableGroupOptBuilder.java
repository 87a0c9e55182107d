/*
 * Groups the rows of a SqlTable by chosen fields under an optional condition, passing the result
 * callback sgr, the structure adjuster ssa and the condition to
 * SqlTableUtil.groupByFieldsWithCondition. where, groupBy, select and extraFields only store
 * settings, and action runs the grouping. action returns the grouped table when it has data,
 * otherwise an empty table from genEmptyTable, and Optional.empty only when there is no table.
 * main shows a complete call chain.
 */
package com.zaldator.erp.sho.share.builder;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlCond;
import com.zaldator.erp.sho.share.SqlGroupResult;
import com.zaldator.erp.sho.share.SqlStruAdj;
import com.zaldator.erp.sho.share.SqlTableUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class SqlTableGroupOptBuilder {
    private SqlTable table = null;
    private SqlCond cond;
    private List<String> fields;
    private SqlGroupResult sgr;
    private SqlStruAdj ssa;

    public SqlTableGroupOptBuilder(SqlTable table) {
        this.table = table;
    }

    public static SqlTableGroupOptBuilder createSqlTableGroupOptBuilder(SqlTable table) {
        return new SqlTableGroupOptBuilder(table);
    }

    public SqlTableGroupOptBuilder where(SqlCond cond) {
        this.cond = cond;
        return this;
    }

    public SqlTableGroupOptBuilder groupBy(List<String> fields) {
        this.fields = fields;
        return this;
    }

    public SqlTableGroupOptBuilder groupBy(String... fields) {
        // Copies the names into a new list, unlike the List overload, which keeps the caller's
        // list.
        this.fields = Arrays.stream(fields).collect(Collectors.toList());
        return this;
    }

    public SqlTableGroupOptBuilder select(SqlGroupResult sgr) {
        this.sgr = sgr;
        return this;
    }

    public SqlTableGroupOptBuilder extraFields(SqlStruAdj ssa) {
        this.ssa = ssa;
        return this;
    }

    public SqlTableGroupOptBuilder extraDoubleFields(String... fieldNames) {
        // Wraps createDoubleFields as a SqlStruAdj, so the named double columns are added to
        // whatever table the adjuster is given; this replaces any earlier extraFields setting.
        return extraFields(table -> SqlTableUtil.createDoubleFields(table, fieldNames));
    }

    public Optional<SqlTable> action() {
        // Grouping runs only when both the group fields and the source table have data; otherwise
        // control falls through to the empty-table result.
        if (SHOUtil.hasData(this.fields) && SHOUtil.hasData(table)) {
            SqlTable result = SqlTableUtil.groupByFieldsWithCondition(sgr, ssa, cond, table, fields);
            if (SHOUtil.hasData(result)) {
                return Optional.of(result);
            }
        }

        // No group fields, or a grouping result without data, still gives a present Optional
        // holding an empty table built from the source.
        if (table != null) {
            return Optional.of(table.genEmptyTable());
        }

        return Optional.empty();
    }

    //demonstration -- for usage
    public static void main(String[] args) {
        SqlTable test = new SqlTable();
        SqlTableUtil.createDoubleFields(test, "amt");
        SqlTableUtil.createStringFields(test, "key1", "key2", "key3");
        int row1 = test.addRow();
        int row2 = test.addRow();
        int row3 = test.addRow();
        int row4 = test.addRow();
        test.setValue(row1, "amt", 1);
        test.setValue(row2, "amt", 2);
        test.setValue(row3, "amt", 3);
        test.setValue(row4, "amt", 4);
        test.setValue(row1, "key1", "a");
        test.setValue(row2, "key1", "b");
        test.setValue(row3, "key1", "a");
        test.setValue(row4, "key1", "d");

        // Rows have key1 a, b, a, d with amt 1, 2, 3, 4; the condition keeps rows 1 and 3, and
        // select adds each source row's amt into its group, so group "a" accumulates 1 + 3.
        Optional<SqlTable> result = createSqlTableGroupOptBuilder(test).
                extraDoubleFields("amt").select((table, rec, srcRow) -> {
                    table.setDouble(rec, "amt", table.getDouble(rec, "amt") + test.getDouble(srcRow, "amt"));
                }).
                where(rec -> "a".equals(test.getString(rec, "key1"))).
                groupBy("key1").
                action();
        SqlTableUtil.printSqlTable(result.get(), "key1", "amt");
    }
}
