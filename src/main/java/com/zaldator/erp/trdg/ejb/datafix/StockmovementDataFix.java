/*
 * Copies doctypeId from each module's main table onto stockmovement rows, running one update per
 * distinct non-empty tranType found in stockmovement. CawGlobal resolves each tranType to a module
 * and its main table. The update runs only if that table's data dictionary has ce01module and
 * doctypeid columns. The counts from each update are summed.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

public class StockmovementDataFix extends DataFixAdapter {
	public int run() {
		int count = 0;
		try {
			SqlTable moduleTable = CawDs.getSqlResult("select distinct tranType from stockmovement where tranType <> '';");
			if (moduleTable != null && moduleTable.size() > 0) {
				// SqlTable rows are numbered from 1 to size().
				for (int i= 1; i<= moduleTable.size(); i++) {
					if (CawGlobal.getModule(moduleTable.getString(i, "tranType")) != null) {
						String tableName = CawGlobal.getModule(moduleTable.getString(i, "tranType")).getMainTable();
						DdTable ddTable = CawGlobal.getDDTable(tableName);
						if (ddTable != null && ddTable.getColKeys().contains("ce01module") && ddTable.getColKeys().contains("doctypeid")) {
							StringBuilder sb = new StringBuilder();
							sb.append(" update stockmovement a, ").append(tableName).append(" b set a.doctypeId = b.doctypeId where a.tranType = b.ce01Module and a.tranId = b.id;");
							sb.append(" select row_count() as ctn");
							SqlTable chkTable = CawDs.getSqlResult(sb.toString());
							if (chkTable != null && chkTable.size() > 0) {
								// If a later update throws, the catch below returns the sum
								// gathered so far.
								count += ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
							}
						}
					}
				}
			}

		} catch (Exception e) {
			CawLog.error(e);
		}
		return count;
	}
}
