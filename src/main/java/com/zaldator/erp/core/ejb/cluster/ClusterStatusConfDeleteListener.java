/*
 * Cluster listener that unregisters a deleted module status configuration. It reads the cached
 * configuration for the key and removes its business-entity ids from the shared key map for its
 * module and field, then evicts the configuration.
 */
package com.zaldator.erp.core.ejb.cluster;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterListenerAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @see CawClusterListenerAdapter
 */
public class ClusterStatusConfDeleteListener extends CawClusterListenerAdapter {

	@Override
	public void run(String key) {
		List<SqlTable> confList = (List<SqlTable>) CawCache.getObject("erp_moduleStatusConf", ConvertLib.toLong(key));
		if(confList != null && confList.size() > 0) {
			SqlTable mainTable = confList.get(0);
			String moduleName = mainTable.getValueStr(1, "moduleName");
			String fieldName = mainTable.getValueStr(1, "fieldName");
			String bes = mainTable.getString(1, "beList");
			// The map key joins module and field names, so module sal and field status give
			// sal^v^status.
			String moduleKey = moduleName + "^v^" + fieldName;
			Map<String, Long> keyMap = (Map<String, Long>) CawCache.getObject("erp_moduleStatusKey", moduleKey);
			if(keyMap == null) keyMap = new HashMap<>();
			// An empty beList maps to id "0"; otherwise a beList of "3,7" removes keys "3" and
			// "7".
			if(StringLib.isEmpty(bes)) {
				keyMap.remove("0");
			} else {
				String[] beIds = bes.split(",");
				for(String beId : beIds) {
					keyMap.remove(beId);
				}
			}
			CawCache.putObject("erp_moduleStatusKey", moduleKey, keyMap);
		}
		// Eviction follows the lookup above, which needs the cached entry, and runs even when
		// nothing was cached.
		CawCache.getCache("erp_moduleStatusConf").remove(ConvertLib.toLong(key));
	}
}
