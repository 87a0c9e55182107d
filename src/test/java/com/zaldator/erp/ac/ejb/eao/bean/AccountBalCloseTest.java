/*
 * Runs the upAccountBal and l_AccountBal2 stored procedures against entity 1, seeded with a
 * February and a March period, a posted February voucher of two lines of 50, and an unposted March
 * voucher. call() fixes upAccountBal's other arguments and returns its result set, whose status
 * and message columns the first test reads. count() reads the n column of a count query. The
 * second test adds its own vouchers and removes them afterwards, so both tests share only the rows
 * setUp made.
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
 * Closing and reopening periods (upAccountBal, as AccountBalEJB calls it): February closes, March holds a voucher not
 * yet posted and is not closed; a year's header row, which is no period, closes and reopens nothing.
 */
public class AccountBalCloseTest {

    private static final String DB = "erp_test_accbal";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // JV1 is posted (P) in period 2 and JV2 is unposted (U) in period 3, which lets February
        // close and holds March open. JV1 debits account 10 and credits account 20 by 50.
        CawDs.runUpdate("insert into financefile (id, beId) values (1, 1);"
                + " insert into accbalprd (hId, accPeriodId, finYear, accPeriod, startDate, endDate, isLeaf) values"
                + " (1, 2, 2026, 2, '2026-02-01', '2026-02-28', 1), (1, 3, 2026, 3, '2026-03-01', '2026-03-31', 1);"
                + " insert into maint (id, beId, code, tDate, status, postStatus) values"
                + " (1, 1, 'JV1', '2026-02-10', 'Y', 'P'), (2, 1, 'JV2', '2026-03-10', 'Y', 'U');"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId) values (1, 1, 10, -1, 50, 50, 1), (1, 2, 20, 1, 50, 50, 1)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    /**
     * The arguments are joined into the SQL text, so the dates go in quoted. isClose 1 closes the
     * period and 0 reopens it.
     */
    private static SqlTable call(long accPeriodId, String sDate, String eDate, int isClose) {
        return CawDs.getSqlResult("call upAccountBal(1, " + accPeriodId + ", 0, 2026, 0, '" + sDate + "', '" + eDate + "', " + isClose + ", 0, '')");
    }

    private static long count(String sql) {
        return CawDs.getSqlResult(sql).getLong(1, "n");
    }

    @Test
    public void aPeriodWithUnpostedVouchersStaysOpenAndAHeaderRowReopensNothing() {
        assertEquals("success", call(2, "2026-02-01", "2026-02-28", 1).getString(1, "status"));
        // Closing February writes two gpt rows for entity 1, and the header-row calls below must
        // leave that count unchanged.
        assertEquals(2, count("select count(1) n from gpt where beId = 1"));
        SqlTable march = call(3, "2026-03-01", "2026-03-31", 1);
        assertEquals("fail", march.getString(1, "status"));
        assertEquals("ce01_ac.unPostVoucherExist", march.getString(1, "message"));
        assertEquals(0, count("select count(1) n from accbalprd where accPeriodId = 3 and closed = 1"));
        // the year's header row, as it is saved with the periods: no period and empty dates
        assertEquals("fail", call(0, "1900-01-01", "1900-01-01", 0).getString(1, "status"));
        assertEquals("fail", call(0, "1900-01-01", "1900-01-01", 1).getString(1, "status"));
        assertEquals(2, count("select count(1) n from gpt where beId = 1"));
        assertEquals(1, count("select count(1) n from accbalprd where accPeriodId = 2 and closed = 1"));
    }

    @Test
    public void aRevaluationIsMadeOnTheBalanceWithoutItsOwnVouchersNorVoidedOnes() throws Exception {
        // 100 US dollars at 7.75, and the vouchers of revaluation 9 (ce01Module reRate) that raised them by 15
        CawDs.runUpdate("insert into maint (id, beId, code, tDate, status, postStatus, ce01Module, sTranId) values"
                + " (3, 1, 'JV3', '2026-04-15', 'Y', 'P', 'jl', 0), (4, 1, 'RR1', '2026-04-30', 'Y', 'P', 'reRate', 9);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId) values (3, 1, 30, -1, 100, 775, 2),"
                + " (4, 1, 30, -1, 0, 15, 2);"
                // and voided JV5 (expired, no reversal) of 40 US dollars, which counts nowhere
                + " insert into maint (id, beId, code, tDate, status, postStatus, ce01Module, expired) values (5, 1, 'JV5', '2026-04-20', 'Y', 'P', 'jl', 1);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId) values (5, 1, 30, -1, 40, 310, 2)");
        try {
            // Leaving out RR1's 15 (revaluation 9's own voucher) and voided JV5, account 30 holds
            // one row of 100 and 775. Counting them, it would be 140 and 1100.
            SqlTable balance = CawDs.getSqlResult("call l_AccountBal2(1, 30, 9, 'reRate', '2026-04-30', 0)");
            assertEquals(1, balance.size());
            assertEquals(100, balance.getDouble(1, "amt"), 1e-9);
            assertEquals(775, balance.getDouble(1, "domamt"), 1e-9);
        } finally {
            // Removed in finally, even when an assertion fails, so the other test sees only
            // setUp's vouchers, whichever test JUnit runs first.
            CawDs.runUpdate("delete from t where hId in (3, 4, 5); delete from maint where id in (3, 4, 5)");
        }
    }
}
