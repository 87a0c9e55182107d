/*
 * Connects the sales order print to the REST print adapter and overrides afterGenIdsData with an
 * empty body, leaving the data set as it is.
 */
package com.zaldator.erp.trdg.ireport.provider.so;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class SalesOrderRestData extends PrintRestDataAdapter {

    // no extra processing of the printed data
    public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {


    }
}
