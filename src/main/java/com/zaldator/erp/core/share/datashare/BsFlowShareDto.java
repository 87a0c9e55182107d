/*
 * Gives the shared-data layer the module type "bsFLowType" and keeps the inherited code-modify
 * rule.
 */
package com.zaldator.erp.core.share.datashare;

import com.zaldator.core.share.datashare.DsBaseDto;

public class BsFlowShareDto extends DsBaseDto {

    @Override
    public String getModuleType() {
        return "bsFLowType";
    }
}
