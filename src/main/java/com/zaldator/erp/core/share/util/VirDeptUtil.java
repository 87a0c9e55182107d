/*
 * Reports whether virtual departments are enabled for a business entity, reading its global
 * settings and returning false if none are found.
 */
package com.zaldator.erp.core.share.util;

import com.zaldator.core.share.data.SqlTable;

public class VirDeptUtil {
	public static boolean getFlag() {
		return true;
	}
	
	public static boolean enableVirDept(Long beId) {
		SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
		if(beFile != null && beFile.size() > 0) {
			return beFile.getBoolean(1, "enableVirDept");
		}
		return false;
	}
}
