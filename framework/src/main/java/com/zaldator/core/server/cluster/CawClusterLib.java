package com.zaldator.core.server.cluster;

public class CawClusterLib {

    public static void callCawCacheClusterEvent(CawClusterCacheDto arg0) {
        throw new UnsupportedOperationException();
    }

    public static void callClusterEvent(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
