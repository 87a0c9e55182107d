package com.zaldator.core.share.modulestsearch;

import com.zaldator.core.share.meta.search.StInfo;

public class StInfoHandlerAdapter {

    public void initStInfo(StInfo arg0) {
        throw new UnsupportedOperationException();
    }
}
