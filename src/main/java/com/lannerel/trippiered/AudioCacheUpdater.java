/*
 * Runs each request on the IntentService worker thread, one at a time. onStartCommand first puts
 * the service in the foreground, then hands the intent to the queue. onHandleIntent passes it to
 * update, which does the following: it gets the named file's map from
 * AudioCacheService.getCacheMap, records the key's path, flag and DOWNLOADED state, writes the map
 * back through AudioCacheSaver.writeMap, and returns the answer that is sent as a local broadcast.
 */
package com.lannerel.trippiered;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * AudioCacheUpdater — records a finished download in a cache file that is not the current one.
 * Action SET_DOWNLOADED with EXTRA_AUDIO_CACHE_FILENAME (the file), EXTRA_KEY (the URI) and
 * EXTRA_PATH (the downloaded file). The file's map is taken from the registry; the entry is marked
 * downloaded and the map saved.
 * Answers with SAVED (echoing every request extra, so EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT
 * too) or ERROR with EXTRA_KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_PFX = "com.lannerel.trippiered.AudioCacheUpdater.broadcast.";
    public static final String BROADCAST_SAVED = BROADCAST_PFX + "SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PFX + "ERROR";

    /** Not R.id.audio_download_notification, nor the saver's id. */
    private static final int NOTIFICATION_ID = 0x0CAC4E02;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: must go foreground at once. The notification goes
        // when the service stops itself after the last job.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        // super.onStartCommand queues the intent for onHandleIntent, so startForeground has
        // already run before any job starts.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The answer is a LocalBroadcastManager broadcast, so only receivers registered with it in
        // this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(update(intent));
    }

    // Returns the broadcast to send.
    private Intent update(Intent request) {
        String fileName = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = request.getStringExtra(AudioCacheService.EXTRA_PATH);
        Intent result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // Path, flag and state are all set on the map before writeMap, so the saved file holds
            // them together; an IOException or JSONException from any of these steps leads to
            // ERROR instead of SAVED.
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, fileName, map);
            result = new Intent(BROADCAST_SAVED);
            // Because the request's extras come back unchanged, a receiver can match the answer to
            // its request by file name and key.
            result.putExtras(request);
        } catch (IOException | JSONException e) {
            result = new Intent(BROADCAST_ERROR);
            // On failure only the key is returned; the file name, path and autoplay extras are
            // dropped.
            result.putExtra(AudioCacheService.EXTRA_KEY, key);
        }
        // Every category on an intent must be listed in a filter for it to match, so receivers
        // need CATEGORY_DEFAULT in their IntentFilter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        return result;
    }
}
