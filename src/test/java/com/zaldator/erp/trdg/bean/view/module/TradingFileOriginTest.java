/*
 * Runs without a database. An in-memory origins table of two rows, with only the second chosen, is
 * set on a TradingFileBean as originSetting, and footerCellEditable is asked for each row and
 * column.
 */
package com.zaldator.erp.trdg.bean.view.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;

import org.junit.Test;

/**
 * The trading file's price and description origins (grid originSetting): an origin's priority, default and
 * not-approved cells are open only while the origin is chosen.
 */
public class TradingFileOriginTest {

    @Test
    public void anOriginsSettingsAreOpenOnlyWhenItIsChosen() {
        SqlTable origins = new SqlTable();
        origins.addField(new SqlTableField("choose", Boolean.class));
        origins.addField(new SqlTableField("pricePriority", Integer.class));
        origins.addField(new SqlTableField("descDefault", Boolean.class));
        origins.addRow();
        // addRow returns the new row's number, 2 here, since rows count from 1.
        int chosen = origins.addRow();
        origins.setBoolean(chosen, "choose", true);
        TradingFileBean bean = new TradingFileBean();
        bean.setOriginSetting(origins);
        // Row 1 was added without a choose value, so its priority and default cells are closed.
        assertFalse(bean.footerCellEditable("originSetting", 1, "pricePriority"));
        assertFalse(bean.footerCellEditable("originSetting", 1, "descDefault"));
        // The choose cell stays open on an unchosen row, which is how a row becomes chosen.
        assertTrue(bean.footerCellEditable("originSetting", 1, "choose"));
        assertTrue(bean.footerCellEditable("originSetting", chosen, "pricePriority"));
        assertTrue(bean.footerCellEditable("originSetting", chosen, "descDefault"));
    }
}
