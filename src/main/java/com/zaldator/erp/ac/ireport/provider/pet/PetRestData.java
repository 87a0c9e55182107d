/*
 * Print REST data adapter for this report that overrides afterGenIdsData with an empty body.
 */
package com.zaldator.erp.ac.ireport.provider.pet;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class PetRestData extends PrintRestDataAdapter {

	public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {
	}

}
