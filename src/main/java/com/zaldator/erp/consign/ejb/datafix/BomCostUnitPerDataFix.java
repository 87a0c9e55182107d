/*
 * Rewrites every BOM line cost unit stored as 'hour' to 'unit' in one update and returns how many
 * rows it changed.
 */
package com.zaldator.erp.consign.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class BomCostUnitPerDataFix extends DataFixAdapter {

	@Override
	public int run() {
		StringBuilder sb = new StringBuilder();
		sb.append(" update consigncdnbompt set costUnitPer = 'unit' where costUnitPer = 'hour'; ");
		// row_count() in the same script reports the rows changed by the update just before it.
		sb.append(" select row_count() as ctn");
		
		SqlTable chkTable = CawDs.getSqlResult(sb.toString());
		if(chkTable != null && chkTable.size() > 0) {
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		}
		return 0;
	}
}
