package com.zaldator.core.server.longrequest;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands the result of work done in another thread to the request that asks for it later: the
 * work puts its result under a key, and the page's follow-up request takes it with get.
 */
public class LongRequestLib {

    private static final Map<String, LongRequestCache> CACHES = new ConcurrentHashMap<>();

    /** A new key with an empty entry. */
    public static String addLrCache() {
        String key = UUID.randomUUID().toString();
        CACHES.put(key, new LongRequestCache());
        return key;
    }

    /** An empty entry under the key, for work that is starting. */
    public static void register(String key) {
        CACHES.putIfAbsent(key, new LongRequestCache());
    }

    /** The entry of the key, kept for later calls; null when there is none. */
    public static LongRequestCache getCache(String key) {
        return key == null ? null : CACHES.get(key);
    }

    /** Takes the entry of the key: it is returned and forgotten. */
    public static LongRequestCache get(String key) {
        return key == null ? null : CACHES.remove(key);
    }

    /** Puts the result under the key and marks the work finished. */
    public static void putResult(String key, Object result) {
        LongRequestCache cache = CACHES.computeIfAbsent(key, k -> new LongRequestCache());
        cache.setResult(result);
        cache.setFinished(true);
    }

    public static void markFinished(String key) {
        CACHES.computeIfAbsent(key, k -> new LongRequestCache()).setFinished(true);
    }
}
