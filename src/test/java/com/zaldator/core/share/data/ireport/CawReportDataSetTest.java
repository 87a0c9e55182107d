/*
 * Tests CawReportDataSet with the JasperReports data sources built on it. A set holds result sets
 * in order and names them by alias. Relations let a field of one alias look up a row of another by
 * id, and sub report links give each main row its matching detail rows. DataSourceMain walks the
 * main rows, resolves "alias.field" names through the relations, and hands out a DataSourceSub for
 * "main.@sub@alias" fields. Field rights hide or mask values on the way out.
 */
package com.zaldator.core.share.data.ireport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FieldRight;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.Test;

public class CawReportDataSetTest {

    /** Two documents (SI1 for customer 7 with two lines, SI2 for customer 8 with one), as a print procedure returns them. */
    public static CawReportDataSet documents() {
        // Indexes 0–5 are documents, lines, customers, products, discounts and accounts, named by
        // the aliases below in the same order.
        CawReportDataSet reData = new CawReportDataSet();
        reData.addResultSet(table(new String[] { "id", "code", "cusId" }, new Object[][] { { 1L, "SI1", 7L }, { 2L, "SI2", 8L } }));
        reData.addResultSet(table(new String[] { "udfId", "proId", "qty" }, new Object[][] { { 1L, 31L, 5 }, { 2L, 32L, 6 }, { 1L, 32L, 9 } }));
        reData.addResultSet(table(new String[] { "id", "code", "desc" }, new Object[][] { { 7L, "C7", "Acme Ltd" }, { 8L, "C8", "Bolt Co" } }));
        reData.addResultSet(table(new String[] { "id", "code" }, new Object[][] { { 31L, "P31" }, { 32L, "P32" } }));
        reData.addResultSet(table(new String[] { "udfId", "accId", "amt" }, new Object[][] { { 1L, 41L, 2.5 } }));
        reData.addResultSet(table(new String[] { "id", "code", "desc" }, new Object[][] { { 41L, "A41", "Discount" } }));
        // Result set 0 is the main query whose rows drive the report.
        reData.setQuery(0);
        String[] aliases = { "main", "t", "cus", "pro", "disc", "chacc" };
        for (int i = 0; i < aliases.length; i++) {
            reData.setAlias(i, aliases[i], aliases[i]);
        }
        // This relation joins main.cusId to cus.id, so a cus field read on a document gives that
        // document's customer.
        reData.setRelationTo("main", "cusId", "id", "cus");
        reData.setRelationTo("t", "proId", "id", "pro");
        reData.setRelationTo("disc", "accId", "id", "chacc");
        // Each document's id is matched to the lines' udfId, and the lines bring the pro relation
        // with them.
        reData.assignSubReport("main", "t", new String[] { "pro" }, "id", "udfId");
        reData.assignSubReport("main", "disc", new String[] { "chacc" }, "id", "udfId");
        return reData;
    }

    static CawReportSqlTable table(String[] fields, Object[][] rows) {
        CawReportSqlTable table = new CawReportSqlTable();
        for (int i = 0; i < fields.length; i++) {
            // Each column's type comes from the first row's value, so every column needs a
            // non-null value there.
            table.addField(new SqlTableField(fields[i], rows[0][i].getClass()));
        }
        for (Object[] row : rows) {
            // appendRec moves to the new record, and setValue without a row number writes to it.
            table.appendRec();
            for (int i = 0; i < fields.length; i++) {
                table.setValue(fields[i], row[i]);
            }
        }
        // Rewinding leaves the table at its start for the readers.
        table.resetToFirst();
        return table;
    }

    /**
     * A design field carries only the name and the value class that getFieldValue uses to pick and
     * convert the value.
     */
    static JRField field(String name, Class<?> cls) {
        JRDesignField field = new JRDesignField();
        field.setName(name);
        field.setValueClass(cls);
        return field;
    }

    @Test
    public void aliasesNameTheResultSetsInOrder() {
        CawReportDataSet reData = documents();
        assertEquals("main", reData.getMainQueryAlias());
        assertEquals(3, reData.reccount("t"));
        // Rows are numbered from 1 here too.
        assertEquals("P31", reData.getSqlResult("pro").getValueStr(1, "code"));
        reData.removeTable("cus");
        assertNull(reData.getSqlResult("cus"));
        // Removing cus moves the later result sets up one place, so pro, formerly index 3, is now
        // 2.
        assertEquals("pro", reData.getTableAlias(2));
        assertEquals("main", reData.getMainQueryAlias());
    }

    @Test
    public void fieldsFollowRelationsAndSubReportsGetTheirRows() throws Exception {
        CawReportDataSet reData = documents();
        DataSourceMain main = new DataSourceMain(reData, null);
        // A data source starts before its first row, so next must be called before any value is
        // read.
        assertTrue(main.next());
        assertEquals("SI1", main.getFieldValue(field("main.code", Object.class)));
        // cusId 7 of the first document finds customer 7 through the relation.
        assertEquals("Acme Ltd", main.getFieldValue(field("cus.desc", String.class)));
        // a Long read into a text field comes as text
        assertEquals("7", main.getFieldValue(field("main.cusId", String.class)));

        // The lines of document 1 are rows 1 and 3 of t (udfId 1). Row 2 belongs to document 2.
        DataSourceSub lines = (DataSourceSub) main.getFieldValue(field("main.@sub@t", Object.class));
        assertTrue(lines.next());
        assertEquals("P31", lines.getFieldValue(field("pro.code", Object.class)));
        // a line reads its document back through the sub report's fields
        assertEquals("SI1", lines.getFieldValue(field("main.code", Object.class)));
        assertTrue(lines.next());
        // The value comes back as the Integer stored, since the field asks for Object.
        assertEquals(9, lines.getFieldValue(field("t.qty", Object.class)));
        assertEquals("P32", lines.getFieldValue(field("pro.code", Object.class)));
        assertFalse(lines.next());

        assertTrue(main.next());
        assertEquals("Bolt Co", main.getFieldValue(field("cus.desc", Object.class)));
        // SI2 has no discount rows, so no sub report
        assertNull(main.getFieldValue(field("main.@sub@disc", Object.class)));
        assertFalse(main.next());
        // moveFirst rewinds the main source to before its first row.
        main.moveFirst();
        assertTrue(main.next());
        assertEquals("SI1", main.getFieldValue(field("main.code", Object.class)));
    }

    @Test
    public void rightsHideAndCensorFields() throws Exception {
        CawReportDataSet reData = documents();
        reData.getFieldRightMap().put("cus.desc", FieldRight.censored);
        reData.getFieldRightMap().put("main.cusId", FieldRight.hidden);
        DataSourceMain main = new DataSourceMain(reData, null);
        // setRows limits the walk to the listed row numbers, here document 2 only.
        main.setRows(java.util.Collections.singletonList(2));
        assertTrue(main.next());
        assertEquals("SI2", main.getFieldValue(field("main.code", String.class)));
        // A censored field reads as a row of asterisks in place of its value.
        assertEquals("*****", main.getFieldValue(field("cus.desc", String.class)));
        // A hidden field reads as null, whatever its class.
        assertNull(main.getFieldValue(field("main.cusId", Long.class)));
        assertFalse(main.next());
    }
}
