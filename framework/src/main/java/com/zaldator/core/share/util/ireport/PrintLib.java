package com.zaldator.core.share.util.ireport;

import com.zaldator.core.share.dto.PrintCountType;
import com.zaldator.core.share.meta.module.Module;

import java.util.Set;

public class PrintLib {

    public static Set<Long> checkPrintCount(Set<Long> arg0, Object arg1, String arg2, String arg3, PrintCountType arg4) {
        throw new UnsupportedOperationException();
    }

    public static void addPrintCount(Set<Long> arg0, Module arg1) {
        throw new UnsupportedOperationException();
    }

    public static PrintCountType getPrintCountSetting(Object arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static void insterPrintInfo(Set<Long> arg0, long arg1, String arg2, String arg3, String arg4, String arg5, String arg6, long arg7) {
        throw new UnsupportedOperationException();
    }
}
