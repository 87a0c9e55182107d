package com.zaldator.core.share.meta.pattern;

/** A value picked from a search (StSearchInfo) whose name is the pattern's code. */
public class LookupPattern extends CawPattern {

    private static final long serialVersionUID = 1L;

    public LookupPattern() {
        setType("lookup");
    }
}
