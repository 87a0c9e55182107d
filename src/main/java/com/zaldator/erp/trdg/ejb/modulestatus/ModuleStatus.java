/*
 * A transaction counts as used when any row in the checking table points back at it through
 * sourceType and sourceId, or matches the extra query a subclass returns from getAddUsedSql. The
 * base hook adds nothing. notUsed and partiallyUsed both run getUsedTable and differ only in
 * testing for zero rows or for more than zero; a null result makes both return false.
 */
package com.zaldator.erp.trdg.ejb.modulestatus;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;

public class ModuleStatus {

	public SqlTable getUsedTable(long beId, String tranType, long tranId,
			String chkTableName) {
		StringBuilder sb = new StringBuilder();
		sb.append("select id");
		sb.append(" from " + chkTableName);
		sb.append(" where beId = " + beId);
		sb.append(" and sourceType = '" + tranType + "'");
		sb.append(" and sourceId = " + tranId);
		String addSql = getAddUsedSql(beId, tranType, tranId, chkTableName);
		if (!StringLib.isEmpty(addSql)) {
			sb.append(" union all ");
			sb.append(addSql);
		}
		// The limit follows the union, so at most one id returns; only whether a row exists
		// matters.
		sb.append(" limit 1");

		return CawDs.getSqlResult(sb.toString());
	}

	public String getAddUsedSql(long beId, String tranType, long tranId,
			String chkTableName) {
		return "";
	}

	public boolean notUsed(long beId, String tranType, long tranId,
			String chkTableName) {
		boolean retStatus = false;
		
		SqlTable chkTable = getUsedTable(beId, tranType, tranId, chkTableName);
		if (chkTable != null && chkTable.size() == 0) {
			retStatus = true;
		}	
		return retStatus;
	}

	public boolean partiallyUsed(long beId, String tranType, long tranId,
			String chkTableName) {
		boolean retStatus = false;

		SqlTable chkTable = getUsedTable(beId, tranType, tranId, chkTableName);
		if (chkTable != null && chkTable.size() > 0) {
			retStatus = true;
		}
		
		return retStatus;
	}
	
}
