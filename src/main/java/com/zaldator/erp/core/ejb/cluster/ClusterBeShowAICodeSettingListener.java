/*
 * Cluster listener that calls ErpCacheLib.reInitBeShowAICode with the received key, then the
 * key-independent reInitShowAICode.
 */
package com.zaldator.erp.core.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;

/**
 * @see CawClusterListenerAdapter
 */
public class ClusterBeShowAICodeSettingListener extends CawClusterListenerAdapter {

	@Override
	public void run(String key) {
		ErpCacheLib.reInitBeShowAICode(key);
		ErpCacheLib.reInitShowAICode();
	}
}
