package com.zaldator.erp.core.share.util;

public class UdfUpdateVirUtil {
	
	/**
	 * 对应的表名要增加_vir的后缀
	 * 
	 * @param refTableName UDF关联的表名
	 * @return 虚拟表名称
	 */
	public static String getUdfUdpateVirTableName(String refTableName) {
		// For example, "item" becomes "item_vir".
		return refTableName + "_vir";
	}
}
