/*
 * Sets one business entity's rule settings by hand and calls BsRuleEJB.chkBsRules on entities
 * built in memory, expecting either a refusing CheckMsg with a given text or null for a pass.
 * setUp seeds the source documents and loads the rule definitions through BsRuleProcessor into the
 * erp_bsRule cache. It then writes one required, prohibiting bsrulet row per module and rule into
 * erp_bsRuleSetting under entity 1, taking each formula from the definition. Tests that need extra
 * rules append rows to that shared cached table and delete them at the end. Rule keys have the
 * form module_rule_confNo.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.TestResponses;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.meta.bsrule.BsRule;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.server.BsRuleProcessor;
import com.zaldator.erp.trdg.ejb.eao.bean.TrdgSpecBsRuleItem;
import com.zaldator.erp.trdgac.ejb.checker.bsrule.TrdgacOverDepositChecker;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of bsrule.xml as coreBsRule sets them (a prohibiting setting of the business entity)
 * and BsRuleEJB checks them on a save: trading's over shipment on a delivery note and over return on
 * a sales return from an invoice, consignment's over return on a consignment return, accounting's
 * credit limit on an AR invoice, requisitions'
 * over ordering on a purchase order, a payment's deposit over its order's (its deposit lines of one order
 * make one checked row), a delivery schedule's
 * vehicle weight, the under price rule on pre-tax prices.
 */
public class BsRuleEJBTest {

    private static final String DB = "erp_test_bsrule";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestResponses.install();
        // a sales order line of 2, a consignment delivery line of 1, a customer with a limit of 100,
        // a purchase requisition line of 2, a vehicle of 3300 kg, a product sold at 52 at least
        CawDs.runUpdate("insert into price (id, hId, unitId, ratioN, ratioD) values (71, 5, 1, 1, 1);"
                + " insert into mainso (id, beId, code, status) values (1, 1, 'SO1', 'Y');"
                + " insert into sot (hId, itemNo, proId, unitId, qty, lot) values (1, 1, 5, 71, 2, 'L1');"
                + " insert into consignmaincdn (id, beId, code, status) values (1, 1, 'CDN1', 'Y');"
                + " insert into consigncdnt (hId, proId, unitId, qty, lot) values (1, 5, 71, 1, 'L1');"
                + " insert into cusacc (hId, itemNo, curId, ePostCl) values (9, 1, 1, 100);"
                + " insert into prqmainpr (id, beId, code, status) values (1, 1, 'PR1', 'Y');"
                + " insert into prqprt (hId, proId, unitId, qty, lot) values (1, 5, 1, 2, 'L1');"
                + " insert into vehicle (id, code, weightUnit, measUnit, maxWeight, maxVol) values (3, 'V3', 'kg', 'cbm', 3300, 12);"
                + " insert into pro (id, code) values (5, 'P5'); insert into proco (hId, minUp) values (5, 52);"
                // a purchase order asking a deposit of 20, of which payment 50 paid 12
                + " insert into mainpo (id, beId, code, status, deposit) values (1, 1, 'PO1', 'Y', 20);"
                + " insert into mainpayreg (id, beId, code, status) values (50, 1, 'PY50', 'Y');"
                + " insert into payregt (hId, beId, settleType, sTranType, sTranId, amt) values (50, 1, 'deposit', 'po', 1, 12)");
        // Registering and running BsRuleProcessor comes before the loop below, which reads each
        // module's BsRule from erp_bsRule.
        ConfigUtil.addProcessorClasses(Arrays.asList(BsRuleProcessor.class));
        ConfigUtil.runProcessors(null);
        // Created only when absent, since the cache may outlive one test class in the same run.
        if (!CawCache.isCacheExist("erp_bsRuleSetting")) {
            CawCache.addSelfPopulatingCache("erp_bsRuleSetting", 1000, 0, false, new CawCacheEntryFactory());
        }
        // The where 1 = 0 query returns the table's columns with no rows, giving an empty bsrulet
        // to fill.
        SqlTable bsrulet = CawDs.getSqlResult("select * from bsrulet where 1 = 0");
        // Each pair is a module and a rule name. po appears twice, for overPrq and overPrice,
        // giving it two rows.
        for (String[] rule : new String[][] {{"dn", "overShip"}, {"an", "overShip"}, {"consignCsr", "overReturn"}, {"arTran", "overCredit"}, {"po", "overPrq"},
                {"vds", "overMaxWeight"}, {"siso", "underPrice"}, {"payReg", "overDeposit"}, {"sret", "overReturn(Si)"},
                {"po", "overPrice"}}) {
            // getChkList is keyed by rule name; a name absent from the module's list leaves item
            // null and stops setUp at getFormula.
            BsRuleItem item = ((BsRule) CawCache.getObject("erp_bsRule", rule[0])).getChkList().get(rule[1]);
            int rec = bsrulet.addRow();
            bsrulet.setValue(rec, "beId", 1L);
            bsrulet.setValue(rec, "module", rule[0]);
            bsrulet.setValue(rec, "bsRule", rule[1]);
            // confNo 0 is the last part of every key the tests pass, such as dn_overShip_0.
            // probitted true is the prohibiting setting that the refusals rely on.
            bsrulet.setValue(rec, "confNo", 0);
            bsrulet.setValue(rec, "required", true);
            bsrulet.setValue(rec, "probitted", true);
            bsrulet.setValue(rec, "formula", item.getFormula());
            bsrulet.setValue(rec, "roleList", "");
            bsrulet.setValue(rec, "userList", "");
            bsrulet.setValue(rec, "footerKey", "");
        }
        // The value cached for entity 1 is a two-element list: the rule rows first, then an empty
        // bsrulecond table, so no rule has conditions.
        CawCache.putObject("erp_bsRuleSetting", 1L, Arrays.asList(bsrulet, CawDs.getSqlResult("select * from bsrulecond where 1 = 0")));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    /**
     * The entity is created through the CURD action so it has the module's tables, and it gets
     * beId 1 so the rules cached under entity 1 apply.
     */
    private static SqlEntity entity(String module) throws Exception {
        SqlEntity entity = new CawEntityCurdAction().createEntity(new SeCreateParam(module)).getEntity();
        entity.getMainData().setValue(1, "beId", 1L);
        return entity;
    }

    /** A line of qty taken from the source line (sourceType, sourceId 1, lot L1) of product 5. */
    private static SqlEntity withLine(String module, String table, String qtyField, String unitField, String sourceType,
            double qty) throws Exception {
        // Field names differ per module, so the quantity and unit fields are passed in. Unit 71 is
        // price row 71 of product 5 with a 1:1 ratio, so quantities compare unconverted.
        SqlEntity entity = entity(module);
        SqlTable footer = entity.getData(table);
        int rec = footer.addRow();
        footer.setValue(rec, "itemNo", "1");
        footer.setValue(rec, "proId", 5L);
        footer.setValue(rec, unitField, 71L);
        footer.setValue(rec, qtyField, qty);
        footer.setValue(rec, "sourceType", sourceType);
        footer.setValue(rec, "sourceId", 1L);
        footer.setValue(rec, "sourceLot", "L1");
        footer.setValue(rec, "lot", "L1");
        return entity;
    }

    /**
     * A refusal must be a non-null message that does not pass and carries exactly the given text.
     */
    private static void assertRefused(String mess, CheckMsg msg) {
        assertNotNull(msg);
        assertFalse(msg.isPass());
        assertEquals(mess, msg.getInfo());
    }

    @Test
    public void aDeliveryNoteMayShipWhatItsOrderLineHolds() throws Exception {
        BsRuleEJB ejb = new BsRuleEJB();
        List<BsRuleItem> rules = ejb.getBsRules(1L, "dn");
        // getBsRules lists the rules set for entity 1 and module dn under keys of the form
        // module_rule_confNo.
        assertTrue(rules.stream().anyMatch(r -> "dn_overShip_0".equals(r.getKey())));
        // The order line holds 2: shipping 5 is refused, and 2, exactly the line, passes.
        assertRefused("Delivered more than the sales order quantity",
                ejb.chkBsRules("dn", "dn_overShip_0", withLine("dn", "dnt", "qty1", "unit1Id", "oldso", 5)));
        assertNull(ejb.chkBsRules("dn", "dn_overShip_0", withLine("dn", "dnt", "qty1", "unit1Id", "oldso", 2)));
    }

    @Test
    public void aDeliveryNotesLinesFromItsOrderAndANoticeOfItTogetherShipNoMoreThanTheOrderLine() throws Exception {
        // sales order 2's line of 4, notice out 2 took 2 of it, delivery note 2 delivered 1 of the notice
        CawDs.runUpdate("insert into mainso (id, beId, code, status) values (2, 1, 'SO2', 'Y');"
                + " insert into sot (hId, itemNo, proId, unitId, qty, lot) values (2, 1, 5, 71, 4, 'L1');"
                + " insert into mainaso (id, beId, code, status) values (2, 1, 'ASO2', 'Y');"
                + " insert into asot (hId, itemNo, proId, unitId, qty, lot, sourceType, sourceId, sourceLot) values (2, 1, 5, 71, 2, 'N1', 'oldso', 2, 'L1');"
                + " insert into maindn (id, beId, code, status) values (2, 1, 'DN2', 'Y');"
                + " insert into dnt (hId, itemNo, proId, unitId, qty, lot, sourceType, sourceId, sourceLot, soId, soLot) values (2, 1, 5, 71, 1, 'D1', 'aso', 2, 'N1', 2, 'L1')");
        // the notice rule set too, as dn's overShip
        SqlTable bsrulet = ((List<SqlTable>) CawCache.getObject("erp_bsRuleSetting", 1L)).get(0);
        // The new row copies row 1 (the dn overShip row) and changes only its rule and formula, so
        // it takes that row's entity, confNo and flags.
        int rule = bsrulet.addRow();
        SqlTableLib.copyRow(1, bsrulet, rule, bsrulet);
        bsrulet.setValue(rule, "bsRule", "overShipNote");
        bsrulet.setValue(rule, "formula", ((BsRule) CawCache.getObject("erp_bsRule", "dn")).getChkList().get("overShipNote").getFormula());
        BsRuleEJB ejb = new BsRuleEJB();
        // This line takes 2 from notice 2, whose line holds 2 with 1 already shipped by delivery
        // note 2, so it is refused.
        SqlEntity notice = withLine("dn", "dnt", "qty1", "unit1Id", "aso", 2);
        notice.getData("dnt").setValue(1, "sourceId", 2L);
        notice.getData("dnt").setValue(1, "sourceLot", "N1");
        assertRefused("Delivered more than the advance shipping notice quantity", ejb.chkBsRules("dn", "dn_overShipNote_0", notice));
        // a line straight from the order has no notice to keep to
        SqlEntity straight = withLine("dn", "dnt", "qty1", "unit1Id", "oldso", 3);
        // Straight from order 2, whose line of 4 already has 1 delivered: 3 passes both rules, and
        // 4 is refused by overShip.
        straight.getData("dnt").setValue(1, "sourceId", 2L);
        assertNull(ejb.chkBsRules("dn", "dn_overShipNote_0", straight));
        assertNull(ejb.chkBsRules("dn", "dn_overShip_0", straight));
        straight.getData("dnt").setValue(1, "qty1", 4.0);
        assertRefused("Delivered more than the sales order quantity", ejb.chkBsRules("dn", "dn_overShip_0", straight));
        // the notice's last 1 after 3 straight from the order passes the order line
        CawDs.runUpdate("insert into maindn (id, beId, code, status) values (3, 1, 'DN3', 'N');"
                + " insert into dnt (hId, itemNo, proId, unitId, qty, lot, sourceType, sourceId, sourceLot) values (3, 1, 5, 71, 3, 'D1', 'oldso', 2, 'L1')");
        notice.getData("dnt").setValue(1, "qty1", 1.0);
        notice.getData("dnt").setValue(1, "soId", 2L);
        notice.getData("dnt").setValue(1, "soLot", "L1");
        assertNull(ejb.chkBsRules("dn", "dn_overShipNote_0", notice));
        assertRefused("Delivered more than the sales order quantity", ejb.chkBsRules("dn", "dn_overShip_0", notice));
        // Removing the added row leaves the shared setting as setUp built it for the other tests.
        bsrulet.deleteRow(rule);
    }

    @Test
    public void aNoticeCountsItsOwnQuantityAgainstItsOrderLineNotWhatWentThroughIt() throws Exception {
        // sales order 6's line of 10, notice out 6 took 6, 4 went out through it (DN 6), 4 straight (DN 7);
        // purchase order 6's line of 60, notice in 6 took 40, 20 came in through it (GRN 6), 20 straight (GRN 7)
        CawDs.runUpdate("insert into mainso (id, beId, code, status) values (6, 1, 'SO6', 'Y');"
                + " insert into sot (hId, itemNo, proId, unitId, qty, lot) values (6, 1, 5, 71, 10, 'L1');"
                + " insert into mainaso (id, beId, code, status) values (6, 1, 'ASO6', 'Y');"
                + " insert into asot (hId, itemNo, proId, unitId, qty, lot, sourceType, sourceId, sourceLot) values (6, 1, 5, 71, 6, 'N1', 'oldso', 6, 'L1');"
                + " insert into maindn (id, beId, code, status) values (6, 1, 'DN6', 'Y'), (7, 1, 'DN7', 'Y');"
                + " insert into dnt (hId, itemNo, proId, unitId, qty, lot, sourceType, sourceId, sourceLot, soId, soLot) values"
                + " (6, 1, 5, 71, 4, 'D1', 'aso', 6, 'N1', 6, 'L1'), (7, 1, 5, 71, 4, 'D1', 'oldso', 6, 'L1', 0, '');"
                + " insert into mainpo (id, beId, code, status) values (6, 1, 'PO6', 'Y');"
                + " insert into pot (hId, itemNo, proId, unitId, qty, lot) values (6, 1, 5, 71, 60, 'L1');"
                + " insert into mainasi (id, beId, code, status) values (6, 1, 'ASI6', 'Y');"
                + " insert into asit (hId, itemNo, proId, unitId, qty, lot, sourceType, sourceId, sourceLot) values (6, 1, 5, 71, 40, 'N1', 'po', 6, 'L1');"
                + " insert into mainan (id, beId, code, status) values (6, 1, 'GRN6', 'Y'), (7, 1, 'GRN7', 'Y');"
                + " insert into ant (hId, itemNo, proId, unitId, qty, lot, sourceType, sourceId, sourceLot, poId, poLot) values"
                + " (6, 1, 5, 71, 20, 'G1', 'asi', 6, 'N1', 6, 'L1'), (7, 1, 5, 71, 20, 'G1', 'po', 6, 'L1', 0, '')");
        SqlTable bsrulet = ((List<SqlTable>) CawCache.getObject("erp_bsRuleSetting", 1L)).get(0);
        // Two rules are added for this test only, the notice out's overShip and the notice in's
        // overShip(po), each copying row 1's flags.
        for (String[] rule : new String[][] {{"aso", "overShip"}, {"asi", "overShip(po)"}}) {
            int rec = bsrulet.addRow();
            SqlTableLib.copyRow(1, bsrulet, rec, bsrulet);
            bsrulet.setValue(rec, "module", rule[0]);
            bsrulet.setValue(rec, "bsRule", rule[1]);
            bsrulet.setValue(rec, "formula", ((BsRule) CawCache.getObject("erp_bsRule", rule[0])).getChkList().get(rule[1]).getFormula());
        }
        BsRuleEJB ejb = new BsRuleEJB();
        // notice 6 saved again: 6 + 4 straight of 10, and lowered to 4; a new notice of 3 passes the order (3 + 8)
        SqlEntity aso = withLine("aso", "asot", "qty1", "unit1Id", "oldso", 6);
        // Id 6 marks the entity as notice 6 saved again, so the line's quantity stands in for its
        // stored 6. With 4 straight, 6 and 4 pass, and 7 (7 + 4 = 11 of 10) is refused.
        aso.getMainData().setValue(1, "id", 6L);
        aso.getData("asot").setValue(1, "sourceId", 6L);
        assertNull(ejb.chkBsRules("aso", "aso_overShip_0", aso));
        aso.getData("asot").setValue(1, "qty1", 4.0);
        assertNull(ejb.chkBsRules("aso", "aso_overShip_0", aso));
        aso.getData("asot").setValue(1, "qty1", 7.0);
        assertRefused("Delivered more than the sales order quantity", ejb.chkBsRules("aso", "aso_overShip_0", aso));
        // With id 0 the entity is a new notice, so its 3 comes on top of what order 6 already
        // carries and is refused.
        aso.getMainData().setValue(1, "id", 0L);
        aso.getData("asot").setValue(1, "qty1", 3.0);
        assertRefused("Delivered more than the sales order quantity", ejb.chkBsRules("aso", "aso_overShip_0", aso));
        // 2 more straight (10 of 10): notice 6 is refused; completed, it stands for the 4 that went through it, and a new
        // completed notice for its quantity
        CawDs.runUpdate("insert into dnt (hId, itemNo, proId, unitId, qty, lot, sourceType, sourceId, sourceLot) values (7, 2, 5, 71, 2, 'D1', 'oldso', 6, 'L1')");
        // With 4 + 2 straight, notice 6 at 6 exceeds the order's 10. Marked completed, it counts
        // only the 4 shipped through it (6 + 4 = 10) and passes.
        aso.getMainData().setValue(1, "id", 6L);
        aso.getData("asot").setValue(1, "qty1", 6.0);
        assertRefused("Delivered more than the sales order quantity", ejb.chkBsRules("aso", "aso_overShip_0", aso));
        aso.getMainData().setValue(1, "completed", true);
        assertNull(ejb.chkBsRules("aso", "aso_overShip_0", aso));
        // A new completed notice counts its own quantity of 6 and is refused.
        aso.getMainData().setValue(1, "id", 0L);
        assertRefused("Delivered more than the sales order quantity", ejb.chkBsRules("aso", "aso_overShip_0", aso));
        // notice in 6 saved again: 40 + 20 straight of 60; at 41 it passes the order, a new one of 21 too (21 + 40)
        SqlEntity asi = withLine("asi", "asit", "qty1", "unit1Id", "po", 40);
        // Notice in 6 saved again: its line replaces the stored 40, so 40 + 20 straight = 60
        // passes and 41 is refused. As a new notice, 21 added to what the order carries is
        // refused.
        asi.getMainData().setValue(1, "id", 6L);
        asi.getData("asit").setValue(1, "sourceId", 6L);
        assertNull(ejb.chkBsRules("asi", "asi_overShip(po)_0", asi));
        asi.getData("asit").setValue(1, "qty1", 41.0);
        assertRefused("Received more than the purchase order quantity", ejb.chkBsRules("asi", "asi_overShip(po)_0", asi));
        asi.getMainData().setValue(1, "id", 0L);
        asi.getData("asit").setValue(1, "qty1", 21.0);
        assertRefused("Received more than the purchase order quantity", ejb.chkBsRules("asi", "asi_overShip(po)_0", asi));
        // The two rows added above are the last two, so they are removed from the end.
        bsrulet.deleteRow(bsrulet.size());
        bsrulet.deleteRow(bsrulet.size());
    }

    @Test
    public void eachStockDocumentChecksItsOwnLinesForExpiredLots() {
        // the expired lot rule that trading adds to the rules of a delivery note and of a write-off
        TrdgSpecBsRuleItem spec = new TrdgSpecBsRuleItem();
        // explotno is picked by name from trading's extra items for dn; get() fails the test if
        // there is none.
        BsRuleItem dn = spec.getSpecBsRuleItem(0L, "dn").stream().filter(i -> "explotno".equals(i.getName())).findFirst().get();
        // The call for ru must complete without throwing; its result is not checked.
        spec.getSpecBsRuleItem(0L, "ru");
        assertEquals("dnt", dn.getChkTable());
    }

    @Test
    public void aGoodsReceiptInDozensMayReceiveWhatItsOrderLineHolds() throws Exception {
        // a purchase order line of 3 dozen (price 72: 12 pieces), of which goods receipt 41 took 1 dozen
        CawDs.runUpdate("insert into price (id, hId, unitId, ratioN, ratioD) values (72, 5, 2, 12, 1);"
                + " insert into pot (hId, itemNo, proId, unitId, qty, lot) values (1, 1, 5, 72, 3, 'L1');"
                + " insert into mainan (id, beId, code, status) values (41, 1, 'GRN41', 'Y');"
                + " insert into ant (hId, itemNo, proId, unitId, qty, lot, sourceType, sourceId, sourceLot) values (41, 1, 5, 72, 1, 'L1', 'po', 1, 'L1')");
        BsRuleEJB ejb = new BsRuleEJB();
        // Price 72 makes a dozen 12 pieces, so the order line holds 36 with 12 received. Two dozen
        // (24) brings it to 36 and passes; three dozen (36) would make 48 and is refused.
        SqlEntity twoDozens = withLine("an", "ant", "qty1", "unit1Id", "po", 2);
        twoDozens.getData("ant").setValue(1, "unit1Id", 72L);
        assertNull(ejb.chkBsRules("an", "an_overShip_0", twoDozens));
        SqlEntity threeDozens = withLine("an", "ant", "qty1", "unit1Id", "po", 3);
        threeDozens.getData("ant").setValue(1, "unit1Id", 72L);
        assertRefused("Received more than the purchase order quantity", ejb.chkBsRules("an", "an_overShip_0", threeDozens));
    }

    @Test
    public void aConsignmentReturnMayReturnWhatItsDeliveryLineHolds() throws Exception {
        BsRuleEJB ejb = new BsRuleEJB();
        String key = "consignCsr_overReturn_0";
        // The consignment delivery line holds 1: returning 5 is refused, and 1 passes.
        assertRefused("Returned more than the consignment delivery quantity",
                ejb.chkBsRules("consignCsr", key, withLine("consignCsr", "consigncsrt", "qty", "unitId", "consignCdn", 5)));
        assertNull(ejb.chkBsRules("consignCsr", key, withLine("consignCsr", "consigncsrt", "qty", "unitId", "consignCdn", 1)));
    }

    @Test
    public void aReturnFromAnInvoiceMayReturnWhatItsDeliveryNoteLeft() throws Exception {
        // a delivery note line of 7, an invoice line of 5 from it, 3 already returned from the note: 4 are left
        CawDs.runUpdate("insert into maindn (id, beId, code, status) values (1, 1, 'DN1', 'Y');"
                + " insert into dnt (hId, itemNo, proId, unitId, qty, lot) values (1, 1, 5, 71, 7, 'L1');"
                + " insert into maintar (id, beId, code, status) values (1, 1, 'SI1', 'Y');"
                + " insert into art (hId, itemNo, proId, unitId, qty, lot, sourceType, sourceId, sourceLot) values (1, 1, 5, 71, 5, 'L1', 'dn', 1, 'L1');"
                + " insert into mainsret (id, beId, code, status) values (1, 1, 'SR1', 'Y');"
                + " insert into srett (hId, itemNo, proId, unitId, qty, lot, sourceType, sourceId, sourceLot) values (1, 1, 5, 71, 3, 'L1', 'dn', 1, 'L1')");
        BsRuleEJB ejb = new BsRuleEJB();
        String key = "sret_overReturn(Si)_0";
        // Of the note's 7, 3 are already returned, leaving 4. A return of 4 passes and 5 is
        // refused, although the invoice line itself holds 5.
        assertNull(ejb.chkBsRules("sret", key, withLine("sret", "srett", "qty", "unitId", "siso", 4)));
        assertRefused("Returned more than the sales invoice quantity",
                ejb.chkBsRules("sret", key, withLine("sret", "srett", "qty", "unitId", "siso", 5)));
    }

    @Test
    public void anInvoicePastTheCustomersCreditLimitIsRefused() throws Exception {
        BsRuleEJB ejb = new BsRuleEJB();
        String key = "arTran_overCredit_0";
        SqlEntity invoice = entity("arTran");
        // AIType cus with AIId 9 points at customer 9, whose account gives currency 1 a limit of
        // 100. At rate 1, an amount of 150 is over it and 50 is within.
        invoice.getMainData().setValue(1, "AIType", "cus");
        invoice.getMainData().setValue(1, "AIId", 9L);
        invoice.getMainData().setValue(1, "curId", 1L);
        invoice.getMainData().setValue(1, "rate", 1.0);
        invoice.getMainData().setValue(1, "tDate", new Date());
        invoice.getMainData().setValue(1, "amt", 150.0);
        assertRefused("The customer's or vendor's balance with this document is over the credit limit",
                ejb.chkBsRules("arTran", key, invoice));
        invoice.getMainData().setValue(1, "amt", 50.0);
        assertNull(ejb.chkBsRules("arTran", key, invoice));
    }

    @Test
    public void theRestCheckAnswersTrueForAPassingRuleAndFalseForAFailingOne() throws Exception {
        // delivery notes 31 (2 of the order line's 2) and 32 (5 of 2), as saved
        CawDs.runUpdate("insert into maindn (id, beId, code, status) values (31, 1, 'DN31', 'Y'), (32, 1, 'DN32', 'Y');"
                + " insert into dnt (hId, itemNo, proId, unit1Id, qty1, sourceType, sourceId, sourceLot, lot)"
                + " values (31, '1', 5, 71, 2, 'oldso', 1, 'L1', 'L1'), (32, '1', 5, 71, 5, 'oldso', 1, 'L1', 'L1')");
        BsRuleEJB ejb = new BsRuleEJB();
        // The rest checks take a saved document's id, so the EJB's entityEao is set by hand.
        ejb.entityEao = new SqlEntityEAO();
        // Delivery note 31 ships 2 of the line's 2 and passes; 32 ships 5 and fails. Both hold
        // whether one rule key is named (status) or all rules run (canSave of the first result).
        assertTrue(ejb.wsChkBsRules("dn", 31L, "dn_overShip_0").getBooleanValue("status"));
        assertTrue(ejb.wsChkBsRules("dn", 31L).getJSONObject(0).getBooleanValue("canSave"));
        assertFalse(ejb.wsChkBsRules("dn", 32L, "dn_overShip_0").getBooleanValue("status"));
        assertFalse(ejb.wsChkBsRules("dn", 32L).getJSONObject(0).getBooleanValue("canSave"));
    }

    @Test
    public void aPurchaseOrderMayOrderWhatItsRequisitionLineHolds() throws Exception {
        BsRuleEJB ejb = new BsRuleEJB();
        // The requisition line holds 2: ordering 5 is refused, and 2 passes.
        assertRefused("Ordered more than the purchase requisition quantity",
                ejb.chkBsRules("po", "po_overPrq_0", withLine("po", "pot", "qty", "unitId", "prqPr", 5)));
        assertNull(ejb.chkBsRules("po", "po_overPrq_0", withLine("po", "pot", "qty", "unitId", "prqPr", 2)));
    }

    @Test
    public void aPaymentMayPayWhatIsLeftOfItsOrdersDeposit() throws Exception {
        BsRuleEJB ejb = new BsRuleEJB();
        // Order 1 asks a deposit of 20 and payment 50 already paid 12, leaving 8: 8.5 is refused
        // and 8 passes.
        SqlEntity payment = entity("payReg");
        SqlTable payregt = payment.getData("payregt");
        int rec = payregt.addRow();
        payregt.setValue(rec, "settleType", "deposit");
        payregt.setValue(rec, "sTranType", "po");
        payregt.setValue(rec, "sTranId", 1L);
        payregt.setValue(rec, "amt", 8.5);
        assertRefused("Deposit paid is more than the purchase order's deposit", ejb.chkBsRules("payReg", "payReg_overDeposit_0", payment));
        payregt.setValue(rec, "amt", 8.0);
        assertNull(ejb.chkBsRules("payReg", "payReg_overDeposit_0", payment));
    }

    @Test
    public void aPaymentsDepositLinesOfOneOrderAddUpOrAverageInItsCheckedRow() throws Exception {
        // order 1 is paid by 100 and 50, order 2 by 30, order 3 by 20 and 10
        SqlEntity payment = entity("payReg");
        // Lines of orders 1 and 3 are split across rows that are not next to each other.
        SqlTable payregt = payment.getData("payregt");
        for (double[] line : new double[][] {{1, 100}, {2, 30}, {1, 50}, {3, 20}, {3, 10}}) {
            int rec = payregt.addRow();
            payregt.setValue(rec, "settleType", "deposit");
            payregt.setValue(rec, "sTranType", "po");
            payregt.setValue(rec, "sTranId", (long) line[0]);
            payregt.setValue(rec, "amt", line[1]);
        }
        BsRuleItem item = new BsRuleItem();
        item.setChkTable("payregt");
        // Without mapping info, one order's lines are summed into one row in first-seen order:
        // order 1 gives 100 + 50 = 150, order 2 gives 30, and order 3 gives 20 + 10 = 30.
        SqlTable orders = new TrdgacOverDepositChecker().loadChkTable(payment, payregt, item, 1);
        assertEquals(Arrays.asList(150.0, 30.0, 30.0), Arrays.asList(orders.getDouble(1, "amt"), orders.getDouble(2, "amt"), orders.getDouble(3, "amt")));
        // Mapping amt with fieldType 2 averages instead: 150 / 2 = 75, then 30, then 30 / 2 = 15.
        item.setMappingInfo("[{\"fieldName\":\"amt\",\"fieldType\":\"2\"}]");
        orders = new TrdgacOverDepositChecker().loadChkTable(payment, payregt, item, 1);
        assertEquals(Arrays.asList(75.0, 30.0, 15.0), Arrays.asList(orders.getDouble(1, "amt"), orders.getDouble(2, "amt"), orders.getDouble(3, "amt")));
    }

    @Test
    public void aScheduleMayCarryWhatItsVehicleTakes() throws Exception {
        BsRuleEJB ejb = new BsRuleEJB();
        // Vehicle 3 carries at most 3300 kg: 3651 kg is refused and 3000 kg passes.
        SqlEntity schedule = entity("vds");
        schedule.getMainData().setValue(1, "vehicleId", 3L);
        schedule.getMainData().setValue(1, "weightUnit", "kg");
        schedule.getMainData().setValue(1, "ttlWeight", 3651.0);
        assertRefused("Ttl weight over max", ejb.chkBsRules("vds", "vds_overMaxWeight_0", schedule));
        schedule.getMainData().setValue(1, "ttlWeight", 3000.0);
        assertNull(ejb.chkBsRules("vds", "vds_overMaxWeight_0", schedule));
    }

    @Test
    public void theUnderPriceRuleComparesPreTaxPricesWhereTheEntityUsesVat() throws Exception {
        BsRuleEJB ejb = new BsRuleEJB();
        // Caching useVat 1 for entity 1 makes the rule compare pre-tax values. The entry is
        // removed midway, so the rest of the test and the others run without it.
        CawCache.putObject("erp_beGlobalSetting", 1L, CawDs.getSqlResult("select 1 as useVat"));
        SqlEntity invoice = entity("siso");
        invoice.getMainData().setValue(1, "tDate", new Date());
        SqlTable art = invoice.getData("art");
        int rec = art.addRow();
        art.setValue(rec, "proId", 5L);
        art.setValue(rec, "unitId", 71L);
        art.setValue(rec, "qty", 4.0);
        // 54.5 a unit with 9 % tax, 50 before it
        art.setValue(rec, "up", 54.5);
        art.setValue(rec, "amt", 218.0);
        art.setValue(rec, "preTaxUp", 50.0);
        // The minimum price is 52. A pre-tax amount of 200 over 4 is 50 and refused; 210 over 4 is
        // 52.5 and passes.
        art.setValue(rec, "preTaxAmt", 200.0);
        assertRefused("Net unit price is below the minimum selling price",
                ejb.chkBsRules("siso", "siso_underPrice_0", invoice));
        art.setValue(rec, "preTaxAmt", 210.0);
        assertNull(ejb.chkBsRules("siso", "siso_underPrice_0", invoice));
        // without VAT the pre-tax fields stay 0: the price itself is compared
        CawCache.remove("erp_beGlobalSetting", 1L);
        // Without VAT, amt is compared: 218 / 4 = 54.5 passes, and 200 / 4 = 50 is refused.
        art.setValue(rec, "preTaxAmt", 0.0);
        assertNull(ejb.chkBsRules("siso", "siso_underPrice_0", invoice));
        art.setValue(rec, "amt", 200.0);
        assertRefused("Net unit price is below the minimum selling price",
                ejb.chkBsRules("siso", "siso_underPrice_0", invoice));
    }

    /**
     * A document without its currency (rate 0, as a blacklisted customer's order has) compares the minimum price in
     * another currency as it is, instead of dividing it by the rate 0: above it the rule passes, so the blacklist's
     * message is the one shown.
     */
    @Test
    public void theUnderPriceRuleOfADocumentWithoutItsRateTakesTheMinimumPriceAsItIs() throws Exception {
        // Product 6's minimum of 10.5 is in currency 1, while the invoice has currency 0 and rate
        // 0. 24 over 2 is 12 and passes; 19.6 over 2 is 9.8 and is refused.
        CawDs.runUpdate("insert into pro (id, code) values (6, 'P6'); insert into price (id, hId, unitId, ratioN, ratioD) values (73, 6, 1, 1, 1);"
                + " insert into proco (hId, minUp, minUpCurId) values (6, 10.5, 1)");
        BsRuleEJB ejb = new BsRuleEJB();
        SqlEntity invoice = entity("siso");
        invoice.getMainData().setValue(1, "tDate", new Date());
        invoice.getMainData().setValue(1, "curId", 0L);
        invoice.getMainData().setValue(1, "rate", 0.0);
        SqlTable art = invoice.getData("art");
        int rec = art.addRow();
        art.setValue(rec, "proId", 6L);
        art.setValue(rec, "unitId", 73L);
        art.setValue(rec, "qty", 2.0);
        art.setValue(rec, "up", 12.0);
        art.setValue(rec, "amt", 24.0);
        assertNull(ejb.chkBsRules("siso", "siso_underPrice_0", invoice));
        art.setValue(rec, "amt", 19.6);
        assertRefused("Net unit price is below the minimum selling price", ejb.chkBsRules("siso", "siso_underPrice_0", invoice));
    }

    /**
     * A purchase order without its currency (rate 0, as a vendor with no currency gives) compares the maximum cost in
     * another currency as it is, instead of dividing it by the rate 0 into no maximum at all.
     */
    @Test
    public void theOverPriceRuleOfADocumentWithoutItsRateTakesTheMaximumCostAsItIs() throws Exception {
        // Product 7's maximum cost is 9 in currency 1, against an order at rate 0. 24.8 over 2 is
        // 12.4 and refused; 17.2 over 2 is 8.6 and passes.
        CawDs.runUpdate("insert into pro (id, code) values (7, 'P7'); insert into price (id, hId, unitId, ratioN, ratioD) values (74, 7, 1, 1, 1);"
                + " insert into proco (hId, maxUc, maxUcCurId) values (7, 9, 1)");
        BsRuleEJB ejb = new BsRuleEJB();
        SqlEntity order = entity("po");
        order.getMainData().setValue(1, "tDate", new Date());
        order.getMainData().setValue(1, "curId", 0L);
        order.getMainData().setValue(1, "rate", 0.0);
        SqlTable pot = order.getData("pot");
        int rec = pot.addRow();
        pot.setValue(rec, "proId", 7L);
        pot.setValue(rec, "unitId", 74L);
        pot.setValue(rec, "qty", 2.0);
        pot.setValue(rec, "up", 12.4);
        pot.setValue(rec, "amt", 24.8);
        assertRefused("Net unit price is over the maximum unit cost", ejb.chkBsRules("po", "po_overPrice_0", order));
        pot.setValue(rec, "amt", 17.2);
        assertNull(ejb.chkBsRules("po", "po_overPrice_0", order));
    }

    @Test
    public void businessEntityZerosSettingListsEachRuleOnce() throws Exception {
        // the rules that coreBsRule saved on business entity 0, the framework's setting that other entities take in too
        SqlTable bsrulet = ((List<SqlTable>) CawCache.getObject("erp_bsRuleSetting", 1L)).get(0).genCopy();
        // A copy of entity 1's rows is cached under entity 0 and removed straight after the call,
        // so no other test sees it.
        CawCache.putObject("erp_bsRuleSetting", 0L, Arrays.asList(bsrulet, CawDs.getSqlResult("select * from bsrulecond where 1 = 0")));
        Response response = new BsRuleEJB().wsGetAllBsRules(0L);
        CawCache.remove("erp_bsRuleSetting", 0L);
        // The response body is a JSON list; its first element, read as a SqlTable, holds the
        // rules.
        SqlTable rules = MacJSONUtil.jsonToList(response.getEntity().toString(), SqlTable.class).get(0);
        // Counts the dn overShip rows: there must be exactly one, and it must keep the prohibiting
        // flag.
        int overShip = 0;
        for (int rec = 1; rec <= rules.size(); rec++) {
            if ("dn".equals(rules.getString(rec, "module")) && "overShip".equals(rules.getString(rec, "bsRule"))) {
                overShip++;
                assertTrue(rules.getBoolean(rec, "probitted"));
            }
        }
        assertEquals(1, overShip);
    }
}
