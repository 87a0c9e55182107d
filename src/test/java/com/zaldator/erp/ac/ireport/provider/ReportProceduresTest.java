/*
 * Runs the reporting stored procedures through CawDs against one database and checks their result
 * sets by position. setUp seeds business entity 1 with currency HKD, customer 7, three accounts
 * and two vouchers. INV1 debits debtors 100 against sales, and REC1 moves 60 from debtors into
 * cash, its debtor line naming INV1's source siso 301, which leaves 40 outstanding. Several tests
 * add vouchers and delete them in a finally block, so the seeded account totals of cash 60,
 * debtors 40 and sales -100 hold where later tests compare against them. Because sets are read by
 * index, the procedures' set order is part of what is checked.
 */
package com.zaldator.erp.ac.ireport.provider;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report procedures on an invoice of 100 to a customer (5 March) and its receipt of 60 into cash
 * (20 March): the statement, the bank reconciliation, the financial statement and the document prints.
 */
public class ReportProceduresTest {

    private static final String DB = "erp_test_reports";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // Accounts 1000 and 1100 have nature 11 and 4000 has nature 12, matching template 1's two
        // nature rows, Assets and Income. REC1's debtor line carries sTranType siso and sTranId
        // 301, the same source as INV1's lines.
        CawDs.runUpdate("insert into befile (beId, domCurId) values (1, 1); insert into cur (id, code, sym) values (1, 'HKD', '$');"
                + " insert into cus (id, code, `desc`) values (7, 'C7', 'Customer seven');"
                + " insert into chacc (id, code, `desc`, coaSetId, accLvl, accNatureId, isCorrAccAR) values (1000, '1000', 'Cash', 1, 1, 11, 0),"
                + " (1100, '1100', 'Debtors', 1, 1, 11, 1), (4000, '4000', 'Sales', 1, 1, 12, 0);"
                + " insert into maint (id, beId, code, tDate, status, sTranType, sTranId, ce01Module) values"
                + " (201, 1, 'INV1', '2024-03-05', 'Y', 'siso', 301, 'siso'), (202, 1, 'REC1', '2024-03-20', 'Y', 'recReg', 401, 'recReg');"
                + " insert into t (id, hId, itemNo, accId, c_d, amt, domAmt, curId, AIType, AIId, sTranType, sTranId, tDate) values"
                + " (1, 201, 1, 1100, -1, 100, 100, 1, 'cus', 7, 'siso', 301, '2024-03-05'), (2, 201, 2, 4000, 1, 100, 100, 1, '', 0, 'siso', 301, '2024-03-05'),"
                + " (3, 202, 1, 1000, -1, 60, 60, 1, '', 0, 'recReg', 401, '2024-03-20'), (4, 202, 2, 1100, 1, 60, 60, 1, 'cus', 7, 'siso', 301, '2024-03-20');"
                + " insert into acmainreptem (id, coaSetId, beId) values (1, 1, 1);"
                + " insert into acreptemt (hId, itemNo, accNatureId, accNatureTitle) values (1, 1, 11, 'Assets'), (1, 2, 12, 'Income')");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    /**
     * Builds the prtcmon2 customer statement for March with aging bounds of 0, 30, 60 and 90,
     * dated by tDate as of the end date. Only the report type varies, and callers pick the set
     * they need by index.
     */
    private static List<SqlTable> statement(String repType) {
        return CawDs.getSqlResults("call prtcmon2(1, '" + repType + "', 'cus', '', '', '', '', '', 0, 1, 1, 0, '2024-03-01', '2024-03-31',"
                + " 'cus', 'all', 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 'tDate', 0, 30, 60, 90, 0, '2024-03-31')");
    }

    @Test
    public void theStatementShowsWhatIsOutstandingAndItsAge() throws Exception {
        // The balance type returns five sets: set 1 is the open items and set 4 the aging.
        List<SqlTable> sets = statement("balance");
        assertEquals(5, sets.size());
        SqlTable query = sets.get(1);
        assertEquals(1, query.size());
        assertEquals("INV1", query.getString(1, "code"));
        assertEquals(100, query.getDouble(1, "amt"), 1e-9);
        // outAmt is INV1's 100 less the 60 of REC1's line that names INV1's source, giving 40.
        assertEquals(40, query.getDouble(1, "outAmt"), 1e-9);
        SqlTable aging = sets.get(4);
        // 26 days old on 31 March: the 1 - 30 days bucket
        assertEquals(40, aging.getDouble(1, "amt2"), 1e-9);
        // Nothing falls in the first bucket, so all 40 sits in amt2.
        assertEquals(0, aging.getDouble(1, "amt1"), 1e-9);
        // aged by months: March, the end date's own month, is the second bucket; the first (not yet due) is the later months
        SqlTable byMonths = CawDs.getSqlResults("call prtcmon2(1, 'balance', 'cus', '', '', '', '', '', 0, 1, 1, 0, '2024-03-01', '2024-03-31',"
                + " 'cus', 'all', 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 'tDate', 0, 1, 2, 3, 3, '2024-03-31')").get(4);
        // With aging by months and bounds 1, 2, 3, amt1 stays 0 and the month of the end date
        // holds the 40.
        assertEquals(0, byMonths.getDouble(1, "amt1"), 1e-9);
        assertEquals(40, byMonths.getDouble(1, "amt2"), 1e-9);
        // aged by due date (calcDate 2) in periods 0/20/45: INV1's line has none (the empty date 1900-01-01), its voucher's is
        // 25 March, 6 days; four buckets, the last over 45
        CawDs.runUpdate("update maint set cpDate = '2024-03-25' where id = 201; update t set cpDate = '1900-01-01' where hId = 201");
        SqlTable byDue = CawDs.getSqlResults("call prtcmon2(1, 'balance', 'cus', '', '', '', '', '', 0, 1, 1, 0, '2024-03-01', '2024-03-31',"
                + " 'cus', 'all', 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 2, 2, 'cus', 0, 20, 45, 0, 0, '2024-03-31')").get(4);
        // Three bounds, 0, 20 and 45, give four buckets, hence periodNo 4. The 6 days past due
        // lies between 0 and 20, which is the second bucket, amt2.
        assertEquals(4, byDue.getInteger(1, "periodNo"));
        assertEquals(40, byDue.getDouble(1, "amt2"), 1e-9);
        // The movement report's set 2 has rows by dataType, and only the closebal row is checked.
        // It must show the same 40 as the balance report.
        SqlTable sumbal = statement("movement").get(2);
        for (int rec = 1; rec <= sumbal.size(); rec++) {
            if (sumbal.getString(rec, "dataType").equals("closebal")) {
                assertEquals(40, sumbal.getDouble(rec, "bal"), 1e-9);
            }
        }
    }

    @Test
    public void theBankStatementBalanceLeavesOutWhatTheBankHasNotCleared() throws Exception {
        // Both select strings pick the cash account's lines. The same call string is reused before
        // and after reconciling so the two results compare directly.
        String call = "call prtbankrec(1, 1, 1000, '2024-03-31', 'select id from t where accId = 1000', '',"
                + " 'select id from t where accId = 1000', '')";
        SqlTable acc = CawDs.getSqlResults(call).get(0);
        // Book balance is the 60 received into cash, and bank balance is 0 while no line is
        // reconciled.
        assertEquals(60, acc.getDouble(1, "bookBal"), 1e-9);
        assertEquals(0, acc.getDouble(1, "bankBal"), 1e-9);
        CawDs.getSqlResult("call doReconcile2(1, '(`jlType`,`id`,`reconDate`) values (''jl'',3,''2024-03-25'')', '')");
        List<SqlTable> sets = CawDs.getSqlResults(call);
        // After reconciling, bank balance equals book balance at 60, and sets 3 and 4 hold one row
        // and none as the single cash line changes side.
        assertEquals(60, sets.get(0).getDouble(1, "bankBal"), 1e-9);
        assertEquals(1, sets.get(3).size());
        assertEquals(0, sets.get(4).size());
    }

    @Test
    public void theFinancialStatementGivesEachAccountsDebitsAndCredits() throws Exception {
        // prtacrep5 takes March 2024 as the range and March 2023 as the comparison, with 't' as
        // the line source and 'select id from t' as the search over all lines.
        List<SqlTable> sets = CawDs.getSqlResults("call prtacrep5(1, '1', 'acRep', 1, '2024-03-01', '2024-03-31', '2023-03-01', '2023-03-31',"
                + " 't', 't', 0, 'select id from t', '', '', '', 0, 0, 0, '', '')");
        assertEquals(5, sets.size());
        // Set 1 has one row per account. For sales 4000, the 100 credit gives cramt 100 and a net
        // amt of -100, debit minus credit, with nature 12 taken from the chart.
        SqlTable acrept = sets.get(1);
        for (int rec = 1; rec <= acrept.size(); rec++) {
            if (acrept.getLong(rec, "accId") == 4000) {
                assertEquals(100, acrept.getDouble(rec, "cramt"), 1e-9);
                assertEquals(-100, acrept.getDouble(rec, "amt"), 1e-9);
                assertEquals(12, acrept.getLong(rec, "accNatureId"));
            }
        }
        // Set 2 has two rows, the same count as template 1's natures.
        assertEquals(2, sets.get(2).size());
        // the lines that the search selects count within the range only
        sets = CawDs.getSqlResults("call prtacrep5(1, '1', 'acRep', 1, '2024-04-01', '2024-04-30', '2023-03-01', '2023-03-31',"
                + " 't', 't', 0, 'select id from t', '', '', '', 0, 0, 0, '', '')");
        // No seeded line falls in April, so set 1 is empty even though the search selects every
        // line.
        assertEquals(0, sets.get(1).size());
        // with several periods every account of the template's chart, onto whose rows the later periods go
        assertEquals(CawDs.getSqlResult("select id from chacc where coaSetId = 1").size(), CawDs.getSqlResults("call prtacrep5(1, '1', 'acRep', 1,"
                + " '2024-04-01', '2024-04-30', '2023-03-01', '2023-03-31',"
                + " 't', 't', 0, 'select id from t', '', '', '', 0, 0, 1, '', '')").get(1).size());
        // in report currency 2 (8 to 1 up to 10 March, 7.5 after) each line at its date's rate by default (the
        // sales of 5 March: 100 / 8), at the end date's with other rate sources (100 / 7.5)
        CawDs.runUpdate("insert into drate (id, curId, domCurId, status) values (1, 2, 1, 'Y'); insert into curt (hId, startDate, endDate,"
                + " openRate, closeRate) values (1, '2024-03-01', '2024-03-10', 8, 8), (1, '2024-03-11', NULL, 7.5, 7.5)");
        // Each pair is a rate source, passed for both rate arguments, and its expected sales
        // credit. tDateRate takes 8 on the sale date, 100 / 8 = 12.5. eDateRate takes 7.5 at the
        // end date, 100 / 7.5 = 13.333..., hence the 1e-8 tolerance.
        for (String[] source : new String[][] {{"tDateRate", "12.5"}, {"eDateRate", "13.33333333"}}) {
            acrept = CawDs.getSqlResults("call prtacrep5(1, '1', 'acRep', 1, '2024-03-01', '2024-03-31', '2023-03-01', '2023-03-31',"
                    + " 't', 't', 2, 'select id from t', '', '', '', 0, 0, 0, '" + source[0] + "', '" + source[0] + "')").get(1);
            for (int rec = 1; rec <= acrept.size(); rec++) {
                if (acrept.getLong(rec, "accId") == 4000) {
                    assertEquals(Double.parseDouble(source[1]), acrept.getDouble(rec, "cramt"), 1e-8);
                }
            }
        }
    }

    @Test
    public void theStatementCountsEachLineOnceAndLeavesOutVoidedVouchers() throws Exception {
        // a voided voucher in March, and March closed: its stored balances stand for the lines up to 31 March
        CawDs.runUpdate("insert into maint (id, beId, code, tDate, status, expired) values (203, 1, 'JV3', '2024-03-25', 'Y', 1);"
                + " insert into t (id, hId, itemNo, accId, c_d, amt, domAmt, curId, tDate) values (5, 203, 1, 1000, -1, 7, 7, 1, '2024-03-25'),"
                + " (6, 203, 2, 4000, 1, 7, 7, 1, '2024-03-25');"
                + " call upAccountBal(1, 0, 3, 2024, 3, '2024-03-01', '2024-03-31', 1, 1, '')");
        // The finally block removes JV3, its lines and all gpt rows whether or not the assertions
        // pass.
        try {
            String call = "call prtacrep5(1, '1', 'acRep', 1, '%s', '2024-03-31', '', '', 't', 't', 0, 'select id from t', '',"
                    + " 'select id from gpt', '', 0, 0, 0, '', '')";
            // The range starts on 1 March, then on 1900-01-01 so it spans the closed month with
            // its stored balances. Both must give cash 60, debtors 40 and sales -100, so the
            // voided 7 appears in neither, and no line is counted twice.
            for (String sDate : new String[]{"2024-03-01", "1900-01-01"}) {
                SqlTable acrept = CawDs.getSqlResults(String.format(call, sDate)).get(1);
                for (int rec = 1; rec <= acrept.size(); rec++) {
                    long accId = acrept.getLong(rec, "accId");
                    assertEquals(accId == 1000 ? 60 : accId == 1100 ? 40 : -100, acrept.getDouble(rec, "amt"), 1e-9);
                }
                // JV3 only touches cash and sales, so the rows stay one per seeded account: three.
                assertEquals(3, acrept.size());
            }
        } finally {
            CawDs.runUpdate("delete from t where hId = 203; delete from maint where id = 203; delete from gpt");
        }
    }

    @Test
    public void aDocumentPrintsWithItsLinesAndReferences() throws Exception {
        // The voucher id goes in as the string '201' with type 'jl', plus a values list mapping
        // table types to tables. Of the ten sets, set 0 carries the voucher id as udfId, and sets
        // 1 and 7 each have two rows, the count of INV1's lines.
        List<SqlTable> sets = CawDs.getSqlResults("call prtfinancetemplate('201', 'jl', '(`tableType`,`tableName`) values"
                + " (''main'',''maint''),(''t'',''t'')')");
        assertEquals(10, sets.size());
        assertEquals(201, sets.get(0).getLong(1, "udfId"));
        assertEquals(2, sets.get(1).size());
        assertEquals(2, sets.get(7).size());
        // a trading document: main, lines, lots, discounts and their references
        CawDs.runUpdate("insert into maindn (id, beId, code, cusId, curId) values (81, 1, 'DN1', 7, 1);"
                + " insert into dnt (hId, itemNo, proId, unitId, qty) values (81, 1, 5, 71, 2)");
        // The table list's quotes are quadrupled here, against doubled for prtfinancetemplate, one
        // more level of quoting. Set 1 carries DN1's id 81 and set 10 the code C7 of its customer
        // 7.
        List<SqlTable> dn = CawDs.getSqlResults("call prtinventorytemplate('81', 'dn', '(`tableType`,`tableName`) values"
                + " (''''main'''',''''maindn''''),(''''t'''',''''dnt''''),(''''tlot'''',''''dntlot''''),(''''disc'''',''''dndisc'''')')");
        assertEquals(19, dn.size());
        assertEquals(81, dn.get(1).getLong(1, "udfId"));
        assertEquals("C7", dn.get(10).getString(1, "code"));
    }

    @Test
    public void aReceiptsPrintNamesTheDocumentEachLineSettles() throws Exception {
        // Receipt 401 has one line settling siso 301. The maintar row 301 is given the code INV1
        // that the line's sTranCode must show.
        CawDs.runUpdate("insert into maintar (id, beId, code) values (301, 1, 'INV1');"
                + " insert into mainrecreg (id, beId, code, AIType, AIId, curId) values (401, 1, 'REC1', 'cus', 7, 1);"
                + " insert into recregt (hId, itemNo, sTranType, sTranId, amt, curId) values (401, 1, 'siso', 301, 60, 1)");
        SqlTable lines = CawDs.getSqlResults("call prtret('401')").get(1);
        assertEquals("INV1", lines.getString(1, "sTranCode"));
    }

    @Test
    public void receiptAndPaymentPrintsGiveEachBankLineThePartysBankNumber() throws Exception {
        // bank id 5 is a customer's and another vendor's: each print takes its own party's kind
        CawDs.runUpdate("insert into mainrecreg (id, beId, code, AIType, AIId, curId) values (403, 1, 'REC3', 'cus', 7, 1);"
                + " insert into recregdbt (hId, itemNo, accId, bkopNoId) values (403, 1, 1000, 5);"
                + " insert into mainpayreg (id, beId, code, AIType, AIId, curId) values (601, 1, 'PAY1', 'ven', 8, 1);"
                + " insert into payregdbt (hId, itemNo, accId, bkopNoId) values (601, 1, 1000, 5);"
                + " insert into cusbank (id, hId, itemNo, bkopNo) values (5, 7, 1, 'CB-5');"
                + " insert into venbank (id, hId, itemNo, bkopNo) values (5, 8, 1, 'VB-5')");
        // Set 3 of each print is checked for bank id 5. The receipt of customer 7 must take
        // cusbank's CB-5, and the payment of vendor 8 venbank's VB-5.
        assertEquals("CB-5", CawDs.getSqlResults("call prtret('403')").get(3).getString(1, "bkopNo"));
        assertEquals("VB-5", CawDs.getSqlResults("call prtpet('601')").get(3).getString(1, "bkopNo"));
    }

    @Test
    public void anArTransactionsPrintNamesTheDepositsItUses() throws Exception {
        CawDs.runUpdate("insert into mainrecreg (id, beId, code, AIType, AIId, curId) values (402, 1, 'REC2', 'cus', 7, 1);"
                + " insert into mainartran (id, beId, code, AIType, AIId, curId, amt, depoAmt) values (501, 1, 'ART1', 'cus', 7, 1, 73.95, 22.40);"
                + " insert into artrandepo (hId, itemNo, sTranType, sTranId, depoAmt, curId) values (501, 1, 'recReg', 402, 22.40, 1)");
        // The deposit set is read from the end, so its position does not depend on how many sets
        // come before it. It must name REC2, the receipt 402 that artrandepo points at, and the
        // 22.40 used.
        List<SqlTable> sets = CawDs.getSqlResults("call prtdbn('501')");
        SqlTable deposits = sets.get(sets.size() - 1);
        assertEquals("REC2", deposits.getString(1, "sTranCode"));
        assertEquals(22.40, deposits.getDouble(1, "depoAmt"), 1e-9);
    }

    @Test
    public void aClassReportSumsItsAccountsAndThoseUnderThem() throws Exception {
        // Account 900 becomes a group account over cash 1000 and debtors 1100. Class report 1
        // groups footer F1 by 900 and adds account 900 with '+'. The chart changes are not undone.
        CawDs.runUpdate("insert into chacc (id, code, `desc`, coaSetId, accLvl, upLvlAccId, groupAcc) values (900, '9', 'Current assets', 1, 1, 0, 1);"
                + " update chacc set upLvlAccId = 900, accLvl = 2 where id in (1000, 1100);"
                + " insert into acmainrepcn (id, coaSetId, repName) values (1, 1, 'Balance');"
                + " insert into acrepcnt (id, hId, footerKey, groupFieldId) values (1, 1, 'F1', 900);"
                + " insert into acrepcnacct (hId, footerKey, accId, amtType, operator) values (1, 'F1', 900, '', '+')");
        // prtacrepcn takes business entity 1, the report id, a closing-balance date and a values
        // list of ranges. Set 1's groupField is the group account's description.
        List<SqlTable> sets = CawDs.getSqlResults("call prtacrepcn(1, 'acRepcn', 1, '1900-01-01', '(`sDate`,`eDate`) values"
                + " (''''2024-01-01'''',''''2024-12-31'''')')");
        assertEquals(7, sets.size());
        assertEquals("Current assets", sets.get(1).getString(1, "groupField"));
        assertEquals(3, sets.get(5).size());
        // cash 60 in, debtors 100 in and 60 out
        assertEquals(3, sets.get(4).size());
        // a closing balance on a date that has no stored balances takes the vouchers up to it
        sets = CawDs.getSqlResults("call prtacrepcn(1, 'acRepcn', 1, '2024-12-31', '(`sDate`,`eDate`) values"
                + " (''''1900-01-01'''',''''2024-12-31'''')')");
        // With the closing date at year end and the range start at 1900-01-01, set 4 still has the
        // same three lines.
        assertEquals(3, sets.get(4).size());
    }

    @Test
    public void aClassReportByAccountNatureTitlesItsRowsWithTheirNatures() throws Exception {
        // Report 2 groups by accNatureId, so its row's groupFieldId 1 is looked up in
        // accnatureconfigt. That row's description titles the group and the table name is returned
        // as groupFieldTable.
        CawDs.runUpdate("insert into accnatureconfigt (id, hId, code, `desc`) values (1, 1, 'AS', 'Assets');"
                + " insert into acmainrepcn (id, coaSetId, repName, groupField) values (2, 1, 'Natures', 'accNatureId');"
                + " insert into acrepcnt (id, hId, footerKey, groupFieldId) values (2, 2, 'F1', 1)");
        List<SqlTable> sets = CawDs.getSqlResults("call prtacrepcn(1, 'acRepcn', 2, '1900-01-01', '(`sDate`,`eDate`) values"
                + " (''''2024-01-01'''',''''2024-12-31'''')')");
        assertEquals("Assets", sets.get(1).getString(1, "groupField"));
        assertEquals("accnatureconfigt", sets.get(1).getString(1, "groupFieldTable"));
    }

    @Test
    public void theClassReportAndTheReportTranslationLeaveOutVoidedVouchers() throws Exception {
        CawDs.runUpdate("insert into maint (id, beId, code, tDate, status, expired) values (216, 1, 'JV5', '2024-03-26', 'Y', 1);"
                + " insert into t (id, hId, itemNo, accId, c_d, amt, domAmt, curId, tDate) values (16, 216, 1, 1000, -1, 9, 9, 1, '2024-03-26'),"
                + " (17, 216, 2, 4000, 1, 9, 9, 1, '2024-03-26');"
                + " insert into acmainrepcn (id, coaSetId, repName) values (3, 1, 'Cash');"
                + " insert into acrepcnacct (hId, footerKey, accId, amtType, operator) values (3, 'F1', 1000, '', '+')");
        try {
            SqlTable lines = CawDs.getSqlResults("call prtacrepcn(1, 'acRepcn', 3, '1900-01-01', '(`sDate`,`eDate`) values"
                    + " (''''2024-01-01'''',''''2024-12-31'''')')").get(4);
            // the receipt's 60 into cash, not the voided 9
            assertEquals(1, lines.size());
            assertEquals(60, lines.getDouble(1, "domAmt"), 1e-9);
            // l_acRepExt over March gives domAmt2 per account. JV5's voided 9 must leave cash at
            // 60 and sales at -100, the seeded totals.
            SqlTable balances = CawDs.getSqlResults("call l_acRepExt(1, '2024-03-01', '2024-03-31', 1, 1, '')").get(0);
            for (int rec = 1; rec <= balances.size(); rec++) {
                long accId = balances.getLong(rec, "accId");
                assertEquals(accId == 1000 ? 60 : accId == 1100 ? 40 : -100, balances.getDouble(rec, "domAmt2"), 1e-9);
            }
            assertEquals(3, balances.size());
        } finally {
            // The cleanup also removes report 3 and its account line, so the class-report tests
            // after this one see only reports 1 and 2.
            CawDs.runUpdate("delete from t where hId = 216; delete from maint where id = 216; delete from acrepcnacct where hId = 3;"
                    + " delete from acmainrepcn where id = 3");
        }
    }

    @Test
    public void vouchersOfNoDocumentAreItemsOfTheirOwnInTheStatement() throws Exception {
        // JV1 and JV2 carry no source document, and both put debtor lines on customer 8, so each
        // line stands as its own item.
        CawDs.runUpdate("insert into maint (id, beId, code, tDate, status) values (211, 1, 'JV1', '2024-03-06', 'Y'), (212, 1, 'JV2', '2024-03-07', 'Y');"
                + " insert into t (id, hId, itemNo, accId, c_d, amt, domAmt, curId, AIType, AIId, tDate) values"
                + " (11, 211, 1, 1100, -1, 30, 30, 1, 'cus', 8, '2024-03-06'), (12, 212, 1, 1100, -1, 20, 20, 1, 'cus', 8, '2024-03-07')");
        try {
            // The fourth argument '8' narrows the statement to customer 8. Set 1 lists JV1 first
            // and then JV2 with its full 20 outstanding.
            SqlTable query = CawDs.getSqlResults("call prtcmon2(1, 'balance', 'cus', '8', '', '', '', '', 0, 1, 1, 0, '2024-03-01', '2024-03-31',"
                    + " 'cus', 'all', 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 'tDate', 0, 30, 60, 90, 0, '2024-03-31')").get(1);
            assertEquals(2, query.size());
            assertEquals("JV1", query.getString(1, "code"));
            assertEquals(20, query.getDouble(2, "outAmt"), 1e-9);
        } finally {
            CawDs.runUpdate("delete from t where id in (11, 12); delete from maint where id in (211, 212)");
        }
    }

    @Test
    public void anAllocationCountsAgainstTheInvoiceAndDepositItSettlesInTheStatement() throws Exception {
        // customer 10: invoice AR5 (80), a receipt in advance REC5 (50) and an allocation ALO5 that applies 20 of it to AR5
        CawDs.runUpdate("insert into maint (id, beId, code, tDate, status, ce01Module, sTranId) values (217, 1, 'AR5', '2024-03-04', 'Y', 'arTran', 601),"
                + " (218, 1, 'REC5', '2024-03-05', 'Y', 'recReg', 602), (219, 1, 'ALO5', '2024-03-09', 'Y', 'arapAllo', 603);"
                + " insert into t (id, hId, itemNo, accId, c_d, amt, domAmt, curId, debtorType, cusId, tDate) values"
                + " (21, 217, 1, 1100, -1, 80, 80, 1, 'cus', 10, '2024-03-04'), (22, 218, 1, 1100, 1, 50, 50, 1, 'cus', 10, '2024-03-05'),"
                + " (23, 219, 1, 1100, -1, 20, 20, 1, 'cus', 10, '2024-03-09'), (24, 219, 2, 1100, 1, 20, 20, 1, 'cus', 10, '2024-03-09');"
                + " insert into arapallot (hId, type, sTranType, sTranId, amt, c_d) values (603, 'debtor', 'arTran', 601, 20, 1), (603, 'debtor', 'recReg', 602, 20, -1)");
        try {
            // AR5's 80 less the 20 that ALO5 applies leaves 60. REC5's 50 received less the same
            // 20 leaves -30, a credit item. The two arapallot rows tie the 20 to each document by
            // sTranType and sTranId.
            SqlTable query = CawDs.getSqlResults("call prtcmon2(1, 'balance', 'cus', '10', '', '', '', '', 0, 1, 1, 0, '2024-03-01', '2024-03-31',"
                    + " 'cus', 'all', 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 'tDate', 0, 30, 60, 90, 0, '2024-03-31')").get(1);
            assertEquals(2, query.size());
            assertEquals("AR5", query.getString(1, "code"));
            assertEquals(60, query.getDouble(1, "outAmt"), 1e-9);
            assertEquals(-30, query.getDouble(2, "outAmt"), 1e-9);
        } finally {
            CawDs.runUpdate("delete from t where id between 21 and 24; delete from maint where id in (217, 218, 219); delete from arapallot where hId = 603");
        }
    }

    @Test
    public void aDepositUsedOnAnArTransactionCountsAgainstBothInTheStatement() throws Exception {
        // customer 11: a receipt in advance REC6 (50), AR transaction AR6 (80) that uses 20 of it (artrandepo)
        CawDs.runUpdate("insert into maint (id, beId, code, tDate, status, ce01Module, sTranId) values (220, 1, 'REC6', '2024-03-05', 'Y', 'recReg', 605),"
                + " (221, 1, 'AR6', '2024-03-06', 'Y', 'arTran', 604);"
                + " insert into t (id, hId, itemNo, accId, c_d, amt, domAmt, curId, debtorType, cusId, tDate) values"
                + " (25, 220, 1, 1100, 1, 50, 50, 1, 'cus', 11, '2024-03-05'), (26, 221, 1, 1100, -1, 80, 80, 1, 'cus', 11, '2024-03-06'),"
                + " (27, 221, 2, 1100, -1, 20, 20, 1, 'cus', 11, '2024-03-06'), (28, 221, 3, 1100, 1, 20, 20, 1, 'cus', 11, '2024-03-06');"
                + " insert into artrandepo (hId, sTranType, sTranId, depoAmt) values (604, 'recReg', 605, 20)");
        try {
            // REC6 comes first by date: its 50 less the 20 that artrandepo applies is -30. AR6's
            // 80 less the same 20 is 60, and AR6's pair of 20 lines on debtors offset each other.
            SqlTable query = CawDs.getSqlResults("call prtcmon2(1, 'balance', 'cus', '11', '', '', '', '', 0, 1, 1, 0, '2024-03-01', '2024-03-31',"
                    + " 'cus', 'all', 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 'tDate', 0, 30, 60, 90, 0, '2024-03-31')").get(1);
            assertEquals(2, query.size());
            assertEquals(-30, query.getDouble(1, "outAmt"), 1e-9);
            assertEquals("AR6", query.getString(2, "code"));
            assertEquals(60, query.getDouble(2, "outAmt"), 1e-9);
        } finally {
            CawDs.runUpdate("delete from t where id between 25 and 28; delete from maint where id in (220, 221); delete from artrandepo where hId = 604");
        }
    }

    @Test
    public void aGeneratedVoucherKeepsItsClientInTheStatement() throws Exception {
        // a document's voucher line names its client by debtorType and cusId, not AIType and AIId
        CawDs.runUpdate("insert into maint (id, beId, code, tDate, status, sTranType, sTranId) values (213, 1, 'AR9', '2024-03-08', 'Y', 'arTran', 501);"
                + " insert into t (id, hId, itemNo, accId, c_d, amt, domAmt, curId, AIType, AIId, debtorType, cusId, sTranType, sTranId, tDate)"
                + " values (13, 213, 1, 1100, -1, 50, 50, 1, '', 0, 'cus', 9, 'arTran', 501, '2024-03-08')");
        try {
            // Customer 9 appears only through debtorType and cusId on the line. Set 0 has one row
            // and set 1 shows the 50 outstanding.
            List<SqlTable> sets = CawDs.getSqlResults("call prtcmon2(1, 'balance', 'cus', '9', '', '', '', '', 0, 1, 1, 0, '2024-03-01', '2024-03-31',"
                    + " 'cus', 'all', 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 'tDate', 0, 30, 60, 90, 0, '2024-03-31')");
            assertEquals(1, sets.get(0).size());
            assertEquals(50, sets.get(1).getDouble(1, "outAmt"), 1e-9);
        } finally {
            CawDs.runUpdate("delete from t where id = 13; delete from maint where id = 213");
        }
    }

    @Test
    public void theBankReconciliationLeavesOutVoidedVouchers() throws Exception {
        // Bank account 1001 gets a voided 70 from JV3 and a live 30 from JV4. Book balance must
        // count only the 30, and set 1 must list only JV4.
        CawDs.runUpdate("insert into chacc (id, code, `desc`, coaSetId, accLvl) values (1001, '1001', 'Bank', 1, 1);"
                + " insert into maint (id, beId, code, tDate, status, expired) values (214, 1, 'JV3', '2024-03-10', 'Y', 1), (215, 1, 'JV4', '2024-03-12', 'Y', 0);"
                + " insert into t (id, hId, itemNo, accId, c_d, amt, domAmt, curId, tDate) values"
                + " (14, 214, 1, 1001, -1, 70, 70, 1, '2024-03-10'), (15, 215, 1, 1001, -1, 30, 30, 1, '2024-03-12')");
        try {
            List<SqlTable> sets = CawDs.getSqlResults("call prtbankrec(1, 1, 1001, '2024-03-31', 'select id from t where accId = 1001', '',"
                    + " 'select id from t where accId = 1001', '')");
            assertEquals(30, sets.get(0).getDouble(1, "bookBal"), 1e-9);
            assertEquals(1, sets.get(1).size());
            assertEquals("JV4", sets.get(1).getString(1, "code"));
        } finally {
            // The cleanup removes account 1001 as well, so chart 1 is back to the accounts earlier
            // tests left.
            CawDs.runUpdate("delete from t where id in (14, 15); delete from maint where id in (214, 215); delete from chacc where id = 1001");
        }
    }
}
