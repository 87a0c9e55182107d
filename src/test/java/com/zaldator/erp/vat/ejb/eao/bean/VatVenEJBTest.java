package com.zaldator.erp.vat.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;

import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tax a VAT document defaults to: the business entity's dated default, a vendor's own setting. */
public class VatVenEJBTest {

    private final VatVenEJB vatEJB = new VatVenEJB();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_fwejb");
        // business entities 1 and 2, their settings (befile) 11 and 12
        CawDs.runUpdate("insert into befile (id, beId, useVat) values (11, 1, 1), (12, 2, 0);"
                + " insert into betaxsetting (hId, effDate, expDate, supTaxCodeId, supTaxRate, purTaxCodeId, purTaxRate) values"
                + " (11, '2023-01-01', '2023-12-31 23:59:59', 5, 5, 6, 6), (11, '2024-01-01', null, 7, 8, 8, 9);"
                + " insert into ventaxsetting (hId, vatBeId, effDate, taxCodeId, taxRate, footerKey) values (10, 1, '2024-01-01', 9, 3, '1');"
                // vendor 10's condition on its setting: product P2 at 12%; product 21 of series 31 (taxNeed), 22 of none
                + " insert into ventaxcond (hId, footerKey, condFormula, taxCodeId, taxRate) values"
                + " (10, '1', '{\"criterias\":[{\"field\":\"pro.code\",\"operator\":\"EQUAL\",\"value\":\"P2\"}],\"mode\":\"and\"}', 0, 12);"
                + " insert into pro (id, code, seriesId) values (21, 'P1', 31), (22, 'P2', 0);"
                + " insert into series (id, code, taxNeed) values (31, 'S1', 1);"
                + " insert into seriestaxsetting (hId, vatBeId, effDate, taxCodeId, taxRate) values (31, 0, '2024-01-01', 0, 7)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_fwejb");
    }

    private static Date date(String text) {
        return DateLib.parseDate(text);
    }

    @Test
    public void businessEntityDefaultIsTheOneInEffectOnTheDate() {
        assertEquals("1", vatEJB.getUseVatBe());
        SqlTable old = vatEJB.getDefaultBeTaxSetting(1L, "supply", date("2023-06-01"));
        assertEquals(5, old.getLong(1, "taxCodeId"));
        assertEquals(5, old.getDouble(1, "taxRate"), 0);
        SqlTable now = vatEJB.getDefaultBeTaxSetting(1L, "purchase", date("2024-06-01"));
        assertEquals(8, now.getLong(1, "taxCodeId"));
        assertEquals(9, now.getDouble(1, "taxRate"), 0);
        assertEquals(2, vatEJB.getDefaultBeTaxSetting(1L, "supply").size());
        // the rows a new vendor copies are its own (vatBeId 0), which its tax grid shows
        assertEquals(0, vatEJB.getDefaultBeTaxSetting(1L, "purchase").getLong(1, "vatBeId"));
        // none set: one row of zeros, as the documents read row 1
        SqlTable none = vatEJB.getProVatDetails(2L, 100L, date("2024-06-01"));
        assertEquals(1, none.size());
        assertEquals(0, none.getDouble(1, "taxRate"), 0);
    }

    @Test
    public void vendorsOwnSettingBeforeTheBusinessEntityDefault() {
        SqlTable own = vatEJB.getVenVatDetails(1L, 10L, 0L, date("2024-06-01"));
        assertEquals(9, own.getLong(1, "taxCodeId"));
        assertEquals(3, own.getDouble(1, "taxRate"), 0);
        SqlTable other = vatEJB.getVenVatDetails(1L, 11L, 0L, date("2024-06-01"));
        assertEquals(8, other.getLong(1, "taxCodeId"));
        // before the vendor's setting took effect
        assertEquals(6, vatEJB.getVenVatDetails(1L, 10L, 0L, date("2023-06-01")).getLong(1, "taxCodeId"));
    }

    @Test
    public void vendorsConditionThatTheProductMeetsAndTheProductsSeriesGiveTheirTax() {
        assertEquals(12, vatEJB.getVenVatDetails(1L, 10L, 22L, date("2024-06-01")).getDouble(1, "taxRate"), 0);
        assertEquals(3, vatEJB.getVenVatDetails(1L, 10L, 21L, date("2024-06-01")).getDouble(1, "taxRate"), 0);
        assertEquals(7, vatEJB.getProVatDetails(1L, 21L, date("2024-06-01")).getDouble(1, "taxRate"), 0);
        // a product of no series: the business entity's supply default
        assertEquals(8, vatEJB.getProVatDetails(1L, 22L, date("2024-06-01")).getDouble(1, "taxRate"), 0);
    }
}
