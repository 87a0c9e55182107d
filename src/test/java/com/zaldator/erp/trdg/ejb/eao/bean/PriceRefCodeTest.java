package com.zaldator.erp.trdg.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The product price and description origin (ProPriceDesc over getprice_multi / getprodesc_multi), the
 * latest sales price of a customer (getsales_price_multi2) and its reference codes (CommonEJB over
 * getrefcode_sales, RefCodeEJB).
 */
public class PriceRefCodeTest {

    private static final String DB = "erp_test_price";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        CawDs.runUpdate("insert into pro (id, code, `desc`, dDesc) values (5, 'P1', 'Product one', 'long text');"
                + " insert into price (id, hId, unitId, ratioN, ratioD, up, basicUc, effDate, endDate) values"
                + " (71, 5, 1, 1, 1, 10, 5, '1900-01-01', '9999-12-31'), (72, 5, 2, 12, 1, 110, 5, '1900-01-01', '9999-12-31');"
                + " insert into maindn (id, beId, code, cusId, curId, rate, status, tDate) values (81, 1, 'DN1', 7, 1, 1, 'Y', '2024-02-01'),"
                + " (82, 1, 'DN2', 7, 1, 1, 'Y', '2024-02-09'), (83, 1, 'DN3', 8, 1, 1, 'Y', '2024-02-20');"
                + " insert into dnt (hId, itemNo, proId, unitId, qty, up, refCode) values (81, 1, 5, 71, 2, 9.5, 'C7-A'), (82, 1, 5, 71, 1, 9.8, ''),"
                + " (83, 1, 5, 71, 1, 9.9, '');"
                + " insert into maincusref (id, beId, code, cusId, status, tDate) values (1, 1, 'CR1', 7, 'Y', '2024-01-01');"
                + " insert into cusreft (hId, itemNo, proId, unitId, refCode) values (1, 1, 5, 71, 'CUST-P1')");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        CawContext.clearUser();
        TestDatabase.drop(DB);
    }

    private static SqlTable dozenLine() {
        SqlTable lines = new SqlTable();
        lines.addField(new SqlTableField("proId", Long.class));
        lines.addField(new SqlTableField("unitId", Long.class));
        lines.addRow();
        lines.setValue(1, "proId", 5L);
        lines.setValue(1, "unitId", 72L);
        return lines;
    }

    @Test
    public void productPricesAndDescriptionsFollowTheLinesPriceRow() {
        String[] fields = {"proId", "unitId"};
        SqlTable price = new ProPriceDesc().getProPriceData("dn", 1L, 1L, 7L, 0L, "2024-03-01", "PRO", false, dozenLine(), fields, "");
        assertEquals(1, price.size());
        assertEquals(72, price.getLong(1, "unitId"));
        assertEquals(110, price.getDouble(1, "up"), 1e-9);
        assertEquals(60, price.getDouble(1, "uc"), 1e-9);
        SqlTable desc = new ProPriceDesc().getProDescData("dn", 1L, 1L, 7L, 0L, "2024-03-01", "PRO", false, dozenLine(), fields, "");
        assertEquals("Product one", desc.getString(1, "bDesc"));
        assertEquals("long text", desc.getString(1, "dDesc"));
    }

    @Test
    public void aPriceWithoutCurrencyIsDomesticAndAForeignOneTakesItsRate() throws Exception {
        CawDs.runUpdate("insert into befile (beId, domCurId) values (1, 1); insert into drate (id, curId, domCurId, status) values (3, 2, 1, 'Y');"
                + " insert into curt (hId, openRate, startDate, endDate) values (3, 7.8, '2024-01-01', '9999-12-31');"
                + " insert into pro (id, code) values (6, 'P2'); insert into price (id, hId, unitId, ratioN, ratioD, up, upCurId, effDate, endDate)"
                + " values (73, 6, 1, 1, 1, 2, '2', '1900-01-01', '9999-12-31')");
        SqlTable lines = dozenLine();
        lines.addRow();
        lines.setValue(2, "proId", 6L);
        lines.setValue(2, "unitId", 73L);
        SqlTable price = new ProPriceDesc().getProPriceData("oldso", 1L, 1L, 7L, 0L, "2024-03-01", "PRO", false, lines,
                new String[] {"proId", "unitId"}, "");
        assertEquals(1, price.getDouble(1, "upRate"), 1e-9);
        assertEquals(1, price.getDouble(1, "ucRate"), 1e-9);
        assertEquals(7.8, price.getDouble(2, "upRate"), 1e-9);
    }

    @Test
    public void theCustomersLatestDeliveryGivesItsPrice() {
        SqlTable last = CawDs.getSqlResult("call getsales_price_multi2(1, 1, 0, 7, '(`proId`,`unitId`) values (5.0,71.0)', '2024-03-01', 'dn',"
                + " 0, 0, 'dirParentCo', -1)");
        assertEquals(1, last.size());
        assertEquals(9.8, last.getDouble(1, "up"), 1e-9);
        assertEquals("DN2", last.getString(1, "code"));
    }

    @Test
    public void referenceCodesComeFromTheCustomersFileAndTheSourceLine() {
        SqlTable codes = new CommonEJB().getRefCode("cus", "cusRefCode", 1L, 7L, 5L, 81L, "dn", "", "2024-03-01", 0L);
        assertEquals(2, codes.size());
        assertEquals("C7-A", codes.getString(1, "refCode"));
        assertEquals("CUST-P1", codes.getString(2, "refCode"));
        // the codes the customer's deliveries used (RefCodeData over cusref_multi)
        SqlTable used = CawDs.getSqlResult("call cusref_multi(1, 1, 7, '2024-03-01', 'dnt', 'maindn', '(`proId`) values (5.0)')");
        assertEquals(1, used.size());
        assertEquals("C7-A", used.getString(1, "refProCode"));
    }

    @Test
    public void aBusinessEntityWithoutTradingSettingsTakesTheCustomersFileCodes() {
        // no trading file: no module's last transactions count (RefCodeEJB.getLastRefCode), the customer's file does
        SqlTable codes = new RefCodeEJB().getLastRefCode(true, 1L, 7L, "2024-03-01", "", dozenLine(), null);
        assertEquals("CUST-P1", codes.getString(1, "refCode"));
    }

    @Test
    public void aPriceListGivesTheBreakForTheLinesQuantity() throws Exception {
        CawDs.runUpdate("insert into mainup (id, beId, code, status, tDate, curId, rate) values (9, 1, 'UP1', 'Y', '2024-01-01', 1, 1);"
                + " insert into upt (hId, itemNo, proId, unitId, qty, up, bDesc) values (9, 1, 5, 71, 1, 10, 'list'), (9, 2, 5, 71, 10, 9, 'list')");
        assertEquals(10, CawDs.getSqlResult("call getuplist_multi(1, 1, 0, 7, '(`proId`,`unitId`,`qty`) values (5.0,71.0,3.0)',"
                + " '2024-03-01', -1)").getDouble(1, "up"), 1e-9);
        assertEquals(9, CawDs.getSqlResult("call getuplist_multi(1, 1, 0, 7, '(`proId`,`unitId`,`qty`) values (5.0,71.0,12.0)',"
                + " '2024-03-01', -1)").getDouble(1, "up"), 1e-9);
    }
}
