/*
 * Feeds AlloProvider.gen_displaycode a header table with two allocation ids and their lines, then
 * checks that each header row's totals come only from the lines carrying that row's alloId.
 */
package com.zaldator.erp.ac.ireport.provider.allo;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;

import org.junit.Test;

/** Printing two allocations in one job: each allocation's header row takes its own totals. */
public class AlloProviderTest {

    @Test
    public void eachAllocationTakesItsOwnTotals() {
        CawReportSqlTable main = new CawReportSqlTable();
        main.addField(new SqlTableField("alloId", Long.class));
        main.addRow();
        main.setValue(1, "alloId", 7L);
        main.addRow();
        main.setValue(2, "alloId", 8L);
        CawReportSqlTable allot = new CawReportSqlTable();
        allot.addField(new SqlTableField("alloId", Long.class));
        allot.addField(new SqlTableField("srcType", String.class));
        allot.addField(new SqlTableField("domAmt", Double.class));
        allot.addField(new SqlTableField("c_d", Integer.class));
        // Each line is {alloId, srcType, domAmt}: allocation 7 has an invoice line and a deposit
        // line, allocation 8 one invoice line, all on c_d 1.
        Object[][] lines = {{7L, "arInvoice", 100.0}, {7L, "deposit", 30.0}, {8L, "arInvoice", 250.0}};
        for (Object[] line : lines) {
            int rec = allot.addRow();
            allot.setValue(rec, "alloId", line[0]);
            allot.setValue(rec, "srcType", line[1]);
            allot.setValue(rec, "domAmt", line[2]);
            allot.setValue(rec, "c_d", 1);
        }
        CawReportSqlTable dbt = new CawReportSqlTable();
        dbt.addField(new SqlTableField("alloId", Long.class));
        dbt.addField(new SqlTableField("domAmt", Double.class));
        dbt.addField(new SqlTableField("c_d", Integer.class));
        new AlloProvider().gen_displaycode(main, allot, dbt, null);
        // ttlInvAmt takes only the arInvoice line (100), while ttlAmt adds the deposit as well
        // (100 + 30 = 130).
        assertEquals(100.0, main.getValueNum(1, "ttlInvAmt"), 0);
        assertEquals(130.0, main.getValueNum(1, "ttlAmt"), 0);
        // Row 2 expects 250 for both totals; summing every line regardless of alloId would give
        // 380 for ttlAmt and 350 for ttlInvAmt.
        assertEquals(250.0, main.getValueNum(2, "ttlInvAmt"), 0);
        assertEquals(250.0, main.getValueNum(2, "ttlAmt"), 0);
    }
}
