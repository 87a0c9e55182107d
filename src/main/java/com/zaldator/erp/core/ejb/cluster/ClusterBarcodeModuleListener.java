/*
 * Cluster listener that calls ErpCacheLib.reInitBarcodeModule, ignoring the received key, to
 * reload that whole cache.
 */
package com.zaldator.erp.core.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;

/**
 * @see CawClusterListenerAdapter
 */
public class ClusterBarcodeModuleListener extends CawClusterListenerAdapter {

	@Override
	public void run(String key) {
		ErpCacheLib.reInitBarcodeModule();
	}
}
