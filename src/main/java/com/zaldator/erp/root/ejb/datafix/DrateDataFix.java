/*
 * Rewrites each drate row's code to the form CUR(DOM), built from the codes of its two cur rows,
 * in one multi-statement SQL batch. Rows of the same currency pair that would clash are deleted
 * first. run() returns the ctn value read back at the end, or 0.
 */
package com.zaldator.erp.root.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class DrateDataFix extends DataFixAdapter {

	@Override
	public int run() {
		StringBuilder sb = new StringBuilder();
		// The temporary table is dropped first so a leftover one from an earlier run in the same
		// session cannot collide with the create.
		sb.append(" drop temporary table if exists mx_error_drate; ");
		sb.append(" create temporary table mx_error_drate ");
		sb.append(" select c.id as drateId, a.id as curId, b.id as domCurId, c.code as oldCode, concat(a.code, '(', b.code, ')') as code ");
		sb.append(" from cur a, cur b, drate c ");
		sb.append(" where a.id = c.curId and b.id = c.domCurId and c.code <> concat(a.code, '(', b.code, ')'); ");

		// Example: pair USD/HKD has id 5 (code "X") and id 7 (code "USD(HKD)"). Only id 5 is in
		// the temp table. Id 7 is deleted because 7 > 5 and its code already matches. The update
		// then sets id 5 to USD(HKD).
		sb.append(" delete a from drate a, mx_error_drate b where a.curId = b.curId and a.domCurId = b.domCurId and a.id <> b.drateId ");
		sb.append(" and (a.id > b.drateId or a.code = b.code); ");
		sb.append(" update drate a, mx_error_drate b ");
		sb.append(" set a.code = b.code ");
		sb.append(" where a.id = b.drateId; ");
		sb.append(" drop temporary table if exists mx_error_drate; ");
		sb.append(" select row_count() as ctn;");

		SqlTable chkTable = CawDs.getSqlResult(sb.toString());
		// Reads ctn from row 1 when the batch yields a row; a null or empty result gives 0.
		if(chkTable != null && chkTable.size() > 0) {
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		}
		return 0;
	}

}
