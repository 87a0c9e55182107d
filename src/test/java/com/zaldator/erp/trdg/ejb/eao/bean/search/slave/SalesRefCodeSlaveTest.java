/*
 * Builds a four-row table of ids, reference codes and product ids, runs it through
 * SalesRefCodeSlave's beforeDatalookup and then afterDatalookup with a search key and a row range,
 * and checks the regrouped rows and totals. The two tests differ only in the search key and in the
 * start and end rows they pass.
 */
package com.zaldator.erp.trdg.ejb.eao.bean.search.slave;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;

import org.junit.Test;

/**
 * The reference-code lookup's regrouping, as RefCodeEJB.getProCode asks it: one row per code and
 * product, all of them when no end row is given.
 */
public class SalesRefCodeSlaveTest {

    /**
     * Rows 1 and 2 share code CP-1 and product 1, so grouping by code and product leaves three
     * rows (CP-1/1, CP-1/2, CP-2/1), while grouping by code alone leaves two (CP-1, CP-2).
     */
    private static SearchResult found() {
        SqlTable table = new SqlTable();
        table.addField(new SqlTableField("id", Long.class));
        table.addField(new SqlTableField("refCode", String.class));
        table.addField(new SqlTableField("proId", Long.class));
        long id = 0;
        for (Object[] row : new Object[][]{{"CP-1", 1L}, {"CP-1", 1L}, {"CP-1", 2L}, {"CP-2", 1L}}) {
            int rec = table.addRow();
            // The pre-increment numbers the rows from 1, so the ids always differ and only refCode
            // and proId repeat.
            table.setValue(rec, "id", ++id);
            table.setValue(rec, "refCode", row[0]);
            table.setValue(rec, "proId", row[1]);
        }
        SearchResult result = new SearchResult();
        result.setResultTable(table);
        return result;
    }

    /**
     * The slave sees the parameter before the result exists and the result afterwards, the order a
     * real lookup follows. A new slave and table on each call keep the tests independent.
     */
    private static SearchResult lookup(String search, int startRow, int endRow) {
        StParameter param = new StParameter();
        param.setStSearch(search);
        param.setStartRow(startRow);
        param.setEndRow(endRow);
        SalesRefCodeSlave slave = new SalesRefCodeSlave();
        slave.beforeDatalookup(param);
        SearchResult result = found();
        slave.afterDatalookup(result, param);
        return result;
    }

    @Test
    public void aServicesLookupGetsEveryCodeAndProduct() {
        SearchResult result = lookup("salesRefCode", 0, 0);

        // End row 0 keeps every grouped row: three, with CP-1 and product 1 first.
        assertEquals(3, result.getTotalRows());
        assertEquals(3, result.getResultTable().size());
        assertEquals("CP-1", result.getResultTable().getString(1, "refCode"));
        assertEquals(1, result.getResultTable().getLong(1, "proId"));
    }

    @Test
    public void aScreensPageIsCutFromTheGroupedRows() {
        SearchResult result = lookup("salesRefCode1", 2, 5);

        // grouped by code alone: CP-1 and CP-2; the page starts at the second
        assertEquals(2, result.getTotalRows());
        // Only one grouped row exists from the second on, so the page holds one row even though
        // the end row is 5.
        assertEquals(1, result.getResultTable().size());
        assertEquals("CP-2", result.getResultTable().getString(1, "refCode"));
    }
}
