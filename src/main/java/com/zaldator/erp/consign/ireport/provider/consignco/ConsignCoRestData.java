/*
 * Print REST adapter for the consignment report that overrides afterGenIdsData to do nothing after
 * id data is generated.
 */
package com.zaldator.erp.consign.ireport.provider.consignco;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class ConsignCoRestData extends PrintRestDataAdapter {


	@Override
	public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {
		// no implement
	}


}
