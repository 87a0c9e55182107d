/*
 * Repoints rootmassmail.printsettingId from a rootprintoptions id to the printsetting row with the
 * same beId, code and reportcode. This happens only when a rootprintoptions table exists in the
 * configured schema. run() returns the ctn value from the trailing select, or 0.
 */
package com.zaldator.erp.root.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.CawDsInfo;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class MassMailDataFix3 extends DataFixAdapter {

	@Override
	public int run() {
		StringBuilder sb = new StringBuilder();

		// Existence probe against information_schema for the configured database name; an empty
		// result leaves the update out of the batch.
		String sql = "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = '" + CawDsInfo.dbName +"'"
					+ " AND TABLE_NAME = 'rootprintoptions';";
		SqlTable data = CawDs.getSqlResult(sql);

		if(data != null && data.size() != 0) {
			sb.append(" update rootmassmail a, printsetting b, rootprintoptions c ");
			sb.append(" set a.printsettingId = b.id ");
			// Rows whose printsettingId is 0 are left untouched.
			sb.append(" where a.printsettingId != 0 ");
			sb.append(" \tand a.printsettingId = c.id ");
			sb.append(" \tand b.beId = c.beId  ");
			sb.append(" \tand b.code = c.code ");
			sb.append(" \tand b.reportcode = c.reportcode; ");
		}
		// Appended in both cases, so the batch always has a result set to read; without the update
		// it is the only statement.
		sb.append(" select row_count() as ctn;");

		SqlTable chkTable = CawDs.getSqlResult(sb.toString());
		if(chkTable != null && chkTable.size() > 0) {
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		}
		return 0;
	}
}
