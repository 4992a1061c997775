/*
 * Runs one load per intent on the IntentService worker thread. onHandleIntent reads the extras,
 * load turns the outcome into a broadcast action, and the reply is sent locally with the same file
 * name and merge flag, so the receiver can match it to its request. readMap shares FILE_LOCK with
 * AudioCacheSaver while reading and parses only after the lock is released.
 */
package com.lannerel.trippiered;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * AudioCacheLoader — reads a cache file written by AudioCacheSaver from the app's private files,
 * registers the map under the file name (AudioCacheService.registerCacheMap) and reports LOADED,
 * FILE_NOT_FOUND or ERROR. Each broadcast carries EXTRA_FILENAME and echoes
 * EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * All three actions share this prefix, so receivers must register the full action names.
     */
    private static final String BROADCAST_PFX = "com.lannerel.trippiered.AudioCacheLoader.broadcast.";
    public static final String BROADCAST_LOADED = BROADCAST_PFX + "LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PFX + "FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = BROADCAST_PFX + "ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Defaults to false when absent. It is not used here and is only passed back in the reply.
        boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        Intent i = new Intent(load(fileName));
        // Receivers' filters must list this category, because a filter matches only when it
        // contains every category of the intent.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        i.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    // Returns the broadcast action. The map is registered before LOADED is sent, because
    // AudioCacheService fetches it from the registry when LOADED arrives.
    private String load(String fileName) {
        try {
            AudioCacheMap map = readMap(this, fileName);
            AudioCacheService.registerCacheMap(fileName, map);
            return BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file is told apart from a
            // failed read.
            return BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            // A failed read and a malformed file both end here, and no map is registered for the
            // name.
            return BROADCAST_ERROR;
        }
    }

    /**
     * Reads the private file {@code fileName} into a new map of the default size.
     *
     * @throws FileNotFoundException when the file does not exist
     * @throws JSONException         when it is not a cache file
     */
    static AudioCacheMap readMap(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Only the raw read is under the lock, so parsing never blocks a concurrent save.
        synchronized (AudioCacheSaver.FILE_LOCK) {
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        // Decoded as UTF-8 to match AudioCacheSaver.writeMap. fromJson fills entries without
        // trimming, so a file holding more entries than the default size keeps them all until the
        // next new key triggers a trim.
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")), AudioCacheService.defaultCacheSize());
    }
}
