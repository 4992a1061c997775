package com.lannerel.trippiered;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService — keeps the audio cache map, downloads audio files into the
 * cache directory through FileDownloader, and saves and loads the map through
 * AudioCacheSaver and AudioCacheLoader.
 *
 * <h3>Intent actions</h3>
 *
 * AUDIO_CACHE_ACTION_START
 *   Starts the service.
 *
 * AUDIO_CACHE_ACTION_SAVE_CACHE
 *   Saves the cache map.
 *   Extras:
 *     EXTRA_FILENAME        (String, optional) — cache file name; defaults to the current file.
 *     EXTRA_ONLY_IF_CHANGED (boolean, optional) — only save when something changed since the last save.
 *   Completion is signalled by BROADCAST_SAVED.
 *
 * AUDIO_CACHE_ACTION_LOAD_CACHE
 *   Loads a cache file.
 *   Extras:
 *     EXTRA_FILENAME (String, optional) — cache file name; defaults to the current file.
 *   Completion is signalled by BROADCAST_LOADED.
 *
 * AUDIO_CACHE_ACTION_DOWNLOAD
 *   Downloads an audio file into the cache directory.
 *   Extras:
 *     EXTRA_FROM_URI        (String) — source URI.
 *     EXTRA_OVERWRITE       (boolean, optional) — download again even if already cached.
 *     EXTRA_AUTOPLAY        (boolean, optional) — send EXTRA_AUTOPLAY_INTENT after the download.
 *     EXTRA_AUTOPLAY_INTENT (PendingIntent, optional).
 *   Results: BROADCAST_ALREADY_IN_CACHE, BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_ERROR.
 *
 * AUDIO_CACHE_ACTION_DELETE
 *   Deletes a downloaded file of the cache.
 *   Extras:
 *     EXTRA_FROM_URI (String) — cache key of the file.
 *   Results: BROADCAST_DELETED or BROADCAST_ERROR.
 *
 * AUDIO_CACHE_ACTION_SET_ITEM
 *   Accepted but not handled.
 */
public class AudioCacheService extends Service implements TrackLoader {

    private static final String BROADCAST_EVENT_PFX = "com.lannerel.trippiered.AudioCache.broadcast.";

    static int defaultCacheSize() {
        return 1024;
    }

    public static final String BROADCAST_LOADED =
            BROADCAST_EVENT_PFX + "LOADED";

    public static final String BROADCAST_SAVED =
            BROADCAST_EVENT_PFX + "SAVED";


    /** Emitted for errors. Extras: EXTRA_FILE (String) and, when known, EXTRA_ERROR_MESSAGE (String). */
    public static final String BROADCAST_ERROR =
            BROADCAST_EVENT_PFX + "ERROR";

    /**
     * Emitted when a cached file has been deleted.
     * Extras:
     *   EXTRA_FROM_URI (String) — cache key (URI) of the entry.
     *   EXTRA_TO_PATH  (String) — path of the deleted file.
     */
    public static final String BROADCAST_DELETED =
            BROADCAST_EVENT_PFX + "DELETED";

    public static final String BROADCAST_DOWNLOADED =
            BROADCAST_EVENT_PFX + "DOWNLOADED";

    public static final String BROADCAST_DOWNLOADING =
            BROADCAST_EVENT_PFX + "DOWNLOADING";


    /**
     * Emitted when a cache item's status changes.
     * Extras:
     *   EXTRA_STATUS (String) — new CacheItem.CacheState name.
     *   EXTRA_FILE   (String) — the cache key.
     */
    public static final String BROADCAST_STATUS_CHANGE =
            BROADCAST_EVENT_PFX + "STATUS_CHANGE";

    /**
     * Emitted when a download is requested for a URI that is already in cache.
     * Extras:
     *   EXTRA_FROM_URI (String) — cache key (URI) of the already-cached entry.
     *   EXTRA_TO_PATH  (String) — path of the existing cached file.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE =
            BROADCAST_EVENT_PFX + "ALREADY_IN_CACHE";

    public static final String BROADCAST_CANCELLED =
            BROADCAST_EVENT_PFX + "CANCELLED";

    /**
     * Size used for every map this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = defaultCacheSize();

    // ── Fields ────────────────────────────────────────────────────────────────

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** Number of downloads currently holding the foreground notification. */
    private int foregroundCount;

    private AudioCacheStatusListener statusListener;

    /** Reports the result of deleting a cache entry's file as DELETED or ERROR broadcast. */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }};

    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    LocalBroadcastManager localBroadcastManager;
    /**
     * Millisecond times compared by hasUnsavedChanges. lastChangeTime moves on every status change
     * and completed load; lastSavedTime moves on each SAVED for the file being saved, to the time
     * that save started (savingStartTime).
     */
    private long lastChangeTime;
    private long lastSavedTime;
    private long savingStartTime;
    private String savingFileName;
    private String loadingFileName;
    /**
     * Null while no download is pending.
     */
    private Set<String> pendingDownloads;

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered below and before any broadcast is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 on. IMPORTANCE_LOW shows the download
        // notification without sound. Creating a channel whose id already exists does not reset
        // the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        // Replace a missing or empty map with a fresh one at the default size.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Status changes go through internalStatusListener, so every change moves lastChangeTime
        // and is seen by hasUnsavedChanges.
        cacheMap.statusListener = internalStatusListener;

        // Register FileDownloader receiver to relay download events to UI
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lannerel.trippiered.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lannerel.trippiered.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lannerel.trippiered.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lannerel.trippiered.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lannerel.trippiered.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Register saver receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lannerel.trippiered.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lannerel.trippiered.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lannerel.trippiered.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty savingFileName means no save is in progress; the same holds for
                // loadingFileName below.
                savingFileName = "";
            }
        }

        // Register loader receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lannerel.trippiered.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lannerel.trippiered.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lannerel.trippiered.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lannerel.trippiered.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // Register updater receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lannerel.trippiered.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lannerel.trippiered.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lannerel.trippiered.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This save is requested after the receivers are gone, so this service never sees its
        // SAVED broadcast. The saver works on the instance in the static registry.
        saveIfChanged();
        if (cacheMap != null) {
            // The map outlives the service in cacheMaps. Its listeners are detached to stop
            // callbacks into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals(AUDIO_CACHE_ACTION_START)) {
            // Nothing to do; starting the service is enough.

        } else if (action.equals(AUDIO_CACHE_ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A non-empty extra wins; otherwise the current file is used. If both are empty,
            // startSaving drops the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without EXTRA_ONLY_IF_CHANGED, the map is saved even when nothing changed.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }

        } else if (action.equals(AUDIO_CACHE_ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            loadCache(fileName);

        } else if (action.equals(AUDIO_CACHE_ACTION_SET_ITEM)) {
            // Not handled.

        } else if (action.equals(AUDIO_CACHE_ACTION_DOWNLOAD)) {
            downloadFile(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));

        } else if (action.equals(AUDIO_CACHE_ACTION_DELETE)) {
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // Do not restart the service if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<TrackLoader>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind for clients that bind
        // again.
        return true;
    }

    // ── Public TrackLoader interface ─────────────────────────────────────────────

    /**
     * Queue a download operation for the specified source URI.
     *
     * Behavior details:
     * - If a download for the same URI is already pending, this is a no-op.
     * - If the URI is already present in the local cache, the service
     *   broadcasts an "already in cache" event instead of re-downloading.
     * - Downloads only start when CachePrefs allows them.
     * - The service shows a foreground notification while downloads are active.
     *
     * @param uri The source URI of the audio file to download.
     */
    @Override
    public boolean requestDownload(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Cancel a queued or in-progress download for the given URI.
     *
     * Internal bookkeeping (foreground count, pending set) is handled by the
     * downloader receiver which watches for cancellation broadcasts.
     *
     * @param uri Source URI previously passed to {@link #requestDownload}.
     */
    @Override
    public void cancelDownload(String uri) {
        // Tell the downloader to cancel the in-flight download. The downloader
        // will broadcast CANCELLED; the receiver handles foreground/pending
        // bookkeeping. Do not modify pendingDownloads here.
        if (cacheMap != null && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheState s = cacheMap.getState(uri);
            // Only queued or running downloads get a cancel request. The downloader's CANCELLED
            // broadcast then sets the state and releases the foreground count.
            if ((s == CacheItem.CacheState.QUEUED) || (s == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.lannerel.trippiered.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // Carries the same cache file tag as the download, so the receiver can match the
                // CANCELLED broadcast.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Request deletion of a cached file.
     *
     * Deletion runs asynchronously through a {@link FileDeleter}. On success
     * the entry is reset to READY and BROADCAST_DELETED is emitted; on
     * failure BROADCAST_ERROR is emitted. When the file no longer exists the
     * entry is reset right away.
     *
     * @param uri Cache key / source URI identifying the cached entry.
     * @return true if the entry is cached and the request was accepted, false otherwise.
     */
    @Override
    public boolean deleteCache(String uri) {
        // Deletion also requires CachePrefs.canDownload(); otherwise false is returned and nothing
        // changes.
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0) && CachePrefs.canDownload()) {
            final String key = uri;
            if (cacheMap.isSaved(uri)) {
                String path = cacheMap.getFilePath(key);
                FileDeleter.FileDeleteListener listener = new FileDeleter.FileDeleteListener() {
                    @Override
                    public void onFileDeleted(boolean success) {
                        if (success) {
                            cacheMap.setFlag(key, false);
                            cacheMap.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastError(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                };
                // With an empty path nothing is deleted, but true is still returned.
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleter fileDeleter = new FileDeleter(listener);
                        fileDeleter.execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once, without a
                        // DELETED broadcast.
                        cacheMap.setFlag(key, false);
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Return the current CacheItem for the requested source URI.
     *
     * @param uri Source URI for the cached entry.
     * @return The CacheItem for the entry, or {@link CacheItem#empty()} when
     *         the service has no cache map.
     */
    @Override
    public CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Check whether the cache map marks the given URI as saved.
     *
     * @param uri Source URI to check.
     * @return true if the URI is marked as cached, false otherwise.
     */
    @Override
    public boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isSaved(uri);
        }
        return false;
    }

    /**
     * Return the local path for a cached URI, if available.
     *
     * @param uri Source URI to query.
     * @return The local file path, or an empty string when there is no cache map.
     */
    @Override
    public String getCachePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    /**
     * Return the stored name for the cached content associated with a source URI.
     *
     * @param uri Source URI to query.
     * @return The stored name, or an empty string when there is no cache map.
     */
    @Override
    public String getCacheName(String uri) {
        if (cacheMap != null) {
            return cacheMap.getStoredName(uri);
        }
        return "";
    }

    /**
     * Returns true when a cache entry (any state) exists for {@code uri}.
     */
    public boolean hasCacheEntry(String uri) {
        return cacheMap != null && cacheMap.hasKey(uri);
    }

    /**
     * Return the cache directory path used by this service.
     *
     * @return The cache directory path or an empty string when unavailable.
     */
    @Override
    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Starts AudioCacheLoader to load {@code toFile} for merging into the
     * current cache and deleting it afterwards. Skipped when the file was
     * marked as not found or is the current file.
     */
    @Override
    public void requestMerge(String toFile) {
        // toFile must not be null. Nothing in this class clears the not-found flag, so a file
        // marked that way is skipped by every later merge request.
        if ((toFile.length() > 0) && !isNotFound(this, toFile) && !toFile.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, toFile);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    // ── Internal helpers ─────────────────────────────────────────────────────

    /**
     * Switch the active cache to the cache file for {@code fileName}.
     * When another file is current, its map is saved first. When no file was
     * current yet, the entries of the current map are merged into the new one.
     *
     * @param fileName the cache file name to make current
     */
    @Override
    public void setCurrentFile(String fileName) {
        // fileName must not be null; an empty name is ignored.
        if (fileName.length() > 0) {
            if (cacheMap == null) {
                applyCurrentFile(fileName, false);
            } else {
                // The same file again triggers neither a save nor a reload.
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // With no current file yet, the entries collected so far belong to no file. They
                // are merged into the new file's map instead of being saved.
                if (currentFileName == null || (currentFileName.length() <= 0)) {
                    applyCurrentFile(fileName, true);
                } else {
                    // The old file's map is registered and saved before cacheMap is replaced. The
                    // save runs asynchronously on that registered instance.
                    saveCurrent();
                    applyCurrentFile(fileName, false);
                }
            }
        }
    }

    // Uses the registered map for newFile, or registers a new one and starts loading it.
    private void applyCurrentFile(String newFile, boolean keepChanges) {
        // A file seen for the first time gets a fresh map. It is registered at once and filled
        // by the loader. With keepChanges, the previous map's entries are merged into it.
        AudioCacheMap m = getCacheMap(newFile);
        if (m == null) {
            AudioCacheMap collected = cacheMap;
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            if (keepChanges && (collected != null)) {
                cacheMap.mergeFrom(collected);
            }
            cacheMap.statusListener = internalStatusListener;
            registerCacheMap(newFile, cacheMap);
            // When LOADED arrives for this file, applyCurrentFile runs again with keepChanges, so
            // entries set in the meantime are kept.
            loadCache(newFile);
        } else {
            m.deleteListener = deleteListener;
            m.statusListener = internalStatusListener;
            // Merging a map into itself is skipped.
            if (keepChanges && (cacheMap != null) && (m != cacheMap)) {
                m.mergeFrom(cacheMap);
            }
            cacheMap = m;
        }
        currentFileName = newFile;
    }


    /**
     * Persist the current map asynchronously using an AudioCacheSaver service.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }


    /**
     * Register the map under the file name and start AudioCacheSaver for it,
     * unless that file is already being saved.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        // Only one file name is tracked. A second request for the same file is dropped until
        // SAVED, CANCELLED or ERROR clears savingFileName. A request for another file replaces it,
        // and the receiver then ignores the completion broadcasts of the earlier save.
        if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered first so that AudioCacheSaver can fetch this exact instance through
            // getCacheMap.
            registerCacheMap(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();
            // On API 26 and later, AudioCacheSaver has to call startForeground soon after it
            // starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Registry of AudioCacheMap instances by cache file name, shared with
    // the saver and loader services in the same process.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Register a cache map for a given cache name. Passing null for cacheMap
     * removes any existing registered instance for the specified cache name.
     *
     * @param cacheName The cache key to register the map under.
     * @param cacheMap  The AudioCacheMap instance to register, or null to remove.
     */
    public static void registerCacheMap(String cacheName, AudioCacheMap cacheMap) {
        if ((cacheName != null) && (cacheName.length() > 0)) {
            if (cacheMaps == null) {
                // ConcurrentHashMap because the saver and loader services read the registry too.
                // It rejects null keys and values; the checks here keep them out, and a null map
                // becomes a removal.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(cacheName, cacheMap);
                } else {
                    cacheMaps.remove(cacheName);
                }
            }
        }
    }

    /**
     * Look up a previously registered map for the given cache name.
     *
     * @param cacheName The cache key to look up.
     * @return The registered AudioCacheMap or null when not present.
     */
    public static AudioCacheMap getCacheMap(String cacheName) {
        if ((cacheName != null) && (cacheName.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(cacheName);
        }
        return null;
    }

    /**
     * Start AudioCacheLoader for the cache file, unless it is already loading.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            // A load that was queued behind a save is cleared once it starts directly.
            if (filename.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }

    // ── AudioCacheSaver receiver ──────────────────────────────────────────────

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannerel.trippiered.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Broadcasts for a file this service is not currently saving are ignored.
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    lastSavedTime = savingStartTime;
                    Intent intentToFire = new Intent();
                    intentToFire.setAction(BROADCAST_SAVED);
                    intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
                    intentToFire.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(intentToFire);
                    savingFileName = "";

                    // Start a load that was waiting for the save to finish.
                    if (queuedLoadFileName != null && (queuedLoadFileName.length() > 0)) {
                        // loadCache already clears queuedLoadFileName when it starts that file.
                        // The reset here also covers a load it skips because the same file is
                        // already loading.
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.lannerel.trippiered.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedLoadFileName != null && (queuedLoadFileName.length() > 0)) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.lannerel.trippiered.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadFileName != null && (queuedLoadFileName.length() > 0)) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    // ── FileDownloader receiver ───────────────────────────────────────────────

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Downloads are tagged with the cache file that was current when they started. After
            // setCurrentFile switches files, events for the old file only update the current map
            // when it holds the same URI.
            final boolean isCurrentFile = (fileName != null) && fileName.equals(currentFileName);

            if ("com.lannerel.trippiered.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Events for other cache files whose URI is not in the current map leave that
                    // map untouched.
                    if (!isCurrentFile && !cacheMap.hasKey(fromUri)) return;
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_DOWNLOADING);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FROM_URI, fromUri);
                    i.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(i);
                }
            } else if ("com.lannerel.trippiered.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasKey(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Read before the URI is removed from pendingDownloads below, because
                        // isPending would be false afterwards. Any download tagged with the
                        // current file counts as pending here.
                        boolean wasPending = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            foregroundCount--;
                            // The clamp keeps the count from going negative when more completions
                            // arrive than downloads were started. The save is requested before
                            // stopForeground, so the changes of the finished batch are written
                            // once all downloads are done.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentFile) {
                        // The download belongs to another cache file; let AudioCacheUpdater record it there.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values must be non-empty. Otherwise AudioCacheUpdater is not
                        // started and the other file never records the download.
                        if (fileName != null && (!fileName.isEmpty()) && (fromUri != null) && (!fromUri.isEmpty()) && toPath != null && (!toPath.isEmpty())) {
                            Intent i = new Intent("com.lannerel.trippiered.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including the autoplay flag and
                                // PendingIntent. The explicit values below then override the same
                                // keys.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            i.putExtra(EXTRA_KEY, fromUri);
                            i.putExtra(EXTRA_PATH, toPath);
                            // On API 26 and later, a service started this way has to call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.lannerel.trippiered.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (!isCurrentFile && !cacheMap.hasKey(fromUri)) return;
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Byte counts are cast to int, so they only make sense up to
                    // Integer.MAX_VALUE, about 2 GiB. A missing total gives setProgress(0, 0,
                    // false), which shows no bar.
                    String fileNameNotification = (toPath != null) ? fileNameOf(toPath) : "";

                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(fileNameNotification)
                            .setProgress((int) totalBytes, (int) progressBytes, false);

                    Notification notification = builder.build();
                    // Uses the foreground notification's id, so this replaces that notification's
                    // text and bar instead of adding a second one. setOnlyAlertOnce keeps the
                    // updates silent.
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            } else if ("com.lannerel.trippiered.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (!isCurrentFile && !cacheMap.hasKey(fromUri)) return;
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean wasPending = isCurrentFile || isPending(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lannerel.trippiered.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (!isCurrentFile && !cacheMap.hasKey(fromUri)) return;
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && (errorMessage.length() > 0)) {
                        broadcastError(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean wasPending = isCurrentFile || isPending(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // ── AudioCacheUpdater receiver ────────────────────────────────────────────

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannerel.trippiered.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Only a key that is still pending releases the foreground count; DOWNLOADED
                    // is broadcast either way.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.lannerel.trippiered.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lannerel.trippiered.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // ── AudioCacheLoader receiver ─────────────────────────────────────────────

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannerel.trippiered.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge-and-delete: the requestMerge path.
                        if (mergeAndDeleteCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Expects the loader to have registered the loaded map under this name.
                        // applyCurrentFile then merges the entries changed while loading into it
                        // and makes it current.
                        applyCurrentFile(fileName, true);
                        if (fileName.equals(queuedLoadFileName)) {
                            queuedLoadFileName = "";
                        }
                        // Marks the merged result as unsaved so that the next saveIfChanged writes
                        // it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // Another file, asked for by LOAD_CACHE: the loader registered its map.
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.lannerel.trippiered.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.lannerel.trippiered.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Merge loads are started by requestMerge, not through loadCache, so they are
                // handled here without touching loadingFileName.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Mark the file as not found so later merge requests for it are skipped.
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.lannerel.trippiered.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors of merge loads are dropped without a broadcast. The file is not marked,
                // so requestMerge may try it again.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public static final String EXTRA_FILENAME = "com.lannerel.trippiered.extra.FILENAME";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lannerel.trippiered.extra.AUDIO_CACHE_FILENAME";

    public static final String EXTRA_FROM_URI = "com.lannerel.trippiered.extra.FROM_URI";

    public static final String EXTRA_TO_PATH = "com.lannerel.trippiered.extra.TO_PATH";

    public static final String EXTRA_ERROR_MESSAGE = "com.lannerel.trippiered.extra.ERROR_MESSAGE";

    public static final String EXTRA_OVERWRITE = "com.lannerel.trippiered.extra.OVERWRITE";

    public static final String EXTRA_AUTOPLAY = "com.lannerel.trippiered.extra.AUTOPLAY";

    public static final String EXTRA_AUTOPLAY_INTENT = "com.lannerel.trippiered.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_FILE = "com.lannerel.trippiered.extra.FILE";

    public static final String EXTRA_STATUS = "com.lannerel.trippiered.extra.STATUS";

    public static final String EXTRA_TIMESTAMP = "com.lannerel.trippiered.extra.TIMESTAMP";

    public static final String EXTRA_MERGE_AND_DELETE = "com.lannerel.trippiered.extra.MERGE_AND_DELETE";

    public static final String EXTRA_PROGRESS_BYTES = "com.lannerel.trippiered.extra.PROGRESS_BYTES";

    public static final String EXTRA_TOTAL_BYTES = "com.lannerel.trippiered.extra.TOTAL_BYTES";


    private static final String AUDIO_CACHE_ACTION_PFX =
            "com.lannerel.trippiered.AudioCache.action.";

    public static final String AUDIO_CACHE_ACTION_START =
            AUDIO_CACHE_ACTION_PFX + "START";

    public static final String AUDIO_CACHE_ACTION_SAVE_CACHE =
            AUDIO_CACHE_ACTION_PFX + "SAVE_CACHE";

    public static final String AUDIO_CACHE_ACTION_LOAD_CACHE =
            AUDIO_CACHE_ACTION_PFX + "LOAD_CACHE";

    public static final String AUDIO_CACHE_ACTION_SET_ITEM =
            AUDIO_CACHE_ACTION_PFX + "SET_ITEM";

    public static final String AUDIO_CACHE_ACTION_DOWNLOAD =
            AUDIO_CACHE_ACTION_PFX + "DOWNLOAD";

    public static final String EXTRA_ONLY_IF_CHANGED = "com.lannerel.trippiered.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_PATH = "com.lannerel.trippiered.extra.PATH";

    public static final String AUDIO_CACHE_ACTION_DELETE =
            AUDIO_CACHE_ACTION_PFX + "DELETE";

    public static final String EXTRA_KEY = "com.lannerel.trippiered.extra.KEY";


    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Changing this id creates a separate channel on API 26 and later.
     */
    private static final String AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID = "audio_cache";


    private String currentFileName = "";
    private String queuedLoadFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Stored in the "AudioCacheService" preferences under "notfound_" plus the file name. apply
     * writes it asynchronously.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if ((cacheFileName == null) || (cacheFileName.length() <= 0)) {
            return;
        }
        SharedPreferences s = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (s != null) {
            SharedPreferences.Editor e = s.edit();
            if (e != null) {
                e.putBoolean("notfound_" + cacheFileName, true);
                e.apply();
            }
        }
    }

    private static boolean isNotFound(Context context, String cacheFileName) {
        boolean notFound = false;
        if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
            SharedPreferences s = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (s != null) {
                notFound = s.getBoolean("notfound_" + cacheFileName, false);
            }
        }
        return notFound;
    }

    /**
     * Adopt the map loaded from {@code fromFileName} as the current map, merging
     * the current entries into it, then delete the source file, mark it as not
     * found and drop its registration.
     */
    private boolean mergeAndDeleteCache(String fromFileName) {
        // Merging the current file into itself is refused; the LOADED handler then broadcasts
        // nothing.
        if (fromFileName == null || (fromFileName.length() <= 0)
                || fromFileName.equals(currentFileName)) return false;

        AudioCacheMap m = getCacheMap(fromFileName);
        // Without a map registered under that name there is nothing to merge.
        if (m == null) return false;

        // Adopt the loaded map and merge the current entries into it.
        if (m != null) {
            m.deleteListener = deleteListener;
            m.statusListener = internalStatusListener;
            if ((m != cacheMap) && (cacheMap != null)) {
                m.mergeFrom(cacheMap);
            }
            cacheMap = m;
            // The adopted map takes over the registration of the current file, so the next save
            // writes the merged entries there. With no current file the name is empty and
            // registerCacheMap does nothing.
            registerCacheMap(currentFileName, cacheMap);
        }

        // Delete the disk file now that its data has been merged into memory.
        File fileToDelete = getFileStreamPath(fromFileName);
        String path = fileToDelete.getAbsolutePath();
        if (fileToDelete.exists()) {
            FileDeleter fileDeleter = new FileDeleter(new FileDeleter.FileDeleteListener() {
                @Override
                public void onFileDeleted(final boolean success) {
                }
            });
            fileDeleter.execute(path);
        }
        markNotFound(this, fromFileName);
        if (fromFileName != null && (fromFileName.length() > 0) && cacheMaps != null) {
            // Only the registration under the old name is dropped; the same instance stays current
            // under currentFileName.
            cacheMaps.remove(fromFileName);
        }

        return true;
    }

    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * One builder is reused for every notification and keeps the last content text, so each caller
     * sets its own text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when at least one cache item has changed since the last save.
     */
    private boolean hasUnsavedChanges() {
        // Millisecond timestamps; equal times count as saved. Example: a change at 5000 after a
        // save at 4000 is unsaved, and the SAVED of a save started at 6000 clears that until the
        // next change.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Save the cache map only when it contains unsaved changes.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    private void saveCurrent() {
        registerCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }


    /**
     * Tries '/' first and '\\' only when there is no slash. Examples: "/a/b/song.mp3" gives
     * "song.mp3", "song.mp3" stays as is, and "dir/" gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";
        int sep = path.lastIndexOf('/');
        if (sep < 0) {
            sep = path.lastIndexOf('\\');
        }
        return (sep >= 0) ? path.substring(sep + 1) : path;
    }

    final void broadcastDeleted(String uri, String path) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ALREADY_IN_CACHE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sends an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastError(String uri, String errorMessage) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        i.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    // ── Download scheduling ───────────────────────────────────────────────────

    /**
     * Build and schedule a FileDownloader service for the supplied URI.
     *
     * Requests for a URI that is already pending are ignored. When a download
     * is started, a foreground notification is shown and the URI is added to
     * the pendingDownloads set.
     *
     * @param uri The source URI to download.
     */
    public boolean downloadFile(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        // A URI that is already pending returns here, before the notification below raises
        // foregroundCount again.
        if (isPending(uri)) {
            return true;
        }

        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            // A saved entry whose file has gone missing falls through and is downloaded again.
            if (!overwrite && cacheMap.isSaved(uri)) {
                String path = cacheMap.getFilePath(uri);
                File f = new File(path);
                if (f.exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (CachePrefs.canDownload()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Raises foregroundCount. The DOWNLOADED, CANCELLED and ERROR handlers of both
                // receivers lower it and leave the foreground state once it reaches zero.
                showForegroundNotification(notification);
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists; the result is not
                // needed.
                cacheDir.mkdirs();
                String destPath = cacheMap.createFilePath(uri);
                // Stored before FileDownloader starts, so the extra below and later getCachePath
                // calls see the destination.
                cacheMap.setFilePath(uri, destPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                intent.putExtra("com.lannerel.trippiered.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                }
                // The overwrite argument only decides whether the cached copy is bypassed above;
                // the downloader always receives false.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lannerel.trippiered.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The DOWNLOADING broadcast adds the same URI again; the set keeps a single copy.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    private void addPending(String uri) {
        if (pendingDownloads == null) {
            // The set goes back to null whenever it empties, and isPending treats null as empty.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns false when either the set or the URI is null.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
    }

    /**
     * These setters do nothing when there is no map, as after onDestroy.
     */
    public void setItemState(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) cacheMap.setState(uri, state);
    }

    public void setItemProgress(String uri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(uri, progress);
    }

    public void setItemProgress(String uri, int progress, CacheItem.CacheState state) {
        if (cacheMap != null) cacheMap.setProgress(uri, progress, state);
    }

    public void setItemFlag(String uri, boolean downloaded) {
        if (cacheMap != null) cacheMap.setFlag(uri, downloaded);
    }

    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    // Records the change time, broadcasts STATUS_CHANGE and forwards the change to statusListener.
    private AudioCacheStatusListener internalStatusListener = new AudioCacheStatusListener() {
        // Also fires for the state changes this service makes itself, so a finished download
        // counts as an unsaved change.
        @Override
        public void onStatusChanged(String id, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction(BROADCAST_STATUS_CHANGE);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_STATUS, state.name());
            i.putExtra(EXTRA_FILE, id);
            localBroadcastManager.sendBroadcast(i);
            if (statusListener != null) statusListener.onStatusChanged(id, state);
        }
    };

}
