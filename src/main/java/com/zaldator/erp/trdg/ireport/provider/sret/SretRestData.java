/*
 * Hooks sales-return printing into PrintRestDataAdapter. Its afterGenIdsData override has an empty
 * body, so it does nothing.
 */
package com.zaldator.erp.trdg.ireport.provider.sret;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class SretRestData extends PrintRestDataAdapter {

    public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {
    }
}
