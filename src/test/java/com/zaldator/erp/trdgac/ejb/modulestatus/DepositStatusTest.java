package com.zaldator.erp.trdgac.ejb.modulestatus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An order's deposit status counts the deposit rows of the payments and receipts not voided: purchase order 1 (deposit
 * 20) has 8 paid by voided payment 1 and 12 by payment 2; sales order 1 (deposit 30) only 30 received by voided receipt 1.
 */
public class DepositStatusTest {

    private static final String DB = "erp_test_depositstatus";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into mainpo (id, beId, code, deposit) values (1, 1, 'PO1', 20);"
                + " insert into mainpayreg (id, beId, code, expired) values (1, 1, 'PY1', 1), (2, 1, 'PY2', 0);"
                + " insert into payregt (hId, beId, settleType, sTranType, sTranId, amt) values"
                + " (1, 1, 'deposit', 'po', 1, 8), (2, 1, 'deposit', 'po', 1, 12);"
                + " insert into mainso (id, beId, code, deposit) values (1, 1, 'SO1', 30);"
                + " insert into mainrecreg (id, beId, code, expired) values (1, 1, 'RC1', 1);"
                + " insert into recregt (hId, beId, settleType, sTranType, sTranId, amt) values (1, 1, 'deposit', 'oldso', 1, 30)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void voidedPaymentsAndReceiptsCountNoDeposit() {
        PODepositStatus po = new PODepositStatus();
        assertFalse(po.manualUpdate(1, "po", 1, "depositStatus", "fullyPaid", "po,payReg", ""));
        assertTrue(po.manualUpdate(1, "po", 1, "depositStatus", "partiallyPaid", "po,payReg", ""));
        SODepositStatus so = new SODepositStatus();
        assertTrue(so.manualUpdate(1, "oldso", 1, "depositStatus", "notYetReceived", "oldso,recReg", ""));
        assertFalse(so.manualUpdate(1, "oldso", 1, "depositStatus", "fullyReceived", "oldso,recReg", ""));
    }
}
