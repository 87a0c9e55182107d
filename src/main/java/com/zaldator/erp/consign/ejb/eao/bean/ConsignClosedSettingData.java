/*
 * Builds CALL statements that load and update the closed state of consignment transactions,
 * escaping string arguments, and passes tran info strings to the shared closed-setting helper.
 */
package com.zaldator.erp.consign.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.ejb.eao.bean.ClosedSettingDataUtil;

import java.util.List;

public class ConsignClosedSettingData {
	public List<SqlTable> loadData(Long uId, Long beId, String moduleName, String footerIds) {
        String sql = "CALL get_consigntran_closed(" + uId + ", " + beId + ", '" + escapeSql(moduleName) + "', '"+escapeSql(footerIds)+"')";
        return CawDs.getSqlResults(sql);
	}
	
	/**
	 * isclosing is inserted as an unquoted number, so a null becomes the SQL keyword null.
	 */
	public List<SqlTable> updateData(Long uId, Long beId, String moduleName, Integer isclosing, String tranInfo) {
        String sql = "CALL up_consigntran_closed(" + uId + ", " + beId + ", '" + escapeSql(moduleName) + "', " + isclosing + ",'"+escapeSql(tranInfo)+"')";
        return CawDs.getSqlResults(sql);
	}
	
	public String handleTranInfo(Long beId, String module, String tranInfoStr) {
        return ClosedSettingDataUtil.handleTranProInfo(beId, module, tranInfoStr);
	}

	/**
	 * For example, a'b becomes a''b; null passes through and ends up as the text null.
	 */
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
