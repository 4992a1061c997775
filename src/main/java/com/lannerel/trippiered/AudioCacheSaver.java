/*
 * Runs each save request on the IntentService worker thread while showing a foreground
 * notification. onStartCommand goes foreground before handing the intent on, and onHandleIntent
 * looks up the registered map. writeMap turns the map into JSON and writes it under FILE_LOCK, and
 * the outcome is broadcast locally with the file name. The map must be registered under the file
 * name before the service is started, or the request ends in ERROR.
 */
package com.lannerel.trippiered;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * AudioCacheSaver — writes the AudioCacheMap registered under a cache file name (see
 * AudioCacheService.registerCacheMap) to that file in the app's private files, as JSON (see
 * AudioCacheMap.toJson). Started with startForegroundService and EXTRA_FILENAME; answers with
 * the SAVED or ERROR broadcast carrying EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PFX = "com.lannerel.trippiered.AudioCacheSaver.broadcast.";
    public static final String BROADCAST_SAVED = BROADCAST_PFX + "SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PFX + "ERROR";

    /** Not R.id.audio_download_notification, which AudioCacheService uses. */
    private static final int NOTIFICATION_ID = 0x0CAC4E01;

    /** Held while a cache file is read or written, so a reader never sees half a file. */
    static final Object FILE_LOCK = new Object();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: must go foreground at once. The notification goes
        // when the service stops itself after the last job.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        // The superclass queues the intent for onHandleIntent. Each start repeats startForeground
        // with the same id, which updates the one notification.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // save's boolean picks the action; an ERROR reply carries no cause.
        Intent i = new Intent(save(fileName) ? BROADCAST_SAVED : BROADCAST_ERROR);
        // Receivers' filters must list this category, because a filter matches only when it
        // contains every category of the intent.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    // Without a registered map there is nothing to save.
    private boolean save(String fileName) {
        // Looked up when the request is handled, so changes made after it was queued are included.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            return false;
        }
        try {
            writeMap(this, fileName, map);
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    /** Writes {@code map} to the private file {@code fileName}, replacing its contents. */
    static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built under the map's own lock before FILE_LOCK is taken, so the two locks
        // are never nested and the map is not locked during disk I/O.
        byte[] data = map.toJson().toString().getBytes(Charset.forName("UTF-8"));
        synchronized (FILE_LOCK) {
            // MODE_PRIVATE replaces the existing contents, and a reader waits on FILE_LOCK until
            // this write finishes.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                // Closed in finally, so the stream is closed even when write throws.
                out.close();
            }
        }
    }

    /** The notification shown while the saver or the updater works. */
    static Notification buildNotification(Context context) {
        // Ongoing and alert-once, so repeated startForeground calls update the notification
        // without alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
