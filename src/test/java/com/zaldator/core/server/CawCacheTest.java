/*
 * Tests CawCache's self-populating caches, which are registered by name and shared across tests,
 * so each test uses its own cache name. The tests expect the first read of a key to build its
 * entry through the cache's factory, later reads to be served from the cache until the key is put
 * over or removed, and a key the factory yields nothing for not to be stored. A cluster event
 * called on this node reaches the local listener, which evicts an entry.
 */
package com.zaldator.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.cluster.CawClusterLib;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CawCacheTest {

    @Test
    public void selfPopulatingCacheIsFilledByItsFactoryOncePerKey() {
        AtomicInteger calls = new AtomicInteger();
        // The factory counts its calls, so the test can tell a cache hit from a rebuild.
        CawCache.addSelfPopulatingCache("test_square", 100, 0, false, new CawCacheEntryFactory() {
            @Override
            public Object createEntry(Object key) {
                calls.incrementAndGet();
                return (Long) key * (Long) key;
            }
        });

        assertEquals(Long.valueOf(49), CawCache.getObject("test_square", 7L));
        // The second read of 7 is served from the cache, so the factory count stays at 1.
        assertEquals(Long.valueOf(49), CawCache.getObject("test_square", 7L));
        assertEquals(1, calls.get());

        // A put replaces the built value, and the factory is not consulted.
        CawCache.putObject("test_square", 7L, 0L);
        assertEquals(Long.valueOf(0), CawCache.getObject("test_square", 7L));
        CawCache.remove("test_square", 7L);
        // After the remove, the read rebuilds 7 × 7 = 49, which raises the count to 2.
        assertEquals(Long.valueOf(49), CawCache.getObject("test_square", 7L));
        assertEquals(2, calls.get());
    }

    @Test
    public void keyThatTheDefaultFactoryCannotFillStaysOutOfTheCache() {
        CawCache.addSelfPopulatingCache("test_plain", 100, 0, false, new CawCacheEntryFactory());
        // The plain factory builds nothing, so the read gives null and the key is not kept.
        assertNull(CawCache.getObject("test_plain", "missing"));
        assertFalse(CawCache.getCache("test_plain").getKeys().contains("missing"));
    }

    @Test
    public void clusterEventReachesThisNodesListener() {
        CawCache.addSelfPopulatingCache("trdg_lotnoConf", 1000, 0, false, new CawCacheEntryFactory());
        CawCache.putObject("trdg_lotnoConf", 5L, "conf of be 5");
        assertTrue(CawCache.getCache("trdg_lotnoConf").isKeyInCache(5L));

        // ClusterLotnoConfDeletedListener drops the business entity's lot number setting
        CawClusterLib.callClusterEvent("trdgLotnoConfDeleted", "5");

        // The event carries the id as text "5", yet the Long key 5 is gone, so the listener
        // converts the text to the key type.
        assertFalse(CawCache.getCache("trdg_lotnoConf").isKeyInCache(5L));
    }
}
