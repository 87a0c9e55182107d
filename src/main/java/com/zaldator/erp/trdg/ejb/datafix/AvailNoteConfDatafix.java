/*
 * Extends stored condFormula lists in availsourceconf: for module aso under qty type CSN,
 * ["pro","oldso"] gains "dn", and for module asi under VSN, ["pro","po"] gains "an".
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class AvailNoteConfDatafix extends DataFixAdapter {
	@Override
	public int run() {
		int count = 0;

		StringBuilder sb = new StringBuilder();
		try {
			sb.append(" update availsourceconf a, qtytype b ");
			sb.append("  set a.condFormula = REPLACE(a.condFormula, '[\"pro\",\"oldso\"]', '[\"pro\",\"oldso\",\"dn\"]')");
			sb.append(" where a.qtyTypeId = b.id ");
			sb.append(" and b.`code` = 'CSN'");
			sb.append(" and a.module = 'aso'");
			// The like filter matches only the exact old text; an already extended list such as
			// ["pro","oldso","dn"] does not contain it, so a rerun adds nothing twice.
			sb.append(" and a.condFormula like '%[\"pro\",\"oldso\"]%'");
			sb.append(" ;");

			sb.append(" update availsourceconf a, qtytype b ");
			sb.append("  set a.condFormula = REPLACE(a.condFormula, '[\"pro\",\"po\"]', '[\"pro\",\"po\",\"an\"]')");
			sb.append(" where a.qtyTypeId = b.id ");
			sb.append(" and b.`code` = 'VSN'");
			sb.append(" and a.module = 'asi'");
			sb.append(" and a.condFormula like '%[\"pro\",\"po\"]%'");
			sb.append(" ;");

			count = CawDs.runUpdate(sb.toString());
		} catch (Exception e) {
			// On an exception the error is logged and the method returns 0, since count is set
			// only after runUpdate.
			CawLog.error(e);
		}

		return count;
	}
}
