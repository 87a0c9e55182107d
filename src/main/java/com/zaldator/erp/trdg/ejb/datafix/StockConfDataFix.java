/*
 * Rewrites field-name and formula settings in stockconf for the asb and dsb modules in one batch
 * of four updates. Each update is limited to rows that still hold the old value, so a rerun
 * changes nothing. The count is read from a row_count() select after the last update.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

/**
 * Update stockconf qtyFieldName and lotnoQtyName from qtyActualNeed to qtyNeed
 * Update stockconf costAmtFieldName from matUc to costAmt
 * Update stockconf ucFormula to '' where ucFormula = '@D_dsbt_uc' 
 */
public class StockConfDataFix extends DataFixAdapter {

	@Override
	public int run() {

		int count = 0;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" update stockconf set qtyFieldName = 'qtyNeed' where module in ('asb', 'dsb') and qtyFieldName = 'qtyActualNeed'; ");
			// qtyFieldName and lotnoQtyName are matched separately, so a row where only one of
			// them holds 'qtyActualNeed' changes in that column alone.
			sb.append(" update stockconf set lotnoQtyName = 'qtyNeed' where module in ('asb', 'dsb') and lotnoQtyName = 'qtyActualNeed'; ");
			sb.append(" update stockconf set costAmtFieldName = 'costAmt' where module in ('dsb') and costAmtFieldName = 'matUc'; ");
			sb.append(" update stockconf set ucFormula = '' where module in ('dsb') and ucFormula = '@D_dsbt_uc';");
			
			sb.append(" select row_count() as ctn");
			SqlTable chkTable = CawDs.getSqlResult(sb.toString());
			if (chkTable != null && chkTable.size() > 0) {
				count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
			}
		} catch (Exception e) {
			// A failure is logged and the method returns 0.
			CawLog.error(e);
		}

		return count;
	}
}
