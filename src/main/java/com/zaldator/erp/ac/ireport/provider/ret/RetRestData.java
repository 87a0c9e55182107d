/*
 * Gives "Ret" printing a rest-data hook based on PrintRestDataAdapter. Its afterGenIdsData
 * override leaves the data set unchanged.
 */
package com.zaldator.erp.ac.ireport.provider.ret;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

/**
 * The restData of doctypeCode "Ret".
 *
 */
public class RetRestData extends PrintRestDataAdapter {

  public void afterGenIdsData(final CawReportDataSet dataSet, final IreportParam dto) {

  }


}
