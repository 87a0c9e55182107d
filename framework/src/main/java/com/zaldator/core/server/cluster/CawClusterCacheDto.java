/*
 * Serializable carrier of one named cache's changes: entries to put go in cacheMap, keys to remove
 * in deleteKeys.
 */
package com.zaldator.core.server.cluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Changes of one CawCache for every node: entries to put and keys to remove. */
public class CawClusterCacheDto implements Serializable {

    private String name;
    /**
     * A Class serializes by name, so the receiving side must be able to load it.
     */
    private Class<?> cacheClass;
    /**
     * Final and created empty: callers fill these in place, and the getters never return null.
     */
    private final Map<Object, Object> cacheMap = new HashMap<>();
    private final List<Object> deleteKeys = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class<?> getCacheClass() {
        return cacheClass;
    }

    public void setCacheClass(Class<?> cacheClass) {
        this.cacheClass = cacheClass;
    }

    public Map<Object, Object> getCacheMap() {
        return cacheMap;
    }

    public List<Object> getDeleteKeys() {
        return deleteKeys;
    }
}
