package com.zaldator.core.share.modulestsearch;

import com.zaldator.core.share.meta.search.StSearchInfo;

/** Adjusts searches when they are first used (slaves, conditions, columns); this base leaves them as defined. */
public class StSearchInitHandlerAdapter {

    public void initStSearch(StSearchInfo info) {
    }
}
