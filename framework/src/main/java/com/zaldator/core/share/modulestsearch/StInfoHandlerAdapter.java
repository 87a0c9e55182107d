package com.zaldator.core.share.modulestsearch;

import com.zaldator.core.share.meta.search.StInfo;

/** Adjusts searched tables when they are first used (their joins); this base leaves them as defined. */
public class StInfoHandlerAdapter {

    public void initStInfo(StInfo info) {
    }
}
