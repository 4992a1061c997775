package com.lannerel.trippiered;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote or local audio file, given by its uri, in the background and hands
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
            // http(s) needs the uri/headers form; anything else is a path for the retriever
            if (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(uri);
            }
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
        listener.onTrackInfo(info);
    }
}
