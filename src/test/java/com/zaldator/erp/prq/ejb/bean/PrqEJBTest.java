/*
 * Checks the requisition module's quantity and unit rules on a test database of its own:
 * outstanding demand, a requisition's rest after orders in another unit, printed line units, the
 * MRP's basic unit, reorder demand and the typing of a priority sort table. setUp seeds the
 * products, units, price rows, requisition 3 and demand lines that most tests read, and tearDown
 * drops the whole database afterwards. Two tests insert further rows and never remove them, so
 * those rows stay visible to any test that runs later in the class.
 */
package com.zaldator.erp.prq.ejb.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.prq.ejb.Util.PrqUtil;
import com.zaldator.erp.prq.share.entity.PrqDto;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

/**
 * A requisition result's demand line of 50 pieces is outstanding until requisitions are generated from it: 30 and 20
 * generated leave nothing, what another line generated counts not. A requisition prints its lines' units, which the
 * lines name by the product's unit (price) rows, as the demand of the MRP names a product's basic unit. A priority
 * rule's sort table keeps the footer line's values in their own types.
 */
public class PrqEJBTest {

    /**
     * Created by setUp and dropped by tearDown, apart from other test classes' databases.
     */
    private static final String DB = "erp_test_prq";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into pro (id, code, unitId) values (1, 'P001', '1');"
                + " insert into price (hId, itemNo, unitId, ratioN, ratioD, basicUnit) values (1, 1, 1, 1, 1, 1);"
                + " insert into unit (id, code) values (1, 'PCS'), (5, 'BOX'); insert into price (id, hId, itemNo, unitId) values (9, 1, 2, 5);"
                + " insert into pro (id, code) values (2, 'P002'); insert into price (id, hId, itemNo, unitId, basicUnit) values (12, 2, 1, 5, 1);"
                + " insert into prqmainpr (id, code) values (3, 'PR3'); insert into prqprt (hId, itemNo, proId, unitId, qty) values (3, 1, 1, 9, 4);"
                + " insert into prqdemandt (id, hId, beId, footerKey, proId, qty, unitId, tranType) values"
                + " (11, 1, 1, '     1', 1, 50, 1, 'pro'), (12, 1, 1, '     2', 1, 40, 1, 'pro');"
                + " insert into prqdemandgent (hId, footerKey, proId, qty, unitId, genType, genId) values"
                + " (1, '     1', 1, 30, 1, 'prqPr', 1), (1, '     2', 1, 40, 1, 'prqPr', 1)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aLineIsOutstandingUntilItsQuantityIsGenerated() throws Exception {
        assertEquals(20, new PrqEJB().loadPrqResultOutQty("11").getDouble(1, "outQty"), 1e-9);
        assertEquals(0, new PrqEJB().loadPrqResultOutQty(" 12 ").getDouble(1, "outQty"), 1e-9);
        CawDs.runUpdate("insert into prqdemandgent (hId, footerKey, proId, qty, unitId, genType, genId) values (1, '     1', 1, 20, 1, 'prqPr', 2)");
        assertEquals(0, new PrqEJB().loadPrqResultOutQty("11").getDouble(1, "outQty"), 1e-9);
    }

    @Test
    public void aRequisitionsRestCountsTheOrdersInAnotherUnitByTheirRatio() throws Exception {
        // requisition 4: 3 dozens (price row 32), of which an order took 24 pieces (row 31); requisition 5: 30 pieces,
        // of which an order took 1 dozen
        CawDs.runUpdate("insert into pro (id, code, unitId) values (3, 'P003', '1');"
                + " insert into price (id, hId, itemNo, unitId, ratioN, ratioD, basicUnit) values (31, 3, 1, 1, 1, 1, 1), (32, 3, 2, 5, 12, 1, 0);"
                + " insert into prqmainpr (id, code) values (4, 'PR4'), (5, 'PR5');"
                + " insert into prqprt (hId, itemNo, proId, unitId, qty, lot) values (4, 1, 3, 32, 3, 'a'), (5, 1, 3, 31, 30, 'b');"
                + " insert into pot (hId, itemNo, proId, unitId, qty, sourceType, sourceId, sourceLot, prqSourceType, prqSourceId, prqSourceLot)"
                + " values (6, 1, 3, 31, 24, 'prqPr', 4, 'a', 'prqPr', 4, 'a'), (6, 2, 3, 32, 1, 'prqPr', 5, 'b', 'prqPr', 5, 'b')");
        // Quotes inside the values list are doubled because the list travels as a string literal;
        // the assertions expect the rows in that list's order.
        SqlTable offered = CawDs.getSqlResult("call get_prq(1, 1, '(`orderId`,`proId`,`lot`) values (4,3,''a''),(5,3,''b'')',"
                + " 0, 0, '2026-12-10', 0, 'po', 0, 0)");
        // Requisition 4 holds 3 dozens, 3 × 12 / 1 = 36 pieces; the order took 24, leaving 12
        // pieces, reported in the requisition's own unit as 1.
        assertEquals(1, offered.getDouble(1, "qty"), 1e-9);
        // Requisition 5 holds 30 pieces; the order's 1 dozen counts as 12, leaving 18.
        assertEquals(18, offered.getDouble(2, "qty"), 1e-9);
    }

    @Test
    public void aRequisitionPrintsItsLinesUnits() {
        // The third result set of the procedure holds the requisition's lines.
        SqlTable lines = CawDs.getSqlResults("call prtPrqPr('3')").get(2);
        assertEquals("P001", lines.getString(1, "proCode"));
        // BOX comes from unit 5 on price row 9; there is no unit with id 9.
        assertEquals("BOX", lines.getString(1, "unitCode"));
    }

    @Test
    public void theMrpNamesAProductsBasicUnitByItsPriceRow() {
        SqlTable products = CawDs.getSqlResults("call mrp_etd_code(1, '2099-12-31', '2099-12-31', 1, 'demand', '(`proId`) values (2)', '', '')").get(0);
        // Product 2's basic unit is reported as its price row id 12, not as that row's unit id 5.
        assertEquals(12, products.getLong(1, "bUnitId"));
    }

    @Test
    public void aReorderCountsOpenDemandAndOrdersNothingAtItsPoint() {
        // product 1: reorder point 100, no stock, 30 on open orders; product 2: reorder point 50, 50 in stock
        SqlTable products = CawDs.getSqlResult("select 1 as proId, 100.0 as minBQty, 0.0 as batchQty, 'pur' as attrib, 0 as leadTime,"
                + " 1 as unitId, 1 as bUnitId, 1 as pUnitId, 1 as ratioN, 1 as ratioD union all select 2, 50.0, 0.0, 'pur', 0, 1, 1, 1, 1, 1");
        PrqDto dto = new PrqDto();
        dto.setEtdAsAt(DateLib.getMaxDate());
        // The demand table is read with limit 0 for its columns but no rows; product 2 has 50 in
        // stock and the map gives product 1 an open quantity of −30.
        SqlTable reorder = PrqUtil.mrp_gen_etd(1, dto, products, CawDs.getSqlResult("select proId, demandQty from prqdemandt limit 0"),
                new SqlTable(), CawDs.getSqlResult("select 2 as proId, 50.0 as qty"), Map.of(1L, -30.0)).get(0);
        for (int rec = 1; rec <= reorder.size(); rec++) {
            // Product 1: 100 − 0 stock − (−30) = 130; product 2's stock of 50 equals its reorder
            // point of 50, so it orders 0.
            assertEquals(reorder.getLong(rec, "proId") == 1 ? 130 : 0, reorder.getDouble(rec, "demandQty"), 1e-9);
        }
        assertEquals(2, reorder.size());
    }

    @Test
    public void aPrioritySortTableKeepsTheLinesValueTypes() {
        SqlTable line = new SqlTable();
        line.addField(new SqlTableField("qty", Double.class));
        // The value is written as an int; the assertion checks the copied field's declared class,
        // which must stay Double.
        line.setValue(line.addRow(), "qty", 9);
        SqlTable sortTable = new SqlTable();
        sortTable.addRow();
        // The line's fields are added to the sort table under the "prqprt." prefix.
        PrqUtil.appendSourceData("prqprt", line, sortTable);
        assertEquals(Double.class, sortTable.getField("prqprt.qty").getFieldClass());
    }
}
