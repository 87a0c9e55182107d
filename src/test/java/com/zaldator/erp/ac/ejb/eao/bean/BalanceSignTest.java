package com.zaldator.erp.ac.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sign of the balances against c_d, 1 for a credit and -1 for a debit as the vouchers keep it: a
 * voucher Dr cash 100 / Cr revenue 100, an invoice of 100 to a customer and a deposit of 30 on its order.
 */
public class BalanceSignTest {

    private static final String DB = "erp_test_sign";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into chacc (id, code, `desc`, profitLoss, isCorrAccAR, accNatureId) values (1001, '1000', 'Cash', 0, 0, 0),"
                + " (4001, '4000', 'Revenue', 0, 0, 12), (1101, '1100', 'Debtors', 0, 1, 0), (3001, '3000', 'Retained profit', 1, 0, 0),"
                + " (4002, '4001', 'Other income', 0, 0, 12);"
                + " insert into accnatureconfigt (id, hId, code, incomeStatement) values (12, 1, 'IN', 1);"
                + " insert into maint (id, beId, code, tDate, status, sTranType, sTranId) values (1, 1, 'JV1', '2024-03-10', 'Y', 'jl', 1),"
                + " (2, 1, 'SI1', '2024-03-12', 'Y', 'siso', 50), (3, 1, 'RC1', '2024-03-14', 'Y', 'recReg', 60), (4, 1, 'PL1', '2023-12-31', 'Y', 'jl', 4);"
                + " insert into maint (id, beId, code, tDate, status, expired) values (5, 1, 'JV5', '2024-03-11', 'Y', 1);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId) values (4, 1, 3001, 1, 50, 50, 1), (5, 1, 4002, 1, 70, 70, 1);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId, AIType, AIId, sTranType, sTranId, refType, sorId) values"
                + " (1, 1, 1001, -1, 100, 100, 1, '', 0, 'jl', 1, '', 0), (1, 2, 4001, 1, 100, 100, 1, '', 0, 'jl', 1, '', 0),"
                + " (2, 1, 1101, -1, 100, 100, 1, 'cus', 7, 'siso', 50, '', 0), (2, 2, 4001, 1, 100, 100, 1, '', 0, 'siso', 50, '', 0),"
                + " (3, 1, 1001, -1, 30, 30, 1, '', 0, 'recReg', 60, '', 0), (3, 2, 1101, 1, 30, 30, 1, 'cus', 7, 'recReg', 60, 'oldso', 70)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void cashIsADebitAndRevenueACredit() {
        SqlTable cash = new AccountBalEJB().loadAccBal(1, 1001, 0, "", "2024-12-31").get(0);
        assertEquals(-1, cash.getInteger(1, "c_d"));
        assertEquals(130, cash.getDouble(1, "amt"), 1e-9);
        SqlTable revenue = new AccountBalEJB().loadAccBal(1, 4001, 0, "", "2024-12-31").get(0);
        assertEquals(1, revenue.getInteger(1, "c_d"));
        assertEquals(200, revenue.getDouble(1, "domamt"), 1e-9);

        // a report row of the two accounts: debits, credits and debit - credit
        SqlTable row = CawDs.getSqlResult("call getClosingBalance4(1, '1', '2024-01-01', '2024-12-31', 't',"
                + " 'select id from t where hId = 1', '', 0, 0, '', 0)");
        assertEquals(100, row.getDouble(1, "sumDramt"), 1e-9);
        assertEquals(100, row.getDouble(1, "sumCramt"), 1e-9);
        assertEquals(0, row.getDouble(1, "sumAmt"), 1e-9);
        assertEquals(-200, CawDs.getSqlResult("call getClosingBalance4(1, '1', '2024-01-01', '2024-12-31', 't',"
                + " 'select id from t where accId = 4001', '', 0, 0, '', 0)").getDouble(1, "sumAmt"), 1e-9);
    }

    @Test
    public void theYearEndClosesRevenueAsACreditBalance() {
        // JlEJB / YearEndVoucherEJB reverse sumAmt signed as the lines' c_d (a credit balance positive), of the
        // income statement accounts only: not of the profit and loss account (profitLoss) that takes them, nor of a
        // voided voucher (JV5)
        SqlTable pl = CawDs.getSqlResult("call getClosingBalanceByAsAt(1, '2024-12-31')");
        assertEquals(1, pl.size());
        assertEquals(4001, pl.getLong(1, "accId"));
        assertEquals(200, pl.getDouble(1, "sumDomAmt"), 1e-9);
    }

    @Test
    public void aPeriodClosesARevaluationAtRateZeroAndTheNextDaysLinesInTheNextPeriod() throws Exception {
        // entity 2 (home currency 1): a revaluation's gain in currency 2 (foreign amount and rate 0) in period 3, its loss
        // on an account fixed to currency 1, and a year end voucher of period 3 whose opening line is dated the day after
        // (its line's period 4)
        CawDs.runUpdate("insert into chacc (id, code, `desc`, accNatureId, curId) values (4101, '4100', 'Exchange gain', 12, 0),"
                + " (4102, '4200', 'Closing stock', 12, 0), (4103, '4300', 'Exchange loss', 12, 1); insert into befile (beId, domCurId) values (2, 1);"
                + " insert into maint (id, beId, code, tDate, status, monthlyPeriodId) values (11, 2, 'RR1', '2024-03-31', 'Y', 3),"
                + " (12, 2, 'PL3', '2024-03-31', 'Y', 3);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId, rate, tDate, monthlyPeriodId) values"
                + " (11, 1, 4101, 1, 0, 30.45, 2, 0, '2024-03-31', 3), (11, 2, 4103, -1, 0, 12.5, 2, 0, '2024-03-31', 3),"
                + " (12, 1, 4102, -1, 20, 20, 1, 1, '2024-04-01', 4)");
        String flags = ", 0".repeat(36) + ")";
        SqlTable march = CawDs.getSqlResult("call getClosingBalanceByPrdCur(2, '3'" + flags);
        assertEquals(2, march.size());
        assertEquals(4101, march.getLong(1, "accId"));
        assertEquals(0, march.getDouble(1, "sumAmt"), 1e-9);
        assertEquals(30.45, march.getDouble(1, "sumDomAmt"), 1e-9);
        assertEquals(0, march.getDouble(1, "rate"), 1e-9);
        // the account fixed to the home currency closes its loss in it (ModuleChecker refuses another currency there)
        assertEquals(4103, march.getLong(2, "accId"));
        assertEquals(1, march.getLong(2, "curId"));
        assertEquals(-12.5, march.getDouble(2, "sumAmt"), 1e-9);
        assertEquals(1, march.getDouble(2, "rate"), 1e-9);
        SqlTable april = CawDs.getSqlResult("call getClosingBalanceByPrdCur(2, '4'" + flags);
        assertEquals(1, april.size());
        assertEquals(4102, april.getLong(1, "accId"));
        SqlTable asAt = CawDs.getSqlResult("call getClosingBalanceByAsAt(2, '2024-03-31')");
        assertEquals(2, asAt.size());
        assertEquals(4101, asAt.getLong(1, "accId"));
    }

    @Test
    public void theRestYearEndClosesForeignLinesInTheHomeCurrency() throws Exception {
        // entity 3 (home currency 1): revenue credited 8.70 in currency 2 (36.98 home) and 19.50 in currency 3 (12.87 home)
        CawDs.runUpdate("insert into befile (beId, domCurId) values (3, 1);"
                + " insert into maint (id, beId, code, tDate, status) values (21, 3, 'JV21', '2024-10-15', 'Y');"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId) values (21, 1, 4001, 1, 8.7, 36.98, 2), (21, 2, 4001, 1, 19.5, 12.87, 3)");
        // JlEJB.wsGenYearEndVoucher books each row's sumAmt in the home currency
        SqlTable october = CawDs.getSqlResult("call getClosingBalance(3, '2024-10-01', '2024-10-31'" + ", 0".repeat(36) + ")");
        assertEquals(1, october.size());
        assertEquals(49.85, october.getDouble(1, "sumAmt"), 1e-9);
    }

    @Test
    public void anInvoiceIsOutstandingAndADepositIsLeftToUse() {
        SqlTable invoices = CawDs.getSqlResult("call l_narbal(1, 1, '(`aiType`) values (''cus'')', 7, 0, 0, '1900-01-01', '2024-12-31',"
                + " '1900-01-01', '9999-12-31', '', '', 0, '', '', '', 0)");
        assertEquals(1, invoices.size());
        assertEquals("SI1", invoices.getString(1, "code"));
        assertEquals(100, invoices.getDouble(1, "balAmt"), 1e-9);
        SqlTable deposits = CawDs.getSqlResult("call l_soamt2(1, 1, 7, 'recReg', 0, '2024-12-31', '', 0, 0)");
        assertEquals(1, deposits.size());
        assertEquals(30, deposits.getDouble(1, "balAmt"), 1e-9);
        assertEquals(70, deposits.getLong(1, "sorId"));
        // the customer's card on the phone: 100 invoiced this year, 70 owed
        java.util.List<SqlTable> card = CawDs.getSqlResults("call phone_cusinfo(',1', 7, 1)");
        assertEquals(70, card.get(2).getDouble(1, "amt"), 1e-9);
    }

    @Test
    public void consignmentDepositsTakeTheOrderListAsTheRestCallSendsIt() throws Exception {
        CawDs.runUpdate("insert into consignmainco (id, beId, code, cusId, deposit, tDate) values (5, 1, 'CO5', 7, 40, '2024-03-01'),"
                + " (6, 1, 'CO6', 8, 20, '2024-03-01')");
        assertEquals(1, CawDs.getSqlResult("call l_consigncoamt2(1, 1, 7, 'recReg', 0, '2024-12-31', '[]', 0, 0)").size());
        SqlTable named = CawDs.getSqlResult("call l_consigncoamt2(1, 1, 7, 'recReg', 0, '2024-12-31', '[{\"sTranId\":6}]', 0, 0)");
        assertEquals(1, named.size());
        assertEquals("CO6", named.getString(1, "code"));
    }
}
