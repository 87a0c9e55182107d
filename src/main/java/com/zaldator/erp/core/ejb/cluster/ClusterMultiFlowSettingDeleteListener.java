/*
 * Cluster listener that removes the entry for the received key, converted to a long, from the
 * erp_multiFlowSetting cache without reloading anything.
 */
package com.zaldator.erp.core.ejb.cluster;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterListenerAdapter;
import com.zaldator.core.share.lib.ConvertLib;

/**
 * @see CawClusterListenerAdapter
 */
public class ClusterMultiFlowSettingDeleteListener extends CawClusterListenerAdapter {
	@Override
	public void run(String key) {
		CawCache.getCache("erp_multiFlowSetting").remove(ConvertLib.toLong(key));
	}
}
