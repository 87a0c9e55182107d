/*
 * Leaves afterGenIdsData empty, so the stock-in document dataset gets no further step after its id
 * data is generated.
 */
package com.zaldator.erp.trdg.ireport.provider.exstkin;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.ModuleProvider;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class ExstkinRestData extends PrintRestDataAdapter {

	public void afterGenIdsData(ModuleProvider module, CawReportDataSet data, IreportParam reportParam) {
	}
}
