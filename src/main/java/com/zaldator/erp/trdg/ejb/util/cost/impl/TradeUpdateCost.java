/*
 * Before cost data is loaded, calls the updateTradeCost procedure with the entity, the period from
 * inVARLIST and the proId column of inCodeList as XML. An empty string stands in for the list when
 * inCodeList is null, empty or has no proId field.
 */
package com.zaldator.erp.trdg.ejb.util.cost.impl;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.interfaces.UpdateProCost;
import com.zaldator.logging.CawLog;

public class TradeUpdateCost implements UpdateProCost {
	@Override
	public void beforeLoadData(Long beId, SqlTable inVARLIST, SqlTable inCodeList) {
		StringBuilder sb = new StringBuilder();
		sb.append(" call updateTradeCost(");
		sb.append(beId + ",");
		sb.append("'" + escapeSqlString(inVARLIST.getValueStr(1, "msDate")) + "',");
		sb.append("'" + escapeSqlString(inVARLIST.getValueStr(1, "meDate")) + "',");
		if ((inCodeList != null) && (inCodeList.size() != 0) && (inCodeList.isFieldExist("proId"))) {
			sb.append("'" + escapeSqlString(MacXMLUtil.buildXmlString(inCodeList, new String[]{"proId" })) + "'");
		} else {
			sb.append("''");
		}
		sb.append(");");
		try {
			// Failures are logged, and loading goes on even if the procedure call fails.
			CawDs.runUpdate(sb.toString());
		} catch (Exception e) {
			CawLog.logException(e);
		}
	}

	/**
	 * Doubles backslashes and single quotes for a single-quoted SQL literal. A null input returns
	 * null.
	 */
	private static String escapeSqlString(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}
}
