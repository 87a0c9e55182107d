/*
 * Gives the shared-data layer the module type "coaSet" and reports that its code may not be
 * modified.
 */
package com.zaldator.erp.core.share.datashare;

import com.zaldator.core.share.datashare.DsBaseDto;

public class CoaSetShareDto extends DsBaseDto {

    @Override
    public String getModuleType() {
        return "coaSet";
    }

    @Override
    public boolean isAllowModifyCode() {
        return false;
    }
}
