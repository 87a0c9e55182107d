/*
 * Reloads cached voucher generation rules and the ac_voucherSource options pattern for the key
 * passed to run, through FinanceCacheLib.
 */
package com.zaldator.erp.ac.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;

@SuppressWarnings("unused")
public class ClusterVoucherGenerationListener extends CawClusterListenerAdapter {

  @Override
  public void run(String inKey) {
    FinanceCacheLib.reInitVoucherGenerationRule(inKey);
  }

}
