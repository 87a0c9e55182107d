/*
 * Copies staffId from each maint header onto those of its t rows whose staffId is 0, then returns
 * the affected-row count read back through row_count() in the same batch.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class TStaffIdFix extends DataFixAdapter {

	@Override
	public int run() {
		StringBuilder sb = new StringBuilder();
		sb.append(" update t a, maint b set a.staffId = b.staffId where a.hId = b.id and a.staffId = 0; ");
		sb.append(" select row_count() as ctn;");
		SqlTable chkTable = CawDs.getSqlResult(sb.toString());
		if (chkTable != null && chkTable.size() > 0) {
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		}
		return 0;
	}

}
