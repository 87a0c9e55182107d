/*
 * Adds three OriginOption objects built by a small helper to a ModuleOrigin, then checks the key
 * order of its option map and a lookup by origin.
 */
package com.zaldator.erp.trdg.share.meta.originsetting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModuleOriginTest {

    private static OriginOption option(String origin, String label) {
        OriginOption option = new OriginOption();
        option.setOrigin(origin);
        option.setLabel(label);
        return option;
    }

    /** Options are listed in the order they are defined, and found by origin. */
    @Test
    public void optionsKeepTheirDefinedOrderAndAreFoundByOrigin() {
        ModuleOrigin origin = new ModuleOrigin();
        origin.addOption(option("UPLIST", "ce01_trdg.upList"));
        origin.addOption(option("PRO", "ce01_trdg.proMaster"));
        origin.addOption(option("SOLAST", "ce01_trdg.lastSales"));

        // UPLIST, PRO, SOLAST is not alphabetical, so the map getOptions returns must keep
        // insertion order rather than sort.
        assertArrayEquals(new String[]{"UPLIST", "PRO", "SOLAST"}, origin.getOptions().keySet().toArray());
        assertEquals("ce01_trdg.proMaster", origin.getOptions().get("PRO").getLabel());
    }
}
