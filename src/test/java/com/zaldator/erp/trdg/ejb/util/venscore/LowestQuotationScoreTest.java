package com.zaldator.erp.trdg.ejb.util.venscore;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.trdg.bean.batchgen.GenPoListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The vendor score lowestVQuPrice (getvenscore_vqu_multi) of the batch generation for po: its rows are matched back to
 * the grid's lines on the listener's key fields (GenModuleListener.refreshVenScore).
 */
public class LowestQuotationScoreTest {

    private static final String DB = "erp_test_venscore";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // vendor 11 quotes 9 from a quantity of 1, vendor 12 quotes 8 from 10
        CawDs.runUpdate("insert into mainvqu (id, beId, code, venId, curId, rate, status, tDate) values"
                + " (1, 1, 'VA', 11, 1, 1, 'Y', '2026-11-01'), (2, 1, 'VB', 12, 1, 1, 'Y', '2026-11-15');"
                + " insert into vqut (hId, itemNo, proId, unitId, qty, up) values (1, 1, 5, 71, 1, 9), (2, 1, 5, 71, 10, 8)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void eachLineTakesTheLowestQuotationItsQuantityReaches() {
        String[] keyFields = new GenPoListener().getVenScroreKeyFields();
        SqlTable lines = new SqlTable();
        for (String field : keyFields) {
            lines.addField(new SqlTableField(field, field.equals("tranDate") ? Date.class : field.equals("qty") ? Double.class : Long.class));
        }
        for (double qty : new double[] {4, 12}) {
            int row = lines.addRow();
            lines.setValue(row, "proId", 5L);
            lines.setValue(row, "unitId", 71L);
            lines.setValue(row, "qty", qty);
            lines.setValue(row, "tranDate", ConvertLib.toDate("2026-12-01"));
        }
        SqlTable score = new ScoreUtil().lowestVQuPrice("po", 1L, ConvertLib.toDate("2026-12-01"), lines, "");
        Map<String, Long> venByLine = new HashMap<>();
        for (int rec = 1; rec <= score.size(); rec++) {
            String indexKey = "";
            for (String fieldName : keyFields) {
                indexKey += score.getValueStr(rec, fieldName) + "^v^";
            }
            venByLine.put(indexKey, score.getLong(rec, "venId"));
        }
        assertEquals(Long.valueOf(11), venByLine.get("5^v^71^v^4^v^2026-12-01^v^"));
        assertEquals(Long.valueOf(12), venByLine.get("5^v^71^v^12^v^2026-12-01^v^"));
    }
}
