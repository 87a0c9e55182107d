/*
 * Identifies a data-share payload under the module type "stkConf" and reports that its code may
 * not be modified.
 */
package com.zaldator.erp.trdg.share.datashare;

import com.zaldator.core.share.datashare.DsBaseDto;

public class StockConfShareDto extends DsBaseDto {

    @Override
    public String getModuleType() {
        return "stkConf";
    }

    @Override
    public boolean isAllowModifyCode() {
        return false;
    }
}
