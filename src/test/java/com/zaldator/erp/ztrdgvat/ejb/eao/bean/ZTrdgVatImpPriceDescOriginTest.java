/*
 * Checks how afterAssignSourceFields prices a return line copied from a sales-order line, working
 * only on in-memory SqlTables. The class setup puts a one-row settings table, marking business
 * entity 1 as using VAT, into the static CawCache. The test then builds the header, line and
 * source tables and runs the call. The teardown removes that cache entry so that later tests in
 * the same JVM do not see it.
 */
package com.zaldator.erp.ztrdgvat.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A sales return line that takes its price from a source line of a VAT business entity (ZTrdgVatImpPriceDescOrigin):
 * its pre-tax amount and tax follow the sign of its quantity.
 */
public class ZTrdgVatImpPriceDescOriginTest {

    /**
     * The entry is keyed by 1L, the same business entity id that the test passes as the first
     * argument of afterAssignSourceFields.
     */
    @BeforeClass
    public static void businessEntityUsesVat() {
        SqlTable befile = table("befile", new String[] {"useVat"}, Boolean.class);
        befile.setValue(1, "useVat", true);
        CawCache.putObject("erp_beGlobalSetting", 1L, befile);
    }

    @AfterClass
    public static void forgetTheEntitysSettings() {
        // CawCache is static, so without this removal the VAT setting of entity 1 would outlive
        // this class.
        CawCache.remove("erp_beGlobalSetting", 1L);
    }

    /**
     * Builds a table with one column per name, all of one type, plus one empty row, which is
     * addressed as row 1 by the setValue calls. Columns of other types are added by the caller
     * afterwards.
     */
    private static SqlTable table(String name, String[] fields, Class<?> type) {
        SqlTable table = new SqlTable();
        table.setName(name);
        for (String field : fields) {
            table.addField(new SqlTableField(field, type));
        }
        table.addRow();
        return table;
    }

    @Test
    public void aReturnLineKeepsItsNegativeAmounts() {
        SqlTable main = table("mainsret", new String[] {"amt", "rate", "taxAmt", "preTaxAmt", "preTaxDomAmt", "taxDomAmt",
                "domAmt", "preTaxTtlAmt", "preTaxTtlDisc", "preTaxTtlCharge"}, Double.class);
        main.setValue(1, "amt", -113.0);
        main.setValue(1, "rate", 1.0);
        SqlTable footer = table("srett", new String[] {"qty", "disc", "vatPer", "preTaxUp", "amt", "taxAmt", "preTaxAmt"},
                Double.class);
        // The helper gives every column the same type, so the Long and String columns are added
        // here one by one.
        footer.addField(new SqlTableField("taxCodeId", Long.class));
        footer.addField(new SqlTableField("sourceType", String.class));
        footer.setValue(1, "qty", -10.0);
        footer.setValue(1, "amt", -113.0);
        footer.setValue(1, "sourceType", "so");
        SqlTable source = table("sot", new String[] {"vatPer", "preTaxUp"}, Double.class);
        source.addField(new SqlTableField("taxCodeId", Long.class));
        source.setValue(1, "vatPer", 13.0);
        source.setValue(1, "preTaxUp", 10.0);
        source.setValue(1, "taxCodeId", 0L);

        // Row 1 of the line table takes its fields from row 1 of the source table, for entity 1,
        // whose VAT setting the class setup cached.
        new ZTrdgVatImpPriceDescOrigin().afterAssignSourceFields(1L, "sret", main, "srett", footer, 1, source, 1, "SO");

        // Worked numbers: the source's pre-tax unit price is 10 and its VAT is 13%, with a
        // quantity of -10. The pre-tax amount is 10 × -10 = -100 and the tax is -100 × 13% = -13,
        // which add up to the line's amt of -113.
        assertEquals(-100, footer.getDouble(1, "preTaxAmt"), 1e-9);
        assertEquals(-13, footer.getDouble(1, "taxAmt"), 1e-9);
        // There is only one line, so the header's totals must equal that line's figures.
        assertEquals(-100, main.getDouble(1, "preTaxAmt"), 1e-9);
        assertEquals(-13, main.getDouble(1, "taxAmt"), 1e-9);
    }
}
