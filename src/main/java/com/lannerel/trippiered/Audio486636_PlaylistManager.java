/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a local broadcast. onHandleIntent picks a branch by action, and the branches
 * call loadPlaylist or savePlaylist, which work through Playlist.PlaylistLoader; expansion goes
 * through Playlist.PlaylistExpander. Every step records a PlaylistStatus with setStatus, which
 * stores it in the field and in SharedPreferences, so other components can read it through the
 * static helpers without a service instance. The loaded or expanded playlist is kept in a static
 * field that later EXPAND and SAVE requests read, so those requests depend on an earlier
 * successful load or explicit setCurrentPlaylist. CANCEL is acted on in onStartCommand, which runs
 * on the main thread, by flagging the service and the live loader or expander.
 */
package com.lannerel.trippiered;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.lannerel.trippiered.PlaylistStatus.*;

public class Audio486636_PlaylistManager extends IntentService {

    private final static String PREFIX = "com.lannerel.trippiered.Audio486636.PlaylistManager.";

    /**
     * PREFIX is a compile-time constant, so getPrefix already returns it while these static fields
     * initialize; ACTION_LOAD becomes PREFIX followed by "action.LOAD".
     */
    private final static String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private final static String ACTION_LOAD = getPrefix() + "action.LOAD";
    private final static String ACTION_SAVE = getPrefix() + "action.SAVE";
    private final static String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    private final static String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use a different namespace from the action and broadcast names, so senders and
     * receivers must use these exact strings rather than building them from PREFIX.
     */
    private final static String EXTRA_FILENAME = "com.lannerel.trippiered.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_STATUS = "com.lannerel.trippiered.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.lannerel.trippiered.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.lannerel.trippiered.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = "com.lannerel.trippiered.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.lannerel.trippiered.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lannerel.trippiered.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.lannerel.trippiered.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lannerel.trippiered.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes and reads these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcastError and broadcastPlaylistNotLoaded put its
     * name into the intent, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is the only way an EXPAND or SAVE request
     * gets a playlist to work on.
     */
    private static Playlist currentPlaylist;

    public Audio486636_PlaylistManager() {
        super("Audio486636_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && this.playlistLoader != null) {
            if (this.playlistLoader.isReading() || this.playlistLoader.isWriting()) {
                this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isExpanding() || this.playlistExpander.isWaiting()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String fullFilename) {
        Intent loadIntent = new Intent(Audio486636_PlaylistManager.ACTION_LOAD, null, context,
                Audio486636_PlaylistManager.class);

        loadIntent.putExtra(Audio486636_PlaylistManager.EXTRA_FILENAME, fullFilename);
        // A max age of 0 makes loadPlaylist skip the age check, so a playlist created by this
        // intent is read however old the file is.
        loadIntent.putExtra(Audio486636_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Without the extra the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. The
            // long cast keeps the product in long arithmetic.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    (long) 24 * 60 * 60 * 1000);

            if (filename == null || "".equals(filename)) {
                this.setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the load returns, and the expander from an earlier
            // EXPAND request still counts if it was cancelled.
            if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                    (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                this.setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Report whether a playlist was loaded.
            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);

            final Playlist originalPlaylist = Audio486636_PlaylistManager.getCurrentPlaylist();
            if (originalPlaylist == null) {
                this.setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = originalPlaylist.id;
            // All four resource id extras are required; each defaults to 0 when absent, and 0 is
            // not a valid resource id, so getStringArray would throw for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename gives true for the first test, so saving can still be requested;
            // savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (this.cancelled) {
                playlist = null;
                this.setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id,
                            originalPlaylist.name);
                    if (this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander starts from the current playlist's lists, and expand
                        // then adds the arrays read from resources.
                        this.playlistExpander.files = originalPlaylist.files;
                        this.playlistExpander.titles = originalPlaylist.titles;
                        this.playlistExpander.descriptions = originalPlaylist.descriptions;
                        this.playlistExpander.trackTypes = originalPlaylist.trackTypes;
                        playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).getResult();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }

            // The expander can be cancelled from onStartCommand while expand runs, so this check
            // wins over a non-null result.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                this.setStatus(EXPANDED);
                // The service is told first, then receivers are notified, and only then is the
                // optional save run, so a failed save still leaves the expansion reported.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                this.setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(SAVING);
            String full_filename = intent.getStringExtra(EXTRA_FILENAME);
            playlist = Audio486636_PlaylistManager.getCurrentPlaylist();
            // A null current playlist or missing filename is handled inside savePlaylist as
            // ERROR_SAVING.
            this.savePlaylist(playlist, full_filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues every intent behind the one being handled, so CANCEL is acted on
        // here, before queueing, to reach a load or expansion that is already running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf lets the service be destroyed once work ends; the CANCEL intent is
                // still passed on and reaches onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist from the given file. Returns null if it could not be
     * loaded or, when maxAgeMillis is positive, if it is older than that.
     */
    private Playlist loadPlaylist(String fullFilename, long maxAgeMillis) {
        // When the loader is cancelled or reports an error after open, no playlist is returned and
        // the status keeps the value the caller set.
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before opening, so the age measures file time against the
                // start of the request.
                long now = System.currentTimeMillis();
                this.playlistLoader.open(this, fullFilename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasError()) {
                    long age = now - this.playlistLoader.lastModified;
                    // Example: file modified two hours ago with the one-day default gives age
                    // 7,200,000 ms, within 86,400,000, so the file is read and marked FRESH. A
                    // negative age, from a modification time later than now, counts as STALE
                    // unless the age check is off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.playlistLoader.readPlaylist(this);
                        this.setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                this.setStatus(NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fullFilename) {
        if (playlist == null || fullFilename == null || "".equals(fullFilename)) {
            this.setStatus(ERROR_SAVING);
            broadcastError(fullFilename, null);
            return;
        }

        this.setStatus(SAVING);
        // The saving loader replaces the field so a CANCEL from onStartCommand can reach it;
        // onDestroy leaves it untouched because the status is SAVING.
        Playlist.PlaylistLoader pl = this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (pl != null) {
            try {
                pl.save(this, fullFilename);
                this.setStatus(SAVED);
                broadcastPlaylistSaved(fullFilename);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(ERROR_SAVING);
                broadcastError(fullFilename, null);
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String full_filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist gets the playlist named in this broadcast.
            Audio486636_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, full_filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio486636_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Null arguments are left out of the intent, so receivers must treat both extras as optional;
     * the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String full_filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, full_filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String full_filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, full_filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The same value is persisted so that getStatus can read it from another component or
        // after this instance is gone.
        this.saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(
                "com.lannerel.trippiered.Audio486636.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    public static String getPrefix() {
        return Audio486636_PlaylistManager.PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        String name = "STATUS";

        PlaylistStatus status = UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(
                "com.lannerel.trippiered.Audio486636.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(name)) {
                status = PlaylistStatus.valueOf(preferences.getString(name, UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    /**
     * Because the status is persisted, these checks report the last status written, even when no
     * request is being handled. SAVING is not counted as busy here.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests operate on, without
     * a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio486636_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio486636_PlaylistManager.currentPlaylist;
    }
}
