/*
 * Finds each attribute type that has at least one required line and points its lookup UDF field at
 * a search specific to that type. One update per type is collected and all of them are sent in a
 * single SQL call.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;

public class CoreAttTypeUDFFieldDataFix extends DataFixAdapter {

	@Override
	public int run() {

		// update UDFField
		final StringBuilder sb = new StringBuilder();
		sb.append(" select * from atttype where id in ( select hId from atttypet where required = 1); ");
		SqlTable atttype = CawDs.getSqlResult(sb.toString());
		StringBuilder updateSQL = new StringBuilder();

		if (atttype != null && atttype.size() > 0) {
			// Rows are numbered from 1 up to size.
			for (int i = 1; i <= atttype.size(); i++) {
				// Example: type id 7 with code COLOR makes udffield udfATCOLOR get stSearchType
				// 'core_attValue_attType_7', as long as it is still 'attValue' and a lookup
				// column.
				long id = atttype.getLong(i, "id");
				updateSQL.append("update udffield set stSearchType = 'core_attValue_attType_" + id
						+ "' where udffield.code = concat('udfAT', (select t.code from atttype t where t.id = " + id
						+ ")) and stSearchType = 'attValue' and colType ='lookup';");
			}
		}

		String sql = updateSQL.toString();
		int count = 0;
		if (StringLib.isEmpty(sql))
			sql += " select row_count() as ctn;";
		final SqlTable chkTable = CawDs.getSqlResult(sql);
		// ctn is read from row 1 only when the result has rows; otherwise count stays 0.
		if (chkTable != null && chkTable.size() > 0)
			count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		return count;
	}

}
