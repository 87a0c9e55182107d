package com.zaldator.core.share.meta.search;

import java.util.List;

public class StInfo {

    public static String CACHE_KEY;

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public String getTable() {
        throw new UnsupportedOperationException();
    }

    public List<Relation> getRelations() {
        throw new UnsupportedOperationException();
    }

    public void resetInit() {
        throw new UnsupportedOperationException();
    }
}
