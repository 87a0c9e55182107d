/*
 * Plugs picking-list printing into PrintRestDataAdapter with an afterGenIdsData that leaves the
 * data set and the parameters untouched.
 */
package com.zaldator.erp.trdg.ireport.provider.pso;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class PickingListRestData extends PrintRestDataAdapter {
	public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {

	}
}
