package com.zaldator.erp.trdg.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The BOM loaders (PapdEJB over load_autoAsb_data2 and load_source_bom_tran2, OemEJB over
 * load_oem_data) on an assembly whose line of 2 needs 4 of a material in one process.
 */
public class BomLoaderTest {

    private static final String DB = "erp_test_bom";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // Price rows 71 and 73 carry the ids the line and the material use as unitId. Row 73's
        // ratioN of 12 is the value later found in the ratio table.
        CawDs.runUpdate("insert into mainasb (id, beId, code, status, curId, rate) values (11, 1, 'ASB1', 'Y', 1, 1);"
                + " insert into asbt (id, hId, itemNo, proId, unitId, qty, footerKey, lot) values (21, 11, 1, 5, 71, 2, 'F1', 'A1'),"
                + " (22, 11, 2, 6, 72, 1, 'F2', 'A2');"
                + " insert into asbbompt (hId, itemNo, footerKey, ndFooterKey) values (11, 1, 'F1', 'N1');"
                + " insert into asbbomt (hId, itemNo, proId, unitId, qtyNeed, footerKey, ndFooterKey) values (11, 1, 7, 73, 4, 'F1', 'N1');"
                + " insert into price (id, hId, unitId, ratioN, ratioD) values (71, 5, 1, 1, 1), (73, 7, 1, 12, 1)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void anAssemblyLineLoadsItsProcessesMaterialsAndUnits() {
        List<SqlTable> bom = new PapdEJB().loadAsbData(1L, "-1,21", "2024-03-31", "asb");
        assertEquals(5, bom.size());
        assertEquals(1, bom.get(0).size());
        assertEquals(2, bom.get(0).getDouble(1, "rqty"), 1e-9);
        assertEquals(1, bom.get(0).getLong(1, "asbCurId"));
        // the process and material rows of line 21 only, keyed by the line
        assertEquals(21, bom.get(1).getLong(1, "hId"));
        assertEquals(1, bom.get(2).size());
        assertEquals(4, bom.get(2).getDouble(1, "qtyNeed"), 1e-9);
        assertEquals("N1", bom.get(2).getString(1, "ndFooterKey"));
        // The ratio table's last row is read, where material unit 73's ratioN of 12 is expected.
        assertEquals(12, bom.get(3).getInteger(bom.get(3).size(), "ratioN"));

        List<SqlTable> oem = new OemEJB().loadOemData(1L, 21L, "2024-03-31", "asb");
        assertEquals(1, oem.get(0).getLong(1, "oemCurId"));
        assertEquals(1, oem.get(2).size());
    }

    @Test
    public void aSourceDocumentLoadsAllItsLinesWithTheirBoms() {
        List<SqlTable> src = new PapdEJB().loadSourceBomTran(1L, "(`sourceId`) values (11.0)", "2024-03-31", "asb");
        assertEquals(2, src.get(0).size());
        assertEquals(11, src.get(0).getLong(1, "orderId"));
        assertEquals(1, src.get(1).size());
        assertEquals(11, src.get(2).getLong(1, "orderId"));
        assertEquals("F1", src.get(2).getString(1, "footerKey"));
    }
}
