/*
 * Declares optional lookups for price or description origin options, product fields and origin
 * settings; each default returns null, so an implementer overrides only what it supplies.
 */
package com.zaldator.erp.trdg.PriceDescHandler;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.trdg.share.meta.originsetting.OriginOption;

public interface PriceDescHandler {

    default OriginOption getModulePriceDescOption(boolean isPrice, String moduleName, String origin) {
        return null;
    }

    default String[] getProField(boolean isPrice) {
        return null;
    }

    default SqlTable getOriginSetting(long beId, boolean isPrice, String moduleName) {
        return null;
    }
}
