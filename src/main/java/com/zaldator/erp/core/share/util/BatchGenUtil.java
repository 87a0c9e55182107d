/*
 * Reports whether a module supports batch generation from its "erp_batchGenSetting" entry in the
 * ERP XML cache. A blank name, a missing entry or an expired entry gives false.
 */
package com.zaldator.erp.core.share.util;

import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenModule;

public class BatchGenUtil {

	public static int maxRunCount = 5;
	
	public static boolean isModuleSupport(String moduleName) {
		if (StringLib.isEmpty(moduleName)) return false;
		
		BatchGenModule genModule = getModuleOption(moduleName);
		
		return genModule != null && !genModule.isExpired();		
	}
	
	public static BatchGenModule getModuleOption(String moduleName) {
		return (BatchGenModule)ErpXmlCache.getInstance().getCacheObject("erp_batchGenSetting", moduleName);
	}
	
	
}
