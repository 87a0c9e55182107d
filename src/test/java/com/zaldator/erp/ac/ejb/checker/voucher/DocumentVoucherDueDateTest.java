/*
 * Runs voucher generation for AR transactions against a test database. setUp seeds one entity's
 * chart, an October period and generation rule 1 for arTran, with lines for the receivable, the
 * credit account and deposits, and puts them in CawCache. Each test builds a transaction with
 * tran, generates its voucher either as SQL (save) or on a connection, and queries maint and t or
 * actempvoucher for the result. The tests share one database for the class. Rules 2 and 3, and
 * transactions 8 and 9, are added by the tests that use them.
 */
package com.zaldator.erp.ac.ejb.checker.voucher;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.erp.ac.share.server.mappingfield.FinanceMappingHandler;
import com.zaldator.erp.ac.share.server.mappingfield.MappingHandlerLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An AR transaction's voucher takes the transaction's due date, which the statement ages it by, and keeps it up to date on a re-save;
 * its deposit line takes the deposit's account and analysis codes as the save that builds it sees them.
 */
public class DocumentVoucherDueDateTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Every test in the class runs against this database, which tearDown drops at the end.
        TestDatabase.create("erp_test_voucher_due");
        // the entity's chart (receivable 1, sales 3, exchange adjustment 9), October's period and the rule of arTran, which
        // generates at once and takes the document's code
        CawDs.runUpdate("insert into befile (beId, coaSetId, domCurId) values (1, 1, 1);"
                + " insert into chacc (id, code, coaSetId, isCorrAccAR, adjExAcc) values (1, 'AR', 1, 1, 0), (3, 'SAL', 1, 0, 0), (9, 'ADJ', 1, 0, 1);"
                + " insert into accprd (id, hId, beId, accPrdType, accPeriod, finYear, isLeaf, startDate, endDate) values"
                + " (10, 1, 1, 'monthly', 10, 2026, 1, '2026-10-01', '2026-10-31'); insert into beperiod (id, beId, monthlyEnable) values (1, 1, 1);"
                + " insert into mainaccdf (id, beId, code, module, genModel, indVoucherFormat, isDefault, status, dateField, tDate, expDate) values"
                + " (1, 1, 'ART', 'arTran', 1, 1, 1, 'Y', 'mainartran.tDate', '2026-01-01', '9999-12-31');"
                + " insert into accdfrule (hId, beId, itemNo, module, ruleType, sourceTableName, accFormula, amtFormula, domAmtFormula,"
                + " directionFormula, curTableName, curFieldName, rateTableName, rateFieldName, dateTableName, dateFieldName, defaultOrder, footerKey,"
                + " sourceTableKeyFormula, isDr, isCr) values"
                + " (1, 1, 1, 'arTran', 'art', 'artrant', 'artrant.accId', '@D_artrant_amt', '@D_artrant_domAmt', '-1', 'mainartran', 'curId',"
                + " 'mainartran', 'rate', 'mainartran', 'tDate', 1, '     2', '''artrant-'' + @D_artrant_itemNo', 1, 0),"
                + " (1, 1, 2, 'arTran', 'arCr', 'mainartran', 'mainartran.crAccId', '@D_mainartran_amt', '@D_mainartran_domAmt', '1', 'mainartran', 'curId',"
                + " 'mainartran', 'rate', 'mainartran', 'tDate', 2, '     4', '''mainartran-'' + @D_mainartran_id', 0, 1);"
                + " insert into accdfrule (hId, beId, itemNo, module, ruleType, sourceTableName, accIdFromSource, aiRefModuleFieldName, aiRefIdFieldName,"
                + " aiRefLotFieldName, amtFormula, domAmtFormula, directionFormula, curTableName, curFieldName, rateTableName, rateFieldName, dateTableName,"
                + " dateFieldName, defaultOrder, footerKey, sourceTableKeyFormula, isDr, isCr) values (1, 1, 3, 'arTran', 'arDepo', 'artrandepo', 1,"
                + " 'sTranType', 'sTranId', 'lot', '@D_artrandepo_depoAmt', '@D_artrandepo_depoAmt', '-1', 'mainartran', 'curId', 'mainartran', 'rate',"
                + " 'mainartran', 'tDate', 3, '     6', '''artrandepo-'' + @D_artrandepo_itemNo', 1, 0);"
                + " insert into accdfrulefieldmap (hId, itemNo, module, footerKey, fieldName, fieldType, sourceField) values (1, 1, 'arTran', '     6', 'AI1', 'source', 'AI1');"
                + " insert into accdfsource (tranType, tranId, lot, accId, AI1) values ('drIni', 5, '', 1, 1)");
        // Registers FinanceMappingHandler by class name once for the class, before any test
        // generates a voucher.
        MappingHandlerLib.addMappingHandler(FinanceMappingHandler.class.getName());
        // Each cache entry is read from rows just inserted, so it must follow the insert. The
        // period and setting entries are keyed by beId 1; the rule entry is keyed by rule id 1 and
        // holds the rule header, its lines and its field maps, in that order.
        CawCache.putObject("erp_accPrd", 1L, CawDs.getSqlResult("select * from accprd where beId = 1"));
        CawCache.putObject("erp_accPrdSetting", 1L, CawDs.getSqlResult("select * from beperiod where beId = 1"));
        CawCache.putObject("erp_beGlobalSetting", 1L, CawDs.getSqlResult("select * from befile where beId = 1"));
        CawCache.putObject("ac_voucherGenerationRule", 1L, List.of(CawDs.getSqlResult("select * from mainaccdf where id = 1"),
                CawDs.getSqlResult("select * from accdfrule where hId = 1"), CawDs.getSqlResult("select * from accdfrulefieldmap where hId = 1")));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_voucher_due");
    }

    /** AR transaction 7 of 7 October, due on the given date, with one line of 88.30 on the receivable, saved with its voucher. */
    private static void save(String dueDate) throws Exception {
        // A "limit 0" query keeps the columns of artrandepo but returns no rows, so the
        // transaction has no deposit line.
        save(dueDate, CawDs.getSqlResult("select * from artrandepo limit 0"));
    }

    /**
     * Generates with rule 1 (the last argument, matching the cache key of setUp) and runs the
     * statements it returns; the result is used as a list of SQL strings.
     */
    private static void save(String dueDate, SqlTable depo) throws Exception {
        SqlEntity tran = tran(dueDate, depo);
        Object sql = VoucherLib.generateVoucherSql(1L, "arTran", tran, "accDF", false, false, null, 0, 1L);
        // the statements as runSqlException runs them, in one session (@ID)
        CawDs.runUpdate(((List<String>) sql).stream().map(s -> s.trim().replaceAll(";+$", "")).filter(s -> !s.isEmpty())
                .collect(Collectors.joining("; ")));
    }

    /**
     * Builds transaction 7 (AR7) in domestic currency at rate 1: a header crediting account 3 for
     * 88.3 and one line of 88.3 on account 1. The columns of every table come from the real tables
     * through "limit 0".
     */
    private static SqlEntity tran(String dueDate, SqlTable depo) throws Exception {
        SqlEntity tran = new SqlEntity();
        SqlTable main = CawDs.getSqlResult("select * from mainartran limit 0");
        main.addRow();
        main.setValue(1, "id", 7L);
        main.setValue(1, "code", "AR7");
        main.setValue(1, "beId", 1L);
        main.setValue(1, "tDate", DateLib.createDate("2026-10-07", ""));
        // cpDate is the field the tests read back from the voucher as the due date.
        main.setValue(1, "cpDate", DateLib.createDate(dueDate, ""));
        main.setValue(1, "curId", 1L);
        main.setValue(1, "rate", 1.0);
        main.setValue(1, "crAccId", 3L);
        main.setValue(1, "amt", 88.3);
        main.setValue(1, "domAmt", 88.3);
        main.setValue(1, "status", "Y");
        tran.setMainData(main);
        tran.setMainTableName("mainartran");
        SqlTable lines = CawDs.getSqlResult("select * from artrant limit 0");
        lines.addRow();
        lines.setValue(1, "hId", 7L);
        lines.setValue(1, "itemNo", 1);
        lines.setValue(1, "accId", 1L);
        lines.setValue(1, "amt", 88.3);
        lines.setValue(1, "domAmt", 88.3);
        // The sub-tables are put in a HashMap built from the immutable Map.of.
        tran.setSubDatas(new HashMap<>(Map.of("artrant", lines, "artrandepo", depo)));
        return tran;
    }

    @Test
    public void theVoucherTakesTheDueDateOfItsDocument() throws Exception {
        // The first save is due 16 November; the second save of the same transaction, due 25
        // November, must update that voucher.
        save("2026-11-16");
        assertEquals("2026-11-16", DateLib.dateToString((java.util.Date) CawDs.getSqlResult(
                "select cpDate from maint where ce01Module = 'arTran' and sTranId = 7").getValue(1, "cpDate")));
        save("2026-11-25");
        // Grouped by voucher header, so a second voucher from the re-save would show up as a
        // second row.
        SqlTable voucher = CawDs.getSqlResult("select m.cpDate, count(t.id) as nlines, sum(t.amt * t.c_d) as bal from maint m"
                + " join t on t.hId = m.id where m.ce01Module = 'arTran' and m.sTranId = 7 group by m.id");
        // There is one voucher with the new date and two lines, one from rule item 1 and one from
        // rule item 2. Their amounts signed by c_d (88.3 each way) sum to 0.
        assertEquals(1, voucher.size());
        assertEquals("2026-11-25", DateLib.dateToString((java.util.Date) voucher.getValue(1, "cpDate")));
        assertEquals(2, voucher.getInteger(1, "nlines"));
        assertEquals(0, voucher.getDouble(1, "bal"), 1e-9);
    }

    /**
     * AR transaction 7 uses 12.40 of opening deposit 5, whose voucher source row (code 1) the deposit's re-save rewrites to
     * code 2 in its transaction: the AR transaction's voucher, built in that transaction, puts its deposit line at 2.
     */
    @Test
    public void aDepositLineTakesTheCodesTheDepositsSaveWrote() throws Exception {
        // A deposit line drawing 12.4 from opening deposit drIni 5, lot empty. It matches the
        // accdfsource row of setUp, whose AI1 is 1, and rule item 3 takes its account from that
        // source.
        SqlTable depo = CawDs.getSqlResult("select * from artrandepo limit 0");
        depo.addRow();
        depo.setValue(1, "itemNo", 1);
        depo.setValue(1, "sTranType", "drIni");
        depo.setValue(1, "sTranId", 5L);
        depo.setValue(1, "lot", "");
        depo.setValue(1, "depoAmt", 12.4);
        save("2026-11-16", depo);
        // The update and the generation share one uncommitted connection, so the voucher can only
        // get AI1 2 by reading the change within that transaction.
        try (Connection conn = CawDs.getConnection()) {
            conn.setAutoCommit(false);
            conn.createStatement().executeUpdate("update accdfsource set AI1 = 2 where tranType = 'drIni' and tranId = 5");
            VoucherLib.generateVoucher(1L, "arTran", tran("2026-11-16", depo), conn, false, "accDF", 1L);
            conn.commit();
        }
        // The line is found by the key that rule item 3's sourceTableKeyFormula builds from itemNo
        // 1.
        assertEquals(2, CawDs.getSqlResult("select t.AI1 from maint m join t on t.hId = m.id where m.ce01Module = 'arTran' and m.sTranId = 7"
                + " and t.sourceTableKey = 'artrandepo-1'").getInteger(1, "AI1"));
    }

    /**
     * With a rule that generates in batch (genModel off), AR transaction 8's temporary voucher keeps its due date, and the
     * voucher the batch generation makes of it takes the date on its header and lines, which the outstanding invoice lists read.
     */
    @Test
    public void aBatchGeneratedVoucherKeepsTheDueDate() throws Exception {
        // Rule 2 batch-generates (genModel 0) and is not the default. It copies rule 1's lines
        // with itemNo below 3, leaving out the deposit line, and re-points them to hId 2.
        CawDs.runUpdate("insert into mainaccdf (id, beId, code, module, genModel, indVoucherFormat, isDefault, status, dateField, tDate, expDate) values"
                + " (2, 1, 'ARB', 'arTran', 0, 1, 0, 'Y', 'mainartran.tDate', '2026-01-01', '9999-12-31');"
                + " create temporary table tmp_rule as select * from accdfrule where hId = 1 and itemNo < 3;"
                + " update tmp_rule set id = 0, hId = 2; insert into accdfrule select * from tmp_rule");
        // Rule 2 needs its own cache entry under key 2, in the same three-part order as rule 1.
        CawCache.putObject("ac_voucherGenerationRule", 2L, List.of(CawDs.getSqlResult("select * from mainaccdf where id = 2"),
                CawDs.getSqlResult("select * from accdfrule where hId = 2"), CawDs.getSqlResult("select * from accdfrulefieldmap where hId = 2")));
        // Same document as transaction 7, with id, code and line hId changed to 8 so that it does
        // not touch transaction 7's vouchers.
        SqlEntity tran = tran("2026-11-27", CawDs.getSqlResult("select * from artrandepo limit 0"));
        tran.getMainData().setValue(1, "id", 8L);
        tran.getMainData().setValue(1, "code", "AR8");
        tran.getData("artrant").setValue(1, "hId", 8L);
        // The last argument selects rule 2, so the generated SQL writes a temporary voucher
        // instead of a voucher.
        Object sql = VoucherLib.generateVoucherSql(1L, "arTran", tran, "accDF", false, false, null, 0, 2L);
        CawDs.runUpdate(((List<String>) sql).stream().map(s -> s.trim().replaceAll(";+$", "")).filter(s -> !s.isEmpty())
                .collect(Collectors.joining("; ")));
        // The aliases give the list the column names tranId, tranJlId, module and tranCode that
        // batchGenJLPerTran reads.
        SqlTable list = CawDs.getSqlResult("select sTranId as tranId, id as tranJlId, ce01Module as module, code as tranCode from actempvoucher"
                + " where ce01Module = 'arTran' and sTranId = 8");
        // Before batch generation, the due date already sits on the temporary voucher.
        assertEquals("2026-11-27", DateLib.dateToString((java.util.Date) CawDs.getSqlResult(
                "select cpDate from actempvoucher where sTranId = 8").getValue(1, "cpDate")));
        assertEquals(true, VoucherLib.batchGenJLPerTran(1L, list, false, "accDF", false, 2L).getBooleanValue("status"));
        // min(t.cpDate) checks the line dates: with both lines dated 27 November, the minimum
        // equals it.
        SqlTable voucher = CawDs.getSqlResult("select m.cpDate, min(t.cpDate) as lineDate, count(t.id) as nlines from maint m"
                + " join t on t.hId = m.id where m.ce01Module = 'arTran' and m.sTranId = 8 group by m.id");
        assertEquals("2026-11-27", DateLib.dateToString((java.util.Date) voucher.getValue(1, "cpDate")));
        assertEquals("2026-11-27", DateLib.dateToString((java.util.Date) voucher.getValue(1, "lineDate")));
        assertEquals(2, voucher.getInteger(1, "nlines"));
    }

    /**
     * A foreign AR transaction whose lines, each rounded in the home currency (5.88, 8.44, 22.64 at 5.8213), fall 0.01 short of
     * its header's 36.97: a document rule (isValidBal, as the rule screen saves it) books the difference to the exchange
     * adjustment account 9, as the finance file's useAdjExAcc leaves it, and the generation's balance check passes.
     */
    @Test
    public void aForeignRoundingDifferenceGoesToTheExchangeAdjustmentAccount() throws Exception {
        // Rule 3 generates at once with isValidBal set and copies rule 1's two non-deposit lines.
        // The financefile row sets only beId, so every other setting keeps its column default.
        CawDs.runUpdate("insert into mainaccdf (id, beId, code, module, genModel, indVoucherFormat, isDefault, isValidBal, status, dateField, tDate, expDate)"
                + " values (3, 1, 'ARF', 'arTran', 1, 1, 0, 1, 'Y', 'mainartran.tDate', '2026-01-01', '9999-12-31');"
                + " create temporary table tmp_fx as select * from accdfrule where hId = 1 and itemNo < 3;"
                + " update tmp_fx set id = 0, hId = 3; insert into accdfrule select * from tmp_fx; insert into financefile (beId) values (1)");
        // The finance setting is cached as the file and a footer table with no rows (1 = 0 matches
        // nothing).
        CawCache.putObject("ac_financeSetting", 1L, List.of(CawDs.getSqlResult("select * from financefile where beId = 1"),
                CawDs.getSqlResult("select * from finfooter where 1 = 0")));
        CawCache.putObject("ac_voucherGenerationRule", 3L, List.of(CawDs.getSqlResult("select * from mainaccdf where id = 3"),
                CawDs.getSqlResult("select * from accdfrule where hId = 3"), CawDs.getSqlResult("select * from accdfrulefieldmap where hId = 3")));
        // tran() builds one line; the header below is changed to transaction 9 in currency 2 at
        // 5.8213.
        SqlEntity tran = tran("2026-11-16", CawDs.getSqlResult("select * from artrandepo limit 0"));
        SqlTable main = tran.getMainData();
        main.setValue(1, "id", 9L);
        main.setValue(1, "code", "AR9");
        main.setValue(1, "curId", 2L);
        main.setValue(1, "rate", 5.8213);
        main.setValue(1, "amt", 6.35);
        main.setValue(1, "domAmt", 36.97);
        SqlTable lines = tran.getData("artrant");
        // Each pair is a line's {amt, domAmt}. The amounts sum to 1.01 + 1.45 + 3.89 = 6.35, the
        // header's amt, but the domestic amounts sum to 5.88 + 8.44 + 22.64 = 36.96, 0.01 below
        // the header's 36.97.
        double[][] amts = {{1.01, 5.88}, {1.45, 8.44}, {3.89, 22.64}};
        for (int i = 1; i <= amts.length; i++) {
            // Row 1 already exists from tran() and is overwritten; rows 2 and 3 are added.
            if (i > 1) {
                lines.addRow();
            }
            lines.setValue(i, "hId", 9L);
            lines.setValue(i, "itemNo", i);
            lines.setValue(i, "accId", 1L);
            lines.setValue(i, "amt", amts[i - 1][0]);
            lines.setValue(i, "domAmt", amts[i - 1][1]);
        }
        try (Connection conn = CawDs.getConnection()) {
            conn.setAutoCommit(false);
            CheckMsg msg = VoucherLib.generateVoucher(1L, "arTran", tran, conn, false, "accDF", 3L);
            // A null or passing message gives null; otherwise its description becomes the failure
            // text.
            assertEquals(null, msg == null || msg.isPass() ? null : msg.getInfo_desc());
            conn.commit();
        }
        // bal sums every line's signed domestic amount, and adj only those on account 9: 0
        // overall, and -0.01 on the adjustment account.
        SqlTable voucher = CawDs.getSqlResult("select sum(t.domAmt * t.c_d) as bal, sum(case when t.accId = 9 then t.domAmt * t.c_d else 0 end) as adj"
                + " from maint m join t on t.hId = m.id where m.ce01Module = 'arTran' and m.sTranId = 9");
        assertEquals(0, voucher.getDouble(1, "bal"), 1e-9);
        assertEquals(-0.01, voucher.getDouble(1, "adj"), 1e-9);
    }
}
