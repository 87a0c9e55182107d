package com.zaldator.erp.sggst.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The boxes of a GST return setting keep the order of its grid (itemNo, which its save numbers), whatever order
 * their rows were made in: the setting reopens so, and the GST return works out and lists them so, a formula box
 * after the boxes it adds.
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
}
