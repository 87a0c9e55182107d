/*
 * Cluster listener that converts the key to a customer-user id and passes it to
 * CusrnpCacheLib.initCustomerUser, ignoring ids of zero or less.
 */
package com.zaldator.erp.cusrnp.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.cusrnp.ejb.CusrnpCacheLib;

public class ClusterCusrnpUserConfigListener extends CawClusterListenerAdapter{
	
	@Override
	public void run(String key) {
		long myId = ConvertLib.toLong(key);
		if(myId <= 0) {
			return;
		}
		
		CusrnpCacheLib.initCustomerUser(myId);
	}

}
