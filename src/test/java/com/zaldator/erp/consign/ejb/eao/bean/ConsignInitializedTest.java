package com.zaldator.erp.consign.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start makes the consignment order quantity type (ETD_CO): the consignment order is its source transaction, the
 * one whose open quantity the availability counts and the delivery notes, invoices and returns that name it take away.
 */
public class ConsignInitializedTest {

    private static final String DB = "erp_test_consign_init";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void theConsignmentOrderIsTheSourceTransactionOfItsQuantityType() {
        new ConsignInitialized().contextInitialized();
        SqlTable sources = CawDs.getSqlResult("select s.module, s.availEffType, s.isSourceTran from availsourceconf s"
                + " join qtytype q on q.id = s.qtyTypeId where q.code = 'ETD_CO' order by s.id");
        assertEquals(5, sources.size());
        assertEquals("consignCo", sources.getString(1, "module"));
        assertEquals("inc", sources.getString(1, "availEffType"));
        assertEquals(true, sources.getBoolean(1, "isSourceTran"));
        for (int rec = 2; rec <= sources.size(); rec++) {
            assertEquals(sources.getString(rec, "module"), false, sources.getBoolean(rec, "isSourceTran"));
        }
    }
}
