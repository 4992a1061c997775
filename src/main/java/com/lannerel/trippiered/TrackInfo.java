/*
 * Copies a retriever's artist, album and year tags into a new TrackInfo, leaving a field null
 * where the file lacks that tag and treating a year of "0" as lacking.
 */
package com.lannerel.trippiered;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a non-live track, read by AssetFetchTask and MetadataFetchTask. Fields are null when
 * the file does not carry them.
 */
final class TrackInfo
{
    String artist;
    String album;
    String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    static TrackInfo read(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // Some files carry a year of "0"; it counts as missing, as the screens have always treated it.
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Putting the literal first makes a missing year stay null instead of throwing.
        info.year = "0".equals(year) ? null : year;
        return info;
    }
}
