/*
 * Print REST data adapter for this report that adds no step of its own.
 */
package com.zaldator.erp.trdg.ireport.provider.dsb;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class DsbRestData extends PrintRestDataAdapter {

	/**
	 * An empty body means nothing runs after the data set is generated.
	 */
	@Override
	public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {
	}
}
