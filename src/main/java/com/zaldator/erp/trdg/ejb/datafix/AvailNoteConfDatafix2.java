/*
 * Removes, from every availsourceconf condFormula that contains it, the criterion saying ant.qty,
 * apt.qty, dnt.qty or art.qty is larger than 0. There is one update per field, and each replaces
 * the exact JSON text with an empty string.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class AvailNoteConfDatafix2 extends DataFixAdapter {
	@Override
	public int run() {
		int count = 0;

		StringBuilder sb = new StringBuilder();
		try {
			sb.append(" update availsourceconf a");
			// The match is literal: the keys must appear in the order field, value, operator, with
			// "0" as a string and no spaces, or the formula is left as is.
			sb.append("  set a.condFormula = REPLACE(a.condFormula, '{\"field\":\"ant.qty\",\"value\":\"0\",\"operator\":\"LARGERTHAN\"}', '')");
			// The like guard limits the update to rows that contain the text, so rows without it
			// are not rewritten.
			sb.append(" where a.condFormula like '%{\"field\":\"ant.qty\",\"value\":\"0\",\"operator\":\"LARGERTHAN\"}%'");
			sb.append(" ;");

			sb.append(" update availsourceconf a");
			sb.append("  set a.condFormula = REPLACE(a.condFormula, '{\"field\":\"apt.qty\",\"value\":\"0\",\"operator\":\"LARGERTHAN\"}', '')");
			sb.append(" where a.condFormula like '%{\"field\":\"apt.qty\",\"value\":\"0\",\"operator\":\"LARGERTHAN\"}%'");
			sb.append(" ;");

			sb.append(" update availsourceconf a");
			sb.append("  set a.condFormula = REPLACE(a.condFormula, '{\"field\":\"dnt.qty\",\"value\":\"0\",\"operator\":\"LARGERTHAN\"}', '')");
			sb.append(" where a.condFormula like '%{\"field\":\"dnt.qty\",\"value\":\"0\",\"operator\":\"LARGERTHAN\"}%'");
			sb.append(" ;");

			sb.append(" update availsourceconf a");
			sb.append("  set a.condFormula = REPLACE(a.condFormula, '{\"field\":\"art.qty\",\"value\":\"0\",\"operator\":\"LARGERTHAN\"}', '')");
			sb.append(" where a.condFormula like '%{\"field\":\"art.qty\",\"value\":\"0\",\"operator\":\"LARGERTHAN\"}%'");
			sb.append(" ;");

			count = CawDs.runUpdate(sb.toString());
		} catch (Exception e) {
			// Errors are logged and 0 is returned, since count is assigned only after runUpdate
			// succeeds.
			CawLog.error(e);
		}

		return count;
	}
}
