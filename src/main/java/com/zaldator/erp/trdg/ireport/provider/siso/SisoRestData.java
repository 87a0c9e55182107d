/*
 * Adapter for this document's print REST data. Its afterGenIdsData hook does nothing, so the
 * generated data set passes through unchanged.
 */
package com.zaldator.erp.trdg.ireport.provider.siso;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class SisoRestData extends PrintRestDataAdapter{

	public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {

	}
}
