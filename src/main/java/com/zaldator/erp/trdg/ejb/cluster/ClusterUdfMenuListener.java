/*
 * Ignores the key and calls TradeUtil.loadOriginSetting, so every notification triggers the same
 * call regardless of the key it carries.
 */
package com.zaldator.erp.trdg.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;
import com.zaldator.erp.trdg.share.util.TradeUtil;

public class ClusterUdfMenuListener extends CawClusterListenerAdapter {
	@Override
	public void run(String key) {
		TradeUtil.loadOriginSetting();
	}
}
