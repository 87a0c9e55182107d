package com.zaldator.ireport.provider;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;

/**
 * What the print service does with a provider's data once it is generated, before it prints:
 * nothing, unless a provider's RestData class (named as the provider, "RestData" in place of
 * "Provider") says otherwise.
 */
public class PrintRestDataAdapter {

    public void afterGenIdsData(CawReportDataSet dataSet, IreportParam dto) {
    }

    public void afterGenIdsData(ModuleProvider provider, CawReportDataSet dataSet, IreportParam dto) {
        afterGenIdsData(dataSet, dto);
    }
}
