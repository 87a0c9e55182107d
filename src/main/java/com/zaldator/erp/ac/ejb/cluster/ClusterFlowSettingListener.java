/*
 * Reloads the cached bsflowaccsource tables for the key passed to run, through
 * FinanceCacheLib.reInitBsFlowSrcSetting.
 */
package com.zaldator.erp.ac.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;

@SuppressWarnings("unused")
public class ClusterFlowSettingListener extends CawClusterListenerAdapter {

  @Override
  public void run(String key) {
    FinanceCacheLib.reInitBsFlowSrcSetting(key);
  }
}
