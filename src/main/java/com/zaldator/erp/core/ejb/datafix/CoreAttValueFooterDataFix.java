/*
 * Copies attTypeId from each attvalue header onto its attvaluet lines, matched by hId. Returns
 * row_count() for that update.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class CoreAttValueFooterDataFix extends DataFixAdapter {

	@Override
	public int run() {

		final StringBuilder sb = new StringBuilder();

		// Because of the inner join, lines whose hId has no header row are left unchanged.
		sb.append(
				" UPDATE attvaluet a INNER JOIN attvalue b ON a.hId = b.id SET a.attTypeId = b.attTypeId;");
		sb.append(" select row_count() as ctn;");

		final SqlTable chkTable = CawDs.getSqlResult(sb.toString());

		if (chkTable != null && chkTable.size() > 0) {
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		}

		return 0;
	}

}
