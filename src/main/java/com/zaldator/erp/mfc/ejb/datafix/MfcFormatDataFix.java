/*
 * Sets frmType to 'template' on every mfcformat row and returns the number of rows the update
 * changed.
 */
package com.zaldator.erp.mfc.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class MfcFormatDataFix extends DataFixAdapter {

	public int run() {
		StringBuilder sb = new StringBuilder();
		sb.append(" update mfcformat set frmType = 'template';");
		// Run in the same batch so row_count() reports this update; if no result row comes back, 0
		// is returned.
		sb.append(" select row_count() as ctn;");
		SqlTable chkTable = CawDs.getSqlResult(sb.toString());
		if (chkTable!=null && chkTable.size()>0) {
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		}
		return 0;
	}

}
