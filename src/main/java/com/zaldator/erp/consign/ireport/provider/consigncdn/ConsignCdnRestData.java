/*
 * Print hook for consignment delivery notes whose afterGenIdsData does nothing, leaving the data
 * set and parameters untouched.
 */
package com.zaldator.erp.consign.ireport.provider.consigncdn;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class ConsignCdnRestData extends PrintRestDataAdapter {

  @Override
  public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {}

}
