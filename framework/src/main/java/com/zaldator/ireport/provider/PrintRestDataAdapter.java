package com.zaldator.ireport.provider;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;

public class PrintRestDataAdapter {

    public void afterGenIdsData(CawReportDataSet arg0, IreportParam arg1) {
        throw new UnsupportedOperationException();
    }

    public void afterGenIdsData(ModuleProvider arg0, CawReportDataSet arg1, IreportParam arg2) {
        throw new UnsupportedOperationException();
    }
}
