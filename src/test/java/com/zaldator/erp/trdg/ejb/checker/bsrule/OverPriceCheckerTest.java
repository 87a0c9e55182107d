/*
 * Tests OverPriceChecker.overPrice on a purchase order built in memory, while the database holds
 * the products, units and reference costs. Product 1 has price row 5 at a ratio of 1 to 1 and a
 * product maxUc of 25. Product 2 has price row 6 at 1 to 1, price row 7 at 10 to 1, and a vendor 1
 * reference without expiry giving maxUc 36 in unit 3. check builds the order with a rule that
 * refuses a line whose net unit price exceeds maxUc plus the tolerance, and each test reads which
 * lines the result shows.
 */
package com.zaldator.erp.trdg.ejb.checker.bsrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The purchase order over-price rule reads the four result sets of l_procons and refuses a line over the max unit cost. */
public class OverPriceCheckerTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_overprice");
        CawDs.runUpdate("insert into pro (id, code) values (1, 'P1');"
                + " insert into price (id, hId, unitId, ratioN, ratioD) values (5, 1, 2, 1, 1);"
                + " insert into proco (hId, maxUc) values (1, 25);"
                + " insert into pro (id, code) values (2, 'P2');"
                + " insert into price (id, hId, unitId, ratioN, ratioD) values (6, 2, 2, 1, 1), (7, 2, 3, 10, 1);"
                + " insert into mainvenref (id, beId, venId, status, tDate, expDate) values (1, 1, 1, 'Y', '2026-05-01', '1900-01-01');"
                + " insert into venreft (hId, proId, unitId, maxUc) values (1, 2, 3, 36)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_overprice");
    }

    /**
     * Types each field by its name: tDate is a date, itemNo and bDesc are strings, and every other
     * field is a double, so beId, venId and proId are declared as doubles.
     */
    private static SqlTable table(String name, String... fields) {
        SqlTable table = new SqlTable(name);
        for (String field : fields) {
            table.addField(new SqlTableField(field, field.equals("tDate") ? java.util.Date.class
                    : field.equals("itemNo") || field.equals("bDesc") ? String.class : Double.class));
        }
        return table;
    }

    /**
     * Every rule parameter is numeric, and they differ only in name.
     */
    private static BsRuleParam param(String name) {
        BsRuleParam param = new BsRuleParam();
        param.setName(name);
        param.setType("numeric");
        return param;
    }

    /**
     * Each entry of lines is {qty, amt}. itemNo is the row number as text, so the shown table can
     * name the refused line. The main row sets entity 1, currency 1 at rate 1 and vendor 1.
     */
    private static BsRuleChkResult check(long proId, long unitId, double[][] lines) {
        SqlTable main = table("mainpo", "beId", "curId", "rate", "venId", "tDate");
        main.addRow();
        main.setValue(1, "beId", 1L);
        main.setValue(1, "curId", 1L);
        main.setValue(1, "rate", 1D);
        main.setValue(1, "venId", 1L);
        main.setValue(1, "tDate", DateLib.parseDate("2026-06-01"));
        SqlTable pot = table("pot", "proId", "unitId", "qty", "amt", "itemNo", "bDesc");
        for (double[] line : lines) {
            int row = pot.addRow();
            pot.setValue(row, "proId", proId);
            pot.setValue(row, "unitId", unitId);
            pot.setValue(row, "qty", line[0]);
            pot.setValue(row, "amt", line[1]);
            pot.setValue(row, "itemNo", String.valueOf(row));
        }
        SqlEntity entity = new SqlEntity();
        entity.setMainTableName("mainpo");
        entity.setMainData(main);
        entity.getSubDatas().put("pot", pot);
        BsRuleItem item = new BsRuleItem();
        item.setChkTable("pot");
        // A line is refused when maxUc is positive and netup exceeds maxUc * (1 + tolerance /
        // 100). The return formula gives the excess over maxUc.
        item.setFormula("[maxUc] > 0 && [netup] > [maxUc] * (1+[tolerance]/100)");
        item.setRetFormula("[netup] - [maxUc]");
        item.setRetType("numeric");
        item.setRetValue("max");
        List<BsRuleParam> params = new ArrayList<>();
        params.add(param("netup"));
        params.add(param("maxUc"));
        params.add(param("tolerance"));

        return new OverPriceChecker().overPrice(item, params, null, entity, 0);
    }

    @Test
    public void aLineOverTheMaxUnitCostIsRefusedAndOneUnderItPasses() {
        BsRuleChkResult result = check(1L, 5L, new double[][]{{5, 135}, {5, 120}});

        assertFalse(result.isStatus());
        assertEquals(1, result.getShowTable().size());
        assertEquals("1", result.getShowTable().getValueStr(1, "itemNo"));
    }

    /** The vendor's reference without expiry gives 36 a carton (10 pieces): a piece line at 3.80 is over, at 3.55 not. */
    @Test
    public void aVendorReferenceInAnotherUnitIsConvertedToTheLinesUnit() {
        BsRuleChkResult result = check(2L, 6L, new double[][]{{5, 19}, {5, 17.75}});

        assertFalse(result.isStatus());
        assertEquals(1, result.getShowTable().size());
        assertEquals("1", result.getShowTable().getValueStr(1, "itemNo"));
    }
}
