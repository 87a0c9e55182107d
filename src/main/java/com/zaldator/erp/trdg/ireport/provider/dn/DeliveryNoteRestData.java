/*
 * Print REST data adapter for delivery notes. Its afterGenIdsData is empty, so it adds no step
 * after the id data is generated.
 */
package com.zaldator.erp.trdg.ireport.provider.dn;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class DeliveryNoteRestData extends PrintRestDataAdapter {

    public DeliveryNoteRestData() {
    }

    public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {

    }
}
