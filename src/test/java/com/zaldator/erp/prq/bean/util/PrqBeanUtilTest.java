/*
 * Builds one-row tables in memory, each with a condition column and a button column, and serves
 * them through a proxy of IMRPViewBeanHelper. The proxy's three table getters return these tables
 * and every other method returns null. updateEditBtn runs once with a filter and again after
 * clearing it. The button text is compared with getCondFormulaDesc of the same condition, so the
 * test ties the button to each row's own field. A second test checks the column set of the demand
 * result table.
 */
package com.zaldator.erp.prq.bean.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.prq.bean.view.IMRPViewBeanHelper;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The MRP setting's rows, read again: each row's condition button tells whether the row's own condition (a
 * priority's priorityFilter, an adjustment's adjFilter) filters or includes all.
 */
public class PrqBeanUtilTest {

    /**
     * Only the condition cell is set; the button cell starts empty for updateEditBtn to fill.
     */
    private static SqlTable table(String condField, String btnField, String cond) {
        SqlTable table = new SqlTable();
        table.addField(new SqlTableField(condField, String.class));
        table.addField(new SqlTableField(btnField, String.class));
        table.addRow();
        table.setValue(1, condField, cond);
        return table;
    }

    @Test
    public void aPriorityRowsButtonTellsItsPriorityFilter() {
        // A single-criterion filter in the JSON form the condition field holds; what matters is
        // that it differs from the empty case.
        String filter = "{\"criterias\":[{\"field\":\"sot.proId\",\"operator\":\"EQUAL\",\"value\":\"1\"}],\"mode\":\"and\"}";
        SqlTable priority = table("priorityFilter", "condBtn", filter);
        // Both adjustment getters return this one table with an empty adjFilter, so updateEditBtn
        // finds every table it reads.
        SqlTable adj = table("adjFilter", "adjFilterBtn", "");
        IMRPViewBeanHelper delegate = (IMRPViewBeanHelper) Proxy.newProxyInstance(IMRPViewBeanHelper.class.getClassLoader(),
                new Class<?>[] {IMRPViewBeanHelper.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getMrpPriorityTable":
                            return priority;
                        case "getMrpDemandETDAdjTable":
                        case "getMrpDemandQtyAdjTable":
                            return adj;
                        default:
                            return null;
                    }
                });

        PrqBeanUtil.updateEditBtn(delegate);
        // Kept before clearing, since the second run overwrites the same cell.
        String filtered = priority.getValueStr(1, "condBtn");
        priority.setValue(1, "priorityFilter", "");
        PrqBeanUtil.updateEditBtn(delegate);

        // The text must differ between a set and an empty filter, which shows the button follows
        // priorityFilter rather than a fixed or shared field.
        assertNotEquals(filtered, priority.getValueStr(1, "condBtn"));
        assertEquals(PrqBeanUtil.getCondFormulaDesc(""), priority.getValueStr(1, "condBtn"));
        assertEquals(PrqBeanUtil.getCondFormulaDesc(filter), filtered);
    }

    /** The demand result's Selected cell reads subBomStatus (prqPrq's Load demand failed rendering without it). */
    @Test
    public void theDemandResultHasTheColumnItsSelectedCellReads() {
        SqlTable result = PrqBeanUtil.initResultTable();
        result.addRow();
        // A new row's cell reads as empty when the field exists; the call itself is what must
        // succeed.
        assertTrue(result.getValueStr(1, "subBomStatus").isEmpty());
    }
}
