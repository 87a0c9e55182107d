package com.zaldator.erp.ac.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a multi receipt lists when a customer is chosen (MultiRecBean.load_OSInvoiceAndDeposit, through ArEJB): the
 * customer's open invoice and its deposit, each with the columns the list copies (st_desc, sTranCode, the invoice's
 * voucher source row's analysis codes; the deposit's AICode, AIDesc, due date, currency code).
 */
public class MultiRecOpenItemsTest {

    private static final String DB = "erp_test_multirec";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into chacc (id, code, isCorrAccAR) values (1101, '1100', 1), (4001, '4000', 0), (1201, '1200', 0);"
                + " insert into cus (id, code, `desc`) values (7, 'C007', 'Kowloon Trading');"
                + " insert into cur (id, code) values (1, 'HKD');"
                // invoice 5 of customer 7 (500) and a receipt 6 of 150 that settles nothing: a deposit
                + " insert into maint (id, beId, code, tDate, status, ce01Module, sTranId) values"
                + " (1, 1, 'AR0001', '2026-11-16', 'Y', 'arTran', 5), (2, 1, 'RR0001', '2026-11-18', 'Y', 'recReg', 6);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId, debtorType, cusId) values"
                + " (1, 1, 1101, -1, 500, 500, 1, 'cus', 7), (1, 2, 4001, 1, 500, 500, 1, '', 0),"
                + " (2, 1, 1201, -1, 150, 150, 1, '', 0), (2, 2, 1101, 1, 150, 150, 1, 'cus', 7);"
                + " insert into accdfsource (tranType, tranId, lot, accId, AI1) values ('arTran', 5, '', 1101, 3);"
                // AP transaction 3 of vendor 8 (80), its vendor invoice number VI-3308
                + " insert into chacc (id, code, isCorrAccAP) values (2101, '2100', 1);"
                + " insert into mainaptran (id, beId, code, venId, venInvNo) values (3, 1, 'AP0003', 8, 'VI-3308');"
                + " insert into maint (id, beId, code, tDate, status, ce01Module, sTranId) values (3, 1, 'AP0003', '2026-11-17', 'Y', 'apTran', 3);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId, creditorType, venId) values"
                + " (3, 1, 2101, 1, 80, 80, 1, 'ven', 8), (3, 2, 4001, -1, 80, 80, 1, '', 0)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aCustomersOpenInvoiceAndDepositCarryWhatTheListCopies() {
        SqlTable invoices = new ArEJB().getOsInvoice(1, 0, "(`aiType`) values ('cus')", 7, 0, 9, "1900-01-01", "2026-11-30",
                "1900-01-01", "9999-12-31", "", "", 0, "", "", "multiRec", false).get(0);
        assertEquals(1, invoices.size());
        assertEquals("AR0001", invoices.getValue(1, "sTranCode"));
        assertEquals("Kowloon Trading", invoices.getValue(1, "st_desc"));
        assertEquals(500, invoices.getDouble(1, "balAmt"), 1e-9);
        assertEquals(3, invoices.getLong(1, "AI1"));

        SqlTable deposits = CawDs.getSqlResult("call l_recregdeposet(1, 0, 'cus', 7, 9, '2026-11-30', '', 'multiRec', 0)");
        assertEquals(1, deposits.size());
        assertEquals("RR0001", deposits.getValue(1, "code"));
        assertEquals("Kowloon Trading", deposits.getValue(1, "st_desc"));
        assertEquals("C007", deposits.getValue(1, "AICode"));
        assertEquals("HKD", deposits.getValue(1, "curCode"));
        assertEquals(150, deposits.getDouble(1, "amt"), 1e-9);
        assertEquals(7, deposits.getLong(1, "cusId"));
    }

    /** A payment's vendor invoice number cell lists its vendor's open invoices by the number that the list carries. */
    @Test
    public void aVendorsOpenInvoiceCarriesItsVendorInvoiceNumber() {
        SqlTable invoices = CawDs.getSqlResult("call l_napbal(1, 0, \"(`aiType`) values ('ven')\", 8, 0, 0, '1900-01-01', '2026-11-30',"
                + " '1900-01-01', '9999-12-31', '', '', 0, '', '', 'payReg', 0)");
        assertEquals(1, invoices.size());
        assertEquals("AP0003", invoices.getValue(1, "sTranCode"));
        assertEquals("VI-3308", invoices.getValue(1, "venInvNo"));
    }
}
