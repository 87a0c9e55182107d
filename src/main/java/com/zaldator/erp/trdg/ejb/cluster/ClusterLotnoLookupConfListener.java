/*
 * Passes the received key straight to TradingCacheLib.reInitLotnoLookupAttr; the key is not parsed
 * or checked here.
 */
package com.zaldator.erp.trdg.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;

public class ClusterLotnoLookupConfListener extends CawClusterListenerAdapter {
	@Override
	public void run(String key) {
		TradingCacheLib.reInitLotnoLookupAttr(key);
	}
}
