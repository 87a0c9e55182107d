/*
 * Cluster listener that, for the received key, re-initialises the attribute-type unique pattern
 * and then adds relations based on that attribute type.
 */
package com.zaldator.erp.core.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;

/**
 * @see CawClusterListenerAdapter
 */
public class ClusterCreateAttTypeListener extends CawClusterListenerAdapter {

	@Override
	public void run(String key) {
		ErpCacheLib.reInitAttTypeUniquePattern(key);
		ErpCacheLib.addRelationBaseOnAttType(key);
	}
}
