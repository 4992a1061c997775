package com.lannerel.trippiered;

/**
 * Receives the result of AssetFetchTask or MetadataFetchTask on the main thread.
 */
interface TrackInfoListener
{
    /**
     * @param info the track's tags, or null when they could not be read
     */
    void onTrackInfo(TrackInfo info);
}
