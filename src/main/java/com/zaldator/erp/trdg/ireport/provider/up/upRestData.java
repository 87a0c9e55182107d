/*
 * Hooks the up document into the print REST adapter; its post-query hook is left empty.
 */
package com.zaldator.erp.trdg.ireport.provider.up;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class upRestData extends PrintRestDataAdapter {
    @Override
    public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {

    }
}
