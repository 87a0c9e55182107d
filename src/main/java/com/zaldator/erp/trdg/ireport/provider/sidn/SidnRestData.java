/*
 * Print REST data adapter whose afterGenIdsData override has an empty body, so nothing runs here
 * after the ids data is generated.
 */
package com.zaldator.erp.trdg.ireport.provider.sidn;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class SidnRestData extends PrintRestDataAdapter {

	@Override
	public void afterGenIdsData(CawReportDataSet dataSet, IreportParam paraDto) {
	}

}
