/*
 * Declares the callback through which AudioCacheMap reports each status change, after releasing
 * its lock.
 */
package com.zalravio.newalbum;

/**
 * Implemented by AudioCacheService, whose cache map reports each change of an item's status
 * through CacheCallback.
 */
interface CacheListener {
	interface CacheCallback {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
