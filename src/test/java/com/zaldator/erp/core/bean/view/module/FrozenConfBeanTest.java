package com.zaldator.erp.core.bean.view.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The frozen period settings (coreFrozenConf): a module row's date fields are chosen only through the Date fields
 * dialog, which the save keeps (dateList); the row's Date cell, which shows the dialog's link text, takes no pick of
 * its own that the save would drop, while the row's frozen types stay editable.
 */
public class FrozenConfBeanTest {

    @Test
    public void theDateCellOfARowTakesNoPickOfItsOwn() {
        FrozenConfBean bean = new FrozenConfBean();
        assertFalse(bean.footerCellEditable("frozenConf", 1, "date"));
        assertTrue(bean.footerCellEditable("frozenConf", 1, "frozenType_1"));
    }
}
