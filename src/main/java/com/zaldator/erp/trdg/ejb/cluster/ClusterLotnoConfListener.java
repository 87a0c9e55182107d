/*
 * Passes the received key straight to TradingCacheLib.reInitLotnoConf; the key is not parsed or
 * checked here.
 */
package com.zaldator.erp.trdg.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;

public class ClusterLotnoConfListener extends CawClusterListenerAdapter {
	@Override
	public void run(String key) {
		TradingCacheLib.reInitLotnoConf(key);
	}
}
