/*
 * Report provider for the consignment module that wraps each report's CawJrVar in a ConsignJrVar
 * and inherits the rest from the trading provider.
 */
package com.zaldator.erp.consign.ireport;

import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.erp.consign.share.util.ConsignJrVar;
import com.zaldator.erp.core.share.util.MacJrVar;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;

public class ConsignModuleProvider extends TradeModuleProvider {
  public MacJrVar getJrVar(CawJrVar jrVar) {
    return new ConsignJrVar(jrVar);
  }
}
