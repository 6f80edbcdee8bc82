/*
 * Holds one cache entry's changing state. AudioCacheMap changes it while holding its own lock.
 */
package com.zalravio.newalbum;

/**
 * One track of the audio cache.
 */
final class CacheItem {
	/**
	 * The order matters: the activity indexes its status strings by these ordinals.
	 */
	enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	CacheStatus status = CacheStatus.READY;
	/**
	 * The name of the cached file in the cache's directory; "" when there is none.
	 */
	String fileName = "";
	/**
	 * Set by AudioCacheMap.setProgress and never written to the index file.
	 */
	int progress;
	boolean downloaded;

	/**
	 * The placeholder for a key that is not in the map.
	 */
	static CacheItem empty() {
		// A new instance for each call, so a caller that changes it affects nothing else.
		return new CacheItem();
	}
}
