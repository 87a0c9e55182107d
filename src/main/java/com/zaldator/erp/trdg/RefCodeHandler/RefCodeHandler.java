/*
 * Declares one optional lookup that returns null unless an implementer overrides it.
 */
package com.zaldator.erp.trdg.RefCodeHandler;

import com.zaldator.core.share.data.SqlTable;

public interface RefCodeHandler {
    default SqlTable getLastTranSetting(long beId, boolean isSales) {
        return null;
    }
}
