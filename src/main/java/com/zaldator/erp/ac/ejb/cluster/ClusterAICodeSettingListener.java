/*
 * Reloads the cached aicodesetting rows for the key passed to run, through
 * FinanceCacheLib.reInitAICodeSetting.
 */
package com.zaldator.erp.ac.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;

@SuppressWarnings("unused")
public class ClusterAICodeSettingListener extends CawClusterListenerAdapter {

  @Override
  public void run(String inKey) {
    FinanceCacheLib.reInitAICodeSetting(inKey);
  }

}
