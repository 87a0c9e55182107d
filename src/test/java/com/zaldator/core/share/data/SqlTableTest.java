/*
 * Tests SqlTable, a named table of typed fields whose rows are numbered from 1. The tests expect
 * each value to be converted to its column's type on the way in, with the type's empty value
 * standing for null. Field names match without regard to case, and an unknown name is an error on
 * read but ignored on write. Rows insert and delete by number, the table iterates over its row
 * numbers, and it survives a fastjson round trip with its types intact.
 */
package com.zaldator.core.share.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class SqlTableTest {

    /**
     * Five columns, one of each type the tests convert into: Long, String, Double, Date and
     * Boolean.
     */
    private static SqlTable table() {
        SqlTable table = new SqlTable("sot");
        table.addField(new SqlTableField("id", Long.class));
        table.addField(new SqlTableField("code", String.class));
        table.addField(new SqlTableField("qty", Double.class));
        table.addField(new SqlTableField("tDate", Date.class));
        table.addField(new SqlTableField("closed", Boolean.class));
        return table;
    }

    @Test
    public void valuesAreStoredInTheColumnType() {
        SqlTable table = table();
        // addRow returns the new row's number, which is 1 for the first row.
        int rec = table.addRow();
        // a new row holds the empty value of each type
        assertEquals("", table.getValue(rec, "code"));
        assertEquals(0L, table.getValue(rec, "id"));
        assertEquals(DateLib.getEmptyTime(), table.getValue(rec, "tDate"));
        // Text written to the Long column is stored as the Long 42, not as the string.
        table.setString(rec, "id", "42");
        table.setValue(rec, "qty", "1.5");
        table.setValue(rec, "tDate", "2024-02-29");
        // "Y" counts as true for a Boolean column.
        table.setValue(rec, "closed", "Y");
        // A null written to a String column is stored as the empty string.
        table.setString(rec, "code", null);
        assertEquals(42L, table.getValue(rec, "id"));
        assertEquals(1.5, table.getValue(rec, "qty"));
        assertEquals(DateFormatLib.createDate("2024-02-29"), table.getValue(rec, "tDate"));
        assertTrue(table.getBoolean(rec, "closed"));
        assertEquals("", table.getString(rec, "code"));
        // names are matched regardless of case
        assertEquals(42L, table.getLong(rec, "ID"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMissingFieldIsAnError() {
        SqlTable table = table();
        // Reading a field the table lacks throws, while writing one is ignored (see the last
        // test).
        table.getValue(table.addRow(), "amt");
    }

    @Test
    public void rowsInsertAndDeleteByTheirNumbers() {
        SqlTable table = table();
        for (String code : new String[] {"a", "b", "c", "d"}) {
            table.setValue(table.addRow(), "code", code);
        }
        // addRow(2) inserts before the old row 2 and returns 2, so b, c and d move to rows 3–5.
        assertEquals(2, table.addRow(2));
        table.setValue(2, "code", "new");
        assertArrayEquals(new String[] {"a", "new", "b", "c", "d"}, table.getStringArray("code"));
        // numbers as they were before the call
        table.deleteRows(Arrays.asList(1, 3, 5));
        assertArrayEquals(new String[] {"new", "c"}, table.getStringArray("code"));
        int sum = 0;
        // Iterating the table yields row numbers, here 1 and 2, hence the sum 3.
        for (int rec : table) {
            sum += rec;
        }
        assertEquals(3, sum);
    }

    @Test
    public void jsonRoundTripKeepsTypesAndValues() {
        SqlTable table = table();
        int rec = table.addRow();
        table.setValue(rec, "id", 7L);
        table.setValue(rec, "code", "A-1");
        table.setValue(rec, "qty", 2.25);
        table.setValue(rec, "tDate", "2024-02-29 13:05:00");
        table.setValue(rec, "closed", true);
        // The copy is rebuilt from the JSON text alone, so matching values show that the field
        // order and column types were written out.
        SqlTable copy = JSON.parseObject(JSON.toJSONString(table), SqlTable.class);
        assertEquals("sot", copy.getName());
        assertEquals(table.getFieldsName(), copy.getFieldsName());
        assertEquals(7L, copy.getValue(1, "id"));
        assertEquals("A-1", copy.getValue(1, "code"));
        assertEquals(2.25, copy.getValue(1, "qty"));
        assertEquals(table.getValue(1, "tDate"), copy.getValue(1, "tDate"));
        assertEquals(true, copy.getValue(1, "closed"));
    }

    @Test
    public void rowOutOfTheTableReadsEmptyAndTakesNothing() {
        // as CusBean sizes its statement table: the row before the first is read and written, and
        // the detached table it builds the rows in lacks the itemNo it numbers them with
        SqlTable table = table();
        // Row 0 is before the first row: the write is dropped and the read gives the Integer empty
        // value 0.
        table.setValue(0, "qty", 3);
        assertEquals(0, table.getInteger(0, "qty"));
        // Row 1 of an empty table also reads as empty.
        assertEquals("", table.getString(1, "code"));
        assertEquals(0, table.size());
        int rec = table.addRow();
        // Writing to a field the table lacks neither throws nor adds the field, so there are still
        // five fields.
        table.setValue(rec, "itemNo", "     1");
        assertEquals(5, table.getFieldCount());
    }
}
