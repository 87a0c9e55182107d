/*
 * Runs two checks over many trading modules' line tables. The first creates a new record of each
 * module, adds a line with sides 40, 32.5 and 40, and runs ProPackUtil.calc_vol in cbm on it. The
 * second writes a width of 11.8 straight into each line table and reads it back.
 */
package com.zaldator.erp.trdg.bean.view.util;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.trdg.bean.SalesOrderScreenTest;
import javax.naming.Context;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lines whose screens work out a volume from length x width x height (ProPackUtil.calc_vol, as their beans do when a
 * side changes) hold the three sides, and a line's width keeps its decimals as its length and height do.
 */
public class LineMeasuresTest {
    private static final String DB = "erp_test_linemeas";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, SalesOrderScreenTest.Naming.class.getName());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void eachScreensLineWorksOutItsVolumeFromItsSides() {
        // Pairs of a module name and that module's line table.
        String[][] lines = {{"oldqu", "qut"}, {"vqu", "vqut"}, {"po", "pot"}, {"an", "ant"}, {"pi", "apt"}, {"pack", "packt"},
                {"asi", "asit"}, {"aso", "asot"}, {"cusref", "cusreft"}, {"venref", "venreft"}};
        for (String[] line : lines) {
            // A fresh entity per module supplies its line table with the fields the module
            // defines.
            SqlTable footer = new CawEntityCurdAction().createEntity(new SeCreateParam(line[0])).getEntity().getData(line[1]);
            int row = footer.addRow();
            footer.setValue(row, "length", 40);
            footer.setValue(row, "width", 32.5);
            footer.setValue(row, "height", 40);
            // 40 × 32.5 × 40 = 52000, and the expected volume 0.052 is that divided by 1,000,000;
            // the check has no tolerance.
            ProPackUtil.calc_vol("cbm", row, footer);
            // The table name is the assertion's message, so a failure names its table.
            assertEquals(line[1], 0.052, footer.getDouble(row, "volume"), 0);
        }
    }

    @Test
    public void aLinesWidthKeepsItsDecimals() throws Exception {
        // This list adds tables with no module in the first test, such as sot, dnt, art, srett and
        // prett.
        for (String table : new String[] {"qut", "vqut", "sot", "dnt", "art", "pot", "ant", "apt", "srett", "prett", "packt",
                "asit", "asot", "cusreft", "venreft"}) {
            CawDs.runUpdate("insert into " + table + " (hId, itemNo, width) values (7, 1, 11.8)");
            // No tolerance is allowed, so a column that kept no decimals would not give back 11.8
            // and would fail here.
            assertEquals(table, 11.8, CawDs.getSqlResult("select width from " + table + " where hId = 7").getDouble(1, "width"), 0);
        }
    }
}
