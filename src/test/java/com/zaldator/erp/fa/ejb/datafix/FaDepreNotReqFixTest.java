/*
 * Seeds assets 1 and 2 with depreNotReq 1 and notReqMonth 0, plus schedule rows with zero
 * depreciation and impairment: two for asset 1 and one for asset 2. run() should then set each
 * asset's notReqMonth to its row count, 2 and 1.
 */
package com.zaldator.erp.fa.ejb.datafix;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The data fix gives each asset that needs no depreciation the count of its months without depreciation. */
public class FaDepreNotReqFixTest {

    private static final String DB = "erp_test_fadeprenotreq";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void countsTheMonthsOfEachAsset() throws Exception {
        CawDs.runUpdate("insert into famainfa (id, depreNotReq, notReqMonth) values (1, 1, 0), (2, 1, 0);"
                + " insert into fadepret (hId, itemNo, depreAmt, impairAmt) values (1, 1, 0, 0), (1, 2, 0, 0), (2, 1, 0, 0)");
        // run() is expected to return 2 here, one for each seeded asset.
        assertEquals(2, new FaDepreNotReqFix().run());
        SqlTable assets = CawDs.getSqlResult("select notReqMonth from famainfa order by id");
        assertEquals(2, assets.getInteger(1, "notReqMonth"));
        assertEquals(1, assets.getInteger(2, "notReqMonth"));
    }
}
