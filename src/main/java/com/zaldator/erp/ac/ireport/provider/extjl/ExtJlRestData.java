/*
 * Print REST data adapter for this report; its afterGenIdsData hook does nothing once the id data
 * are generated.
 */
package com.zaldator.erp.ac.ireport.provider.extjl;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class ExtJlRestData extends PrintRestDataAdapter {
    public void afterGenIdsData(final CawReportDataSet dataSet, final IreportParam dto) {
    }
}
