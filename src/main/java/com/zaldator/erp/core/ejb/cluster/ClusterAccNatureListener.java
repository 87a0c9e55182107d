/*
 * Cluster listener that evicts the cached npAccNature lookup entry of every accnatureconfigt row
 * whose hId equals the received key.
 */
package com.zaldator.erp.core.ejb.cluster;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.cluster.CawClusterListenerAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.StLookupLib;

/**
 * @see CawClusterListenerAdapter
 */
public class ClusterAccNatureListener extends CawClusterListenerAdapter {

	@Override
	public void run(String key) {
		String sql = "select * from accnatureconfigt where hId = " + ConvertLib.toLong(key);
		SqlTable accnatureconfigt = CawDs.getSqlResult(sql);
		if (accnatureconfigt != null && accnatureconfigt.size() > 0) {
			// Rows are numbered from 1, so the loop runs to size inclusive; a null or empty result
			// evicts nothing.
			for (int i = 1; i <= accnatureconfigt.size(); i++) {
				StLookupLib.removeDto("npAccNature", accnatureconfigt.getLong(i, "id"));
			}
		}
	}
}
