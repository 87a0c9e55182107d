/*
 * Builds CALL statements for the stored procedures that load and update consignment order closing,
 * escaping string arguments, and hands tran info strings to the shared closed-setting helper.
 */
package com.zaldator.erp.consign.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.ejb.eao.bean.ClosedSettingDataUtil;

import java.util.List;

public class CoClosedSettingData {
	public List<SqlTable> loadData(Long uId, Long beId, String moduleName, String footerIds, String shipmentType) {
        // Numeric arguments go in unquoted, so a null Long becomes null.
        String sql = "CALL get_co_closed(" + uId + ", " + beId + ", '" + escapeSql(moduleName) + "', '"+escapeSql(footerIds)+"', '"+escapeSql(shipmentType)+"')";
        return CawDs.getSqlResults(sql);
	}
	
	public List<SqlTable> updateData(Long uId, Long beId, String moduleName, Integer isclosing, String tranInfo) {
        String sql = "CALL up_consigntran_closed(" + uId + ", " + beId + ", '" + escapeSql(moduleName) + "', " + isclosing + ",'"+escapeSql(tranInfo)+"')";
        return CawDs.getSqlResults(sql);
	}
	
	public String handleTranInfo(Long beId, String module, String tranInfoStr) {
        return ClosedSettingDataUtil.handleTranProInfo(beId, module, tranInfoStr);
	}

	/**
	 * Doubles backslashes and single quotes, for example a'b becomes a''b; a null value is
	 * concatenated as the text null.
	 */
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
