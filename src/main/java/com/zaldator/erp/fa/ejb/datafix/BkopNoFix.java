/*
 * Data fix that copies bkopNo from each cusbank row onto the fadepredbt rows whose bkopNoId points
 * at it, sent as one batch through CawDs.getSqlResult.
 */
package com.zaldator.erp.fa.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class BkopNoFix extends DataFixAdapter {

	@Override
	public int run() {
		StringBuilder sb = new StringBuilder();

		sb.append(" update fadepredbt a, cusbank b set a.bkopNo = b.bkopNo where a.bkopNoId = b.id; ");
		// row_count() right after the update gives the number of changed rows, which run returns
		// as the fix count. If no result comes back, run returns 0.
		sb.append(" select row_count() as ctn;");


		final SqlTable chkTable = CawDs.getSqlResult(sb.toString());
		if (chkTable != null && chkTable.size() > 0) {
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		} else {
			return 0;
		}
	}
}
