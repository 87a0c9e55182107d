/*
 * Cluster listener that passes the received key to SFUtil.decryptByPublicKey with true; any
 * exception is logged and does not escape run.
 */
package com.zaldator.erp.core.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.logging.CawLog;

/**
 * @see CawClusterListenerAdapter
 */
public class ClusterSFListener extends CawClusterListenerAdapter {

	@Override
	public void run(String key) {
		try {
			SFUtil.decryptByPublicKey(key, true);
		} catch (Exception e) {
			CawLog.error(e);
		}
	}
}
