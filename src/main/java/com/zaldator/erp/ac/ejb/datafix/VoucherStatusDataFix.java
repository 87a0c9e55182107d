/*
 * Copies postStatus from each maint header onto all of its t rows, joined by hId, and returns the
 * runUpdate result, or 0 when an exception is logged.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class VoucherStatusDataFix extends DataFixAdapter {

	@Override
	public int run() {
		int count = 0;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" update maint, t ");
			sb.append(" set t.postStatus = maint.postStatus");
			sb.append(" where maint.id = t.hId ");
			count = CawDs.runUpdate(sb.toString());
		} catch (Exception e) {
			CawLog.error(e.getMessage());
		}
		return count;
	}
}
