/*
 * Print REST adapter for credit notes, with an afterGenIdsData hook that does nothing.
 */
package com.zaldator.erp.ac.ireport.provider.crn;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class CrnRestData extends PrintRestDataAdapter {

  public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {
  }
}
