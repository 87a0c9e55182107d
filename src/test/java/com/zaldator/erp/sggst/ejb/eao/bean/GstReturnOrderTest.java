package com.zaldator.erp.sggst.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.util.TestNaming;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The boxes of a GST return setting keep the order of its grid (itemNo, which its save numbers), whatever order
 * their rows were made in: the setting reopens so, and the GST return works out and lists them so, a formula box
 * after the boxes it adds. A box and the IAF file's body over an invoice's lines and its charge and discount rows count
 * each charge and take off each discount.
 */
public class GstReturnOrderTest {

    private static final String DB = "erp_test_gstorder";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // box 9 (row 1) was moved below box 2 (row 2), whose amount it adds to
        CawDs.runUpdate("insert into befile (id, beId, domCurId) values (1, 1, 1);"
                + " insert into gstreturnsetting (id, beId, code, decPlaceSetting) values (1, 1, 'F5', 2);"
                + " insert into gstreturnformula (id, hId, itemNo, boxNo, gstDataType, formula) values"
                + " (1, 1, 2, 9, 'numeric', '[box2.0] + 1'), (2, 1, 1, 2, 'numeric', '5')");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void theBoxesComeInTheOrderOfTheirGrid() {
        SeReadParam read = new SeReadParam("gstReturnSetting");
        read.setEntityId(1L);
        SqlTable boxes = new SqlEntityEAO().loadEntity(read).getData("gstreturnformula");
        assertEquals(2, boxes.getInteger(1, "boxNo"));
        assertEquals(9, boxes.getInteger(2, "boxNo"));

        SqlTable loaded = new SqlTable();
        loaded.addField(new SqlTableField("module", String.class));
        loaded.addField(new SqlTableField("tranId", Long.class));
        SqlTable gstReturn = new IafGenEJB().getGstReturnData(1L, 1L, DateLib.parseDate("2026-01-01"),
                DateLib.parseDate("2026-12-31"), loaded);
        assertEquals("2", gstReturn.getString(1, "boxNo"));
        assertEquals("5.0", gstReturn.getString(1, "amt"));
        assertEquals("9", gstReturn.getString(2, "boxNo"));
        assertEquals("6.0", gstReturn.getString(2, "amt"));
    }

    @Test
    public void aBoxCountsTheChargesAndTakesOffTheDiscounts() throws Exception {
        // box 6 of setting F6: the GST of tax report setting 1, whose data map takes the invoice's lines and its charge
        // and discount rows; invoice 1: a line of tax 2.79, a discount of tax 0.25 and a charge of tax 0.40
        CawDs.runUpdate("insert into gstreturnsetting (id, beId, code, decPlaceSetting) values (2, 1, 'F6', 2);"
                + " insert into gstreturnformula (id, hId, itemNo, boxNo, gstDataType, taxRepGenSettingId, dataSrcField) values"
                + " (3, 2, 1, 6, 'numeric', 1, 'GSTValueSGD');"
                + " insert into taxrepgensetting (id, beId) values (1, 1);"
                + " insert into taxrepgensettingt (hId, itemNo, fieldName, linkKey) values (1, 1, 'GSTValueSGD', 'L1');"
                + " insert into taxrepgendatamap (id, hId, footerKey, module, srcTableName) values (1, 1, 'A', 'siso', 'art'),"
                + " (2, 1, 'B', 'siso', 'sidisc');"
                + " insert into taxrepgendatasubfooter (hId, footerKey, linkKey, fsOption, mapField) values"
                + " (1, 'A', 'L1', 'field', 'art.taxAmt'), (1, 'B', 'L1', 'field', 'sidisc.taxAmt');"
                + " insert into maintar (id, beId, code) values (1, 1, 'SI1'); insert into art (hId, itemNo, taxAmt) values (1, 1, 2.79);"
                + " insert into sidisc (hId, itemNo, c_d, taxAmt) values (1, 1, 'discount', 0.25), (1, 2, 'charge', 0.40)");
        TestNaming.bind("SqlEntityEAO", SqlEntityEAOLocal.class, new SqlEntityEAO());
        IafGenEJB ejb = new IafGenEJB();
        SqlTable loaded = ejb.createLoadDataRetTable();
        loaded.setValue(loaded.addRow(), "module", "siso");
        loaded.setValue(1, "tranId", 1L);
        SqlTable gstReturn = ejb.getGstReturnData(1L, 2L, DateLib.parseDate("2026-01-01"), DateLib.parseDate("2026-12-31"), loaded);
        assertEquals("2.94", gstReturn.getString(1, "amt"));

        List<SqlTable> setting = CawDs.getResults("call get_gstret_taxrepsettingdata(1, 1, '')");
        ejb.mergeDataMapAndSubfooter(setting.get(1), setting.get(2), setting.get(3));
        SqlTable body = ejb.getBodyDataSrc(setting.get(1), setting.get(2), setting.get(4), loaded, List.of("L1"), Map.of("L1", "GSTValueSGD"));
        double gst = 0;
        for (int row : body) {
            gst += ConvertLib.toDouble(body.getValue(row, "GSTValueSGD"));
        }
        assertEquals(2.94, gst, 1e-9);
    }
}
