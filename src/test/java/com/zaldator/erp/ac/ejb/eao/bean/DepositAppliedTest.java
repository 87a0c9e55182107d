package com.zaldator.erp.ac.ejb.eao.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.ac.ejb.checker.DepositApplicationChecker;
import com.zaldator.erp.ac.ejb.checker.FinanceModuleChecker;
import com.zaldator.erp.core.ejb.eao.bean.util.ErpQueryEJB;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdgac.ejb.checker.SalesInvoiceExtensionChecker;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A deposit that a receipt of a multi receipt applies: customer 7 received 300 in advance (receipt 6); receipt 8, which
 * multi receipt 3 made, settles invoice 5 (500) with 400 from the bank and 100 of that deposit. The deposit footers'
 * check finds the deposit by its key (getDepositReceipt, as MultiRecChecker asks it for each debtor) with 200 left, the
 * deposit lookup's filter gives what is left leaving out the multi receipt's own receipt, and the lookup lists it.
 */
public class DepositAppliedTest {

    private static final String DB = "erp_test_depoapplied";
    private static Module defined;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into chacc (id, code, isCorrAccAR) values (1101, '1100', 1), (4001, '4000', 0), (1201, '1200', 0);"
                + " insert into cus (id, code, `desc`) values (7, 'C007', 'Kowloon Trading'), (9, 'C009', 'Shatin Stores');"
                + " insert into mainrecreg (id, beId, code, tDate, multiRecId) values (6, 1, 'RR0006', '2026-11-10', 0), (8, 1, 'MR0003-C007', '2026-11-20', 3);"
                + " insert into maint (id, beId, code, tDate, status, ce01Module, sTranId) values"
                + " (1, 1, 'JV0001', '2026-11-10', 'Y', 'recReg', 6), (2, 1, 'JV0002', '2026-11-12', 'Y', 'arTran', 5),"
                + " (3, 1, 'JV0003', '2026-11-20', 'Y', 'recReg', 8);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId, debtorType, cusId) values"
                + " (1, 1, 1201, -1, 300, 300, 1, '', 0), (1, 2, 1101, 1, 300, 300, 1, 'cus', 7),"
                + " (2, 1, 1101, -1, 500, 500, 1, 'cus', 7), (2, 2, 4001, 1, 500, 500, 1, '', 0),"
                + " (3, 1, 1201, -1, 400, 400, 1, '', 0), (3, 2, 1101, -1, 100, 100, 1, 'cus', 7), (3, 3, 1101, 1, 500, 500, 1, 'cus', 7);"
                + " insert into accdfrefsource (sourceType, sourceId, sourceLot, tranType, tranId) values"
                + " ('arTran', 5, '', 'recReg', 8), ('recReg', 6, '', 'recReg', 8);"
                + " insert into recregt (hId, sTranType, sTranId, amt, domAmt, curId) values (8, 'arTran', 5, 500, 500, 1);"
                + " insert into recregdepo (hId, sTranType, sTranId, depoAmt, domDepoAmt, curDomDepoAmt, curId) values (8, 'recReg', 6, 100, 100, 100, 1)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (defined != null) {
            CawCache.putObject(CawGlobal.MODULE_CACHE, "arTran", defined);
        }
        TestDatabase.drop(DB);
    }

    @Test
    public void aDepositAppliedByAMultiReceiptsReceiptIsLeftWithTheRest() {
        SqlTable depoList = new SqlTable();
        for (String field : new String[] {"sTranType", "sTranId", "refType", "sorId", "lot"}) {
            depoList.addField(new SqlTableField(field, field.endsWith("Id") ? Long.class : String.class));
        }
        int row = depoList.addRow();
        depoList.setValue(row, "sTranType", "recReg");
        depoList.setValue(row, "sTranId", 6L);
        depoList.setValue(row, "refType", "");
        depoList.setValue(row, "sorId", 0L);
        depoList.setValue(row, "lot", "");
        String orderList = MacXMLUtil.buildXmlString(depoList, new String[] {"sTranType", "sTranId", "refType", "sorId", "lot"},
                new String[] {"sTranType", "sTranId", "refType", "sorId", "lot"});
        // asked for another debtor of the multi receipt, as the check asks for each
        SqlTable left = new ErpQueryEJB().getDepositReceipt(1, 0, "(`aiType`) values ('cus')", 9, 0, "2026-11-30", orderList,
                "recReg", true, "").get(0);
        assertEquals(1, left.size());
        assertEquals(200, left.getDouble(1, "balAmt"), 1e-9);

        String outstand = "select calc_fin_outstand2('depo', 'multiRec', %d, 'recReg', 6, '', 0, '', '2026-11-30') as bal";
        assertEquals(200, CawDs.getSqlResult(String.format(outstand, 0)).getDouble(1, "bal"), 1e-9);
        assertEquals(300, CawDs.getSqlResult(String.format(outstand, 3)).getDouble(1, "bal"), 1e-9);

        SqlTable lookup = CawDs.getSqlResult("select amt, AIId from v_depoapp where side = 'ar' and sTranType = 'recReg' and sTranId = 6");
        assertEquals(1, lookup.size());
        assertEquals(300, lookup.getDouble(1, "amt"), 1e-9);
        assertEquals(7, lookup.getLong(1, "AIId"));
    }

    /**
     * An AR transaction saved as its screen saves it, with the deposit checker that arTran registers: a deposit row
     * repeated, a deposit dated after the transaction and more than is left of it at the transaction's date are refused;
     * what is left is taken.
     */
    @Test
    public void anArTransactionsDepositsAreCheckedOnSave() throws Exception {
        defined = CawGlobal.getModule("arTran");
        Module arTran = new Module();
        arTran.setName(defined.getName());
        arTran.setApp(defined.getApp());
        arTran.setMainTable(defined.getMainTable());
        arTran.setUseBe(true);
        arTran.getTable().putAll(defined.getTable());
        arTran.getParam().putAll(defined.getParam());
        arTran.getChecker().put(DepositApplicationChecker.class.getName(), defined.getChecker().get(DepositApplicationChecker.class.getName()));
        CawCache.putObject(CawGlobal.MODULE_CACHE, "arTran", arTran);
        TestNaming.bind("ce01_core/QueryEJB", ErpQueryLocal.class, new ErpQueryEJB());

        assertFalse(saveArTran("2026-11-30", 50, 50).isPass());
        assertFalse(saveArTran("2026-11-05", 50).isPass());
        assertFalse(saveArTran("2026-11-30", 250).isPass());
        CheckResult taken = saveArTran("2026-11-30", 200);
        assertTrue(taken.getShowInfos(), taken.isPass());
        // the deposit left as the other test finds it
        CawDs.runUpdate("delete from artrandepo; delete from mainartran");
    }

    /**
     * An opening deposit is a deposit source by its module's parameter (arDepoSource) and has the deposit checker
     * registered: lowered below what an AR transaction and an allocation used of it (60 + 25) it is refused, down to that
     * it is taken.
     */
    @Test
    public void anOpeningDepositIsNotLoweredBelowWhatIsUsed() throws Exception {
        assertTrue(CawGlobal.getModule("drIni").getChecker().containsKey(DepositApplicationChecker.class.getName()));
        CawDs.runUpdate("insert into artrandepo (hId, beId, sTranType, sTranId, sorId, lot, depoAmt) values (12, 1, 'drIni', 4, 0, '', 60);"
                + " insert into arapallot (hId, beId, sTranType, sTranId, sorId, lot, amt) values (13, 1, 'drIni', 4, 0, '', 25)");
        SqlEntity entity = new CawEntityCurdAction().createEntity(new SeCreateParam("drIni")).getEntity();
        entity.getMainData().setValue(1, "id", 4L);
        entity.getMainData().setValue(1, "beId", 1L);
        SeSaveParam save = new SeSaveParam("drIni");
        save.setSqlEntity(entity);
        entity.getMainData().setValue(1, "amt", 80.0);
        assertNotNull(new DepositApplicationChecker().checkUsedDeposit(save));
        entity.getMainData().setValue(1, "amt", 85.0);
        assertNull(new DepositApplicationChecker().checkUsedDeposit(save));
        CawDs.runUpdate("delete from artrandepo where sTranType = 'drIni'; delete from arapallot");
    }

    /**
     * A receipt in advance (receipt 20, 120 for customer 9, its line lot "A") is listed by the deposit lookups under the
     * lot its line carries, so that what an AR transaction used of it (70, keyed as the lookup gave it) counts: 50 is
     * left, with the analysis code of the receipt's voucher source row (4), and the receipt lowered to 60 is refused while
     * 70 is taken.
     */
    @Test
    public void aReceiptInAdvanceIsKeyedByItsLinesLot() throws Exception {
        CawDs.runUpdate("insert into mainrecreg (id, beId, code, tDate, multiRecId) values (20, 1, 'RR0020', '2026-11-01', 0);"
                + " insert into recregt (hId, itemNo, settleType, sTranId, lot, amt, domAmt, curId) values (20, 1, 'deposit', 0, 'A', 120, 120, 1);"
                + " insert into maint (id, beId, code, tDate, status, ce01Module, sTranId) values"
                + " (20, 1, 'JV0020', '2026-11-01', 'Y', 'recReg', 20), (21, 1, 'JV0021', '2026-11-05', 'Y', 'arTran', 21);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId, debtorType, cusId, sourceTableKey) values"
                + " (20, 1, 1201, -1, 120, 120, 1, '', 0, 'recregdbt-1'), (20, 2, 1101, 1, 120, 120, 1, 'cus', 9, 'recregt-1'),"
                + " (21, 1, 1101, -1, 200, 200, 1, 'cus', 9, 'artrant-1'), (21, 2, 4001, 1, 200, 200, 1, '', 0, 'mainartran-21'),"
                + " (21, 3, 1101, 1, 70, 70, 1, 'cus', 9, 'mainartran-21');"
                + " insert into artrandepo (hId, beId, sTranType, sTranId, sorId, lot, depoAmt, domDepoAmt, curDomDepoAmt, curId) values (21, 1, 'recReg', 20, 0, 'A', 70, 70, 70, 1);"
                + " insert into accdfsource (tranType, tranId, lot, accId, AI1) values ('recReg', 20, 'A', 1101, 4)");
        SqlTable left = new ErpQueryEJB().getDepositReceipt(1, 0, "(`aiType`) values ('cus')", 9, 0, "2026-11-30", "", "recReg", true, "").get(0);
        int rec = 0;
        for (int i = 1; i <= left.size(); i++) {
            if ("recReg".equals(left.getString(i, "sTranType")) && left.getLong(i, "sTranId") == 20) rec = i;
        }
        assertEquals("A", left.getString(rec, "lot"));
        assertEquals(50, left.getDouble(rec, "balAmt"), 1e-9);
        assertEquals(4, left.getLong(rec, "AI1"));

        SqlEntity entity = new CawEntityCurdAction().createEntity(new SeCreateParam("recReg")).getEntity();
        entity.getMainData().setValue(1, "id", 20L);
        entity.getMainData().setValue(1, "beId", 1L);
        SqlTable line = entity.getData("recregt");
        int row = line.addRow();
        line.setValue(row, "settleType", "deposit");
        line.setValue(row, "lot", "A");
        line.setValue(row, "amt", 60.0);
        SeSaveParam save = new SeSaveParam("recReg");
        save.setSqlEntity(entity);
        assertNotNull(new DepositApplicationChecker().checkUsedDeposit(save));
        line.setValue(row, "amt", 70.0);
        assertNull(new DepositApplicationChecker().checkUsedDeposit(save));
        CawDs.runUpdate("delete from artrandepo where hId = 21; delete from t where hId in (20, 21); delete from maint where id in (20, 21);"
                + " delete from recregt where hId = 20; delete from mainrecreg where id = 20; delete from accdfsource where tranId = 20");
    }

    /**
     * An AR transaction is an AR ledger document by its module's parameter (arLedger): lowered below what a receipt and
     * an allocation settled of it (70 + 30) it is refused, down to that it is taken.
     */
    @Test
    public void anArTransactionIsNotLoweredBelowWhatIsSettled() throws Exception {
        CawDs.runUpdate("insert into mainrecreg (id, beId, code, tDate) values (16, 1, 'RR0016', '2026-11-25');"
                + " insert into recregt (hId, beId, settleType, sTranType, sTranId, amt) values (16, 1, 'invoice', 'arTran', 15, 70);"
                + " insert into mainarapallo (id, beId, code, tDate) values (17, 1, 'AL0017', '2026-11-26');"
                + " insert into arapallot (hId, beId, sTranType, sTranId, amt) values (17, 1, 'arTran', 15, 30)");
        SqlEntity entity = new CawEntityCurdAction().createEntity(new SeCreateParam("arTran")).getEntity();
        entity.getMainData().setValue(1, "id", 15L);
        entity.getMainData().setValue(1, "beId", 1L);
        SeSaveParam save = new SeSaveParam("arTran");
        save.setSqlEntity(entity);
        entity.getMainData().setValue(1, "amt", 99.0);
        assertNotNull(new FinanceModuleChecker().checkSettledInvoice(save));
        entity.getMainData().setValue(1, "amt", 100.0);
        assertNull(new FinanceModuleChecker().checkSettledInvoice(save));
        CawDs.runUpdate("delete from recregt where hId = 16; delete from mainrecreg where id = 16; delete from arapallot; delete from mainarapallo");
    }

    /**
     * A sales invoice counts its payment rows, which make its own receipt (20, left out through skipCheckID), with what
     * receipt 19 settled of it (16): invoice 18 of 40 takes rows of 24, refuses 25 (over settlement) and, lowered to 15,
     * refuses to be saved below what is settled.
     */
    @Test
    public void aSalesInvoiceCountsItsPaymentRowsInPlaceOfItsOwnReceipt() throws Exception {
        CawDs.runUpdate("insert into mainrecreg (id, beId, code, tDate, fromSiId) values (19, 1, 'RR0019', '2026-11-25', 0), (20, 1, 'RR0020', '2026-11-26', 18);"
                + " insert into recregt (hId, beId, settleType, sTranType, sTranId, amt) values (19, 1, 'invoice', 'siso', 18, 16), (20, 1, 'invoice', 'siso', 18, 20)");
        SqlEntity entity = new CawEntityCurdAction().createEntity(new SeCreateParam("siso")).getEntity();
        entity.getMainData().setValue(1, "id", 18L);
        entity.getMainData().setValue(1, "beId", 1L);
        entity.getMainData().setValue(1, "amt", 40.0);
        SqlTable sipaym = entity.getData("sipaym");
        sipaym.setValue(sipaym.addRow(), "amt", 24.0);
        assertNull(checkSalesInvoice(entity));
        sipaym.setValue(1, "amt", 25.0);
        assertEquals(CawGlobal.getMess("ce01_ac.overSettlement"), checkSalesInvoice(entity).getInfo_desc());
        entity.getMainData().setValue(1, "amt", 15.0);
        assertEquals(CawGlobal.getMess("ce01_ac.invoiceAmtNotEnough"), checkSalesInvoice(entity).getInfo_desc());
        CawDs.runUpdate("delete from recregt where hId in (19, 20); delete from mainrecreg where id in (19, 20)");
    }

    private static CheckMsg checkSalesInvoice(SqlEntity entity) {
        entity.getMainData().setValue(1, "recId", 20L);
        SeSaveParam save = new SeSaveParam("siso");
        save.setSqlEntity(entity);
        SalesInvoiceExtensionChecker checker = new SalesInvoiceExtensionChecker();
        checker.clearRecId(save);
        return checker.checkSettledInvoice(save);
    }

    private static CheckResult saveArTran(String tDate, double... depoAmts) {
        CawEntityCurdAction action = new CawEntityCurdAction();
        SqlEntity entity = action.createEntity(new SeCreateParam("arTran")).getEntity();
        entity.getMainData().setValue(1, "code", "AT0009");
        entity.getMainData().setValue(1, "beId", 1L);
        entity.getMainData().setValue(1, "tDate", DateLib.parseDate(tDate));
        entity.getMainData().setValue(1, "AIType", "cus");
        entity.getMainData().setValue(1, "AIId", 7L);
        SqlTable depo = entity.getData("artrandepo");
        for (double depoAmt : depoAmts) {
            int rec = depo.addRow();
            depo.setValue(rec, "sTranType", "recReg");
            depo.setValue(rec, "sTranId", 6L);
            depo.setValue(rec, "depoAmt", depoAmt);
            depo.setValue(rec, "domDepoAmt", depoAmt);
        }
        SeSaveParam save = new SeSaveParam("arTran");
        save.setSqlEntity(entity);
        return action.updateEntity(save);
    }
}
