package com.zaldator.core.server;

import com.zaldator.core.server.cache.CawCacheEntryFactory;

import net.sf.ehcache.Ehcache;

public class CawCache {

    public static void putObject(String arg0, Object arg1, Object arg2) {
        throw new UnsupportedOperationException();
    }

    public static boolean isCacheExist(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static <T> T getObject(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public static void remove(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public static Ehcache getDataCache(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void addSelfPopulatingCache(String arg0, long arg1, long arg2, boolean arg3, CawCacheEntryFactory arg4) {
        throw new UnsupportedOperationException();
    }

    public static void getElement(Object arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static Ehcache getCache(String arg0) {
        throw new UnsupportedOperationException();
    }
}
