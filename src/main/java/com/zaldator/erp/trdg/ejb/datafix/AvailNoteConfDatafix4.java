/*
 * On qc availsourceconf rows, sets dualQtyFieldName to basicDualQty where qtyFieldName is basicQty
 * and to failDualQty where it is failQty, with dualUnitId as dualUnitFieldName in both cases.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class AvailNoteConfDatafix4 extends DataFixAdapter {
	@Override
	public int run() {
		int count = 0;

		StringBuilder sb = new StringBuilder();
		try {
			sb.append(" update availsourceconf ");
			sb.append(" set dualQtyFieldName = 'basicDualQty', dualUnitFieldName = 'dualUnitId' ");
			sb.append(" where module = 'qc' ");
			sb.append(" and qtyFieldName = 'basicQty' ");
			sb.append(" ;");

			sb.append(" update availsourceconf ");
			sb.append(" set dualQtyFieldName = 'failDualQty', dualUnitFieldName = 'dualUnitId' ");
			sb.append(" where module = 'qc' ");
			sb.append(" and qtyFieldName = 'failQty' ");
			sb.append(" ;");

			count = CawDs.runUpdate(sb.toString());
		} catch (Exception e) {
			// On an exception the error is logged and 0 is returned.
			CawLog.error(e);
		}

		return count;
	}
}
