package com.zaldator.ireport.base;

import java.io.File;

public class ReportFormatDataRestoreEJB {

    public static String getLoadPath(File arg0, Object arg1, Object arg2, Object arg3) {
        throw new UnsupportedOperationException();
    }
}
