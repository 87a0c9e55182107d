package com.zaldator.erp.trdg.ejb.eao.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;

import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sales order records that SourceOrderEJB keeps through upsorecord_multi, as the delivery note and invoice checkers call it;
 * the order that the lines a delivery note loads from a sales order (sofooter) name; the closed setting's lines of orders.
 */
public class SourceOrderRecordTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_srcorder");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_srcorder");
    }

    private static SqlTable record(long tranId, String tranType, String line) {
        // the line as SourceOrderEJB sends it: MacXMLUtil's values with their quotes doubled inside the literal
        return CawDs.getSqlResult("call upsorecord_multi(" + tranId + ", '" + tranType + "', '(`proId`,`lot`,`soId`,`soLot`,"
                + "`sourceType`,`sourceId`,`sourceLot`) values " + line + "', 0)");
    }

    @Test
    public void linesTakeTheOrderOfTheirSourceAndLaterTransactionsFollowAChange() {
        // a delivery note made from line S1 of sales order 5; an invoice made from the delivery note's line
        record(10, "dn", "(1,''L1'',0,'''',''oldso'',5,''S1'')");
        record(20, "siso", "(1,''X1'',0,'''',''dn'',10,''L1'')");
        SqlTable invoice = CawDs.getSqlResult("select soId, soLot from sorecord where tranType = 'siso' and tranId = 20");
        assertEquals(5, invoice.getLong(1, "soId"));
        assertEquals("S1", invoice.getString(1, "soLot"));

        // the delivery note now comes from order 6: the invoice comes back to be updated
        SqlTable next = record(10, "dn", "(1,''L1'',0,'''',''oldso'',6,''S9'')");
        assertEquals(1, next.size());
        assertEquals("siso", next.getString(1, "tranType"));
        assertEquals(6, next.getLong(1, "soId"));
        assertEquals(1, CawDs.getSqlResult("select id from sorecord where tranType = 'dn' and tranId = 10").size());
    }

    @Test
    public void theLinesLoadedFromAnOrderNameTheOrder() throws Exception {
        CawDs.runUpdate("insert into mainso (id, beId, code) values (7, 1, 'SO7')");
        CawDs.runUpdate("insert into sot (hId, itemNo, proId, lot, qty) values (7, 1, 3, 'S2', 4);"
                + " insert into proco (hId, beId, expDay, expDayUnit) values (3, 1, 14, 'day')");
        SqlTable lines = orderLines(7L, "S2");
        // the loaders take the order (orderId) as the line's soId unless the row gives one of its own: the order line's empty one
        assertEquals(7, lines.getLong(1, "orderId"));
        assertFalse(lines.isFieldExist("soId"));
        // the product's expiry days of the entity, from which the loaders date the line's lots
        assertEquals(14, lines.getLong(1, "expDay"));
        assertEquals("day", lines.getString(1, "expDayUnit"));
    }

    @Test
    public void theLinesLoadedFromAnOrderGiveTheChargedAndFreeQuantityLeft() throws Exception {
        // Buy X Get Y order lines: 20 + 4 free pieces, and 3 boxes of 12 + 6 free pieces (42 pieces); delivery note 52 took
        // 10 + 2 of the first, 1 box + 2 of the second
        CawDs.runUpdate("insert into price (id, hId, ratioN, ratioD) values (901, 3, 1, 1), (902, 3, 12, 1);"
                + " insert into mainso (id, beId, code) values (51, 1, 'SO51'); insert into sot (hId, itemNo, proId, lot, unitId, qty,"
                + " unit1Id, qty1, unit2Id, qty2) values (51, 1, 3, 'B1', 901, 24, 901, 20, 901, 4), (51, 2, 3, 'B2', 901, 42, 902, 3, 901, 6);"
                + " insert into dnt (hId, itemNo, proId, lot, unitId, qty, unit1Id, qty1, unit2Id, qty2, sourceType, sourceId, sourceLot) values"
                + " (52, 1, 3, 'D1', 901, 12, 901, 10, 901, 2, 'oldso', 51, 'B1'), (52, 2, 3, 'D2', 901, 14, 902, 1, 901, 2, 'oldso', 51, 'B2')");
        String keys = "(`orderId`,`proId`,`lot`) values (51,3,''B1''),(51,3,''B2'')";
        for (String call : new String[]{"call get_so(1, 1, '" + keys + "', 0, 0, '9999-12-31', 0, 'dn', 0, 0)",
                "call get_so_ztrdgvat(1, 1, '" + keys + "', 0, 0, '9999-12-31', 0, 'dn', 0, 0)"}) {
            SqlTable lines = CawDs.getSqlResult(call);
            assertEquals(10, lines.getDouble(1, "outQty1"), 0);
            assertEquals(2, lines.getDouble(1, "outQty2"), 0);
            assertEquals(2, lines.getDouble(2, "outQty1"), 0);
            assertEquals(4, lines.getDouble(2, "outQty2"), 0);
            // the delivery note saved again takes its own lines' quantities back
            lines = CawDs.getSqlResult(call.replace("'9999-12-31', 0,", "'9999-12-31', 52,"));
            assertEquals(20, lines.getDouble(1, "outQty1"), 0);
            assertEquals(4, lines.getDouble(1, "outQty2"), 0);
        }
    }

    private static SqlTable orderLines(long hId, String lot) {
        SqlTable picked = new SqlTable();
        for (String field : new String[]{"hId", "proId", "lot"}) {
            picked.addField(new SqlTableField(field, field.equals("lot") ? String.class : Long.class));
        }
        int row = picked.addRow();
        picked.setValue(row, "hId", hId);
        picked.setValue(row, "proId", 3L);
        picked.setValue(row, "lot", lot);
        return new SalesEJB().getSalesFooter(1, 1, "sofooter", picked, 0, 0, "9999-12-31", 0, "dn", 0, 0).get(0);
    }

    @Test
    public void theLinesLoadedFromAnOrderCarryItsWeightAndMeasuresUnderItsUnits() throws Exception {
        CawDs.runUpdate("insert into mainso (id, beId, code, weightUnit, measUnit) values (8, 1, 'SO8', 'kg', 'cbm');"
                + " insert into sot (hId, itemNo, proId, lot, qty, gw, nw, length, volume) values (8, 1, 3, 'W1', 5, 26.4, 24.1, 60, 0.095)");
        SqlTable lines = orderLines(8L, "W1");
        // the names under which ProPackUtil.assignPropack copies them to the loading line: kg and cbm here, nothing in lb / inches
        assertEquals(26.4, lines.getDouble(1, "gwkg"), 0);
        assertEquals(24.1, lines.getDouble(1, "nwkg"), 0);
        assertEquals(60, lines.getDouble(1, "lengthCm"), 0);
        assertEquals(0.095, lines.getDouble(1, "bmctn"), 0);
        assertEquals(0, lines.getDouble(1, "gwlb"), 0);
    }

    @Test
    public void aReturnLoadingADeliveryNoteWhoseLinesHoldTheirLotsTakesEachLinesLot() throws Exception {
        // no lot rows (dntlot): the first line holds its lot, the second none
        CawDs.runUpdate("insert into maindn (id, beId, code) values (41, 1, 'DN41');"
                + " insert into dnt (hId, itemNo, footerKey, proId, lot, qty, lotNoId, lotno) values"
                + " (41, 1, 'K1', 3, 'D1', 4, 51, 'LA'), (41, 2, 'K2', 3, 'D2', 2, 0, '')");
        SqlTable picked = new SqlTable();
        for (String field : new String[]{"hId", "proId", "lot"}) {
            picked.addField(new SqlTableField(field, field.equals("lot") ? String.class : Long.class));
        }
        for (String lot : new String[]{"D1", "D2"}) {
            int row = picked.addRow();
            picked.setValue(row, "hId", 41L);
            picked.setValue(row, "proId", 3L);
            picked.setValue(row, "lot", lot);
        }
        SqlTable lots = new SalesEJB().getSalesFooter(1, 1, "dnfooter", picked, 0, 0, "9999-12-31", 0, "sret", 0, 0).get(4);
        assertEquals(1, lots.size());
        assertEquals(41, lots.getLong(1, "orderId"));
        assertEquals("K1", lots.getString(1, "footerKey"));
        assertEquals(51, lots.getLong(1, "lotNoId"));
        assertEquals(4, lots.getDouble(1, "qty"), 0);
    }

    @Test
    public void theClosedSettingListsEachOrderLineWithItsOrdersDate() throws Exception {
        CawDs.runUpdate("insert into mainso (id, beId, code, tDate) values (11, 1, 'SO11', '2026-03-05'), (12, 1, 'SO12', '2025-11-20');"
                + " insert into sot (hId, itemNo, proId, lot, qty) values (11, 1, 3, 'C1', 2), (12, 1, 3, 'C2', 5)");
        SqlTable lines = new PoSoClosedSettingData().loadData(1L, 1L, "oldso", "11,12", "").get(0);
        assertEquals("2025-11-20", DateLib.dateToString((Date) lines.getValue(1, "tranDate")));
        assertEquals("2026-03-05", DateLib.dateToString((Date) lines.getValue(2, "tranDate")));
    }

    @Test
    public void theClosedSettingListsAnOrderLineWithTheRestItsDeliveryLookupOffers() throws Exception {
        // sales order 61's line of 11: delivery note 62 took 7, purchase order 63 made from it 5; purchase order 61's line
        // of 10: goods receipt 64 took 4
        CawDs.runUpdate("insert into mainso (id, beId, code) values (61, 1, 'SO61'); insert into sot (hId, itemNo, proId, lot, qty)"
                + " values (61, 1, 3, 'R1', 11); insert into dnt (hId, itemNo, proId, lot, qty, sourceType, sourceId, sourceLot) values"
                + " (62, 1, 3, 'D1', 7, 'oldso', 61, 'R1'); insert into mainpo (id, beId, code) values (61, 1, 'PO61'), (63, 1, 'PO63');"
                + " insert into pot (hId, itemNo, proId, lot, qty, sourceType, sourceId, sourceLot) values (61, 1, 3, 'R1', 10, '', 0, ''),"
                + " (63, 1, 3, 'P1', 5, 'oldso', 61, 'R1'); insert into ant (hId, itemNo, proId, lot, qty, sourceType, sourceId, sourceLot)"
                + " values (64, 1, 3, 'A1', 4, 'po', 61, 'R1')");
        SqlTable order = new PoSoClosedSettingData().loadData(1L, 1L, "oldso", "61", "").get(0);
        assertEquals(4, order.getDouble(1, "outQty"), 0);
        assertEquals(calcOutstand("dn", "oldso"), order.getDouble(1, "outQty"), 0);
        SqlTable purchase = new PoSoClosedSettingData().loadData(1L, 1L, "po", "61", "").get(0);
        assertEquals(6, purchase.getDouble(1, "outQty"), 0);
        assertEquals(calcOutstand("an", "po"), purchase.getDouble(1, "outQty"), 0);
    }

    private static double calcOutstand(String module, String source) {
        // what batch generation offers of the line (DnSourceSoListener, ...)
        return CawDs.getSqlResult("select calc_outstand(1, '" + module + "', 0, '" + source + "', 61, 3, 'R1') as q").getDouble(1, "q");
    }

    @Test
    public void aGroupCompanysDeliveryNoteLoadingGroupCompaniesIsOfferedItsMembersOrders() throws Exception {
        // customer 21 is the group company of 22 (the tree GroupCoTreeUtil keeps); 23 is outside the group
        CawDs.runUpdate("insert into clitree (type, beId, topCliId, cliId) values ('cus', 1, 21, 22);"
                + " insert into mainso (id, beId, code, cusId, curId, status, tDate) values (31, 1, 'SO31', 22, 1, 'Y', '2026-04-01'),"
                + " (32, 1, 'SO32', 23, 1, 'Y', '2026-04-01'); insert into sot (hId, itemNo, proId, lot, qty) values (31, 1, 3, 'G1', 6), (32, 1, 3, 'G2', 2)");
        String call = "call get_lookup_dnso(1, 21, 1, 0, 'dn', 0, '2026-12-31', '31,32', ";
        SqlTable group = CawDs.getSqlResult(call + "1)");
        assertEquals(1, group.size());
        assertEquals(31, group.getLong(1, "orderId"));
        assertEquals(0, CawDs.getSqlResult(call + "0)").size());
    }
}
