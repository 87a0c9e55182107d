/*
 * Print REST adapter for cheques, whose afterGenIdsData hook also receives the provider but does
 * nothing.
 */
package com.zaldator.erp.ac.ireport.provider.cheque;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.ireport.provider.ModuleProvider;
import com.zaldator.ireport.provider.PrintRestDataAdapter;

public class ChequeRestData extends PrintRestDataAdapter {
    public void afterGenIdsData(ModuleProvider provider, CawReportDataSet dataSet, IreportParam dto) {
    }
}
