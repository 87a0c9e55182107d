package com.zaldator.erp.core.share;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide two-level cache: cache name, then key, then value. Both levels are
 * ConcurrentHashMaps, so neither a null key nor a null value can be put.
 */
public class ErpXmlCache {

	private Map<String,Map<String,Object>> cacheData = null;
	
	/**
	 * volatile makes a thread that sees the instance also see its fully built cache map.
	 */
	private static volatile ErpXmlCache instance = null;

	public static ErpXmlCache getInstance() {
		// double-checked locking
		if (instance == null) {
			synchronized(ErpXmlCache.class) {
				// check again inside the lock before creating
				if (instance == null) {
					instance = new ErpXmlCache();
				}
			}
		}
		return instance;
	}
	
	private ErpXmlCache() {
		cacheData = new ConcurrentHashMap<String,Map<String,Object>>();
	}
	
	/**
	 * Set cache data to Map
	 * @param cacheName
	 * @param key
	 * @param cacheData
	 */
	public void putCache(String cacheName, String key, Object cacheData) {
		Map<String,Object> cacheMap = null;
		// The inner map is created atomically, so threads creating the same cache name at once
		// all share one inner map.
		cacheMap = this.cacheData.computeIfAbsent(cacheName, k -> new ConcurrentHashMap<String,Object>());

		cacheMap.put(key, cacheData);
		this.cacheData.put(cacheName, cacheMap);
	}
	
	/**
	 * Check cache is exists
	 * @param cacheName
	 * @param key
	 * @return
	 */
	public boolean isCacheKeyExists(String cacheName, String key) {
		boolean status = false;
		if(cacheData != null && cacheData.containsKey(cacheName) && cacheData.get(cacheName).containsKey(key)) {
			status = true;
		}
		return status;
	}
	
	/**
	 * Get key set from cacheName
	 * @param cacheName
	 * @return
	 */
	public Set<String> getCacheKeySet(String cacheName) {
		Set<String> sets = null;
		if(cacheData != null && cacheData.containsKey(cacheName)) {
			// Returns a live view of the inner map's keys, not a copy. It changes as entries are
			// put or removed.
			sets = cacheData.get(cacheName).keySet();
		} else {
			// An unknown cache name gives an empty set, never null.
			sets = new HashSet<String>();
		}
		return sets;
	}
	
	
	/**
	 * Get cache data
	 * @param cacheName
	 * @param key
	 * @return
	 */
	public Object getCacheObject(String cacheName, String key) {
		if(cacheData != null && cacheData.containsKey(cacheName)) {
			return cacheData.get(cacheName).get(key);
		}
		return null;
	}
	
	/**
	 * Remove cache
	 * @param cacheName
	 * @param key
	 */
	public void removeCacheObject(String cacheName, String key) {
		if(cacheData != null && cacheData.containsKey(cacheName)) {
			cacheData.get(cacheName).remove(key);
		}
	}
}
