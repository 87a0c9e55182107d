/*
 * A print REST data adapter for jl reports whose afterGenIdsData hook does nothing once the ids
 * data is generated.
 */
package com.zaldator.erp.ac.ireport.provider.jl;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class JlRestData extends PrintRestDataAdapter {

  public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {}

}
