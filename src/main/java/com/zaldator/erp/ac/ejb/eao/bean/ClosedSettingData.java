/*
 * Reads and updates the closing state of a module's transactions through the get_ac_closed and
 * up_ac_closed procedures. String arguments have their single quotes doubled before they go into
 * the call text. handleTranInfo turns a JSON list of transaction codes into ids from the module's
 * main table. It then loads their closing data and renders the first result set as XML with tranId
 * and settleDate. When nothing is loaded, it hands the work to ClosedSettingDataUtil.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.eao.bean.ClosedSettingDataUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.List;

public class ClosedSettingData {

	/**
	 * footerIds is a comma-separated id list, such as the one handleTranInfo builds.
	 */
	public List<SqlTable> loadData(Long uId, Long beId, String moduleName, String footerIds) {

		String sql = "CALL get_ac_closed(" + uId + ", " + beId + ", '" + escapeLiteral(moduleName) + "', '"
				+ escapeLiteral(footerIds) + "')";
		return CawDs.getSqlResults(sql);
	}

	public List<SqlTable> updateData(Long uId, Long beId, String moduleName, Integer isclosing, String tranInfo) {

		String safeTranInfo = tranInfo == null ? null : tranInfo.replace("'", "''");
		String sql = "CALL up_ac_closed(" + uId + ", " + beId + ", '" + escapeLiteral(moduleName) + "', " + isclosing
				+ ",'" + safeTranInfo + "')";
		return CawDs.getSqlResults(sql);
	}

	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns "" for empty input, an empty array or an unknown module.
	 */
	public String handleTranInfo(Long beId, String module, String tranInfoStr) {

		JSONArray tranInfo = JSON.parseArray(tranInfoStr);

		if (StringLib.isEmpty(tranInfoStr) || tranInfo == null || tranInfo.size() == 0) {
			return "";
		}

		Module myModule = CawGlobal.getModule(module);
		if (myModule == null) {
			return "";
		}

		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < tranInfo.size(); i++) {
			JSONObject obj = tranInfo.getJSONObject(i);
			// Each code has its backslashes and quotes doubled and is followed by a comma. The
			// trailing comma is removed after the loop.
			buf.append("'" + obj.getString("tranCode").replace("\\", "\\\\").replace("'", "''") + "',");
		}

		buf.deleteCharAt(buf.length() - 1);
		// The list starts with -1, so the IN list is never empty. For example, ids 12 and 15 give
		// "-1,12,15".
		StringBuffer footerIds = new StringBuffer("-1");

		String sql = "select id from " + myModule.getMainTable() + " where beId = " + beId + " and code in ("
				+ buf.toString() + ")";
		SqlTable myTable = CawDs.getSqlResult(sql);
		if (myTable != null && myTable.size() > 0) {

			for (int i = 1; i <= myTable.size(); i++) {
				footerIds.append("," + myTable.getLong(i, "id"));
			}
		}

		// The closing data is loaded with uId 0.
		List<SqlTable> datas = this.loadData(0L, beId, module, footerIds.toString());

		if (datas != null && datas.size() > 0) {
			return MacXMLUtil.buildXmlString(datas.get(0), new String[] { "tranId", "settleDate" });
		}
		return ClosedSettingDataUtil.handleTranInfo(beId, module, tranInfoStr);
	}
}
