package com.zaldator.core.server;

import com.zaldator.core.server.cache.CawCacheEntryFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.constructs.blocking.SelfPopulatingCache;

/**
 * The program's named caches, kept in memory by ehcache. A cache made by addSelfPopulatingCache
 * fills a missing key through its entry factory on the first read.
 */
public class CawCache {

    private static final CacheManager MANAGER = CacheManager.newInstance(
            new Configuration().name("caw").updateCheck(false));

    /** The undecorated cache under each self-populating one. */
    private static final Map<String, Ehcache> DATA_CACHES = new ConcurrentHashMap<>();

    /**
     * Adds a cache that holds up to maxElements entries in memory, each for timeToLiveSeconds
     * (0: no limit) or for ever when eternal, and whose missing keys the factory fills.
     */
    public static synchronized void addSelfPopulatingCache(String name, long maxElements, long timeToLiveSeconds,
            boolean eternal, CawCacheEntryFactory factory) {
        if (MANAGER.cacheExists(name)) {
            return;
        }
        CacheConfiguration config = new CacheConfiguration(name, (int) maxElements)
                .eternal(eternal)
                .timeToLiveSeconds(timeToLiveSeconds);
        Cache cache = new Cache(config);
        MANAGER.addCache(cache);
        DATA_CACHES.put(name, cache);
        MANAGER.replaceCacheWithDecoratedCache(cache, new SelfPopulatingCache(cache, factory));
    }

    public static boolean isCacheExist(String name) {
        return MANAGER.cacheExists(name);
    }

    public static Ehcache getCache(String name) {
        return MANAGER.getEhcache(name);
    }

    /** The cache's stored entries, read without filling missing keys. */
    public static Ehcache getDataCache(String name) {
        Ehcache cache = DATA_CACHES.get(name);
        return cache != null ? cache : getCache(name);
    }

    public static Element getElement(String name, Object key) {
        Ehcache cache = getCache(name);
        return cache == null ? null : cache.get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getObject(String name, Object key) {
        Element element = getElement(name, key);
        return element == null ? null : (T) element.getObjectValue();
    }

    /** Puts the value under the key, making the cache first when it does not exist. */
    public static void putObject(String name, Object key, Object value) {
        if (!isCacheExist(name)) {
            addSelfPopulatingCache(name, 10000, 0, false, new CawCacheEntryFactory());
        }
        getCache(name).put(new Element(key, value));
    }

    public static void remove(String name, Object key) {
        Ehcache cache = getCache(name);
        if (cache != null) {
            cache.remove(key);
        }
    }
}
