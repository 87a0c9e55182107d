package com.zaldator.core.share.util;

import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.core.share.util.ireport.ReportBaseDto;

public class PrintUtil {

    public static IreportParam initReportDtoBySettingInfoJSON(String arg0, ReportBaseDto arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static IreportParam initReportDtoByName(String arg0) {
        throw new UnsupportedOperationException();
    }
}
