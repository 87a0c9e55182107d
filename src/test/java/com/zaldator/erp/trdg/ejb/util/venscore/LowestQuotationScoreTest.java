/*
 * Seeds quotations for product 5 and purchase orders and an invoice for product 6. It caches a
 * trading setting that selects the po and pi purchase modules, then runs each ScoreUtil score over
 * lines built from GenPoListener's key fields. Each result row is mapped back by the joined key
 * values to the venId the score chose.
 */
package com.zaldator.erp.trdg.ejb.util.venscore;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.trdg.bean.batchgen.GenPoListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The vendor scores of the batch generation for po, lowestVQuPrice (getvenscore_vqu_multi), latestTran
 * (getvenscore_last_multi) and lowestDealingPrice (getvenscore_price_multi): their rows are matched back to the grid's
 * lines on the listener's key fields (GenModuleListener.refreshVenScore).
 */
public class LowestQuotationScoreTest {

    private static final String DB = "erp_test_venscore";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // vendor 11 quotes 9 from a quantity of 1, vendor 12 quotes 8 from 10
        CawDs.runUpdate("insert into mainvqu (id, beId, code, venId, curId, rate, status, tDate) values"
                + " (1, 1, 'VA', 11, 1, 1, 'Y', '2026-11-01'), (2, 1, 'VB', 12, 1, 1, 'Y', '2026-11-15');"
                + " insert into vqut (hId, itemNo, proId, unitId, qty, up) values (1, 1, 5, 71, 1, 9), (2, 1, 5, 71, 10, 8);"
                // purchases of product 6: orders of vendors 21 (7 on 11-05), 22 (9 on 11-20) and 24 (5, after the first
                // lines' date), an invoice of vendor 23 (3 in a currency at 2, so 6)
                + " insert into mainpo (id, beId, code, venId, curId, rate, status, tDate) values (21, 1, 'PA', 21, 1, 1, 'Y', '2026-11-05'),"
                + " (22, 1, 'PB', 22, 1, 1, 'Y', '2026-11-20'), (24, 1, 'PD', 24, 1, 1, 'Y', '2026-12-10');"
                + " insert into pot (hId, itemNo, proId, unitId, qty, up) values (21, 1, 6, 72, 5, 7), (22, 1, 6, 72, 5, 9), (24, 1, 6, 72, 5, 5);"
                + " insert into maintap (id, beId, code, venId, curId, rate, status, tDate) values (23, 1, 'PI', 23, 2, 2, 'Y', '2026-11-10');"
                + " insert into apt (hId, itemNo, proId, unitId, qty, up) values (23, 1, 6, 72, 5, 3)");
        // the trading setting's purchase modules (the last transactions' table of POLAST), as the start caches them
        SqlTable purchase = new SqlTable();
        // The purchase table is the part of the trading setting that lists which modules the
        // last-transaction and price scores search.
        purchase.addField(new SqlTableField("module", String.class));
        purchase.addField(new SqlTableField("selected", Boolean.class));
        purchase.addField(new SqlTableField("priority", Integer.class));
        for (String module : new String[] {"po", "pi"}) {
            int row = purchase.addRow();
            purchase.setValue(row, "module", module);
            purchase.setValue(row, "selected", true);
            // The priority is the row number, so po ranks 1 and pi ranks 2.
            purchase.setValue(row, "priority", row);
        }
        Map<String, SqlTable> setting = new HashMap<>();
        setting.put("purchase", purchase);
        // Stored for entity 1, the entity every score call below passes. tearDown removes it.
        CawCache.putObject("trdg_tradingSetting", 1L, setting);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        CawCache.remove("trdg_tradingSetting", 1L);
        TestDatabase.drop(DB);
    }

    /** The vendor the score gives each line (product, unit 5/71 or 6/72, quantity, date), by the grid's key. */
    private static Map<String, Long> vendors(Function<SqlTable, SqlTable> score, long proId, long unitId, double[] qtys, String... dates) {
        // Column types follow the field name: tranDate is a date, qty a double, and every other
        // key field a Long. The expected keys in the tests list proId, unitId, qty and tranDate in
        // that order.
        String[] keyFields = new GenPoListener().getVenScroreKeyFields();
        SqlTable lines = new SqlTable();
        for (String field : keyFields) {
            lines.addField(new SqlTableField(field, field.equals("tranDate") ? Date.class : field.equals("qty") ? Double.class : Long.class));
        }
        // Builds one line for each date and quantity pair.
        for (String date : dates) {
            for (double qty : qtys) {
                int row = lines.addRow();
                lines.setValue(row, "proId", proId);
                lines.setValue(row, "unitId", unitId);
                lines.setValue(row, "qty", qty);
                lines.setValue(row, "tranDate", ConvertLib.toDate(date));
            }
        }
        SqlTable result = score.apply(lines);
        Map<String, Long> venByLine = new HashMap<>();
        for (int rec = 1; rec <= result.size(); rec++) {
            // Each key field's string value is followed by "^v^". Result rows with equal keys
            // overwrite each other, so the last one wins.
            String indexKey = "";
            for (String fieldName : keyFields) {
                indexKey += result.getValueStr(rec, fieldName) + "^v^";
            }
            venByLine.put(indexKey, result.getLong(rec, "venId"));
        }
        return venByLine;
    }

    @Test
    public void eachLineTakesTheLowestQuotationItsQuantityReaches() {
        // Quantity 4 reaches only vendor 11's break of 1, so the price is 9 from vendor 11.
        // Quantity 12 reaches both breaks, and vendor 12's 8 is lower.
        Map<String, Long> venByLine = vendors(lines -> new ScoreUtil().lowestVQuPrice("po", 1L, ConvertLib.toDate("2026-12-01"), lines, ""),
                5, 71, new double[] {4, 12}, "2026-12-01");
        assertEquals(Long.valueOf(11), venByLine.get("5^v^71^v^4^v^2026-12-01^v^"));
        assertEquals(Long.valueOf(12), venByLine.get("5^v^71^v^12^v^2026-12-01^v^"));
    }

    @Test
    public void eachLineTakesTheVendorOfTheLatestPurchaseUpToItsDate() {
        // For the earlier line the latest purchase on or before its date is vendor 22's order. For
        // the later line, order 24 qualifies too and is newer.
        Map<String, Long> venByLine = vendors(lines -> new ScoreUtil().latestTran("po", 1L, ConvertLib.toDate("2026-12-01"), lines, ""),
                6, 72, new double[] {4}, "2026-12-01", "2026-12-15");
        assertEquals(Long.valueOf(22), venByLine.get("6^v^72^v^4^v^2026-12-01^v^"));
        assertEquals(Long.valueOf(24), venByLine.get("6^v^72^v^4^v^2026-12-15^v^"));
    }

    @Test
    public void eachLineTakesTheVendorOfTheLowestDomesticPriceUpToItsDate() {
        // Vendor 23's invoice at 3 and rate 2 gives a domestic price of 6, below 7 and 9. Vendor
        // 24's 5 counts only for the later line.
        Map<String, Long> venByLine = vendors(lines -> new ScoreUtil().lowestDealingPrice("po", 1L, ConvertLib.toDate("2026-12-01"), lines, ""),
                6, 72, new double[] {4}, "2026-12-01", "2026-12-15");
        assertEquals(Long.valueOf(23), venByLine.get("6^v^72^v^4^v^2026-12-01^v^"));
        assertEquals(Long.valueOf(24), venByLine.get("6^v^72^v^4^v^2026-12-15^v^"));
    }
}
