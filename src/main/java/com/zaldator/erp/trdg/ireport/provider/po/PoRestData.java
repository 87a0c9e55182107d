/*
 * Hooks purchase order printing into PrintRestDataAdapter, defining afterGenIdsData with an empty
 * body, so it adds no step after the ids data.
 */
package com.zaldator.erp.trdg.ireport.provider.po;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class PoRestData extends PrintRestDataAdapter {

  public PoRestData() {
  }

  public void afterGenIdsData(CawReportDataSet dataSet,
      IreportParam dto) {
  }
}
