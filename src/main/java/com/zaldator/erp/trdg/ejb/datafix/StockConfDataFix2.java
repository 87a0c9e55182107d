/*
 * Sets sysDefault = 1 on every stockconf row whose module does not start with 'udf', then reads
 * the affected-row count through a row_count() select; failures are logged and return 0.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class StockConfDataFix2 extends DataFixAdapter {

	@Override
	public int run() {

		int count = 0;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" update stockconf set sysDefault = 1 where module not like 'udf%'; ");
			
			sb.append(" select row_count() as ctn");
			SqlTable chkTable = CawDs.getSqlResult(sb.toString());
			if (chkTable != null && chkTable.size() > 0) {
				count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
			}
		} catch (Exception e) {
			CawLog.error(e);
		}

		return count;
	}
}
