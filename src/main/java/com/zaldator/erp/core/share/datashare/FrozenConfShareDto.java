/*
 * Gives the shared-data layer the module type "frozenType" and reports that its code may not be
 * modified.
 */
package com.zaldator.erp.core.share.datashare;

import com.zaldator.core.share.datashare.DsBaseDto;

public class FrozenConfShareDto extends DsBaseDto {

    @Override
    public String getModuleType() {
        return "frozenType";
    }

    @Override
    public boolean isAllowModifyCode() {
        return false;
    }
}
