/*
 * Supplies an empty afterGenIdsData to the print REST adapter, so no step runs after id data
 * generation.
 */
package com.zaldator.erp.trdg.ireport.provider.pack;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class PackRestData extends PrintRestDataAdapter{
    public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {
    }
}
