/*
 * Extends PrintRestDataAdapter with an afterGenIdsData hook that does nothing, leaving data set
 * and parameters as generated.
 */
package com.zaldator.erp.consign.ireport.provider.consigncsr;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class ConsignCsrRestData extends PrintRestDataAdapter {

	public void afterGenIdsData(final CawReportDataSet dataSet, final IreportParam dto) {

	}

}
