package com.zaldator.erp.core.share.util;

import com.zaldator.core.share.data.ireport.CawReportDataSet;

public class MacReportUtil {

    public static int setAlias(CawReportDataSet arg0, int arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static String br2nl(String arg0) {
        throw new UnsupportedOperationException();
    }
}
