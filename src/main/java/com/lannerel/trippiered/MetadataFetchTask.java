/*
 * Opens the uri with a MediaMetadataRetriever on AsyncTask's background thread, builds a TrackInfo
 * through TrackInfo.read and delivers it to the listener on the main thread. The retriever is
 * released whether reading succeeded or not.
 */
package com.lannerel.trippiered;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its http(s) uri, in the background and hands
 * them to a TrackInfoListener.
 */
final class MetadataFetchTask extends InfoFetchTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    MetadataFetchTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http(s) needs the uri/headers form
            retriever.setDataSource(uri, new HashMap<String, String>());
            // Only RuntimeExceptions are caught, so one thrown by TrackInfo.read also ends in a
            // null result.
            return TrackInfo.read(retriever);
        }
        catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for unreadable media
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        // info is null at least when the source could not be read, so the listener must accept
        // null.
        listener.onTrackInfo(info);
    }
}
