/*
 * Exercises how purchase orders, the MRP and the closed setting read a requisition's remaining
 * quantities, on a database seeded once with products P1 and P2, requisition PR1 and purchase
 * order 8, which took 4 of PR1's first line. setUp also registers BsFlowProcessor and runs the
 * processors so BsFlowUtil can find the flow from prqPr to po. Tests change the shared data: the
 * first raises order 8's quantity and leaves it so, the second inserts and then deletes stock
 * rows, and the third adds requisition PR2 and order 9 and removes them in a finally block.
 */
package com.zaldator.erp.prq.interfaces;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.server.BsFlowProcessor;
import com.zaldator.erp.prq.bean.util.PrqBeanUtil;
import com.zaldator.erp.prq.ejb.Util.PrqUtil;
import com.zaldator.erp.prq.ejb.bean.PrqClosedSettingData;
import com.zaldator.erp.prq.ejb.bean.PrqEJB;
import com.zaldator.erp.prq.share.entity.PrqDto;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;

import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A purchase order loads requisition PR1 (its flow of META-INF/bsflow.xml): the lines a purchase order has not yet
 * ordered, with their remarks and header; the MRP counts what the requisition still holds as supply, so a second demand
 * orders only what is left; the closed setting shows what orders took of a requisition's lines and closes them.
 */
public class PrqOutstrandingHelperTest {

    private static final String DB = "erp_test_prq_po";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into pro (id, code, unitId) values (1, 'P1', '1'), (2, 'P2', '1');"
                + " insert into price (id, hId, itemNo, unitId, ratioN, ratioD, basicUnit, purUnit) values (1, 1, 1, 1, 1, 1, 1, 1), (2, 2, 1, 1, 1, 1, 1, 1);"
                + " insert into prqmainpr (id, beId, code, staffId, status) values (1, 1, 'PR1', 3, 'Y');"
                + " insert into prqprt (hId, itemNo, proId, unitId, qty, lot) values (1, 1, 1, 1, 10, 'A'), (1, 2, 2, 2, 5, 'A');"
                + " insert into prqrempr (hId, remarks) values (1, 'urgent');"
                + " insert into pot (hId, itemNo, proId, unitId, qty, sourceType, sourceId, sourceLot, prqSourceType, prqSourceId, prqSourceLot)"
                + " values (8, 1, 1, 1, 4, 'prqPr', 1, 'A', 'prqPr', 1, 'A')");
        // Registering BsFlowProcessor and running the processors loads the business flows that
        // getBsFlowItem reads below.
        ConfigUtil.addProcessorClasses(List.of(BsFlowProcessor.class));
        ConfigUtil.runProcessors(null);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aPurchaseOrderLoadsTheLinesItHasNotOrdered() throws Exception {
        BsFlowItem item = BsFlowUtil.getBsFlowItem("po", "prqPr");
        assertEquals("prqprfooter", item.getKeyLookupType());
        // The helper returns a where condition on the alias "f", which the queries below append to
        // a select from prqprt.
        String outstanding = BsFlowUtil.getLoadDataHelper(item.getHelper()).getOutStandingSql("po", "prqPr", "f", 1L, 0L);
        assertEquals(2, CawDs.getSqlResult("select f.proId from prqprt f where " + outstanding).size());

        // Ordering by proId makes row 1 P1's line and row 2 P2's.
        SqlTable picked = CawDs.getSqlResult("select hId, proId, lot from prqprt order by proId");
        // The list holds the lines with their outstanding quantities first, then the remarks, then
        // the header.
        List<SqlTable> loaded = new PrqEJB().getPrqFooter(1, 1, "prqprfooter", picked, 1, 1, "2026-12-13", 0, "po", 0, 0);
        assertEquals(6, loaded.get(0).getDouble(1, "outQty"), 1e-9);
        assertEquals(5, loaded.get(0).getDouble(2, "outQty"), 1e-9);
        assertEquals("urgent", loaded.get(1).getString(1, "remarks"));
        assertEquals(3, loaded.get(2).getLong(1, "staffId"));

        CawDs.runUpdate("update pot set qty = 10 where hId = 8");
        assertEquals(1, CawDs.getSqlResult("select f.proId from prqprt f where " + outstanding).size());
    }

    @Test
    public void theMrpCountsWhatARequisitionHoldsAsSupply() throws Exception {
        // the second demand of 20, requisition PR1's 10 of which a purchase order took 4 (qty types: 3 demand, 2 and 6 supply)
        CawDs.runUpdate("insert into comstock (beId, status, tDate, tranType, tranId, proId, tUnitId, lot, qty, qtyTypeId, sTranType, sTranId, sLot, pproId) values"
                + " (1, 'Y', '2026-12-13', 'oldso', 2, 1, 1, 'A', 20, 3, 'pro', 0, '', 0),"
                + " (1, 'Y', '2026-12-13', 'prqPr', 1, 1, 1, 'A', 10, 6, 'pro', 0, '', 1),"
                + " (1, 'Y', '2026-12-13', 'po', 8, 1, 1, 'A', -4, 6, 'prqPr', 1, 'A', 1),"
                + " (1, 'Y', '2026-12-13', 'po', 8, 1, 1, 'A', 4, 2, 'prqPr', 1, 'A', 1)");
        PrqDto dto = new PrqDto();
        // Both cut-offs lie after the stock rows' transaction date, so all four rows fall inside
        // the run.
        dto.setEtdAsAt(DateLib.createDate("2026-12-31", ""));
        dto.setEtaAsAt(DateLib.createDate("2026-12-31", ""));
        dto.setProTable(CawDs.getSqlResult("select 1 as proId"));
        // Quantity type 3 is read as demand, and types 2 and 6 as supply.
        SqlTable demand = PrqBeanUtil.constructQtyTable();
        demand.setValue(demand.addRow(), "qtyTypeId", 3L);
        SqlTable supply = PrqBeanUtil.constructQtyTable();
        supply.setValue(supply.addRow(), "qtyTypeId", 2L);
        supply.setValue(supply.addRow(), "qtyTypeId", 6L);
        dto.setDemandTable(demand);
        dto.setSupplyTable(supply);
        // Priority and adjustment settings are taken from the database's own tables as they stand.
        dto.setPriorityTable(PrqBeanUtil.preparePriorityTable(CawDs.getSqlResult("select * from prqmrppriority")));
        dto.setEtdAdjTable(CawDs.getSqlResult("select * from prqmrpdemandetdadj"));
        dto.setQtyAdjTable(CawDs.getSqlResult("select * from prqmrpdemandqtyadj"));
        dto.setTranFilterMap(new HashMap<>());

        SqlTable result = PrqUtil.mrp_demand(1, dto).get(0);
        assertEquals(20, result.getDouble(1, "qty"), 1e-9);
        // Demand is 20; supply counts PR1's 10 less the 4 the order took under type 6, plus the
        // order's own 4 under type 2: 10 − 4 + 4 = 10, so 20 − 10 = 10 is left to order.
        assertEquals(10, result.getDouble(1, "supplyQty"), 1e-9);
        assertEquals(10, result.getDouble(1, "demandQty"), 1e-9);
        // Removes the stock rows this test inserted.
        CawDs.runUpdate("delete from comstock");
    }

    @Test
    public void theClosedSettingShowsWhatOrdersTookOfARequisition() throws Exception {
        // PR2's line of 5: an order line loaded from it takes 2, one of another source with the same id nothing
        CawDs.runUpdate("insert into prqmainpr (id, beId, code, status) values (2, 1, 'PR2', 'Y');"
                + " insert into prqprt (hId, itemNo, proId, unitId, qty, lot) values (2, 1, 2, 2, 5, 'A');"
                + " insert into pot (hId, itemNo, proId, unitId, qty, prqSourceType, prqSourceId, prqSourceLot) values"
                + " (9, 1, 2, 2, 2, 'prqPr', 2, 'A'), (9, 2, 2, 2, 3, 'oldso', 2, 'A')");
        // The finally block removes PR2 and order 9 even when an assertion fails, leaving PR1's
        // data as setUp and the first test left it.
        try {
            // The line's generated id is read back because loadData takes it as a string.
            String line = CawDs.getSqlResult("select id from prqprt where hId = 2").getString(1, "id");
            SqlTable lines = new PrqClosedSettingData().loadData(1L, 1L, "prqPr", line).get(0);
            assertEquals("PR2", lines.getString(1, "tranCode"));
            // Only the order line whose prq source is prqPr 2 counts: 5 − 2 = 3; the oldso line
            // with the same id 2 takes nothing.
            assertEquals(3, lines.getDouble(1, "outQty"), 1e-9);
            // The values list names PR2's line by transaction id, product and lot, with doubled
            // quotes for the string literal.
            new PrqClosedSettingData().updateData(1L, 1L, "prqPr", 1, "(`tranId`,`proId`,`lot`) values (2,2,''A'')");
            // Closing the line marks the requisition's header completed.
            assertEquals(1, CawDs.getSqlResult("select completed from prqmainpr where id = 2").getInteger(1, "completed"));
        } finally {
            CawDs.runUpdate("delete from prqprt where hId = 2; delete from prqmainpr where id = 2; delete from pot where hId = 9");
        }
    }
}
