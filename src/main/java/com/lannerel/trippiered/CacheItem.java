/*
 * Carries one cache entry's values out of AudioCacheMap as an immutable value: all four fields are
 * final and set once, so a holder keeps seeing the values from the moment getItem built it.
 */
package com.lannerel.trippiered;

/**
 * CacheItem — a snapshot of one entry of an {@link AudioCacheMap}, as handed out by
 * {@link AudioCacheMap#getItem(String)}. Changing the cache goes through the map, not through
 * this object.
 */
public class CacheItem {

    /**
     * State of a cache entry. The names are broadcast (AudioCacheService's EXTRA_STATUS) and stored
     * in the cache files, so they must stay stable. READY and NONE both mean "idle".
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True once the file has been downloaded and not deleted since. */
    public final boolean downloaded;
    /** The stored file NAME (no directory); resolve it with AudioCacheService.getCachePath. */
    public final String fileName;
    public final CacheState state;
    /** Stored position of the track; reset to 0 by the screens' rewind. */
    public final int progress;

    /**
     * Stores the values as given; nothing here ties downloaded, fileName, state and progress to
     * each other, so any combination can be built.
     */
    public CacheItem(boolean downloaded, String fileName, CacheState state, int progress) {
        this.downloaded = downloaded;
        this.fileName = fileName;
        this.state = state;
        this.progress = progress;
    }

    /** An item for a key the cache does not hold: state NONE, not downloaded, no file. */
    public static CacheItem empty() {
        return new CacheItem(false, "", CacheState.NONE, 0);
    }
}
