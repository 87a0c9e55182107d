package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

//Set the view code of stock transfer records and their approval instances to the module code
public class StGenAPVDataFix extends DataFixAdapter{
	/**
	 * Bumping iRev marks each changed record as revised.
	 */
	@Override
	public int run() {
		int count = 0;
		try {
			StringBuilder sb = new StringBuilder();
			// Records still viewed under the old stock transfer codes are switched to their own
			// module code.
			sb.append("update mainos set viewCode = ce01Module, iRev = iRev + 1 where viewCode in( 'st', 'stlot');");
			sb.append("update maink set viewCode = ce01Module, iRev = iRev + 1 where viewCode in( 'st', 'stlot', 'move');");
			// Approval instances of the os and k modules get their view code set to the module
			// too.
			sb.append("update wfinstance set apvViewCode = apvModule where apvModule in ('os', 'k');");
			count = CawDs.runUpdate(sb.toString());
		}catch (Exception e) {
			CawLog.error(e);
		}
		return count;
	}
}
