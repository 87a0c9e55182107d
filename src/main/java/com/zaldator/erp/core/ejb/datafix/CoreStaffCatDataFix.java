/*
 * Sets staffCat to 'emp' for every staff row linked to an employee (employeeId > 0). Returns
 * row_count() for that update.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class CoreStaffCatDataFix extends DataFixAdapter {

	@Override
	public int run() {

		final StringBuilder sb = new StringBuilder();

		sb.append(" UPDATE staff a  SET a.staffCat = 'emp' WHERE a.employeeId > 0 ;");
		sb.append(" select row_count() as ctn;");

		final SqlTable chkTable = CawDs.getSqlResult(sb.toString());

		// Row 1 of the result holds ctn. A null or empty result gives 0.
		if (chkTable != null && chkTable.size() > 0) {
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		}

		return 0;
	}

}
