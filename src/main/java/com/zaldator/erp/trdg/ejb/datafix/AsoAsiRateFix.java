/*
 * Resets rate on mainaso and mainasi headers to the openRate of the v_curt row that matches the
 * header's currency and its befile domestic currency, and whose date range encloses the
 * transaction date.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class AsoAsiRateFix extends DataFixAdapter {
	@Override
	public int run() {
		int count = 0;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" update mainaso a, v_curt b, befile c ");
			sb.append(" set a.rate = b.openRate ");
			// Both date bounds are inclusive, so a tDate equal to startDate or endDate still
			// matches.
			sb.append(" where a.beId = c.beId and a.curId = b.id and c.domCurId = b.domCurId and b.startDate <= a.tDate and b.endDate >= a.tDate; ");
			sb.append(" update mainasi a, v_curt b, befile c ");
			sb.append(" set a.rate = b.openRate ");
			sb.append(" where a.beId = c.beId and a.curId = b.id and c.domCurId = b.domCurId and b.startDate <= a.tDate and b.endDate >= a.tDate; ");
			// The update count is thrown away, so this fix reports 0 when it succeeds.
			CawDs.runUpdate(sb.toString());
		} catch (Exception e) {
			CawLog.error(e);
			count = -1;
		}

		return count;
	}
}
