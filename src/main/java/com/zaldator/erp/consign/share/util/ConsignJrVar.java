/*
 * Wraps a CawJrVar by passing it to the TradeJrVar constructor, adding nothing of its own.
 */
package com.zaldator.erp.consign.share.util;

import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.erp.trdg.share.util.TradeJrVar;

public class ConsignJrVar extends TradeJrVar {

    public ConsignJrVar(CawJrVar cawJrVar) {
        super(cawJrVar);
    }
}
