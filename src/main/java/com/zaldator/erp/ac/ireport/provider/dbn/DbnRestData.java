/*
 * Print REST data adapter whose afterGenIdsData has an empty body, so calling it leaves the data
 * set untouched.
 */
package com.zaldator.erp.ac.ireport.provider.dbn;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class DbnRestData extends PrintRestDataAdapter {

    public void afterGenIdsData(final CawReportDataSet dataSet, final IreportParam dto) {
    }
}
