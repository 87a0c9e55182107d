/*
 * Fills the `from` column of rootmassmail rows where it is 0. It uses the useremailsender row
 * whose hId equals the mail's lastModifyUid and whose mailAccount equals its sendFrom, then
 * returns the ctn value read back, or 0.
 */
package com.zaldator.erp.root.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class MassMailFromFix extends DataFixAdapter {
	@Override
	public int run() {
		StringBuilder sb = new StringBuilder();
		// `from` is backquoted because FROM is an SQL keyword.
		sb.append(" update rootmassmail a, useremailsender b set a.`from` = b.id where a.lastModifyUid = b.hId and a.sendFrom = b.mailAccount and a.`from` = 0; ");
		sb.append(" select row_count() as ctn;");

		SqlTable chkTable = CawDs.getSqlResult(sb.toString());
		if(chkTable != null && chkTable.size() > 0) {
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		}
		return 0;
	}
}
