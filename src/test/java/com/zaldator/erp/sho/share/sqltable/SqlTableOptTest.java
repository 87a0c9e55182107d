/*
 * Checks SqlTableOpt's chained aggregate: select, where, sum and groupBy describe the query, and
 * action runs it and returns the grouped table.
 */
package com.zaldator.erp.sho.share.sqltable;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.share.data.SqlTableField;

import org.junit.Test;

public class SqlTableOptTest {

    @Test
    public void aggregateGroupsOnlyTheRowsTheWhereClauseKeeps() {
        SqlTableOpt table = new SqlTableOpt();
        table.addField(new SqlTableField("cur", String.class));
        table.addField(new SqlTableField("salary", Double.class));
        // Values are given as strings, although the salary column is Double.
        table.addRow("U", "100");
        table.addRow("U", "140");
        table.addRow("R", "150");

        // The where drops U's 100 before grouping, so U sums to 140 rather than 240, and R keeps
        // 150.
        SqlTableOpt totals = table.aggregate().select("cur, salary").where("salary > 120")
                .sum("salary").groupBy("cur").action();

        assertEquals(2, totals.size());
        // R comes out before U, although U's rows were added first.
        assertEquals("R", totals.getString(1, "cur"));
        assertEquals(150, totals.getDouble(1, "salary"), 0);
        assertEquals("U", totals.getString(2, "cur"));
        assertEquals(140, totals.getDouble(2, "salary"), 0);
    }
}
