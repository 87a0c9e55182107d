/*
 * Tests MultiRecChecker and MultiPayChecker on in-memory tables built by three helpers: table
 * makes an empty named table with typed columns, parties adds parties 7 and 8, and deposits adds
 * one deposit applied to party 7. Each test runs the receipt case and then the payment case on the
 * same shape of data. Before calling the checker, it puts the sub-tables in an SqlEntity on an
 * SeSaveParam named after the module.
 */
package com.zaldator.erp.ac.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;

import java.util.Map;

import org.junit.Test;

/**
 * A multi receipt's or payment's debtor or creditor whose only line is a deposit it applies (a deposit refunded) keeps
 * its row, so that its receipt or payment is made; one with no line left is dropped (removeEmptyAmount).
 */
public class MultiDepositDebtorTest {

    /**
     * Builds a named table with no rows; the column types come only from each field name, so
     * callers pass names and never types.
     */
    private static SqlTable table(String name, String... fields) {
        SqlTable table = new SqlTable();
        table.setName(name);
        for (String field : fields) {
            // "AIType" is a String, any name ending in "Amt" or exactly "amt" is a Double, and
            // everything else is a Long; so "depoAmt" is Double while "settleAIId" and
            // "applyVirDeptId" are Long.
            table.addField(new SqlTableField(field, field.equals("AIType") ? String.class
                    : field.endsWith("Amt") || field.equals("amt") ? Double.class : Long.class));
        }
        return table;
    }

    /**
     * Two parties, 7 and 8, both in department 0; only 7 gets a deposit from the deposits helper,
     * so 8 is the party left with no line.
     */
    private static SqlTable parties(String name) {
        SqlTable parties = table(name, "AIId", "AIType", "virDeptId");
        for (long id : new long[] {7, 8}) {
            int row = parties.addRow();
            parties.setValue(row, "AIId", id);
            // A table whose name ends in "debtor" gets customers ("cus") and any other gets
            // vendors ("ven"), matching the AIType each test passes to deposits.
            parties.setValue(row, "AIType", name.endsWith("debtor") ? "cus" : "ven");
            parties.setValue(row, "virDeptId", 0L);
        }
        return parties;
    }

    /**
     * One deposit of 50.0 applied to party 7 in department 0, carrying the given party type.
     */
    private static SqlTable deposits(String name, String aiType) {
        SqlTable deposits = table(name, "applyAIId", "AIType", "applyVirDeptId", "depoAmt");
        int row = deposits.addRow();
        deposits.setValue(row, "applyAIId", 7L);
        deposits.setValue(row, "AIType", aiType);
        deposits.setValue(row, "applyVirDeptId", 0L);
        deposits.setValue(row, "depoAmt", 50.0);
        return deposits;
    }

    @Test
    public void aPartyWhoseOnlyLineIsADepositItAppliesIsKept() {
        SqlTable debtors = parties("multirecdebtor");
        SqlEntity multiRec = new SqlEntity();
        // The settlement table multirect has columns but no rows, so the deposit is party 7's only
        // line.
        multiRec.setSubDatas(Map.of("multirect", table("multirect", "settleAIId", "AIType", "settleVirDeptId", "amt"),
                "multirecdepo", deposits("multirecdepo", "cus"), "multirecdebtor", debtors));
        SeSaveParam save = new SeSaveParam("multiRec");
        save.setSqlEntity(multiRec);
        new MultiRecChecker().removeEmptyAmount(save);
        // Of parties 7 and 8, only 8 has no line, so one row must remain; row 1 is the first row,
        // as in the other tests here.
        assertEquals(1, debtors.size());
        assertEquals(7, debtors.getLong(1, "AIId"));

        SqlTable creditors = parties("multipaycreditor");
        SqlEntity multiPay = new SqlEntity();
        multiPay.setSubDatas(Map.of("multipayt", table("multipayt", "settleAIId", "AIType", "settleVirDeptId", "amt"),
                "multipaydepo", deposits("multipaydepo", "ven"), "multipaycreditor", creditors));
        save = new SeSaveParam("multiPay");
        save.setSqlEntity(multiPay);
        new MultiPayChecker().removeEmptyAmount(save);
        assertEquals(1, creditors.size());
        assertEquals(7, creditors.getLong(1, "AIId"));
    }

    @Test
    public void aDepositAppliedToAListedPartyPassesThePartyCheck() {
        // A deposit row names the party it is applied to in applyAIId; its AIId is the deposit's own party (0 here).
        SqlTable recDeposits = deposits("multirecdepo", "cus");
        // The AIId column is added with no value set on the existing deposit row.
        recDeposits.addField(new SqlTableField("AIId", Long.class));
        SqlEntity multiRec = new SqlEntity();
        multiRec.setSubDatas(Map.of("multirect", table("multirect", "settleAIId", "AIType", "settleVirDeptId", "amt"),
                "multirecdepo", recDeposits, "multirecdebtor", parties("multirecdebtor")));
        SeSaveParam save = new SeSaveParam("multiRec");
        save.setSqlEntity(multiRec);
        // The deposit's applyAIId of 7 names a listed debtor, so the check is expected to return
        // null.
        assertNull(new MultiRecChecker().checkDebtorList(save));

        SqlTable payDeposits = deposits("multipaydepo", "ven");
        payDeposits.addField(new SqlTableField("AIId", Long.class));
        SqlEntity multiPay = new SqlEntity();
        multiPay.setSubDatas(Map.of("multipayt", table("multipayt", "settleAIId", "AIType", "settleVirDeptId", "amt"),
                "multipaydepo", payDeposits, "multipaycreditor", parties("multipaycreditor")));
        save = new SeSaveParam("multiPay");
        save.setSqlEntity(multiPay);
        assertNull(new MultiPayChecker().checkCreditorList(save));
    }
}
