/*
 * Cluster listener that calls ErpCacheLib.reInitGlobalOption, ignoring the received key, to reload
 * that whole cache.
 */
package com.zaldator.erp.core.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;

/**
 * @see CawClusterListenerAdapter
 */
public class ClusterGlobalOptionListener extends CawClusterListenerAdapter {

	@Override
	public void run(String key) {
		ErpCacheLib.reInitGlobalOption();
	}
}
