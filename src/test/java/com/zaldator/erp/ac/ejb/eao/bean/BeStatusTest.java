package com.zaldator.erp.ac.ejb.eao.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.server.CawGlobal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An entity's group company box (CommonEJB.check_be_status, sourceCliStatus): entity 3's AR transaction settles
 * nothing, while an intercompany voucher of entity 4 has a line on a payables control account without a source; entity
 * 5's payment settles vendor 8's invoice for vendor 9.
 */
public class BeStatusTest {

    private static final String DB = "erp_test_bestatus";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // the program's modules, which the check goes through (moduleCache)
        CawGlobal.getModule("arTran");
        CawDs.runUpdate("insert into chacc (id, code, isCorrAccAP) values (2101, '2100', 1), (4001, '4000', 0);"
                + " insert into mainartran (id, beId, code, AIType, AIId) values (11, 3, 'F7AR1', 'cus', 7);"
                + " insert into artrant (hId, accId, amt, sTranType, sTranId) values (11, 4001, 100, '', 0);"
                + " insert into maint (id, beId, code, ce01Module) values (21, 4, 'F7IC1-B', 'jl'), (31, 5, 'PI31', 'pi');"
                + " insert into t (hId, accId, amt, sTranType, sTranId, AIType, AIId) values"
                + " (21, 2101, 70, '', 0, '', 0), (31, 2101, 200, 'pi', 31, 'ven', 8);"
                + " insert into mainpayreg (id, beId, code, AIType, AIId) values (41, 5, 'PAY41', 'ven', 9);"
                + " insert into payregt (hId, accId, amt, sTranType, sTranId) values (41, 2101, 200, 'pi', 31)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void onlyADocumentSettlingAnotherPartysItemLocksTheGroupCompany() {
        assertFalse(new CommonEJB().check_be_status(3L).getBoolean(1, "sourceCliStatus"));
        assertTrue(new CommonEJB().check_be_status(5L).getBoolean(1, "sourceCliStatus"));
    }
}
