/*
 * Tests RecRegChecker directly on SqlEntity tables built in memory, with no database. The first
 * test marks a receipt as coming from a sales invoice (isFromSi in the JSON parameters) and
 * expects the balance and over-settlement checks to report nothing. The second test settles a
 * foreign-currency invoice line and reads the header's setAmt after calDomAmt.
 */
package com.zaldator.erp.ac.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The receipt that a sales invoice saves with its payment rows (isFromSi) settles that invoice, which is not
 * committed yet: its checks read no open balance of it and refuse no over-settlement.
 */
public class RecRegCheckerTest {

    @Test
    public void anInvoicesOwnReceiptIsNotCheckedAgainstItsOpenBalance() {
        // The header has one row whose columns are all left unset; only its shape is read.
        SqlTable main = new SqlTable();
        main.setName("mainrecreg");
        main.addField(new SqlTableField("id", Long.class));
        main.addField(new SqlTableField("beId", Long.class));
        main.addField(new SqlTableField("AIType", String.class));
        main.addField(new SqlTableField("AIId", Long.class));
        main.addRow();
        SqlTable recregt = new SqlTable();
        recregt.setName("recregt");
        for (String field : new String[] {"sTranType", "settleType"}) {
            recregt.addField(new SqlTableField(field, String.class));
        }
        recregt.addField(new SqlTableField("sTranId", Long.class));
        recregt.addField(new SqlTableField("amt", Double.class));
        // One line settling transaction 7 of type siso as an invoice for 20.5; under isFromSi it
        // is not checked against any open balance of 7.
        recregt.addRow();
        recregt.setValue(1, "sTranType", "siso");
        recregt.setValue(1, "settleType", "invoice");
        recregt.setValue(1, "sTranId", 7L);
        recregt.setValue(1, "amt", 20.5);
        SqlEntity entity = new SqlEntity();
        entity.setMainTableName("mainrecreg");
        entity.setMainData(main);
        Map<String, SqlTable> subs = new LinkedHashMap<>();
        subs.put("recregt", recregt);
        entity.setSubDatas(subs);
        SeSaveParam param = new SeSaveParam("recReg");
        param.setSqlEntity(entity);
        // This flag in the save's JSON parameters is the only thing marking the receipt as the
        // invoice's own.
        param.getJsonParam().put("isFromSi", true);

        // Both checks are expected to find nothing: an empty result from the balance check and
        // null from the over-settlement check.
        assertTrue(new RecRegChecker().chkOSBalance(param).isEmpty());
        assertNull(new RecRegChecker().chkOverSettlement(param));
    }

    @Test
    public void anInvoiceLineInAnotherCurrencyAddsItsNetDomesticAmountAtTheHeaderRate() {
        SqlTable main = new SqlTable();
        main.setName("mainrecreg");
        for (String field : new String[] {"beId", "settledAmtCurId", "receivedAmtCurId", "debitAmtCurId", "depoAppliedAmtCurId"}) {
            main.addField(new SqlTableField(field, Long.class));
        }
        for (String field : new String[] {"settledAmtRate", "receivedAmtRate", "debitAmtRate", "depoAppliedAmtRate", "setAmt"}) {
            main.addField(new SqlTableField(field, Double.class));
        }
        // The header settles in currency 1 at rate 7.8, while the line below is in currency 2.
        main.addRow();
        main.setValue(1, "settledAmtCurId", 1L);
        main.setValue(1, "settledAmtRate", 7.8);
        SqlTable recregt = new SqlTable();
        recregt.setName("recregt");
        recregt.addField(new SqlTableField("settleType", String.class));
        recregt.addField(new SqlTableField("curId", Long.class));
        for (String field : new String[] {"amt", "eDiscAmt", "curDomAmt", "curDomEDiscAmt"}) {
            recregt.addField(new SqlTableField(field, Double.class));
        }
        // Line in currency 2: amount 100 with early discount 10, and domestic 780 with domestic
        // discount 78.
        recregt.addRow();
        recregt.setValue(1, "settleType", "invoice");
        recregt.setValue(1, "curId", 2L);
        recregt.setValue(1, "amt", 100.0);
        recregt.setValue(1, "eDiscAmt", 10.0);
        recregt.setValue(1, "curDomAmt", 780.0);
        recregt.setValue(1, "curDomEDiscAmt", 78.0);
        SqlEntity entity = new SqlEntity();
        entity.setMainTableName("mainrecreg");
        entity.setMainData(main);
        entity.setSubDatas(new LinkedHashMap<>(Map.of("recregt", recregt)));
        SeSaveParam param = new SeSaveParam("recReg");
        param.setSqlEntity(entity);

        // At the header rate the net domestic amount gives (780 − 78) / 7.8 = 702 / 7.8 = 90.0;
        // with these numbers this also equals the line's own 100 − 10.
        new RecRegChecker().calDomAmt(param);
        assertEquals(90.0, main.getDouble(1, "setAmt"), 0.001);
    }
}
