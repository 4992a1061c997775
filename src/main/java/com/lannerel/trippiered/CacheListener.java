package com.lannerel.trippiered;

/**
 * CacheListener — the cache status listener type of Audio486636's cacheListener field. It adds
 * nothing to {@link AudioCacheStatusListener}.
 */
public interface CacheListener extends AudioCacheStatusListener {
}
