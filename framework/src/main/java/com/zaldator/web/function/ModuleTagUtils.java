package com.zaldator.web.function;

public class ModuleTagUtils {

    public static boolean showAccess(String arg0) {
        throw new UnsupportedOperationException();
    }
}
