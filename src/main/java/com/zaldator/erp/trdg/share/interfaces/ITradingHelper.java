/*
 * Adds up, uc and qty decimal counts to the module helper; dual-quantity decimals default to a
 * TradeUtil lookup by beId and module.
 */
package com.zaldator.erp.trdg.share.interfaces;

import com.zaldator.erp.core.share.interfaces.IModuleHelper;
import com.zaldator.erp.trdg.share.util.TradeUtil;

public interface ITradingHelper extends IModuleHelper {

    int getUpDecimal();

    int getUcDecimal();

    int getQtyDecimal();

    default int getDualQtyDecimal() {
        return TradeUtil.getDualQtyDecimal(getBeId(), getModule());
    }
}
