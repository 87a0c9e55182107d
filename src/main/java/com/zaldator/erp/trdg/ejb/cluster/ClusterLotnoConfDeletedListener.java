/*
 * Converts the received key to a long id and removes that id's entry from the trdg_lotnoConf
 * cache, rather than reloading it as the other listeners here do.
 */
package com.zaldator.erp.trdg.ejb.cluster;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterListenerAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class ClusterLotnoConfDeletedListener extends CawClusterListenerAdapter {
	@Override
	public void run(String key) {
		long beId = ConvertLib.toLong(key);
		CawCache.remove("trdg_lotnoConf", beId);
	}
}
