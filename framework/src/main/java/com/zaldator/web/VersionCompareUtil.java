package com.zaldator.web;

import java.util.List;

public class VersionCompareUtil {

    public static FieldLocator compareMultiLookup(List<Long> arg0, List<Long> arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }
}
