/*
 * Tests SqlTableLib and the table adapter classes on one five-row table of currency, product id
 * and amount. Sorting must be stable. Grouping adds sum, count and average columns after the group
 * fields. The adapters call condition once per source row and expose the current row through
 * srcRow (and incRow for the incoming table). Append, delete and copy match fields by name and
 * convert values to the target column's type.
 */
package com.zaldator.core.share.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zaldator.core.share.data.group.CalcField;
import com.zaldator.core.share.data.group.GroupType;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.lib.SqlTableLib;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TableAdaptersTest {

    /**
     * Rows 1–5: HKD/2/10, USD/1/5, HKD/1/20, USD/1/7.5, HKD/2/1. The duplicate keys make sorting
     * stability and group totals visible.
     */
    private static SqlTable lines() {
        SqlTable table = new SqlTable("lines");
        table.addField(new SqlTableField("cur", String.class));
        table.addField(new SqlTableField("proId", Long.class));
        table.addField(new SqlTableField("amt", Double.class));
        Object[][] rows = {{"HKD", 2L, 10.0}, {"USD", 1L, 5.0}, {"HKD", 1L, 20.0}, {"USD", 1L, 7.5}, {"HKD", 2L, 1.0}};
        for (Object[] row : rows) {
            int rec = table.addRow();
            table.setValue(rec, "cur", row[0]);
            table.setValue(rec, "proId", row[1]);
            table.setValue(rec, "amt", row[2]);
        }
        return table;
    }

    private static SortField sort(String field, boolean ascending) {
        SortField sortField = new SortField();
        sortField.setFieldName(field);
        sortField.setAscending(ascending);
        return sortField;
    }

    @Test
    public void sortByKeysKeepsEqualRowsInOrder() {
        SqlTable table = lines();
        // With currency descending and product ascending, USD comes first. Within HKD, product 1
        // (20.0) comes before product 2, whose rows 10.0 and 1.0 keep their original order.
        SqlTableLib.sort(Arrays.asList(sort("cur", false), sort("proId", true)), table);
        assertArrayEquals(new String[] {"USD", "USD", "HKD", "HKD", "HKD"}, table.getStringArray("cur"));
        assertArrayEquals(new double[] {5.0, 7.5, 20.0, 10.0, 1.0}, table.getDoubleArray("amt"), 0);
    }

    @Test
    public void groupSumsCountsAndAverages() {
        CalcField sum = calc("amt", GroupType.SUM, "ttlAmt");
        CalcField count = calc("amt", GroupType.COUNT, "lines");
        CalcField avg = calc("amt", GroupType.AVG, "avgAmt");
        // Result fields are the group fields, then the calculated fields in list order, each named
        // by setFieldName.
        SqlTable result = SqlTableLib.group(lines(), Arrays.asList("cur"), Arrays.asList(sum, count, avg));
        assertEquals(Arrays.asList("cur", "ttlAmt", "lines", "avgAmt"), result.getFieldsName());
        assertArrayEquals(new String[] {"HKD", "USD"}, result.getStringArray("cur"));
        // HKD is 10 + 20 + 1 = 31 over 3 rows. USD is 5 + 7.5 = 12.5 over 2 rows, an average of
        // 6.25.
        assertArrayEquals(new double[] {31.0, 12.5}, result.getDoubleArray("ttlAmt"), 0);
        assertArrayEquals(new int[] {3, 2}, result.getIntegerArray("lines"));
        assertArrayEquals(new double[] {31.0 / 3, 6.25}, result.getDoubleArray("avgAmt"), 1e-9);
    }

    private static CalcField calc(String source, GroupType type, String result) {
        CalcField field = new CalcField();
        field.setCalcField(source);
        field.setCalcType(type);
        field.setFieldName(result);
        return field;
    }

    @Test
    public void groupSelectCountsRowsAndDropsWhatHavingRefuses() {
        SqlTable src = lines();
        TableGroupSelectAdapter select = new TableGroupSelectAdapter(src) {
            @Override
            public boolean condition() {
                // srcRow is the source row being tested. Amount 1.0 (row 5) is left out before
                // grouping.
                return src.getDouble(srcRow, "amt") > 1;
            }

            @Override
            public boolean having(SqlTable result, int row) {
                // having sees the grouped result, whose COUNT_FIELD holds the number of rows that
                // passed condition.
                return result.getInteger(row, COUNT_FIELD) > 1;
            }
        };
        // The field "missing" is not in the table, and the test expects grouping by proId alone.
        select.setGroupFields(Arrays.asList("proId", "missing"));
        SqlTable result = select.action();
        // Product 2 keeps only 10.0 (count 1) and is refused. Product 1 has 5, 20 and 7.5 (count
        // 3) and is kept.
        assertArrayEquals(new long[] {1L}, result.getLongArray("proId"));
        assertArrayEquals(new int[] {3}, result.getIntegerArray(TableGroupSelectAdapter.COUNT_FIELD));
    }

    @Test
    public void appendCopiesSharedFieldsThenTheManualOnes() {
        SqlTable inc = lines();
        SqlTable tar = new SqlTable();
        tar.addField(new SqlTableField("amt", String.class));
        tar.addField(new SqlTableField("note", String.class));
        // Fields found in both tables (here amt) are copied first, then manualAppend runs on the
        // new row.
        new TableAppendAuto(tar, inc) {
            @Override
            public boolean condition() {
                // incRow is the incoming row being tested, so only the USD rows 2 and 4 are
                // appended.
                return inc.getString(incRow, "cur").equals("USD");
            }

            @Override
            public void manualAppend() {
                // getSrcData() is the target table and srcRow is the row just appended to it,
                // while incRow still names the incoming row.
                getSrcData().setValue(srcRow, "note", "from " + incRow);
            }
        }.action();
        // The Double amounts land in a text column as "5" and "7.5", without a trailing ".0".
        assertArrayEquals(new String[] {"5", "7.5"}, tar.getStringArray("amt"));
        assertArrayEquals(new String[] {"from 2", "from 4"}, tar.getStringArray("note"));
        // append copies all five rows by shared field name. The incoming table has no note field,
        // so the new rows' note is empty.
        SqlTableLib.append(tar, inc);
        assertEquals(7, tar.size());
        assertEquals("", tar.getString(7, "note"));
    }

    @Test
    public void deleteTestsEveryRowAsItWas() {
        SqlTable table = lines();
        new TableDeleteAdapter(table) {
            @Override
            public boolean condition() {
                // rows 2 and 3 by their numbers before any deletion
                return srcRow == 2 || srcRow == 3;
            }
        }.action();
        assertArrayEquals(new double[] {10.0, 7.5, 1.0}, table.getDoubleArray("amt"), 0);
    }

    @Test
    public void copyRowMatchesFieldsByName() {
        SqlTable src = lines();
        // The one-argument-table form builds a new one-row table holding row 3.
        SqlTable one = SqlTableLib.copyRow(3, src);
        assertEquals(1, one.size());
        assertEquals(20.0, one.getDouble(1, "amt"), 0);
        SqlTable tar = new SqlTable();
        tar.addField(new SqlTableField("proId", String.class));
        tar.addField(new SqlTableField("qty", Double.class));
        // Fields are matched by name and converted: the Long 2 becomes "2". qty has no source
        // field and keeps its empty value 0.0.
        int rec = SqlTableLib.copyRow(1, src, tar);
        assertEquals("2", tar.getValue(rec, "proId"));
        assertEquals(0.0, tar.getValue(rec, "qty"));
        List<String> from = Arrays.asList("amt");
        // The lists pair the fields by position, so row 2's amt (5.0) is written to qty of the
        // existing row rec.
        SqlTableLib.copyRow(2, src, from, rec, tar, Arrays.asList("qty"));
        assertEquals(5.0, tar.getValue(rec, "qty"));
    }
}
