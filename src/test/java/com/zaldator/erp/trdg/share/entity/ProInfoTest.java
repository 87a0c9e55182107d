/*
 * Parses a one-element JSON array into ProInfo objects with MacJSONUtil and checks that proId,
 * unitId and qty come back as 12, 3 and 2.5.
 */
package com.zaldator.erp.trdg.share.entity;

import static org.junit.Assert.assertEquals;

import com.zaldator.erp.core.share.util.MacJSONUtil;

import java.util.List;

import org.junit.Test;

public class ProInfoTest {

    /** The price EJBs read the footer rows' proId/unitId/qty columns sent as JSON. */
    @Test
    public void footerRowsSentAsJsonAreReadBack() {
        List<ProInfo> proList = MacJSONUtil.jsonToList("[{\"proId\":12,\"unitId\":3,\"qty\":2.5}]", ProInfo.class);

        assertEquals(1, proList.size());
        assertEquals(12L, proList.get(0).getProId());
        assertEquals(3L, proList.get(0).getUnitId());
        // A delta of 0 demands exactly 2.5.
        assertEquals(2.5, proList.get(0).getQty(), 0);
    }
}
