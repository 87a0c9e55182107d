/*
 * Exercises the trading module's price, description and reference-code lookups against one
 * database that setUp builds and several tests extend. setUp puts user 1 into CawContext and
 * inserts product 5 with a piece price row 71 (ratio 1) and a dozen row 72 (ratio 12). It also
 * adds three confirmed deliveries of product 5 and customer 7's reference file. Rows added by a
 * test stay for the rest of the class, so tests use distinct ids and units to keep one test's rows
 * from answering another's query. JUnit fixes no method order, so each expectation must hold
 * whether or not the others ran first.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.ejb.util.bsflow.TrdgGenBsFlowRecoredUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The product price and description origin (ProPriceDesc over getprice_multi / getprodesc_multi), the
 * latest sales price of a customer (getsales_price_multi2) and its reference codes (CommonEJB over
 * getrefcode_sales, RefCodeEJB); a price list's expiry, its print's units and the phone's bar codes' units.
 */
public class PriceRefCodeTest {

    private static final String DB = "erp_test_price";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        // DN1 (9.5, code C7-A, 02-01) and DN2 (9.8, no code, 02-09) go to customer 7, and DN3
        // (9.9, 02-20) to customer 8, all on piece row 71. Both price rows have basicUc 5.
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

    /**
     * Builds one line of product 5 whose unitId 72 is the dozen price row. Each call returns a new
     * table, so callers can add rows or fields without affecting other tests.
     */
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
        // Priced for customer 7 on 03-01 with origin PRO. up is row 72's 110, and the expected uc
        // of 60 equals basicUc 5 times row 72's ratioN of 12.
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
        // befile makes currency 1 domestic for entity 1. drate and curt give currency 2 an opening
        // rate of 7.8 from 01-01. Product 6's price row 73 is in currency '2'.
        CawDs.runUpdate("insert into befile (beId, domCurId) values (1, 1); insert into drate (id, curId, domCurId, status) values (3, 2, 1, 'Y');"
                + " insert into curt (hId, openRate, startDate, endDate) values (3, 7.8, '2024-01-01', '9999-12-31');"
                + " insert into pro (id, code) values (6, 'P2'); insert into price (id, hId, unitId, ratioN, ratioD, up, upCurId, effDate, endDate)"
                + " values (73, 6, 1, 1, 1, 2, '2', '1900-01-01', '9999-12-31')");
        // Row 1 is the dozen line of product 5, whose price rows have no upCurId. Row 2 is product
        // 6 in price row 73.
        SqlTable lines = dozenLine();
        lines.addRow();
        lines.setValue(2, "proId", 6L);
        lines.setValue(2, "unitId", 73L);
        SqlTable price = new ProPriceDesc().getProPriceData("oldso", 1L, 1L, 7L, 0L, "2024-03-01", "PRO", false, lines,
                new String[] {"proId", "unitId"}, "");
        // Row 1's price has no currency and takes rate 1 for both up and uc. Row 2's price is in
        // currency 2 and takes the 7.8 rate valid on 03-01.
        assertEquals(1, price.getDouble(1, "upRate"), 1e-9);
        assertEquals(1, price.getDouble(1, "ucRate"), 1e-9);
        assertEquals(7.8, price.getDouble(2, "upRate"), 1e-9);
    }

    @Test
    public void theCustomersLatestDeliveryGivesItsPrice() {
        // Customer 7's piece deliveries are DN1 at 9.5 and DN2 at 9.8, and only the later DN2 is
        // expected. DN3 at 9.9 is later still but belongs to customer 8, so it must not be picked.
        SqlTable last = CawDs.getSqlResult("call getsales_price_multi2(1, 1, 0, 7, '(`proId`,`unitId`) values (5.0,71.0)', '2024-03-01', 'dn',"
                + " 0, 0, 'dirParentCo', -1)");
        assertEquals(1, last.size());
        assertEquals(9.8, last.getDouble(1, "up"), 1e-9);
        assertEquals("DN2", last.getString(1, "code"));
    }

    @Test
    public void theLatestLineInAnotherUnitGivesItsPriceInTheLinesUnit() {
        // DN2's line of P1 is in pieces at 9.8: a dozen is priced 117.6 unless the origin considers the unit
        String call = "call getsales_price_multi2(1, 1, 0, 7, '(`proId`,`unitId`) values (5.0,72.0)', '2024-03-01', 'dn', ";
        // With the flag before the last two arguments at 0, DN2's piece price is returned under
        // dozen unit 72 as 9.8 × 12 = 117.6.
        SqlTable last = CawDs.getSqlResult(call + "0, 0, '', -1)");
        assertEquals(72, last.getLong(1, "unitId"));
        assertEquals(117.6, last.getDouble(1, "up"), 1e-9);
        // With that flag at 1 no row comes back, since no delivery used unit 72.
        assertEquals(0, CawDs.getSqlResult(call + "1, 0, '', -1)").size());
    }

    @Test
    public void referenceCodesComeFromTheCustomersFileAndTheSourceLine() {
        // Customer 7, product 5, source 81 (DN1): the source line's C7-A is expected first, then
        // CUST-P1 from the customer's file.
        SqlTable codes = new CommonEJB().getRefCode("cus", "cusRefCode", 1L, 7L, 5L, 81L, "dn", "", "2024-03-01", 0L);
        assertEquals(2, codes.size());
        assertEquals("C7-A", codes.getString(1, "refCode"));
        assertEquals("CUST-P1", codes.getString(2, "refCode"));
        // the codes the customer's deliveries used (RefCodeData over cusref_multi)
        SqlTable used = CawDs.getSqlResult("call cusref_multi(1, 1, 7, '2024-03-01', 'dnt', 'maindn', '(`proId`) values (5.0)')");
        // DN2's line has an empty refCode and is not counted, which leaves DN1's C7-A as the only
        // row.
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
        // List UP1 gives piece row 71 two quantity breaks: from 1 at 10 and from 10 at 9.
        CawDs.runUpdate("insert into mainup (id, beId, code, status, tDate, curId, rate) values (9, 1, 'UP1', 'Y', '2024-01-01', 1, 1);"
                + " insert into upt (hId, itemNo, proId, unitId, qty, up, bDesc) values (9, 1, 5, 71, 1, 10, 'list'), (9, 2, 5, 71, 10, 9, 'list')");
        // Quantity 3 is below the 10 break and takes the price 10.
        assertEquals(10, CawDs.getSqlResult("call getuplist_multi(1, 1, 0, 7, '(`proId`,`unitId`,`qty`) values (5.0,71.0,3.0)',"
                + " '2024-03-01', -1)").getDouble(1, "up"), 1e-9);
        // Quantity 12 reaches the 10 break and takes 9.
        assertEquals(9, CawDs.getSqlResult("call getuplist_multi(1, 1, 0, 7, '(`proId`,`unitId`,`qty`) values (5.0,71.0,12.0)',"
                + " '2024-03-01', -1)").getDouble(1, "up"), 1e-9);
    }

    @Test
    public void aPriceListPricesUpToItsExpiryDate() throws Exception {
        // the customer's own list expires on 04-10 (the screen's dDate), the general one on 04-20
        CawDs.runUpdate("insert into mainup (id, beId, code, cusId, status, tDate, dDate, curId, rate) values"
                + " (10, 1, 'UP7', 7, 'Y', '2024-04-01', '2024-04-10', 1, 1), (11, 1, 'UPALL', 0, 'Y', '2024-04-01', '2024-04-20', 1, 1);"
                + " insert into upt (hId, itemNo, proId, unitId, qty, up) values (10, 1, 5, 74, 1, 7), (11, 1, 5, 74, 1, 8)");
        // Unit 74 is used only by these two lists, so UP1's rows cannot answer this query. %s is
        // the pricing date.
        String call = "call getuplist_multi(1, 1, 0, 7, '(`proId`,`unitId`,`qty`) values (5.0,74.0,1.0)', '%s', -1)";
        // On 04-10, UP7's dDate, customer 7's own list still applies at 7.
        assertEquals(7, CawDs.getSqlResult(String.format(call, "2024-04-10")).getDouble(1, "up"), 1e-9);
        // A day later UP7 has expired, and the general UPALL, valid to 04-20, gives 8.
        assertEquals(8, CawDs.getSqlResult(String.format(call, "2024-04-11")).getDouble(1, "up"), 1e-9);
        // After 04-20 both lists have expired and no row comes back.
        assertEquals(0, CawDs.getSqlResult(String.format(call, "2024-04-21")).size());
    }

    @Test
    public void aCustomersPriceListIsNotTakenForAVendorOfTheSameId() throws Exception {
        // customer 7's own list, and a later general list naming vendor 7: the customer's list prices its order
        CawDs.runUpdate("insert into mainup (id, beId, code, cusId, venId, status, tDate, curId, rate) values"
                + " (14, 1, 'UPC7', 7, 0, 'Y', '2024-05-01', 1, 1), (15, 1, 'UPV7', 0, 7, 'Y', '2024-05-02', 1, 1);"
                + " insert into upt (hId, itemNo, proId, unitId, qty, up) values (14, 1, 5, 75, 1, 3.05), (15, 1, 5, 75, 1, 1.85)");
        // Unit 75 belongs only to UPC7 (customer 7, 05-01) and UPV7 (vendor 7, no customer,
        // 05-02). Customer 7 is expected to get UPC7's 3.05, not the later list whose venId equals
        // its id.
        assertEquals(3.05, CawDs.getSqlResult("call getuplist_multi(1, 1, 0, 7, '(`proId`,`unitId`,`qty`) values (5.0,75.0,1.0)',"
                + " '2024-05-09', -1)").getDouble(1, "up"), 1e-9);
        // the sales price list service (Buy X Get Y) offers customer 9 the list without a customer, whatever its vendor
        assertEquals("UPV7", CawDs.getSqlResult("call getuplist_multi_buyxy(1, 1, 0, 9, '(`proId`,`unitId`) values (5.0,75.0)',"
                + " '2024-05-09', -1)").getString(1, "upnoCode"));
    }

    @Test
    public void aPriceListsPrintShowsTheUnitOfEachLinesPriceRow() throws Exception {
        // the line keeps its price row 72, a dozen (unit 2)
        CawDs.runUpdate("insert into unit (id, code) values (2, 'DZ'), (72, 'KG');"
                + " insert into mainup (id, beId, code) values (12, 1, 'UPPRT'); insert into upt (hId, itemNo, proId, unitId) values (12, 1, 5, 72)");
        // prtup returns several tables, and the second one holds the line's unitCode. DZ is
        // expected, reached through price row 72's unit 2, rather than KG, the unit whose id
        // equals the row id.
        assertEquals("DZ", CawDs.getSqlResults("call prtup('12')").get(1).getString(1, "unitCode"));
    }

    @Test
    public void thePhonesBarCodesShowTheirOwnUnit() throws Exception {
        // the bar code keeps its unit, 3 (not a price row)
        CawDs.runUpdate("insert into unit (id, code) values (3, 'BX');"
                + " insert into mainprobarcode (id, beId, proId) values (13, 1, 5); insert into probarcodet (hId, itemNo, barCode, barCodeUnitId)"
                + " values (13, 1, '5-1BX', 3)");
        // The bar code's unit code comes from its own barCodeUnitId 3. The product ids are passed
        // as a select statement.
        assertEquals("BX", CawDs.getSqlResult("call phone_pro_barcode(1, 'select 5 as id', 0)").getString(1, "unitCode"));
    }

    /** A line of product 5 in unit 71 and quantity 2 of a document of currency 1, with the packing fields lines keep. */
    private static SqlTable[] documentLine() {
        SqlTable main = new SqlTable();
        main.addField(new SqlTableField("curId", Long.class));
        main.addField(new SqlTableField("rate", Double.class));
        main.addRow();
        main.setValue(1, "curId", 1L);
        main.setValue(1, "rate", 1d);
        SqlTable footer = dozenLine();
        footer.addField(new SqlTableField("qty", Double.class));
        footer.addField(new SqlTableField("up", Double.class));
        footer.addField(new SqlTableField("packingUnitId", Long.class));
        footer.addField(new SqlTableField("perCtn", Double.class));
        // The footer starts from dozenLine and is switched to piece row 71 with quantity 2. up,
        // packingUnitId and perCtn are left empty for the tested code to fill.
        footer.setValue(1, "unitId", 71L);
        footer.setValue(1, "qty", 2d);
        // Index 0 is the document header and index 1 its lines. Each call builds new tables, so
        // values written in one loop pass never reach the next.
        return new SqlTable[] {main, footer};
    }

    @Test
    public void eachOriginsRowsAnswerTheLineTheyArePricedOrDescribedFor() throws Exception {
        // PO1 for vendor 9 prices row 71 at 8.5 with 6 per carton. Quotation QU1 for customer 7
        // prices it at 9.7. Vendor 9's reference file gives the code V9-P1 with its own text and
        // 12 per carton.
        CawDs.runUpdate("insert into mainpo (id, beId, code, venId, curId, rate, status, tDate) values (91, 1, 'PO1', 9, 1, 1, 'Y', '2024-02-05');"
                + " insert into pot (hId, itemNo, proId, unitId, qty, up, perCtn) values (91, 1, 5, 71, 4, 8.5, 6);"
                + " insert into mainqu (id, beId, code, cusId, curId, rate, status, tDate) values (92, 1, 'QU1', 7, 1, 1, 'Y', '2024-02-25');"
                + " insert into qut (hId, itemNo, proId, unitId, qty, up) values (92, 1, 5, 71, 1, 9.7);"
                + " insert into mainvenref (id, beId, code, venId, status, tDate) values (93, 1, 'VR1', 9, 'Y', '2024-01-01');"
                + " insert into venreft (hId, itemNo, proId, unitId, refCode, bDesc, perCtn) values (93, 1, 5, 71, 'V9-P1', 'vendor text', 12)");
        // The tail shared by every call: one line of product 5, unit 71, quantity 2, priced on
        // 03-01.
        String line = "'(`proId`,`unitId`,`qty`) values (5.0,71.0,2.0)', '2024-03-01'";
        // the latest purchase (POLAST) and sales quotation (SOLAST), the standard cost, the product's and the vendor's
        // descriptions: each row is sought by the line's product, unit and quantity and gives the line its packing
        String[] calls = {"getpurchase_price_multi2(1, 1, 0, 9, " + line + ", 'po', 0, 0, '', -1)",
                "getsales_price_multi2(1, 1, 0, 7, " + line + ", 'oldqu', 0, 0, '', -1)", "getstdc_multi(1, 1, 0, 9, " + line + ")",
                "getprodesc_multi(1, 1, 0, 9, " + line + ")", "getrefdesc_multi2(1, 1, 0, 9, " + line + ", 'venref')"};
        // The first three values are expected up prices, the standard cost's 5 being basicUc. The
        // last two are expected bDesc texts.
        Object[] expected = {8.5, 9.7, 5.0, "Product one", "vendor text"};
        // Only the purchase order line and the vendor reference row carry perCtn. The other
        // origins leave the line's perCtn at 0.
        double[] perCtn = {6, 0, 0, 0, 12};
        for (int i = 0; i < calls.length; i++) {
            // A fresh header and line for each pass, because assignPropack writes into the line.
            SqlTable[] doc = documentLine();
            SqlTable found = TrdgGenBsFlowRecoredUtil.genTargetTable(doc[1], 1, CawDs.getSqlResult("call " + calls[i]));
            assertEquals(calls[i], 1, found.size());
            ProPackUtil.assignPropack(doc[0], doc[1], 1, found, 1);
            // The index decides the field read: the three price origins by up, the two description
            // origins by bDesc.
            assertEquals(calls[i], expected[i], i < 3 ? (Object) found.getDouble(1, "up") : found.getString(1, "bDesc"));
            assertEquals(calls[i], perCtn[i], doc[1].getDouble(1, "perCtn"), 1e-9);
        }
    }

    @Test
    public void aLineNoOriginPricesTakesTheModulesDefaultPrice() throws Exception {
        // The po module's default origin is POLAST, with a fallback price of 3.5.
        CawDs.runUpdate("insert into moduleorigin (hId, beId, module, defaultPrice, defaultUp) values (1, 1, 'po', 'POLAST', 3.5)");
        SqlTable[] doc = documentLine();
        // Vendor 8 has no purchase order, so this call returns no row for the line.
        SqlTable none = CawDs.getSqlResult("call getpurchase_price_multi2(1, 1, 0, 8, '(`proId`,`unitId`,`qty`) values (5.0,71.0,2.0)',"
                + " '2024-03-01', 'po', 0, 0, '', -1)");
        // Given the empty result, efe_mainfooter_up is expected to fill the line's up from
        // moduleorigin's defaultUp.
        TrdgGenBsFlowRecoredUtil.efe_mainfooter_up(1L, "po", doc[0], doc[1], 1, none, true,
                CawDs.getSqlResult("select * from moduleorigin where module = 'po'"), 1);
        assertEquals(3.5, doc[1].getDouble(1, "up"), 1e-9);
    }
}
