/*
 * Gives the shared-data layer the module type "accountPeriod" and reports that its code may not be
 * modified.
 */
package com.zaldator.erp.core.share.datashare;

import com.zaldator.core.share.datashare.DsBaseDto;

public class AccountPeriodShareDto extends DsBaseDto {

    @Override
    public String getModuleType() {
        return "accountPeriod";
    }

    @Override
    public boolean isAllowModifyCode() {
        return false;
    }
}
