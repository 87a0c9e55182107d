/*
 * Seeds one database with posted vouchers (maint headers, t lines) for customers 7, 8, 9, 11, 13
 * and 15, plus the recregt, arapallot and accdfrefsource rows that tie receipts and allocations to
 * invoices. The tests then call the database routines that report what is outstanding: l_narbal
 * for invoices, l_recregdeposet and l_soamt2 for receipts, calc_fin_outstand2 for a single
 * balance, the v_depoapp view, and prtcmon2 for a statement. Each customer's figures are kept
 * apart, so every test reads only its own. All tests share the data, and the void test undoes its
 * change in a finally block.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The receivables of vouchers that the voucher rules generate: an AR transaction's voucher names its
 * customer as the line's debtor (debtorType, cusId) and the document as the voucher's source (ce01Module,
 * sTranId); a receipt's voucher settles the invoice that accdfrefsource names, each of its lines its own where it
 * has lines (what they leave is its suspense, a deposit), as an allocation's does, until it is voided; a batch voucher's
 * lines name theirs.
 */
public class GeneratedVoucherSettlementTest {

    /**
     * This class's own database: created once before any test and dropped after the last one.
     */
    private static final String DB = "erp_test_settle";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // Account 1101 is the only one flagged isCorrAccAR. Lines on it with c_d -1 add to what a
        // customer owes, and lines with c_d 1 take from it. For example, voucher 1 puts 300 + 200
        // = 500 on customer 7, and voucher 2 takes off 300.
        CawDs.runUpdate("insert into chacc (id, code, isCorrAccAR) values (1101, '1100', 1), (4001, '4000', 0), (1201, '1200', 0);"
                + " insert into maint (id, beId, code, tDate, status, ce01Module, sTranId) values"
                + " (1, 1, 'JV0001', '2026-11-16', 'Y', 'arTran', 5), (2, 1, 'JV0002', '2026-11-20', 'Y', 'recReg', 6);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId, debtorType, cusId) values"
                + " (1, 1, 1101, -1, 300, 300, 1, 'cus', 7), (1, 2, 1101, -1, 200, 200, 1, 'cus', 7), (1, 3, 4001, 1, 500, 500, 1, '', 0),"
                + " (2, 1, 1201, -1, 300, 300, 1, '', 0), (2, 2, 1101, 1, 300, 300, 1, 'cus', 7);"
                + " insert into accdfrefsource (sourceType, sourceId, sourceLot, tranType, tranId) values ('arTran', 5, '', 'recReg', 6);"
                // receipt 6 is one that multi receipt 3 made
                + " insert into mainrecreg (id, multiRecId) values (6, 3);"
                // a batch voucher of two invoices of customer 8: its lines keep their documents
                + " insert into maint (id, beId, code, tDate, status, ce01Module, sTranId) values (3, 1, 'JV0003', '2026-11-18', 'Y', 'arTran', 0);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId, debtorType, cusId, ce01Module, sTranId) values"
                + " (3, 1, 1101, -1, 120, 120, 1, 'cus', 8, 'arTran', 10), (3, 2, 1101, -1, 80, 80, 1, 'cus', 8, 'arTran', 11),"
                + " (3, 3, 4001, 1, 200, 200, 1, '', 0, 'arTran', 10);"
                // a receipt of customer 9 with only its bank line: what it received in advance
                + " insert into maint (id, beId, code, tDate, status, ce01Module, sTranId) values (4, 1, 'JV0004', '2026-11-19', 'Y', 'recReg', 12);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId, debtorType, cusId) values"
                + " (4, 1, 1201, -1, 150, 150, 1, '', 0), (4, 2, 1101, 1, 150, 150, 1, 'cus', 9);"
                // customer 11: invoices 21 (500) and 22 (120), a receipt 20 that settles 200 of the one and 50 of the other
                + " insert into maint (id, beId, code, tDate, status, ce01Module, sTranId) values (5, 1, 'JV0005', '2026-11-10', 'Y', 'arTran', 21),"
                + " (6, 1, 'JV0006', '2026-11-11', 'Y', 'arTran', 22), (7, 1, 'JV0007', '2026-11-21', 'Y', 'recReg', 20);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId, debtorType, cusId) values"
                + " (5, 1, 1101, -1, 500, 500, 1, 'cus', 11), (6, 1, 1101, -1, 120, 120, 1, 'cus', 11), (7, 1, 1201, -1, 250, 250, 1, '', 0),"
                + " (7, 2, 1101, 1, 200, 200, 1, 'cus', 11), (7, 3, 1101, 1, 50, 50, 1, 'cus', 11);"
                + " insert into recregt (hId, sTranType, sTranId, amt, domAmt, curId) values (20, 'arTran', 21, 200, 200, 1), (20, 'arTran', 22, 50, 50, 1);"
                + " insert into accdfrefsource (sourceType, sourceId, sourceLot, tranType, tranId) values"
                + " ('arTran', 21, '', 'recReg', 20), ('arTran', 22, '', 'recReg', 20);"
                // customer 13: invoice 31 (400), a receipt 30 of 210 that settles 150 of it and keeps 60 in suspense
                + " insert into maint (id, beId, code, tDate, status, ce01Module, sTranId) values (8, 1, 'JV0008', '2026-11-12', 'Y', 'arTran', 31),"
                + " (9, 1, 'JV0009', '2026-11-22', 'Y', 'recReg', 30);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId, debtorType, cusId) values (8, 1, 1101, -1, 400, 400, 1, 'cus', 13),"
                + " (9, 1, 1201, -1, 210, 210, 1, '', 0), (9, 2, 1101, 1, 150, 150, 1, 'cus', 13), (9, 3, 1101, 1, 60, 60, 1, 'cus', 13);"
                + " insert into recregt (hId, sTranType, sTranId, amt, domAmt, curId) values (30, 'arTran', 31, 150, 150, 1);"
                + " insert into accdfrefsource (sourceType, sourceId, sourceLot, tranType, tranId) values ('arTran', 31, '', 'recReg', 30);"
                // customer 15: invoice 41 (400), a receipt in advance 42 (150) and an allocation 40 that applies 120 of it
                + " insert into maint (id, beId, code, tDate, status, ce01Module, sTranId) values (10, 1, 'JV0010', '2026-11-12', 'Y', 'arTran', 41),"
                + " (11, 1, 'JV0011', '2026-11-13', 'Y', 'recReg', 42), (12, 1, 'JV0012', '2026-11-22', 'Y', 'arapAllo', 40);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId, debtorType, cusId) values"
                + " (10, 1, 1101, -1, 400, 400, 1, 'cus', 15), (11, 1, 1201, -1, 150, 150, 1, '', 0), (11, 2, 1101, 1, 150, 150, 1, 'cus', 15),"
                + " (12, 1, 1101, 1, 120, 120, 1, 'cus', 15), (12, 2, 1101, -1, 120, 120, 1, 'cus', 15);"
                + " insert into arapallot (hId, type, sTranType, sTranId, amt, domAmt, curId, c_d) values"
                + " (40, 'debtor', 'arTran', 41, 120, 120, 1, 1), (40, 'debtor', 'recReg', 42, 120, 120, 1, -1);"
                + " insert into accdfrefsource (sourceType, sourceId, sourceLot, tranType, tranId) values"
                + " ('arTran', 41, '', 'arapAllo', 40), ('recReg', 42, '', 'arapAllo', 40)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    /**
     * Outstanding invoices of customer 7, the customer the first test reads.
     */
    private static SqlTable outstanding(long receiptId) {
        return outstanding(7, receiptId);
    }

    /**
     * Runs l_narbal for one customer as module recReg up to 2026-11-30. The numbers are
     * concatenated into the SQL text, and the aiType filter's quotes are doubled so it sits inside
     * a SQL string literal. A receiptId of 0 names no receipt.
     */
    private static SqlTable outstanding(long cusId, long receiptId) {
        return CawDs.getSqlResult("call l_narbal(1, 1, '(`aiType`) values (''cus'')', " + cusId + ", " + receiptId + ", 0, '1900-01-01',"
                + " '2026-11-30', '1900-01-01', '9999-12-31', '', '', 0, '', '', 'recReg', 0)");
    }

    @Test
    public void theReceiptSettlesTheInvoiceItNames() {
        // Invoice 5 of 500 less receipt 6's 300 leaves balAmt 200; bal equals the 300 that was
        // settled.
        SqlTable invoices = outstanding(0);
        assertEquals(1, invoices.size());
        assertEquals("arTran", invoices.getString(1, "sTranType"));
        assertEquals(5, invoices.getLong(1, "sTranId"));
        assertEquals(500, invoices.getDouble(1, "amt"), 1e-9);
        assertEquals(200, invoices.getDouble(1, "balAmt"), 1e-9);
        assertEquals(300, invoices.getDouble(1, "bal"), 1e-9);
        // the receipt being edited leaves its own settlement out
        assertEquals(500, outstanding(6).getDouble(1, "balAmt"), 1e-9);
        // and so does the multi receipt being edited, which has no voucher of its own, its receipts' settlements
        assertEquals(500, CawDs.getSqlResult("call l_narbal(1, 1, '(`aiType`) values (''cus'')', 7, 0, 3, '1900-01-01',"
                + " '2026-11-30', '1900-01-01', '9999-12-31', '', '', 0, '', '', 'multiRec', 0)").getDouble(1, "balAmt"), 1e-9);
    }

    @Test
    public void aReceiptOfTwoInvoicesSettlesEachItsOwnPart() {
        SqlTable invoices = outstanding(11, 0);
        assertEquals(2, invoices.size());
        // The test does not rely on row order: first is invoice 21's row, and since the rows are 1
        // and 2, 3 - first is the other.
        int first = invoices.getLong(1, "sTranId") == 21 ? 1 : 2;
        assertEquals(21, invoices.getLong(first, "sTranId"));
        // Invoice 21 has 500 - 200 = 300 left and invoice 22 has 120 - 50 = 70, matching receipt
        // 20's two recregt lines.
        assertEquals(300, invoices.getDouble(first, "balAmt"), 1e-9);
        assertEquals(22, invoices.getLong(3 - first, "sTranId"));
        assertEquals(120, invoices.getDouble(3 - first, "amt"), 1e-9);
        assertEquals(70, invoices.getDouble(3 - first, "balAmt"), 1e-9);
        // Receipt 20's whole 250 goes to the two invoices (200 + 50), and l_soamt2 lists nothing
        // for customer 11.
        assertEquals(0, CawDs.getSqlResult("call l_soamt2(1, 1, 11, 'recReg', 0, '2026-11-30', '', 0, 0)").size());
    }

    @Test
    public void aVoidedReceiptSettlesNothingUntilItIsUnvoided() {
        // Voids receipt 20 as of 2026-11-25 with code JV0007-RV. The call in finally passes an
        // empty code and 0 to undo it.
        CawDs.getSqlResult("call doVoid(1, 1, 20, '2026-11-25', 'recReg', 'mainrecreg', 'JV0007-RV', '', 1, 1)");
        // Built once and run both while the receipt is voided and after. get(1) takes its second
        // result set, which holds the rows with outAmt.
        String statement = "call prtcmon2(1, 'balance', 'cus', '11', '', '', '', '', 0, 1, 1, 0, '2026-11-01', '2026-11-30', 'cus', 'all',"
                + " 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 'tDate', 0, 30, 60, 90, 0, '2026-11-30')";
        try {
            SqlTable invoices = outstanding(11, 0);
            assertEquals(2, invoices.size());
            // While receipt 20 is voided nothing is settled, so 500 + 120 = 620 is left.
            assertEquals(620, invoices.getDouble(1, "balAmt") + invoices.getDouble(2, "balAmt"), 1e-9);
            assertEquals(500, CawDs.getSqlResult("select calc_fin_outstand2('settle', 'recReg', 0, 'arTran', 21, '', 0, '', '2026-11-30') as bal")
                    .getDouble(1, "bal"), 1e-9);
            // the statement lists the invoices whole and the voided receipt not at all
            SqlTable query = CawDs.getSqlResults(statement).get(1);
            assertEquals(2, query.size());
            assertEquals(620, query.getDouble(1, "outAmt") + query.getDouble(2, "outAmt"), 1e-9);
        } finally {
            // Runs even when an assertion fails, so receipt 20 settles again for the checks below
            // and for the other tests on customer 11, whatever order they run in.
            CawDs.getSqlResult("call doVoid(1, 1, 20, '1900-01-01', 'recReg', 'mainrecreg', '', '', 0, 1)");
        }
        // After the undo, 300 + 70 = 370 again. Each outstanding call runs the procedure anew.
        assertEquals(370, outstanding(11, 0).getDouble(1, "balAmt") + outstanding(11, 0).getDouble(2, "balAmt"), 1e-9);
        SqlTable query = CawDs.getSqlResults(statement).get(1);
        assertEquals(370, query.getDouble(1, "outAmt") + query.getDouble(2, "outAmt"), 1e-9);
    }

    @Test
    public void aSuspenseBesideOneSettledInvoiceIsADeposit() {
        // Receipt 30 of 210 settles 150 of invoice 31 through recregt, leaving 400 - 150 = 250.
        // Its other 60 line on 1101 names no invoice, so l_recregdeposet lists receipt 30 with 60
        // left.
        SqlTable invoices = outstanding(13, 0);
        assertEquals(1, invoices.size());
        assertEquals(31, invoices.getLong(1, "sTranId"));
        assertEquals(250, invoices.getDouble(1, "balAmt"), 1e-9);
        SqlTable deposits = CawDs.getSqlResult("call l_recregdeposet(1, 1, 'cus', 13, 0, '2026-11-30', '', 'recReg', 0)");
        assertEquals(1, deposits.size());
        assertEquals(30, deposits.getLong(1, "sTranId"));
        assertEquals(60, deposits.getDouble(1, "balAmt"), 1e-9);
        // One format serves both checks: 'settle' asks what is left of invoice 31, and 'depo' asks
        // what is left of receipt 30 as a deposit.
        String outstand = "select calc_fin_outstand2('%s', 'recReg', 0, '%s', %d, '', 0, '', '2026-11-30') as bal";
        assertEquals(250, CawDs.getSqlResult(String.format(outstand, "settle", "arTran", 31)).getDouble(1, "bal"), 1e-9);
        assertEquals(60, CawDs.getSqlResult(String.format(outstand, "depo", "recReg", 30)).getDouble(1, "bal"), 1e-9);
        assertEquals(1, CawDs.getSqlResult("select id from v_depoapp where sTranType = 'recReg' and sTranId = 30").size());
    }

    @Test
    public void aReceiptInAdvanceIsADepositAReceiptAppliesNotOneItSettles() {
        // Customer 9's receipt 12 has no recregt or accdfrefsource rows. So l_soamt2 lists
        // nothing, and l_recregdeposet shows the full 150 as deposit and balAmt, with bal 0 and an
        // empty sTranTypeMess.
        assertEquals(0, CawDs.getSqlResult("call l_soamt2(1, 1, 9, 'recReg', 0, '2026-11-30', '', 0, 0)").size());
        SqlTable deposits = CawDs.getSqlResult("call l_recregdeposet(1, 1, 'cus', 9, 0, '2026-11-30', '', 'recReg', 0)");
        assertEquals(1, deposits.size());
        assertEquals("recReg", deposits.getString(1, "sTranType"));
        assertEquals(150, deposits.getDouble(1, "deposit"), 1e-9);
        assertEquals(150, deposits.getDouble(1, "balAmt"), 1e-9);
        assertEquals(0, deposits.getDouble(1, "bal"), 1e-9);
        assertEquals("", deposits.getString(1, "sTranTypeMess"));
    }

    @Test
    public void anAllocationSettlesItsInvoiceAndAppliesItsDepositEachItsOwnPart() {
        // For an allocation, invoice 41's 400 less the 120 that allocation 40 applies leaves 280.
        // Receipt 42's 150 less the same 120 leaves 30 as a deposit.
        SqlTable invoices = CawDs.getSqlResult("call l_narbal(1, 1, '(`aiType`) values (''cus'')', 15, 0, 0, '1900-01-01',"
                + " '2026-11-30', '1900-01-01', '9999-12-31', '', '', 0, '', '', 'arapAllo', 0)");
        assertEquals(1, invoices.size());
        assertEquals(41, invoices.getLong(1, "sTranId"));
        assertEquals(280, invoices.getDouble(1, "balAmt"), 1e-9);
        assertEquals(30, CawDs.getSqlResult("select calc_fin_outstand2('depo', 'arapAllo', 0, 'recReg', 42, '', 0, '', '2026-11-30') as bal")
                .getDouble(1, "bal"), 1e-9);
        // the allocation being edited leaves its own part out
        assertEquals(400, CawDs.getSqlResult("call l_narbal(1, 1, '(`aiType`) values (''cus'')', 15, 40, 0, '1900-01-01',"
                + " '2026-11-30', '1900-01-01', '9999-12-31', '', '', 0, '', '', 'arapAllo', 0)").getDouble(1, "balAmt"), 1e-9);
        // With 40 passed as the allocation in hand, its 120 is left out on both sides: the invoice
        // shows 400 and the deposit 150.
        assertEquals(150, CawDs.getSqlResult("call l_recregdeposet(1, 1, 'cus', 15, 40, '2026-11-30', '', 'arapAllo', 0)")
                .getDouble(1, "balAmt"), 1e-9);
    }

    @Test
    public void aBatchVoucherOfSeveralInvoicesListsEach() {
        // Voucher 3's header has sTranId 0, so each line's own ce01Module and sTranId names its
        // invoice. Invoice 10 (120) and invoice 11 (80) are each listed under the voucher code
        // JV0003.
        SqlTable invoices = outstanding(8, 0);
        assertEquals(2, invoices.size());
        int first = invoices.getLong(1, "sTranId") == 10 ? 1 : 2;
        assertEquals(10, invoices.getLong(first, "sTranId"));
        assertEquals(120, invoices.getDouble(first, "amt"), 1e-9);
        assertEquals("JV0003", invoices.getString(first, "code"));
        assertEquals(11, invoices.getLong(3 - first, "sTranId"));
        assertEquals(80, invoices.getDouble(3 - first, "balAmt"), 1e-9);
    }
}
