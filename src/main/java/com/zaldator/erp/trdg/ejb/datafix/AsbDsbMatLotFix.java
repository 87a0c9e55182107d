/*
 * Deletes lot rows in asbbomtlot and dsbbomtlot whose hId and footerKey no longer match a row in
 * asbbomt or dsbbomt. It then deletes allstock rows of tranType asb and dsb whose tranId and
 * itemNo have no remaining lot row.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class AsbDsbMatLotFix extends DataFixAdapter {
	@Override
	public int run() {
		int count = 0;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" delete a from asbbomtlot a where not exists (select null from asbbomt x where a.hId = x.hId and a.footerKey = x.footerKey) and a.id > 0; ");
			sb.append(" delete a from dsbbomtlot a where not exists (select null from dsbbomt x where a.hId = x.hId and a.footerKey = x.footerKey) and a.id > 0; ");
			// The stock deletes run after the lot deletes, so stock rows tied to lots removed just
			// above go in the same run; in the other order they would survive until a second run.
			sb.append(" delete a from allstock a, stockconf b where a.tranType = 'asb' and a.stockConfId = b.id and b.footerTableName = 'asbbomt' and b.lotnoTableName = 'asbbomtlot' and not exists (select null from asbbomtlot x where a.tranId = x.hId and a.itemNo = x.itemNo); ");
			sb.append(" delete a from allstock a, stockconf b where a.tranType = 'dsb' and a.stockConfId = b.id and b.footerTableName = 'dsbbomt' and b.lotnoTableName = 'dsbbomtlot' and not exists (select null from dsbbomtlot x where a.tranId = x.hId and a.itemNo = x.itemNo); ");

			// Returns whatever runUpdate reports for the four-statement batch; an exception is
			// logged and gives -1.
			count = CawDs.runUpdate(sb.toString());
		} catch (Exception e) {
			CawLog.error(e);
			count = -1;
		}

		return count;
	}
}
