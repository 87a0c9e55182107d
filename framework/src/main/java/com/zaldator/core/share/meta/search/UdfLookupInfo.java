package com.zaldator.core.share.meta.search;

import java.util.Map;

public class UdfLookupInfo {

    public Map getUdfSearchKeyWord() {
        throw new UnsupportedOperationException();
    }
}
