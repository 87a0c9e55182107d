/*
 * Print REST data adapter whose afterGenIdsData hook has an empty body, so it does nothing after
 * ids data is generated.
 */
package com.zaldator.erp.sggst.ireport.provider.sisotax;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class SisoTaxRestData extends PrintRestDataAdapter {

    public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {

    }
}
