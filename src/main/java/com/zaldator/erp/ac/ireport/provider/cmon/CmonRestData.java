/*
 * Print REST adapter for the cmon report, with an afterGenIdsData hook that does nothing.
 */
package com.zaldator.erp.ac.ireport.provider.cmon;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class CmonRestData extends PrintRestDataAdapter {
    public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {
    }
}
