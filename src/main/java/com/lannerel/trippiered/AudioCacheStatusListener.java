package com.lannerel.trippiered;

/**
 * AudioCacheStatusListener — told by an {@link AudioCacheMap} about every change of an entry's
 * state, downloaded flag or progress. It may be called on any thread.
 */
public interface AudioCacheStatusListener {

    /**
     * @param id    the cache key (source URI) of the changed entry
     * @param state the entry's state after the change
     */
    void onStatusChanged(String id, CacheItem.CacheState state);
}
