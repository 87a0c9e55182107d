/*
 * Checks how arApTranVatChecker totals an AR transaction's VAT from its footer lines into its
 * header. The VAT settings are read from vatConfig.xml only when no earlier class in the JVM has
 * loaded them, and business entity 1 is cached as using VAT. The test builds an entity in memory,
 * with no database, and runs updateVatFields on it directly.
 */
package com.zaldator.erp.zacvat.ejb.checker;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.vat.share.VatStaticVar;
import com.zaldator.erp.vat.share.server.VatConfigProcessor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The VAT of an AR transaction as its save works it out: the charge and discount lines of its footer (artrant) give
 * their pre-tax amount and tax to the header (arApTranVatChecker).
 */
public class arApTranVatCheckerTest {

    /**
     * These are the caches that reading the VAT settings fills, and tearDown empties them only
     * when this class did the reading.
     */
    private static final String[] VAT_CACHES = {VatStaticVar.vatConfigFType, VatStaticVar.vatConfigVar,
            VatStaticVar.vatConfigDefFormula, VatStaticVar.vatConfigInfo};

    /** Whether this class read the VAT settings (once a JVM: a setting read again is refused as a duplicate). */
    private static boolean vatRead;

    @BeforeClass
    public static void loadVatConfigAsTheStartDoes() throws Exception {
        // The settings count as unread when the field-type cache is missing or empty, so a class
        // that ran earlier in the JVM is not made to read them a second time.
        vatRead = !CawCache.isCacheExist(VatStaticVar.vatConfigFType) || CawCache.getCache(VatStaticVar.vatConfigFType).getSize() == 0;
        if (vatRead) {
            CawGlobal.init();
            new VatConfigProcessor().process(null, ConfigUtil.readDocuments(VatConfigProcessor.class.getClassLoader(), "/META-INF/vatConfig.xml"));
        }
        // business entity 1 uses VAT
        SqlTable befile = table("befile", "useVat", Boolean.class);
        // The checker looks up the entity's settings under key 1, which matches the beId set on
        // the header row.
        befile.setValue(befile.addRow(), "useVat", true);
        CawCache.putObject("erp_beGlobalSetting", 1L, befile);
    }

    @AfterClass
    public static void forgetTheEntitysSettings() {
        CawCache.remove("erp_beGlobalSetting", 1L);
        if (vatRead) {
            for (String cache : VAT_CACHES) {
                CawCache.getCache(cache).removeAll();
            }
        }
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

    /**
     * Only the transaction-currency amounts are set, and the domestic ones are left for the
     * checker to fill.
     */
    private static void row(SqlTable table, String cd, double preTaxAmt, double taxAmt) {
        int row = table.addRow();
        table.setValue(row, "c_d", cd);
        table.setValue(row, "preTaxAmt", preTaxAmt);
        table.setValue(row, "taxAmt", taxAmt);
    }

    @Test
    public void aDiscountLineLowersTheHeadersPreTaxAmount() {
        SqlTable main = amounts("mainartran");
        for (String field : new String[] {"beId", "rate", "depoAmt"}) {
            main.addField(new SqlTableField(field, Double.class));
        }
        // addRow numbers rows from 1, so the header is row 1.
        main.addRow();
        main.setValue(1, "beId", 1.0);
        // With a rate of 2, every domestic amount is twice the transaction amount.
        main.setValue(1, "rate", 2.0);
        main.setValue(1, "depoAmt", 0.0);
        SqlTable artrant = amounts("artrant");
        // The charge adds 200 plus 18 tax and the discount takes away 20 plus 1.8 tax.
        row(artrant, "charge", 200, 18);
        row(artrant, "discount", 20, 1.8);
        SqlEntity entity = new SqlEntity();
        entity.setMainTableName("mainartran");
        entity.setMainData(main);
        Map<String, SqlTable> subs = new LinkedHashMap<>();
        subs.put("artrant", artrant);
        entity.setSubDatas(subs);
        SeSaveParam param = new SeSaveParam("arTran");
        param.setSqlEntity(entity);

        new arApTranVatChecker().updateVatFields(param);

        // The tax is 18 − 1.8 = 16.2, the pre-tax amount is 200 − 20 = 180, and its domestic value
        // is 180 × 2 = 360.
        assertEquals(16.2, main.getDouble(1, "taxAmt"), 1e-9);
        assertEquals(180, main.getDouble(1, "preTaxAmt"), 1e-9);
        assertEquals(360, main.getDouble(1, "preTaxDomAmt"), 1e-9);
    }
}
