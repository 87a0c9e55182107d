package com.zaldator.erp.mfc.ejb.eao;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The add-in's drill-downs of a formula (mfc_drill_balance, mfc_drill_ledger through MfcFormulaUtil.calcFormula): a
 * voucher Dr bank 500 / Cr sales 500 on 5 March and Dr rent USD 15 / Cr bank USD 15 (120 home) on 20 March, in entity
 * E1 of home currency HKD; the bank at the closing rate, sales and rent at the average rate of March (8 and 7.5). The
 * rent's line is of product P1; a budget of 300 for the rent is dated 31 March.
 */
public class MfcDrillTest {

    private static final String DB = "erp_test_mfcdrill";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
            }
        });
        CawDs.runUpdate("insert into dept (id, code) values (1, 'E1'); insert into cur (id, code) values (1, 'HKD'), (2, 'USD');"
                + " insert into befile (beId, domCurId) values (1, 1); insert into accnatureconfigt (id, exRateTran) values (1, 'close'), (2, 'avg');"
                + " insert into drate (id, curId, domCurId) values (1, 2, 1);"
                + " insert into curt (hId, startDate, endDate, closeRate, avgRate) values (1, '2025-03-01', '2025-03-31', 8, 7.5);"
                + " insert into chacc (id, code, `desc`, accGp1, accNatureId) values (11, '1100', 'Bank', '', 1), (41, '4100', 'Sales', '', 2),"
                + " (52, '5200', 'Rent', 'OPEX', 2);"
                + " insert into maint (id, beId, code, tDate, status, ce01Module) values (1, 1, 'JV1', '2025-03-05', 'Y', 'jl'),"
                + " (2, 1, 'JV2', '2025-03-20', 'Y', 'jl');"
                + " insert into t (hId, itemNo, accId, curId, c_d, amt, domAmt, tDate, particular) values (1, 1, 11, 1, -1, 500, 500,"
                + " '2025-03-05', 'Cash sale'), (1, 2, 41, 1, 1, 500, 500, '2025-03-05', 'Cash sale'), (2, 1, 52, 2, -1, 15, 120,"
                + " '2025-03-20', 'Rent'), (2, 2, 11, 2, 1, 15, 120, '2025-03-20', 'Rent');"
                // the rent's line of product P1, and a budget of 300 for the rent in March
                + " insert into pro (id, code) values (7, 'P1'); update t set proId = 7 where hId = 2 and itemNo = 1;"
                + " insert into acmainbudt (id, beId, status) values (1, 1, 'Y'); insert into acbudt (hId, beId, itemNo, accId, curId,"
                + " c_d, amt, domAmt, tDate, createDatetime) values (1, 1, 1, 52, 1, -1, 300, 300, '2025-03-31', '2025-02-20');"
                // an external voucher's rent of 40
                + " insert into extmaint (id, beId, code, tDate, status, ce01Module) values (1, 1, 'EX1', '2025-03-25', 'Y', 'extjl');"
                + " insert into extt (hId, beId, itemNo, accId, curId, c_d, amt, domAmt, tDate) values (1, 1, 1, 52, 1, -1, 40, 40, '2025-03-25');"
                // the rent's bank line of analysis code A1, the other lines of A2 (code 1, which E1 shows; v_aicode1, the start's
                // view of analy1, a table here)
                + " insert into v_aicode1 (id, code) values (3, 'A1'), (4, 'A2'); insert into beaicodesetting (beId, aiCode, showUI)"
                + " values (1, 1, 1); update t set AI1 = IF(hId = 2 and itemNo = 2, 3, 4); update extt set AI1 = 4");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void theBalanceAndTheLinesOfAFormula() {
        // the bank as at 31 March; then the accounts' lines of 1 to 10 March
        List<SqlTable> balance = CawDs.getSqlResults(MfcFormulaUtil.calcFormula(1, "Mfc(\"com(E1)a/c(1100)valuetype(0)btype(1)pdat(20250331)\")"
                + "@_@Mfc(\"com(E1)a/c(1100->5200)valuetype(1)pertype(4)udat(20250301->20250310)\")"
                + "@_@Mfc(\"com(E1)accgp1(OPEX)valuetype(0)btype(1)pdat(20250331)\")", "mfc_drill_balance"));
        assertEquals(3, balance.size());
        assertEquals(380, balance.get(0).getDouble(1, "drAmt") - balance.get(0).getDouble(1, "crAmt"), 1e-9);
        assertEquals(2, balance.get(1).size());
        assertEquals(-500, balance.get(1).getDouble(2, "bal"), 1e-9);
        // a group's drill lists its group's accounts only
        assertEquals(1, balance.get(2).size());
        assertEquals("5200", balance.get(2).getString(1, "accCode"));

        SqlTable ledger = CawDs.getSqlResults(MfcFormulaUtil.calcFormula(1,
                "Mfc(\"com(E1)a/c(1100)valuetype(1)pertype(2)udat(20250315)\")", "mfc_drill_ledger")).get(0);
        assertEquals(2, ledger.size());
        assertEquals("JV2", ledger.getString(2, "jlCode"));
        assertEquals(120, ledger.getDouble(2, "crAmt"), 1e-9);
        assertEquals("jl", ledger.getString(2, "tranType"));

        // in USD, credit positive, as the formula's figure counts them: the bank's home amounts at the closing rate,
        // the rent's USD line at its own amount, the sales' home line at the average rate
        SqlTable usd = CawDs.getSqlResults(MfcFormulaUtil.calcFormula(1,
                "Mfc(\"com(E1)a/c(1100->5200)valuetype(1)pertype(2)udat(20250331)cur(USD)crp(Y)\")", "mfc_drill_balance")).get(0);
        assertEquals(-47.5, usd.getDouble(1, "bal"), 1e-9);
        assertEquals(66.67, usd.getDouble(2, "bal"), 1e-9);
        assertEquals(-15, usd.getDouble(3, "bal"), 1e-9);
    }

    @Test
    public void theDrillsKeepToTheFormulasFiltersAndReadTheBudget() {
        List<SqlTable> ledgers = CawDs.getSqlResults(MfcFormulaUtil.calcFormula(1,
                "Mfc(\"com(E1)a/c(1100->5200)valuetype(1)pertype(2)udat(20250331)pro(P1)\")"
                + "@_@Mfc(\"com(E1)a/c(1100->5200)valuetype(1)pertype(2)udat(20250331)jlno(JV1)\")"
                + "@_@Mfc(\"com(E1)a/c(5200)valuetype(1)pertype(2)udat(20250331)perftype(4)\")"
                + "@_@Mfc(\"com(E1)a/c(5200)valuetype(1)pertype(2)udat(20250331)perftype(1)\")"
                + "@_@Mfc(\"com(E1)a/c(5200)valuetype(1)pertype(2)udat(20250331)perftype(2)\")"
                + "@_@Mfc(\"com(E1)a/c(5200)valuetype(1)pertype(2)udat(20250331)perftype(3)\")"
                + "@_@Mfc(\"com(E1)a/c(1100->5200)valuetype(1)pertype(2)udat(20250331)perftype(2)a2_2(extjl)ai1_2(A1)\")", "mfc_drill_ledger"));
        assertEquals(1, ledgers.get(0).size());
        assertEquals(120, ledgers.get(0).getDouble(1, "drAmt"), 1e-9);
        assertEquals(2, ledgers.get(1).size());
        assertEquals("JV1", ledgers.get(1).getString(2, "jlCode"));
        // a budget formula's drill lists the budget's lines, not the ledger's
        assertEquals(1, ledgers.get(2).size());
        assertEquals("acBudget", ledgers.get(2).getString(1, "tranType"));
        assertEquals(300, ledgers.get(2).getDouble(1, "drAmt"), 1e-9);
        // the external vouchers' lines (perftype 1), with the ledger's (2), and none of the events (3)
        assertEquals("EX1", ledgers.get(3).getString(1, "jlCode"));
        assertEquals(1, ledgers.get(3).size());
        assertEquals(2, ledgers.get(4).size());
        assertEquals(0, ledgers.get(5).size());
        // of the ledger and the external vouchers, those of another module than extjl and of another analysis code than A1
        assertEquals(3, ledgers.get(6).size());
        assertEquals("JV2", ledgers.get(6).getString(3, "jlCode"));
        assertEquals(120, ledgers.get(6).getDouble(3, "drAmt"), 1e-9);
    }

    @Test
    public void theJournalDrillListsAnExternalVouchersLines() {
        SqlTable journal = CawDs.getSqlResults("CALL mfc_drill_journal(1, 0, 'JV2@_@EX1')").get(0);
        assertEquals(3, journal.size());
        assertEquals("EX1", journal.getString(3, "jlCode"));
        assertEquals(40, journal.getDouble(3, "drAmt"), 1e-9);
    }
}
