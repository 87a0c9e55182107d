package com.zaldator.core.share.modulestsearch;

import com.zaldator.core.share.meta.search.StSearchInfo;

public class StSearchInitHandlerAdapter {

    public void initStSearch(StSearchInfo arg0) {
        throw new UnsupportedOperationException();
    }
}
