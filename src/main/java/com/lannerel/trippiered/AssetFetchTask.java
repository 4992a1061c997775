/*
 * Reads one asset's tags: doInBackground reads the first descriptor with a MediaMetadataRetriever
 * and builds a TrackInfo with TrackInfo.read. onPostExecute then hands the result to the listener,
 * or null when the media could not be read.
 */
package com.lannerel.trippiered;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset in the background and hands them to a TrackInfoListener.
 * The asset file descriptor is closed once it has been read.
 */
final class AssetFetchTask extends InfoFetchTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    AssetFetchTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        // Only the first descriptor is used, and any others passed in are ignored.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the package file, so offset and length select it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The value is returned before finally runs, so the retriever and descriptor are
            // released whether reading succeeds or throws.
            return TrackInfo.read(retriever);
        }
        catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for unreadable media
            return null;
        }
        finally {
            try {
                // Release gets its own try, so a failure there still lets the descriptor close
                // below.
                retriever.release();
            }
            catch (IOException e) {
                // nothing left to do with it
            }
            try {
                afd.close();
            }
            catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        // Receives null when setDataSource failed, so listeners must accept null.
        listener.onTrackInfo(info);
    }
}
