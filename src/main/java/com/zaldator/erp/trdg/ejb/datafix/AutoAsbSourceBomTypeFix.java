/*
 * Rewrites asbSourceType codes in bsflowsource: 'oldso' and 'oldqu' become 'srcOemIcsType', and
 * 'dn' becomes 'siso' in module siso and empty in module consignCdn.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class AutoAsbSourceBomTypeFix extends DataFixAdapter {
	@Override
	public int run() {
		int count = 0;
		try {
			StringBuilder sb = new StringBuilder();
			// This first update has no module filter, so oldso and oldqu are replaced in every
			// module.
			sb.append(" update bsflowsource a set a.asbSourceType = 'srcOemIcsType' where a.asbSourceType in ('oldso', 'oldqu'); ");
			sb.append(" update bsflowsource a set a.asbSourceType = 'siso' where a.module = 'siso' and a.asbSourceType in ('dn'); ");
			sb.append(" update bsflowsource a set a.asbSourceType = '' where a.module = 'consignCdn' and a.asbSourceType in ('dn'); ");
			count = CawDs.runUpdate(sb.toString());
		} catch (Exception e) {
			CawLog.error(e);
			count = -1;
		}

		return count;
	}
}
