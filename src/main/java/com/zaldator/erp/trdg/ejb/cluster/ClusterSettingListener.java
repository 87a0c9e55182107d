/*
 * Reloads the trading setting for the key, then calls updatePatternDecimal with no key, so that
 * second call runs once per notification whatever key arrived.
 */
package com.zaldator.erp.trdg.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;

public class ClusterSettingListener extends CawClusterListenerAdapter {
	@Override
	public void run(String key) {
		TradingCacheLib.reInitTradingSetting(key);
		TradingCacheLib.updatePatternDecimal();
	}
}
