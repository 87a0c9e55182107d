/*
 * Hooks into the print REST data flow but adds no work after id data is generated, since
 * afterGenIdsData is empty.
 */
package com.zaldator.erp.trdg.ireport.provider.asb;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class AsbRestData extends PrintRestDataAdapter {

  public void afterGenIdsData(final CawReportDataSet dataSet, final IreportParam dto) {
  }
}
