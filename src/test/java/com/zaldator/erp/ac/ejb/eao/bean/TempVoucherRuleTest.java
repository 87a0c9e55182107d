/*
 * Exercises the temporary-voucher side of voucher generation against one fresh database. The first
 * test checks how l_temp_accdfId splits temporary vouchers between the accDFE and accDF sides. The
 * second moves an AR transaction from rule 2 to rule 1 through VoucherEJB.allocVoucherId, after
 * filling the period, period-setting, flow-source and rule caches, binding SqlEntityEAO and
 * running JlConfProcessor. The third calls the private updateDataToTransaction with an "update
 * empty fields" row. tearDown removes the cache entries the second test filled, then drops the
 * database.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.ac.share.server.JlConfProcessor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The voucher rules of the temporary vouchers that a batch generates (l_temp_accdfId, as VoucherEJB.reloadAccdfId calls it),
 * the fields that a batch fills in its transactions and their temporary vouchers, and the rule that an allocation gives.
 */
public class TempVoucherRuleTest {

    /**
     * All three tests share this database, and nothing is deleted between them, so the rows of one
     * test are still present in the next.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_tempaccdf");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // These are the four cache names the allocation test fills for key 1. Rule 2's
        // voucher-rule entry is keyed 2, so it is removed on its own line.
        for (String cache : new String[] {"erp_accPrd", "erp_accPrdSetting", "ac_bsFlowSrcSetting", "ac_voucherGenerationRule"}) {
            CawCache.remove(cache, 1L);
        }
        CawCache.remove("ac_voucherGenerationRule", 2L);
        TestDatabase.drop("erp_test_tempaccdf");
    }

    @Test
    public void anExternalBatchTakesTheExternalTemporaryVouchersAndTheLedgerOneItsOwn() throws Exception {
        // a work done's temporary voucher of an accDFE rule and a sales invoice's of an accDF rule
        CawDs.runUpdate("insert into actempvoucher(beId, ce01Module, sTranId, accdfId, accDFModule, isStock) values "
                + "(1, 'wdap', 3, 7, 'accDFE', 0), (1, 'siso', 4, 8, 'accDF', 0)");
        // The values list goes inside a quoted SQL argument, so its inner quotes are doubled.
        String list = "(`ce01Module`,`sTranId`) values (''wdap'',3),(''siso'',4)";
        // The last argument selects the side. With 1 only the accDFE temporary voucher comes back
        // (rule 7 of wdap 3), and with 0 only the accDF one (rule 8 of siso 4).
        SqlTable ext = CawDs.getSqlResult("call l_temp_accdfId(1, '" + list + "', 0, 1)");
        assertEquals(1, ext.size());
        assertEquals(7, ext.getLong(1, "accdfId"));
        SqlTable ledger = CawDs.getSqlResult("call l_temp_accdfId(1, '" + list + "', 0, 0)");
        assertEquals(1, ledger.size());
        assertEquals(8, ledger.getLong(1, "accdfId"));
    }

    /**
     * AR transaction 7, which applies receipt 6's deposit, has a temporary voucher of rule 2 (genModel off) and is given rule
     * 1 (genModel on): allocating both generates its voucher by rule 1 and removes the temporary one.
     */
    @Test
    public void aTransactionOnASourceIsGeneratedByItsNewRule() throws Exception {
        CawDs.runUpdate("insert into befile (beId, coaSetId, domCurId) values (1, 1, 1);"
                + " insert into chacc (id, code, coaSetId, adjExAcc) values (1, 'AR', 1, 0), (3, 'SAL', 1, 0), (9, 'ADJ', 1, 1);"
                + " insert into accprd (id, hId, beId, accPrdType, accPeriod, finYear, isLeaf, startDate, endDate) values"
                + " (10, 1, 1, 'monthly', 10, 2026, 1, '2026-10-01', '2026-10-31'); insert into beperiod (id, beId, monthlyEnable) values (1, 1, 1);"
                + " insert into mainaccdf (id, beId, code, module, genModel, indVoucherFormat, status, dateField, tDate, expDate) values"
                + " (1, 1, 'ART', 'arTran', 1, 1, 'Y', 'mainartran.tDate', '2026-01-01', '9999-12-31'),"
                + " (2, 1, 'ARB', 'arTran', 0, 1, 'Y', 'mainartran.tDate', '2026-01-01', '9999-12-31');"
                + " insert into accdfrule (hId, beId, itemNo, module, ruleType, sourceTableName, accFormula, amtFormula, domAmtFormula,"
                + " directionFormula, curTableName, curFieldName, rateTableName, rateFieldName, dateTableName, dateFieldName, defaultOrder, footerKey,"
                + " isDr, isCr) values"
                + " (1, 1, 1, 'arTran', 'art', 'artrant', 'artrant.accId', '@D_artrant_amt', '@D_artrant_domAmt', '-1', 'mainartran', 'curId',"
                + " 'mainartran', 'rate', 'mainartran', 'tDate', 1, '     2', 1, 0),"
                + " (1, 1, 2, 'arTran', 'arCr', 'mainartran', 'mainartran.crAccId', '@D_mainartran_amt', '@D_mainartran_domAmt', '1', 'mainartran', 'curId',"
                + " 'mainartran', 'rate', 'mainartran', 'tDate', 2, '     4', 0, 1);"
                + " insert into mainrecreg (id, beId, code, tDate) values (6, 1, 'RR6', '2026-10-02');"
                + " insert into mainartran (id, beId, code, tDate, curId, rate, crAccId, amt, domAmt, status) values"
                + " (7, 1, 'AR7', '2026-10-07', 1, 1, 3, 88.3, 88.3, 'Y');"
                + " insert into artrant (hId, itemNo, accId, amt, domAmt) values (7, 1, 1, 88.3, 88.3);"
                + " insert into artrandepo (hId, itemNo, sTranType, sTranId, depoAmt) values (7, 1, 'recReg', 6, 10);"
                + " insert into actempvoucher (id, beId, ce01Module, sTranId, accdfId, accDFModule) values (31, 1, 'arTran', 7, 2, 'accDF');"
                + " insert into actempvoucheracc (hId, accDFModule, ce01Module, sTranId) values (31, 'accDF', 'arTran', 7)");
        // The period and period-setting caches are filled straight from the rows just inserted,
        // keyed by business entity 1. The single October monthly period covers the transaction's
        // date.
        CawCache.putObject("erp_accPrd", 1L, CawDs.getSqlResult("select * from accprd where beId = 1"));
        CawCache.putObject("erp_accPrdSetting", 1L, CawDs.getSqlResult("select * from beperiod where beId = 1"));
        for (long id = 1; id <= 2; id++) {
            // Each rule's cache entry is a list of three tables in a fixed order: header, rule
            // lines, then field maps. No field maps are inserted, so the third table is empty.
            CawCache.putObject("ac_voucherGenerationRule", id, List.of(CawDs.getSqlResult("select * from mainaccdf where id = " + id),
                    CawDs.getSqlResult("select * from accdfrule where hId = " + id), CawDs.getSqlResult("select * from accdfrulefieldmap where hId = " + id)));
        }
        // The flow-source setting gives recReg, the module of the receipt whose deposit the AR
        // transaction applies, an isPosting of 1 for business entity 1.
        CawCache.putObject("ac_bsFlowSrcSetting", 1L, CawDs.getSqlResult("select 'recReg' as module, 1 as isPosting"));
        // The SqlEntityEAO name binding and the JlConfProcessor run are set up before VoucherEJB
        // is created.
        TestNaming.bind("SqlEntityEAO", SqlEntityEAOLocal.class, new SqlEntityEAO());
        ConfigUtil.addProcessorClasses(Collections.singletonList(JlConfProcessor.class));
        ConfigUtil.runProcessors(null);
        // the receipt, which no rule generates here, and the AR transaction from rule 2 to rule 1
        SqlTable tranTable = CawDs.getSqlResult("select 'recReg' as module, 6 as tranId, 0 as accdfId, 0 as newAccdfId"
                + " union all select 'arTran', 7, 2, 1");

        // Each tranTable row holds module, transaction id, current rule and new rule. The receipt
        // goes from 0 to 0 and the AR transaction from 2 to 1. An empty map under "error" is the
        // success case.
        Map<String, Map<String, String>> result = new VoucherEJB().allocVoucherId(1, tranTable);
        assertEquals(Map.of(), result.get("error"));
        // One maint row for arTran 7 shows that the voucher was generated. No row left in
        // actempvoucher or actempvoucheracc shows that the temporary voucher of rule 2 was
        // removed.
        assertEquals(1, CawDs.getSqlResult("select id from maint where ce01Module = 'arTran' and sTranId = 7").size());
        assertEquals(0, CawDs.getSqlResult("select id from actempvoucher where ce01Module = 'arTran' and sTranId = 7"
                + " union all select id from actempvoucheracc where ce01Module = 'arTran' and sTranId = 7").size());
    }

    @Test
    public void aBatchOfEmptyFieldsOnlyFillsTheTransactionsEmptyNumbers() throws Exception {
        // asset 1 with no staff and department 5, and its temporary voucher 21
        CawDs.runUpdate("insert into famainfa (id, beId, code, staffId, cnDeptId) values (1, 1, 'FA1', 0, 5);"
                + " insert into actempvoucher (id, beId, ce01Module, sTranId, accDFModule, staffId, cnDeptId) values (21, 1, 'faFixedAsset', 1, 'accDF', 0, 5)");
        // faBatchGenJL's row with staff 3 and department 7, "update empty fields" (upEmpty)
        SqlTable tranList = CawDs.getSqlResult("select 'faFixedAsset' as module, 1 as tranId, 21 as tranJlId, 1 as updateIrev, 'upEmpty' as updateOption,"
                + " '[\"staffId\",\"cnDeptId\"]' as updateFieldsFromUI, 3 as staffId, 7 as cnDeptId, 'accDF' as accDFModule");
        // updateDataToTransaction is private, so it is looked up by its exact parameter types
        // (long, SqlTable, List) and opened with setAccessible before invoke.
        Method update = VoucherEJB.class.getDeclaredMethod("updateDataToTransaction", long.class, SqlTable.class, List.class);
        update.setAccessible(true);
        update.invoke(new VoucherEJB(), 1L, tranList, List.of(1));
        SqlTable asset = CawDs.getSqlResult("select staffId, cnDeptId from famainfa where id = 1"
                + " union all select staffId, cnDeptId from actempvoucher where id = 21");
        // Row 1 is the asset and row 2 its temporary voucher 21. Under upEmpty, staff 0 on both
        // counts as empty and takes the offered 3, while the existing department 5 is kept and the
        // offered 7 is not written.
        for (int row = 1; row <= 2; row++) {
            assertEquals(3, asset.getLong(row, "staffId"));
            assertEquals(5, asset.getLong(row, "cnDeptId"));
        }
    }
}
