/*
 * Hooks pret printing into PrintRestDataAdapter, and its afterGenIdsData has an empty body, so no
 * extra step runs on the data set or parameters.
 */
package com.zaldator.erp.trdg.ireport.provider.pret;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class PretRestData extends PrintRestDataAdapter {

  public PretRestData() {
  }

  public void afterGenIdsData(CawReportDataSet dataSet,
      IreportParam dto) {
  }
}
