/*
 * Print REST data adapter whose afterGenIdsData hook leaves the generated data set unchanged.
 */
package com.zaldator.erp.ac.ireport.provider.acrep;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class AcRepRestData extends PrintRestDataAdapter{
	@Override
	public void afterGenIdsData(CawReportDataSet ds, IreportParam param) {

	}
}
