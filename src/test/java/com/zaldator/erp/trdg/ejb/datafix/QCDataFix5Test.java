/*
 * Tests the data fix QCDataFix5 against a database created before the test and dropped after it.
 * Three chained lines are inserted, the fix runs, and poId and poLot are read back from the ant
 * line.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start's data fix links a goods received note's line to its purchase order through the QC and ASN lines it was loaded from. */
public class QCDataFix5Test {

    private static final String DB = "erp_test_qcdatafix5";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aLineLoadedThroughQcFromAnAsnTakesTheAsnsOrder() throws Exception {
        CawDs.runUpdate("insert into asit (hId, proId, lot, sourceType, sourceId, sourceLot) values (31, 5, 'A1', 'po', 11, 'P1');"
                + " insert into qct (hId, proId, lot, sourceType, sourceId, sourceLot) values (41, 5, 'Q1', 'asi', 31, 'A1');"
                + " insert into ant (hId, proId, lot, sourceType, sourceId, sourceLot) values (51, 5, 'N1', 'qc', 41, 'Q1')");
        new QCDataFix5().run();
        SqlTable line = CawDs.getSqlResult("select poId, poLot from ant");
        assertEquals(11, line.getLong(1, "poId"));
        assertEquals("P1", line.getString(1, "poLot"));
    }
}
