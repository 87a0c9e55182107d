/*
 * Gives the shared-data layer the module type "bsRule" and reports that its code may not be
 * modified.
 */
package com.zaldator.erp.core.share.datashare;

import com.zaldator.core.share.datashare.DsBaseDto;

public class BsRuleShareDto extends DsBaseDto {

    @Override
    public String getModuleType() {
        return "bsRule";
    }

    @Override
    public boolean isAllowModifyCode() {
        return false;
    }
}
