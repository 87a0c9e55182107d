/*
 * Gives consignment delivery and return headers that have no currency (curId 0) their business
 * entity's domestic currency at rate 1, and returns a row count or 0 when no result comes back.
 */
package com.zaldator.erp.consign.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class ConsignCurRateDataFix extends DataFixAdapter {

	@Override
	public int run() {
		StringBuilder sb = new StringBuilder();
		sb.append(" update consignmaincdn a, befile b set a.curId = b.domCurId, a.rate = 1 where a.curId = 0 and a.beId = b.beId;");
		sb.append(" update consignmaincsr a, befile b set a.curId = b.domCurId, a.rate = 1 where a.curId = 0 and a.beId = b.beId;");
		// The count covers only the return-header update.
		sb.append(" select row_count() as ctn");
		
		SqlTable chkTable = CawDs.getSqlResult(sb.toString());
		if(chkTable != null && chkTable.size() > 0) {
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		}
		return 0;
	}

}
