package com.zaldator.core.share.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ClassLibTest {

    @Test
    public void copiesOfAMapsKeySetStayWhenTheCopyChanges() {
        // as AvailStockUtil copies the keys of its level maps before it removes them level by level
        Map<String, Integer> levels = new HashMap<>();
        levels.put("A", 1);
        levels.put("B", 2);
        Set<String> keys = ClassLib.copyObject(levels.keySet());
        keys.remove("A");
        assertEquals(1, keys.size());
        assertEquals(2, levels.size());
        assertTrue(levels.containsKey("A"));
    }
}
