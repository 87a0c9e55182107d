package com.zaldator.erp.vat.share.meta.vatConfig;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VatFormulaTest {

    /** A business entity's saved formula is a copy: its group and priority leave the default as is. */
    @Test
    public void copyKeepsGroupAndLeavesTheDefaultUntouched() {
        VatFormula def = new VatFormula();
        def.setfType("trdg");
        def.setGroup(2);
        def.setPriority(5);

        VatFormula be = def.copy();
        assertEquals(2, be.getGroup());
        be.setGroup(7);
        be.setPriority(1);

        assertEquals(2, def.getGroup());
        assertEquals(5, def.getPriority());
        assertEquals("trdg", be.getfType());
    }
}
