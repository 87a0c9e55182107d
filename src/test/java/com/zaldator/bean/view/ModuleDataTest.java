package com.zaldator.bean.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.erp.core.share.util.MacUtil;

import org.junit.Test;

/** The functions of a screen and the menu its module's rights are kept by (navmenu.xml). */
public class ModuleDataTest {

    /** Save for another user and void are offered by the menu item, whatever right words the user holds. */
    @Test
    public void withFuncAnswersTheFunctionsTheMenuOffers() {
        ModuleData rate = new ModuleData();
        rate.setMenuCode("drate");
        rate.setRight(new FrameRight(FrameRight.SAVE_AS));
        assertTrue(rate.withFunc("SAVE_OTHERUSER"));
        assertFalse(rate.withFunc("void"));
        ModuleData ini = new ModuleData();
        ini.setMenuCode("arIni");
        assertTrue(ini.withFunc("void"));
    }

    /** The closed setting reads a module's rights by the menu that opens it (oldso by trdgSalesOrder). */
    @Test
    public void aModulesRightsAreReadByItsMenu() {
        assertEquals("trdgSalesOrder", MacUtil.getMenuCode("oldso"));
        assertEquals("po", MacUtil.getMenuCode("po"));
    }
}
