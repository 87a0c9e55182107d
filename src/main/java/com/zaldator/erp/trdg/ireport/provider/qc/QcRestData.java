/*
 * Extends the print REST data adapter with an empty afterGenIdsData hook, leaving the generated
 * data set untouched.
 */
package com.zaldator.erp.trdg.ireport.provider.qc;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class QcRestData extends PrintRestDataAdapter {
    public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto){}
}
