package com.zaldator.erp.ac.ejb.eao.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.eao.bean.util.ErpQueryEJB;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An entity's group company box (CommonEJB.check_be_status, sourceCliStatus), over voucher lines as the voucher
 * generation writes them (the document in ce01Module / sTranId, its party in creditorType / venId or debtorType /
 * cusId, no sTranType / AIType / AIId): entity 3's AR transaction settles nothing and its receipt of customer 7
 * settles customer 7's invoice, while an intercompany voucher of entity 4 has a line on a payables control account
 * without a document; entity 5's payment settles vendor 8's invoice for vendor 9, entity 6's receipt customer 7's
 * invoice for customer 9; entity 4's multi payment (which names no party itself) and its payment of vendor 10 settle
 * vendor 10's item; entity 7's multi payment and its payment of vendor 10 apply vendor 10's deposit, entity 8's payment
 * of vendor 12 vendor 11's.
 */
public class BeStatusTest {

    private static final String DB = "erp_test_bestatus";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // the program's modules, which the check goes through (moduleCache)
        CawGlobal.getModule("arTran");
        CawDs.runUpdate("insert into chacc (id, code, isCorrAccAP, isCorrAccAR) values (2101, '2100', 1, 0),"
                + " (1201, '1200', 0, 1), (4001, '4000', 0, 0);"
                + " insert into mainartran (id, beId, code, AIType, AIId) values (11, 3, 'F7AR1', 'cus', 7);"
                + " insert into artrant (hId, accId, amt, sTranType, sTranId) values (11, 4001, 100, '', 0);"
                + " insert into maint (id, beId, code, ce01Module, sTranId) values (21, 4, 'F7IC1-B', 'jl', 0),"
                + " (31, 5, 'PI31', 'pi', 31), (51, 3, 'SI51', 'siso', 51), (61, 6, 'SI61', 'siso', 61);"
                + " insert into t (hId, accId, amt, sTranType, AIType, AIId, ce01Module, sTranId, creditorType, venId,"
                + " debtorType, cusId) values (21, 2101, 70, null, '', 0, 'jl', 0, '', 0, '', 0),"
                + " (31, 2101, 200, null, '', 0, 'pi', 31, 'ven', 8, '', 0),"
                + " (51, 1201, 80, null, '', 0, 'siso', 51, '', 0, 'cus', 7),"
                + " (61, 1201, 90, null, '', 0, 'siso', 61, '', 0, 'cus', 7);"
                + " insert into mainpayreg (id, beId, code, AIType, AIId) values (41, 5, 'PAY41', 'ven', 9);"
                + " insert into payregt (hId, accId, amt, sTranType, sTranId) values (41, 2101, 200, 'pi', 31);"
                + " insert into mainrecreg (id, beId, code, AIType, AIId) values (52, 3, 'REC52', 'cus', 7),"
                + " (62, 6, 'REC62', 'cus', 9);"
                + " insert into recregt (hId, accId, amt, sTranType, sTranId) values (52, 1201, 80, 'siso', 51),"
                + " (62, 1201, 90, 'siso', 61);"
                // entity 4's multi payment of vendor 10 (no party of its own) and the payment it made, of vendor 10's item
                + " insert into maint (id, beId, code, ce01Module, sTranId) values (81, 4, 'AP81', 'apTran', 81);"
                + " insert into t (hId, accId, amt, sTranType, AIType, AIId, ce01Module, sTranId, creditorType, venId)"
                + " values (81, 2101, 33.25, null, '', 0, 'apTran', 81, 'ven', 10);"
                + " insert into mainmultipay (id, beId, code, AIType, AIId) values (82, 4, 'MP82', '', 0);"
                + " insert into multipayt (hId, sTranType, sTranId, AIType, AIId) values (82, 'apTran', 81, 'ven', 10);"
                + " insert into mainpayreg (id, beId, code, AIType, AIId) values (83, 4, 'MP82-V10', 'ven', 10);"
                + " insert into payregt (hId, accId, amt, sTranType, sTranId) values (83, 2101, 33.25, 'apTran', 81);"
                // payments in advance 91 (vendor 10, entity 7) and 95 (vendor 11, entity 8) and the documents applying them
                + " insert into maint (id, beId, code, ce01Module, sTranId) values (91, 7, 'PAY91', 'payReg', 91), (95, 8, 'PAY95', 'payReg', 95);"
                + " insert into t (hId, accId, amt, sTranType, AIType, AIId, ce01Module, sTranId, creditorType, venId)"
                + " values (91, 2101, 50, null, '', 0, 'payReg', 91, 'ven', 10), (95, 2101, 60, null, '', 0, 'payReg', 95, 'ven', 11);"
                + " insert into mainmultipay (id, beId, code, AIType, AIId) values (92, 7, 'MP92', '', 0);"
                + " insert into multipaydepo (hId, sTranType, sTranId, AIType, AIId) values (92, 'payReg', 91, 'ven', 10);"
                + " insert into mainpayreg (id, beId, code, AIType, AIId) values (91, 7, 'PAY91', 'ven', 10), (93, 7, 'MP92-V10', 'ven', 10),"
                + " (94, 8, 'PAY94', 'ven', 12), (95, 8, 'PAY95', 'ven', 11);"
                + " insert into payregdepo (hId, sTranType, sTranId, depoAmt) values (93, 'payReg', 91, 20), (94, 'payReg', 95, 30)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void onlyADocumentSettlingAnotherPartysItemLocksTheGroupCompany() {
        assertFalse(new CommonEJB().check_be_status(3L).getBoolean(1, "sourceCliStatus"));
        assertFalse(new CommonEJB().check_be_status(4L).getBoolean(1, "sourceCliStatus"));
        assertTrue(new CommonEJB().check_be_status(5L).getBoolean(1, "sourceCliStatus"));
        assertTrue(new CommonEJB().check_be_status(6L).getBoolean(1, "sourceCliStatus"));
        assertFalse(new CommonEJB().check_be_status(7L).getBoolean(1, "sourceCliStatus"));
        assertTrue(new CommonEJB().check_be_status(8L).getBoolean(1, "sourceCliStatus"));
        // the vendor whose invoice another vendor's payment settles is in use as a child company
        assertEquals(8L, new ErpQueryEJB().checkChildCompanyUse("ven", "8").getLong(1, "cliId"));
        // and the vendor whose deposit another vendor's payment applies
        assertEquals(11L, new ErpQueryEJB().checkChildCompanyUse("ven", "11").getLong(1, "cliId"));
    }
}
