/*
 * Data fix that fills blank sourceMappingKey values on faFixedAsset actempvoucher rows of footer
 * type D or I, using the footerKey of the matching fadepret line, and returns the number of rows
 * changed.
 */
package com.zaldator.erp.fa.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class FaJlDataFix3 extends DataFixAdapter {

	@Override
	public DataFix.RangeType getRange() {
		return DataFix.RangeType.After_Jboss_Sync;
	}

	@Override
	public int run() {
		StringBuilder sb = new StringBuilder();

		sb.append(" update actempvoucher a, fadepret b ");
		sb.append(" set a.sourceMappingKey = concat('fadepret-', a.faFooterType, '-', b.footerKey) ");
		sb.append(" where a.ce01Module = 'faFixedAsset' ");
		sb.append(" and a.sTranId = b.hId ");
		sb.append(" and a.tDate = b.tDate ");
		sb.append(" and a.faFooterType in ('D', 'I') ");
		sb.append(" and a.sourceMappingKey = ''; ");
		// row_count() reports the rows changed by the update, and run returns that count. If no
		// result comes back, run returns 0.
		sb.append(" select row_count() as ctn;");

		final SqlTable chkTable = CawDs.getSqlResult(sb.toString());
		if (chkTable != null && chkTable.size() > 0) {
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		} else {
			return 0;
		}
	}
}
