/*
 * Passes the received key straight to TradingCacheLib.reInitFlowSource; the key is not parsed or
 * checked here.
 */
package com.zaldator.erp.trdg.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;

public class ClusterFlowSourceListener extends CawClusterListenerAdapter {
	@Override
	public void run(String key) {
		TradingCacheLib.reInitFlowSource(key);
	}
}
