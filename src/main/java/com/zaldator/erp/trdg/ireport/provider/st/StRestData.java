/*
 * Gives the print adapter an afterGenIdsData with an empty body, so calling it does nothing to the
 * data set.
 */
package com.zaldator.erp.trdg.ireport.provider.st;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class StRestData extends PrintRestDataAdapter{

    public void afterGenIdsData(CawReportDataSet dataSet, IreportParam ireportParam){
        //empty method
    }
    
}
