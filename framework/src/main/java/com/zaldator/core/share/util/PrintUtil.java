package com.zaldator.core.share.util;

import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.core.share.util.ireport.ReportBaseDto;

public class PrintUtil {

    public static IreportParam initReportDtoBySettingInfoJSON(String reportDtoName, ReportBaseDto reportDto, String reportCode) {
        throw new UnsupportedOperationException();
    }

    public static IreportParam initReportDtoByName(String reportDtoName) {
        throw new UnsupportedOperationException();
    }
}
