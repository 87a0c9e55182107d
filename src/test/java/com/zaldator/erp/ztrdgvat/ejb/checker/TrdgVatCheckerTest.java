/*
 * Checks how TrdgVatChecker totals a sales invoice's line and discount VAT into its header and
 * domestic amounts. setUp registers VatConfigProcessor and runs the processors, then caches
 * business entity 1 as using VAT. The test builds the invoice entity in memory and calls
 * updateVatFields directly, with no database.
 */
package com.zaldator.erp.ztrdgvat.ejb.checker;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.vat.share.server.VatConfigProcessor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The VAT of a sales invoice as its save works it out: the line and discount tables that vatConfig.xml joins to its
 * templates give their tax to the header (TrdgVatChecker).
 */
public class TrdgVatCheckerTest {

    @BeforeClass
    public static void loadVatConfigAsTheStartDoes() {
        // The VAT settings are read through the processor run, the same path used at start.
        ConfigUtil.addProcessorClasses(Collections.singletonList(VatConfigProcessor.class));
        ConfigUtil.runProcessors(null);
        // business entity 1 uses VAT
        SqlTable befile = table("befile", "useVat", Boolean.class);
        befile.setValue(befile.addRow(), "useVat", true);
        CawCache.putObject("erp_beGlobalSetting", 1L, befile);
    }

    @AfterClass
    public static void forgetTheEntitysSettings() {
        CawCache.remove("erp_beGlobalSetting", 1L);
    }

    private static SqlTable table(String name, String field, Class<?> type) {
        SqlTable table = new SqlTable();
        table.setName(name);
        table.addField(new SqlTableField(field, type));
        return table;
    }

    /**
     * Gives a table a string c_d column plus the four amount columns that the checker reads or
     * writes.
     */
    private static SqlTable amounts(String name) {
        SqlTable table = table(name, "c_d", String.class);
        for (String field : new String[] {"preTaxAmt", "taxAmt", "preTaxDomAmt", "taxDomAmt"}) {
            table.addField(new SqlTableField(field, Double.class));
        }
        return table;
    }

    private static int row(SqlTable table, String cd, double preTaxAmt, double taxAmt) {
        int row = table.addRow();
        table.setValue(row, "c_d", cd);
        table.setValue(row, "preTaxAmt", preTaxAmt);
        table.setValue(row, "taxAmt", taxAmt);
        return row;
    }

    @Test
    public void linesAndDiscountsOfASalesInvoiceGiveTheirTaxToItsHeader() {
        SqlTable main = amounts("maintar");
        // The header also needs the rate and the three pre-tax total columns that the checker
        // fills.
        for (String field : new String[] {"beId", "rate", "preTaxTtlAmt", "preTaxTtlDisc", "preTaxTtlCharge"}) {
            main.addField(new SqlTableField(field, Double.class));
        }
        main.addRow();
        main.setValue(1, "beId", 1.0);
        // A rate of 2 doubles each domestic amount.
        main.setValue(1, "rate", 2.0);
        SqlTable art = amounts("art");
        // a line keeps the c_d the schema gives it (empty): it is no discount
        row(art, "", 200, 18);
        SqlTable sidisc = amounts("sidisc");
        // The discount takes away 20 pre-tax and 1.8 tax.
        row(sidisc, "discount", 20, 1.8);
        SqlEntity entity = new SqlEntity();
        entity.setMainTableName("maintar");
        entity.setMainData(main);
        Map<String, SqlTable> subs = new LinkedHashMap<>();
        subs.put("art", art);
        subs.put("sidisc", sidisc);
        entity.setSubDatas(subs);
        // "siso" is the module whose vatConfig.xml templates join art and sidisc to maintar.
        SeSaveParam param = new SeSaveParam("siso");
        param.setSqlEntity(entity);

        new TrdgVatChecker().updateVatFields(param);

        // The line's domestic amounts are 18 × 2 = 36 and 200 × 2 = 400.
        assertEquals(36, art.getDouble(1, "taxDomAmt"), 1e-9);
        assertEquals(400, art.getDouble(1, "preTaxDomAmt"), 1e-9);
        // The header tax is 18 − 1.8 = 16.2, or 32.4 in domestic terms. The line total 200 and the
        // discount 20 give a pre-tax amount of 180.
        assertEquals(16.2, main.getDouble(1, "taxAmt"), 1e-9);
        assertEquals(32.4, main.getDouble(1, "taxDomAmt"), 1e-9);
        assertEquals(200, main.getDouble(1, "preTaxTtlAmt"), 1e-9);
        assertEquals(20, main.getDouble(1, "preTaxTtlDisc"), 1e-9);
        assertEquals(180, main.getDouble(1, "preTaxAmt"), 1e-9);
    }
}
