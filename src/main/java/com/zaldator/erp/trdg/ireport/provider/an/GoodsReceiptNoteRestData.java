/*
 * Print REST hook for goods receipt notes; its afterGenIdsData override does nothing, so the data
 * set and parameters are left unchanged.
 */
package com.zaldator.erp.trdg.ireport.provider.an;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class GoodsReceiptNoteRestData extends PrintRestDataAdapter {

	@Override
	public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {

	}

}
