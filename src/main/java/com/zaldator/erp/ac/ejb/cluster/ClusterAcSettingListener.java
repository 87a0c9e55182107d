/*
 * Reloads the cached finance settings for the key passed to run, through
 * FinanceCacheLib.reInitFinanceSetting.
 */
package com.zaldator.erp.ac.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;

@SuppressWarnings("unused")
public class ClusterAcSettingListener extends CawClusterListenerAdapter {

  @Override
  public void run(String inKey) {
    FinanceCacheLib.reInitFinanceSetting(inKey);
  }

}
