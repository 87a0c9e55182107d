/*
 * Sales quotation print REST data adapter whose afterGenIdsData hook has an empty body, adding no
 * processing of its own.
 */
package com.zaldator.erp.trdg.ireport.provider.qu;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class SalesQuotationRestData extends PrintRestDataAdapter {
    @Override
    public void afterGenIdsData(CawReportDataSet dataSet,IreportParam dto){
    }
}
