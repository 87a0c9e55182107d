/*
 * Print REST data adapter for the barcode report. It overrides afterGenIdsData with an empty body,
 * so no extra step runs after the data set is generated.
 */
package com.zaldator.erp.trdg.ireport.provider.barcode;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.ModuleProvider;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class BarcodeRestData extends PrintRestDataAdapter {

  @Override
  public void afterGenIdsData(ModuleProvider provider, CawReportDataSet dataSet, IreportParam dto) {
      // no extra handling after generating the data
  }
}
