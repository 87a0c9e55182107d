/*
 * Works through eight shared master tables, handling only those that exist in the configured
 * database. For each one it makes codes unique across business entities by appending beId, sets
 * beId to 0, and marks the table as not separate in sharecontrol. Declares Before_Db_StruFix and
 * returns the sum of the per-table counts.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;

public class FmShareDataFix extends DataFixAdapter {
	@Override
	public DataFix.RangeType getRange() {
		return DataFix.RangeType.Before_Db_StruFix;
	}

	@Override
	public int run() {

		int ctn = 0;

		final String[] tables = new String[] { "pterm", "tterm", "rem", "ltime", "packing", "shipmark", "smth",
				"statement" };

		for (int i = 0; i < tables.length; i++) {
			final String tableName = tables[i];

			final StringBuffer buf = new StringBuffer();
			// Looks the table up in information_schema, so tables absent from this database are
			// skipped.
			buf.append("select 1 from information_schema.TABLES where TABLE_SCHEMA= '"
					+ CawLib.getConfig("caw.database.dbname") + "' and TABLE_NAME = '" + tableName + "'");

			final SqlTable bufTable = CawDs.getResult(buf.toString());

			if (bufTable != null && bufTable.size() > 0) {

				final StringBuilder sb = new StringBuilder();

				final StringBuffer query = new StringBuffer();
				// Example: code 'NET30' with beId 3 becomes 'NET30-3' with beId 0. Rows whose beId
				// is already 0 stay as they are.
				query.append(
						" update " + tableName + " set `code`=concat(`code`,'-',beId), beId=0 where beId != 0;");

				query.append(" update sharecontrol set separate = 0 where `code` = '" + tableName + "';");

				sb.append(query).append(" select row_count() as ctn;");

				final SqlTable chkTable = CawDs.getSqlResult(sb.toString());

				if (chkTable != null && chkTable.size() > 0) {
					// row_count() here refers to the sharecontrol update run just before it, and
					// each table's value is added to ctn.
					ctn += ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
				}
			}
		}
		return ctn;
	}

}
