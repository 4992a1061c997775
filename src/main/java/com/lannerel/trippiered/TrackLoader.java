package com.lannerel.trippiered;

/**
 * TrackLoader — what a client of the bound {@link AudioCacheService} may ask of the download
 * cache. All keys are source URIs of tracks.
 */
public interface TrackLoader {

    /** Downloads the track into the cache; false when the download cannot be started. */
    boolean requestDownload(String uri);

    /** Cancels a queued or running download of the track. */
    void cancelDownload(String uri);

    /** Deletes the track's downloaded file; false when the track is not downloaded. */
    boolean deleteCache(String uri);

    /** The track's cache entry, or {@link CacheItem#empty()}. */
    CacheItem getCacheItem(String uri);

    /** True when the track is marked as downloaded. */
    boolean isCached(String uri);

    /** Local path of the track's file (see {@link AudioCacheMap#getFilePath(String)}). */
    String getCachePath(String uri);

    /** Stored file name of the track, or "". */
    String getCacheName(String uri);

    /** The directory downloads are stored in. */
    String getCacheDirectory();

    /** Merges the cache file {@code toFile} into the current cache and deletes the file. */
    void requestMerge(String toFile);

    /** Makes {@code fileName} the cache file the entries are loaded from and saved to. */
    void setCurrentFile(String fileName);
}
