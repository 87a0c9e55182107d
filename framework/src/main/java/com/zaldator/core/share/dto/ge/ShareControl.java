package com.zaldator.core.share.dto.ge;

public class ShareControl {

    public static String CACHE_KEY;

    public boolean isSeparate() {
        throw new UnsupportedOperationException();
    }
}
