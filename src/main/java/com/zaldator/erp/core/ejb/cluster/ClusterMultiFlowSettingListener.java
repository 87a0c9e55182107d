/*
 * Cluster listener that passes the received key to ErpCacheLib.reInitMultiFlowSetting to refresh
 * that cache.
 */
package com.zaldator.erp.core.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;

/**
 * @see CawClusterListenerAdapter
 */
public class ClusterMultiFlowSettingListener extends CawClusterListenerAdapter {

	@Override
	public void run(String key) {
		ErpCacheLib.reInitMultiFlowSetting(key);
	}
}
