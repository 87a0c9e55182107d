/*
 * Registers the purchase quotation with the print REST adapter, leaving the post-query hook empty.
 */
package com.zaldator.erp.trdg.ireport.provider.vqu;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class PurchaseQuotationRestData extends PrintRestDataAdapter {
    @Override
    public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {

    }
}
