package com.zaldator.core.server.cache;

import net.sf.ehcache.constructs.blocking.CacheEntryFactory;

/**
 * Fills a missing key of a self-populating CawCache. This one knows no value, so a missing key
 * holds null until the program puts its value; a cache whose values can be loaded gives a
 * factory that overrides createEntry.
 */
public class CawCacheEntryFactory implements CacheEntryFactory {

    @Override
    public Object createEntry(Object key) throws Exception {
        return null;
    }
}
