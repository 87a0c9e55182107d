/*
 * Reloads the cached batchgenjloption tables whenever run is called, through
 * FinanceCacheLib.reInitBatchGenJlOption.
 */
package com.zaldator.erp.ac.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;

@SuppressWarnings("unused")
public class ClusterBatchJLOptionListener extends CawClusterListenerAdapter {

  @Override
  public void run(String inKey) {
    FinanceCacheLib.reInitBatchGenJlOption(inKey);
  }

}
