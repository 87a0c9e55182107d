/*
 * Supplies an afterGenIdsData with an empty body, so this print adapter does nothing to the data
 * set after ids are generated.
 */
package com.zaldator.erp.trdg.ireport.provider.stlot;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class StlotRestData extends PrintRestDataAdapter {

    public void afterGenIdsData(CawReportDataSet dataSet, IreportParam ireportParam){
        //empty method
    }

}
