/*
 * Clears sourceCliId on trade lines where TradeUtil.isSameTradeType returns false for the line's
 * sourceType and ce01Module. One batch of eight selects reads the distinct sourceType/ce01Module
 * pairs that have a nonzero sourceCliId, one select per line table. appendUpdateSql turns each
 * such pair into an update that sets sourceCliId to 0 for that pair. All updates then go out as
 * one batch, and the method returns what CawDs.runUpdate reports.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.Iterator;
import java.util.List;

public class SourceCliIdDatafix extends DataFixAdapter {
	public int run() {

		int count = 0;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" select distinct sourceType, ce01Module as tranType from sot where sourceCliId != 0;");
			sb.append(" select distinct sourceType, ce01Module as tranType from pot where sourceCliId != 0;");
			sb.append(" select distinct sourceType, ce01Module as tranType from dnt where sourceCliId != 0;");
			sb.append(" select distinct sourceType, ce01Module as tranType from ant where sourceCliId != 0;");
			sb.append(" select distinct sourceType, ce01Module as tranType from art where sourceCliId != 0;");
			sb.append(" select distinct sourceType, ce01Module as tranType from apt where sourceCliId != 0;");
			sb.append(" select distinct sourceType, ce01Module as tranType from srett where sourceCliId != 0;");
			sb.append(" select distinct sourceType, ce01Module as tranType from prett where sourceCliId != 0;");
			
			// getResults yields one SqlTable per select in the order appended, so index 0 belongs
			// to sot and index 7 to prett; the calls below depend on that order matching the table
			// names passed.
			List<SqlTable> results = CawDs.getResults(sb.toString());
			if (results != null && results.size() > 0) {
				sb = new StringBuilder();
				
				appendUpdateSql("sot", sb, results.get(0));
				appendUpdateSql("pot", sb, results.get(1));
				appendUpdateSql("dnt", sb, results.get(2));
				appendUpdateSql("ant", sb, results.get(3));
				appendUpdateSql("art", sb, results.get(4));
				appendUpdateSql("apt", sb, results.get(5));
				appendUpdateSql("srett", sb, results.get(6));
				appendUpdateSql("prett", sb, results.get(7));
				
				// If no pair needed clearing, the builder stays empty, no update is sent and count
				// stays 0.
				if (!StringLib.isEmpty(sb.toString())) {
					count = CawDs.runUpdate(sb.toString());
				}
			}
		} catch (Exception e) {
			// Failures are logged and reported as 0 rather than rethrown.
			CawLog.error(e);
		}
		return count;
	}
	
	private void appendUpdateSql(String tableName, StringBuilder sb, SqlTable chkTable) {
		if (chkTable != null && chkTable.size() > 0) {
			for (Iterator iterator = chkTable.iterator(); iterator.hasNext();) {
				// The iterator yields record numbers, which serve as the row keys for getValueStr.
				int rec = (Integer) iterator.next();
				String tranType = chkTable.getValueStr(rec, "tranType");
				String sourceType = chkTable.getValueStr(rec, "sourceType");
				if (!TradeUtil.isSameTradeType(tranType, sourceType)) {
					sb.append(" update " + tableName );
					sb.append(" set sourceCliId = 0");
					sb.append(" where sourceType ='" + sourceType + "'");
					sb.append(" and ce01Module ='" + tranType + "'");
					sb.append(";");
				}
			}
		}
	}
}
