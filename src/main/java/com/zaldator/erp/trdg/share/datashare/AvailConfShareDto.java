/*
 * Identifies a data-share payload under the module type "availConf" and reports that its code may
 * not be modified.
 */
package com.zaldator.erp.trdg.share.datashare;

import com.zaldator.core.share.datashare.DsBaseDto;

public class AvailConfShareDto extends DsBaseDto {
    @Override
    public String getModuleType() {
        return "availConf";
    }

    @Override
    public boolean isAllowModifyCode() {
        return false;
    }
}
