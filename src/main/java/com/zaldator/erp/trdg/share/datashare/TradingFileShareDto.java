/*
 * Identifies a data-share payload under the module type "tradingFile" and reports that its code
 * may not be modified.
 */
package com.zaldator.erp.trdg.share.datashare;

import com.zaldator.core.share.datashare.DsBaseDto;

public class TradingFileShareDto extends DsBaseDto {

    @Override
    public String getModuleType() {
        return "tradingFile";
    }

    @Override
    public boolean isAllowModifyCode() {
        return false;
    }
}
