/*
 * Sets the doctypeId of stockmovement rows to the jlTypeId of their maintar or maintap header,
 * matching on beId, tranType = ce01Module and tranId = id. Both updates and a row_count() select
 * run as one batch, and an exception makes the method return -1.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class StkmoveDoctypeDatafix extends DataFixAdapter {
	public int run() {

		int count = 0;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" update stockmovement a, maintar b ");
			sb.append(" set a.doctypeId = b.jlTypeId ");
			// The <> test skips rows that already match, so only rows that actually change are
			// touched.
			sb.append(" where a.beId = b.beId and a.tranType = b.ce01Module and a.tranId = b.id and a.doctypeId <> b.jlTypeId; ");

			sb.append(" update stockmovement a, maintap b ");
			sb.append(" set a.doctypeId = b.jlTypeId ");
			sb.append(" where a.beId = b.beId and a.tranType = b.ce01Module and a.tranId = b.id and a.doctypeId <> b.jlTypeId; ");
			
			sb.append(" select row_count() as ctn");
			SqlTable chkTable = CawDs.getSqlResult(sb.toString());
			if (chkTable != null && chkTable.size() > 0) {
				count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
			}
		} catch (Exception e) {
			CawLog.error(e);
			count = -1;
		}
		return count;
	}
}
