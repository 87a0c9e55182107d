/*
 * Seeds entities E1 and E2 (and E3 inside one test) in one database built for the class, binds the
 * search services, and caches each entity's befile row and AI code visibility. It then checks Mfc
 * formulas, joined with "@_@", in two ways. calcFormula2 returns one table whose row i holds
 * formula i's figure in amt, and calcFormula with a drill procedure name returns one table per
 * formula. Rows inserted inside a test stay for later tests. Each such insert touches only an
 * account or entity that no other test's formula sums, so test order does not change any figure.
 */
package com.zaldator.erp.mfc.ejb.eao;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The add-in's formulas (MfcEJB.wsCalcFormula through MfcFormulaUtil.calcFormula2) in entity E1: JV1 posted Dr rent
 * 100 and USD 10 (78 home, counted at its home amount in a home-currency figure) on 3 April, JV2 unposted (its
 * lines' postStatus empty, as the JV screen saves them) Dr power 40 on 20 April, both accounts in group OPEX; April
 * is period 2025-04.
 */
public class MfcFormulaTest {

    private static final String DB = "erp_test_mfcformula";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // The instance initializer sets the inherited search field to a plain SearchEJB before the
        // object is bound.
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
            }
        });
        // E1's April lines: JV1 posted, with Dr 5100 100 and USD 10 at 78 home; JV2 unposted, Dr
        // 5200 40; AR1 Dr 5100 25; JV4 expired, Dr 5200 7. JV5's 6100 lines are 1.5 in V1, 0.25 in
        // V3 and 9 in V4, and the budget's 300 on 6100 is in V2.
        CawDs.runUpdate("insert into dept (id, code) values (1, 'E1'); insert into cur (id, code) values (1, 'HKD'), (2, 'USD');"
                + " insert into befile (beId, coaSetId, domCurId) values (1, 1, 1);"
                + " insert into accnatureconfigt (id, hId, exRateTran) values (1, 1, 'avg');"
                + " insert into chacc (id, code, coaSetId, accNatureId, accGp1) values (11, '1100', 1, 1, ''), (51, '5100', 1, 1, 'OPEX'),"
                + " (52, '5200', 1, 1, 'OPEX');"
                + " insert into accprd (id, beId, accPrdType, finYear, accPeriod, startDate, endDate) values (4, 1, 'monthly', 2025, 4,"
                + " '2025-04-01', '2025-04-30');"
                + " insert into maint (id, beId, code, tDate, toDate, status, postStatus, ce01Module) values"
                + " (1, 1, 'JV1', '2025-04-03', '1900-01-01', 'Y', 'P', 'jl'), (2, 1, 'JV2', '2025-04-20', '1900-01-01', 'Y', 'U', 'jl');"
                + " insert into t (hId, beId, itemNo, accId, curId, c_d, amt, domAmt, tDate, postStatus) values"
                + " (1, 1, 1, 51, 1, -1, 100, 100, '2025-04-03', 'P'), (1, 1, 2, 11, 1, 1, 100, 100, '2025-04-03', 'P'),"
                + " (1, 1, 3, 51, 2, -1, 10, 78, '2025-04-03', 'P'), (1, 1, 4, 11, 2, 1, 10, 78, '2025-04-03', 'P'),"
                + " (2, 1, 1, 52, 1, -1, 40, 40, '2025-04-20', ''), (2, 1, 2, 11, 1, 1, 40, 40, '2025-04-20', '');"
                // a document's voucher (no toDate written) counts, a voided JV does not
                + " insert into maint (id, beId, code, tDate, status, postStatus, ce01Module, expired) values"
                + " (3, 1, 'AR1', '2025-04-10', 'Y', 'U', 'arTran', 0), (4, 1, 'JV4', '2025-04-11', 'Y', 'U', 'jl', 1);"
                + " insert into t (hId, beId, itemNo, accId, curId, c_d, amt, domAmt, tDate, postStatus) values"
                + " (3, 1, 1, 51, 1, -1, 25, 25, '2025-04-10', ''), (3, 1, 2, 11, 1, 1, 25, 25, '2025-04-10', ''),"
                + " (4, 1, 1, 52, 1, -1, 7, 7, '2025-04-11', ''), (4, 1, 2, 11, 1, 1, 7, 7, '2025-04-11', '');"
                // virtual departments V1 > V2 > V3 and V4 (virDeptId: the one above): JV5's fees by department, a budget
                + " insert into virdept (id, code, virDeptId) values (1, 'V1', 0), (2, 'V2', 1), (3, 'V3', 2), (4, 'V4', 0);"
                + " insert into chacc (id, code, coaSetId, accNatureId) values (61, '6100', 1, 1);"
                + " insert into maint (id, beId, code, tDate, toDate, status, postStatus, ce01Module) values"
                + " (5, 1, 'JV5', '2025-04-15', '1900-01-01', 'Y', 'P', 'jl');"
                + " insert into t (hId, beId, itemNo, accId, curId, c_d, amt, domAmt, tDate, postStatus, virDeptId) values"
                + " (5, 1, 1, 61, 1, -1, 1.5, 1.5, '2025-04-15', 'P', 1), (5, 1, 2, 61, 1, -1, 0.25, 0.25, '2025-04-15', 'P', 3),"
                + " (5, 1, 3, 61, 1, -1, 9, 9, '2025-04-15', 'P', 4), (5, 1, 4, 11, 1, 1, 10.75, 10.75, '2025-04-15', 'P', 0);"
                + " insert into acmainbudt (id, beId, tDate, status) values (1, 1, '2025-04-01', 'Y');"
                + " insert into acbudt (hId, beId, itemNo, accId, curId, c_d, amt, domAmt, tDate, createDatetime, virDeptId) values"
                + " (1, 1, 1, 61, 1, -1, 300, 300, '2025-04-01', '2025-03-20', 2);"
                // JV1's USD line is customer C7's
                + " insert into cus (id, code) values (7, 'C7'); update t set cusId = 7 where hId = 1 and itemNo = 3");
        // Each entity's befile row is cached under erp_beGlobalSetting once it is inserted: E1
        // here, E2 after its insert below, and E3 inside its test.
        CawCache.putObject("erp_beGlobalSetting", 1L, CawDs.getSqlResult("select * from befile where beId = 1"));
        // Every AI code from 1 to numAICode is marked hidden, and the same map is cached for both
        // E1 and E2.
        Map<Integer, Boolean> aiCodesShown = new HashMap<>();
        for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
            aiCodesShown.put(i, false);
        }
        CawCache.putObject("erp_beShowAICode", 1L, aiCodesShown);
        CawCache.putObject("erp_beShowAICode", 2L, aiCodesShown);
        // entity E2: JV21 Dr rent 90 on 30 June 2025, the year-end voucher YE21 moving it to 6100 on 31 December, the year
        // closed (upAccountBal, as the account balance screen closes it), JV22 Dr rent 12.5 on 1 February 2026; external
        // account balances of the rent: 500 on 31 October 2025 and 33.3 on 30 November 2025, the external voucher EX21 Dr
        // rent 7.25 on 10 March 2026
        CawDs.runUpdate("insert into dept (id, code) values (2, 'E2'); insert into befile (beId, coaSetId, domCurId) values (2, 1, 1);"
                + " insert into accprd (id, beId, accPrdType, finYear, accPeriod, startDate, endDate, isLeaf, isExtra) values"
                + " (21, 2, 'monthly', 2025, 1, '2025-01-01', '2025-12-31', 1, 0), (22, 2, 'monthly', 2026, 1, '2026-01-01', '2026-12-31', 1, 0);"
                + " insert into maint (id, beId, code, tDate, toDate, status, postStatus, ce01Module, yearEndVoucher) values"
                + " (21, 2, 'JV21', '2025-06-30', '1900-01-01', 'Y', 'P', 'jl', 0), (22, 2, 'YE21', '2025-12-31', '1900-01-01', 'Y', 'P', 'jl', 1),"
                + " (23, 2, 'JV22', '2026-02-01', '1900-01-01', 'Y', 'P', 'jl', 0);"
                + " insert into t (hId, beId, itemNo, accId, curId, c_d, amt, domAmt, tDate, postStatus) values"
                + " (21, 2, 1, 51, 1, -1, 90, 90, '2025-06-30', 'P'), (21, 2, 2, 11, 1, 1, 90, 90, '2025-06-30', 'P'),"
                + " (22, 2, 1, 61, 1, -1, 90, 90, '2025-12-31', 'P'), (22, 2, 2, 51, 1, 1, 90, 90, '2025-12-31', 'P'),"
                + " (23, 2, 1, 51, 1, -1, 12.5, 12.5, '2026-02-01', 'P'), (23, 2, 2, 11, 1, 1, 12.5, 12.5, '2026-02-01', 'P');"
                + " CALL upAccountBal(2, 21, 1, 2025, 1, '2025-01-01', '2025-12-31', 1, 1, '');"
                + " insert into extmaingpt (id, beId, tDate) values (1, 2, '2025-10-31'), (2, 2, '2025-11-30');"
                + " insert into extgpt (hId, beId, itemNo, tDate, accId, curId, c_d, amt, domAmt) values"
                + " (1, 2, 1, '2025-10-31', 51, 1, -1, 500, 500), (2, 2, 1, '2025-11-30', 51, 1, -1, 33.3, 33.3);"
                + " insert into extmaint (id, beId, code, tDate, status, ce01Module) values (21, 2, 'EX21', '2026-03-10', 'Y', 'extjl');"
                + " insert into extt (hId, beId, itemNo, accId, curId, c_d, amt, domAmt, tDate) values (21, 2, 1, 51, 1, -1, 7.25, 7.25, '2026-03-10')");
        CawCache.putObject("erp_beGlobalSetting", 2L, CawDs.getSqlResult("select * from befile where beId = 2"));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void unpostedLeftOutPeriodsAndGroupsAddUpTheLedger() {
        SqlTable amounts = CawDs.getSqlResults(MfcFormulaUtil.calcFormula2(1, "",
                "Mfc(\"com(E1)a/c(5100->5200)valuetype(1)pertype(4)udat(20250401->20250430)exup(Y)\")"
                + "@_@Mfc(\"com(E1)a/c(5100->5200)valuetype(1)pertype(5)accper(2025-04)\")"
                + "@_@Mfc(\"com(E1)accgp1(OPEX)valuetype(0)btype(1)pdat(20251231)\")"
                + "@_@Mfc(\"com(E1)a/c(5100->5200)valuetype(1)pertype(5)accper(2025-04)perftype(3)\")"
                + "@_@Mfc(\"com(E1)a/c(1100->5200)valuetype(0)btype(1)pdat(20251231)cus(C7)\")")).get(0);
        // 178 = JV1's 100 + 78 on 5100: exup(Y) drops unposted JV2's 40 and AR1's 25, and expired
        // JV4's 7 is not counted.
        assertEquals(178, amounts.getDouble(1, "amt"), 1e-9);
        // 243 = 100 + 78 + 40 + 25: period 2025-04 without exup also takes JV2 and AR1, while JV4
        // still adds nothing (with it the figure would be 250).
        assertEquals(243, amounts.getDouble(2, "amt"), 1e-9);
        // Group OPEX holds only 5100 and 5200, and up to year end they hold the same 243; 6100's
        // fees are outside the group.
        assertEquals(243, amounts.getDouble(3, "amt"), 1e-9);
        // perftype(3) finds no line among the seeded vouchers, so the figure is 0.
        assertEquals(0, amounts.getDouble(4, "amt"), 1e-9);
        // Only JV1's USD line carries customer C7 (cusId 7), and it counts at its home amount of
        // 78, not 10.
        assertEquals(78, amounts.getDouble(5, "amt"), 1e-9);
    }

    @Test
    public void parentVirtualDepartmentTakesItsTreeAndBudgetIgnoresVoucherFilters() {
        SqlTable amounts = CawDs.getSqlResults(MfcFormulaUtil.calcFormula2(1, "",
                "Mfc(\"com(E1)a/c(6100)valuetype(1)pertype(5)accper(2025-04)svirdept(V1)\")"
                + "@_@Mfc(\"com(E1)a/c(6100)valuetype(1)pertype(5)accper(2025-04)perftype(4)exup(Y)jlno(JV5)jltype(JV)\")"
                + "@_@Mfc(\"com(E1)a/c(6100)valuetype(1)pertype(5)accper(2025-04)svirdept(V9)\")")).get(0);
        // V1's tree is V1, V2 (under V1) and V3 (under V2), so JV5's 1.5 + 0.25 = 1.75 counts; the
        // 9 in V4, a separate root, does not.
        assertEquals(1.75, amounts.getDouble(1, "amt"), 1e-9);
        // perftype(4) reads the budget: its 300 on 6100 is kept even though exup, jlno(JV5) and
        // jltype(JV) are given, and JV5's own lines are not added.
        assertEquals(300, amounts.getDouble(2, "amt"), 1e-9);
        // An unknown department code V9 leaves nothing rather than dropping the filter, so the
        // figure is 0 and not all 10.75 of 6100.
        assertEquals(0, amounts.getDouble(3, "amt"), 1e-9);
    }

    @Test
    public void externalBalancesCountInBalancesAndTheirDrills() {
        String formulas = "Mfc(\"com(E2)a/c(5100)valuetype(0)btype(1)pdat(20251231)perftype(1)\")"
                + "@_@Mfc(\"com(E2)a/c(5100)valuetype(0)btype(1)pdat(20260228)perftype(2)\")";
        SqlTable amounts = CawDs.getSqlResults(MfcFormulaUtil.calcFormula2(1, "", formulas)).get(0);
        // E2's external balances on 5100 are 500 on 31 October and 33.3 on 30 November; at 31
        // December only the latest, 33.3, counts, not 533.3.
        assertEquals(33.3, amounts.getDouble(1, "amt"), 1e-9);
        // perftype(2) adds the ledger to that balance: JV21's 90, YE21's -90 and JV22's 12.5 make
        // 12.5, and 12.5 + 33.3 = 45.8. EX21, dated 10 March, falls after the date.
        assertEquals(45.8, amounts.getDouble(2, "amt"), 1e-9);
        List<SqlTable> drills = CawDs.getSqlResults(MfcFormulaUtil.calcFormula(1, formulas, "mfc_drill_balance"));
        // The balance drill's first row per formula carries the same figure in bal.
        assertEquals(33.3, drills.get(0).getDouble(1, "bal"), 1e-9);
        assertEquals(45.8, drills.get(1).getDouble(1, "bal"), 1e-9);
    }

    @Test
    public void anExternalBalanceHoldsTheExternalVouchersDatedBeforeIt() throws Exception {
        // E2's external balance of 30 November 2025 on 5300 is 20, with EX22's Dr 5 of 10 November in it
        CawDs.runUpdate("insert into chacc (id, code, coaSetId, accNatureId) values (53, '5300', 1, 1);"
                + " insert into extgpt (hId, beId, itemNo, tDate, accId, curId, c_d, amt, domAmt) values (2, 2, 2, '2025-11-30', 53, 1, -1, 20, 20);"
                + " insert into extmaint (id, beId, code, tDate, status, ce01Module) values (22, 2, 'EX22', '2025-11-10', 'Y', 'extjl');"
                + " insert into extt (hId, beId, itemNo, accId, curId, c_d, amt, domAmt, tDate) values (22, 2, 1, 53, 1, -1, 5, 5, '2025-11-10')");
        String formula = "Mfc(\"com(E2)a/c(5300)valuetype(0)btype(1)pdat(20251231)perftype(1)\")";
        // 20, not 25: EX22's 5, dated 10 November, is already inside the 30 November balance of
        // 20, so it is not added again.
        assertEquals(20, CawDs.getSqlResults(MfcFormulaUtil.calcFormula2(1, "", formula)).get(0).getDouble(1, "amt"), 1e-9);
        assertEquals(20, CawDs.getSqlResults(MfcFormulaUtil.calcFormula(1, formula, "mfc_drill_balance")).get(0).getDouble(1, "bal"), 1e-9);
    }

    @Test
    public void externalBalancesDrilledAsTheFigureCountsThem() {
        // the balance counted whatever the module, left out where a voucher number is given (no balance then)
        String formulas = "Mfc(\"com(E2)a/c(5100)valuetype(0)btype(1)pdat(20260331)perftype(1)a2(extjl)\")"
                + "@_@Mfc(\"com(E2)a/c(5100)valuetype(0)btype(1)pdat(20260331)perftype(1)jlno_2(EX21)\")";
        SqlTable amounts = CawDs.getSqlResults(MfcFormulaUtil.calcFormula2(1, "", formulas)).get(0);
        // 33.3 + EX21's 7.25 = 40.55: the balance counts despite a2(extjl), and EX21, dated after
        // the balance, adds to it.
        assertEquals(40.55, amounts.getDouble(1, "amt"), 1e-9);
        // Neither EX21's 7.25 nor the 33.3 balance remains, so the figure is 0.
        assertEquals(0, amounts.getDouble(2, "amt"), 1e-9);
        List<SqlTable> drills = CawDs.getSqlResults(MfcFormulaUtil.calcFormula(1, formulas, "mfc_drill_ledger"));
        // The ledger drill lists the two parts of 40.55, the balance and EX21, and nothing for the
        // second formula.
        assertEquals(2, drills.get(0).size());
        assertEquals(0, drills.get(1).size());
    }

    @Test
    public void yearEndVouchersLeftOutAfterAClose() {
        // the year's own year-end voucher is left out, the one of the year before kept
        String formulas = "Mfc(\"com(E2)a/c(5100)valuetype(0)btype(1)pdat(20251231)exye(Y)\")"
                + "@_@Mfc(\"com(E2)a/c(5100)valuetype(0)btype(1)pdat(20260228)exye(Y)\")";
        SqlTable amounts = CawDs.getSqlResults(MfcFormulaUtil.calcFormula2(1, "", formulas)).get(0);
        // At 31 December 2025, exye(Y) drops YE21, that year's own year-end voucher, which leaves
        // JV21's 90.
        assertEquals(90, amounts.getDouble(1, "amt"), 1e-9);
        // By 28 February 2026, YE21 belongs to the year before and is kept: 90 - 90 + 12.5 = 12.5.
        assertEquals(12.5, amounts.getDouble(2, "amt"), 1e-9);
        List<SqlTable> drills = CawDs.getSqlResults(MfcFormulaUtil.calcFormula(1, formulas, "mfc_drill_balance"));
        assertEquals(90, drills.get(0).getDouble(1, "bal"), 1e-9);
        assertEquals(12.5, drills.get(1).getDouble(1, "bal"), 1e-9);
    }

    @Test
    public void accountsWithoutANatureLeftOutOfFiguresAndDrills() throws Exception {
        // entity E3: JV31 Dr 1100 54 and 1150 (no account nature) 73.65, Cr rent 127.65; a range and the whole chart
        CawDs.runUpdate("insert into dept (id, code) values (3, 'E3'); insert into befile (beId, coaSetId, domCurId) values (3, 1, 1);"
                + " insert into chacc (id, code, coaSetId, accNatureId) values (12, '1150', 1, 0);"
                + " insert into maint (id, beId, code, tDate, toDate, status, postStatus, ce01Module) values"
                + " (31, 3, 'JV31', '2025-05-02', '1900-01-01', 'Y', 'P', 'jl');"
                + " insert into t (hId, beId, itemNo, accId, curId, c_d, amt, domAmt, tDate, postStatus) values"
                + " (31, 3, 1, 11, 1, -1, 54, 54, '2025-05-02', 'P'), (31, 3, 2, 12, 1, -1, 73.65, 73.65, '2025-05-02', 'P'),"
                + " (31, 3, 3, 51, 1, 1, 127.65, 127.65, '2025-05-02', 'P')");
        // E3's befile row is cached here, just as setUp cached those of E1 and E2.
        CawCache.putObject("erp_beGlobalSetting", 3L, CawDs.getSqlResult("select * from befile where beId = 3"));
        String formulas = "Mfc(\"com(E3)a/c(1100->1150)valuetype(0)btype(1)pdat(20251231)\")"
                + "@_@Mfc(\"com(E3)valuetype(0)btype(1)pdat(20251231)\")";
        SqlTable amounts = CawDs.getSqlResults(MfcFormulaUtil.calcFormula2(1, "", formulas)).get(0);
        // The range 1100 to 1150 keeps only 1100's 54, because 1150 has accNatureId 0.
        assertEquals(54, amounts.getDouble(1, "amt"), 1e-9);
        // The whole chart gives 54 - 127.65 = -73.65; if 1150's 73.65 were counted, it would give
        // 0.
        assertEquals(-73.65, amounts.getDouble(2, "amt"), 1e-9);
        List<SqlTable> drills = CawDs.getSqlResults(MfcFormulaUtil.calcFormula(1, formulas, "mfc_drill_balance"));
        // The balance drills also leave out 1150: one row of 54 for the range, and two rows, 1100
        // and 5100, that sum to -73.65.
        assertEquals(1, drills.get(0).size());
        assertEquals(54, drills.get(0).getDouble(1, "bal"), 1e-9);
        assertEquals(2, drills.get(1).size());
        assertEquals(-73.65, drills.get(1).getDouble(1, "bal") + drills.get(1).getDouble(2, "bal"), 1e-9);
        drills = CawDs.getSqlResults(MfcFormulaUtil.calcFormula(1, formulas, "mfc_drill_ledger"));
        // The ledger drill likewise lists JV31's 1100 line for the range, and its 1100 and 5100
        // lines for the whole chart.
        assertEquals(1, drills.get(0).size());
        assertEquals(2, drills.get(1).size());
    }

    @Test
    public void yearEndVouchersAllLeftOutWhereAVoucherIsGiven() {
        // a voucher number makes no balance (isBalance): the year before's year-end voucher is left out too
        String formulas = "Mfc(\"com(E2)a/c(5100)valuetype(0)btype(1)pdat(20260228)exye(Y)jlno_2(JV21)\")"
                + "@_@Mfc(\"com(E2)a/c(5100)valuetype(0)btype(1)pdat(20260228)exye(Y)jlno(YE21)\")";
        SqlTable amounts = CawDs.getSqlResults(MfcFormulaUtil.calcFormula2(1, "", formulas)).get(0);
        // 12.5 is JV22 alone: jlno_2 drops JV21's 90, and YE21's -90 goes with it.
        assertEquals(12.5, amounts.getDouble(1, "amt"), 1e-9);
        // jlno(YE21) keeps only YE21, and exye(Y) drops that too, so the figure is 0.
        assertEquals(0, amounts.getDouble(2, "amt"), 1e-9);
        List<SqlTable> drills = CawDs.getSqlResults(MfcFormulaUtil.calcFormula(1, formulas, "mfc_drill_balance"));
        assertEquals(12.5, drills.get(0).getDouble(1, "bal"), 1e-9);
        assertEquals(0, drills.get(1).size());
    }
}
