/*
 * Keeps one MediaPlayer at a time and drives it from start-command actions. Each new track
 * releases the old player and builds a new one from an asset descriptor, a cached file path or the
 * uri, then prepares it asynchronously; onPrepared starts it and onCompletion asks the playlist
 * for the next track. The Playlist object is shared with the screens, so its cursor, repeat mode
 * and copy of the state stay in step. A static instance lets the playlist manager's worker-thread
 * callbacks reach the service on the main thread for the restore path.
 */
package com.lannerel.trippiered;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that a track-list screen hands over with setPlaylist, one track at a time
 * through a MediaPlayer. The screens bind to it for state queries and start it with the PLAY,
 * PAUSE, STOP, PREV and NEXT actions; changes are reported through local broadcasts. Asset
 * tracks are opened from the app's assets, downloaded ones from the download cache (asked
 * through AudioCacheService's TrackLoader), all others are streamed from their uri.
 *
 * A PLAY intent may name a playlist the service does not hold (sent after a download while no
 * screen is running). The service then fires the playlist manager's load intent, waits in the
 * "restoring" state, and plays the requested track once onPlaylistLoaded delivers that list.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener
{
    /**
     * Preparing covers the time from playCurrent to onPrepared; Playing and Paused are only
     * reached with a prepared player.
     */
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The action strings are private; screens get them through getPlayAction and the other
     * getters.
     */
    private static final String ACTION_PLAY = "com.lannerel.trippiered.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.lannerel.trippiered.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.lannerel.trippiered.audio.action.STOP";
    private static final String ACTION_PREV = "com.lannerel.trippiered.audio.action.PREV";
    private static final String ACTION_NEXT = "com.lannerel.trippiered.audio.action.NEXT";

    /**
     * A missing TRACK_INDEX reads as -1, which play treats as no specific track.
     */
    private static final String EXTRA_TRACK_INDEX = "com.lannerel.trippiered.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.lannerel.trippiered.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.lannerel.trippiered.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.lannerel.trippiered.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.lannerel.trippiered.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.lannerel.trippiered.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.lannerel.trippiered.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.lannerel.trippiered.extra.ERROR_MESSAGE";

    /**
     * All five broadcasts go out through broadcast(), which adds CATEGORY_DEFAULT and sends them
     * locally.
     */
    private static final String BROADCAST_STATE_CHANGED =
            "com.lannerel.trippiered.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.lannerel.trippiered.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.lannerel.trippiered.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.lannerel.trippiered.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.lannerel.trippiered.broadcast.ERROR";

    /** The running service, for the static playlist manager hooks. Main thread only. */
    private static AudioService instance;

    /** Consecutive playback errors. The screens reset it when they hand over a playlist or act. */
    public int errorCount;

    /**
     * Shared with whichever screen handed it over; null until setPlaylist or a restore, and every
     * action checks for that.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Null when no track is loaded; releasePlayer always clears it together with prepared.
     */
    private MediaPlayer player;
    private boolean prepared;
    /**
     * Set by playCurrent only when the uri goes to the player directly.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Used by getRepeatMode only while no playlist is held; a playlist keeps its own mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /* Pending restore: the playlist id being loaded and the track to play once it arrives */
    private boolean restoring;
    private String restorePlaylistId;
    private int restoreIndex = -1;
    /**
     * Kept so that onPlaylistExpanded can send the same load intent again.
     */
    private PendingIntent restoreLoadIntent;

    /** The download cache, bound while the service lives; null until it connects. */
    private TrackLoader trackLoader;
    /**
     * The bound cache service object, taken from the ServiceBinder's serviceRef, is used as the
     * TrackLoader.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            trackLoader = (TrackLoader) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Until it reconnects, playCurrent streams even tracks that are cached.
            trackLoader = null;
        }
    };

    /**
     * Called on the playlist manager's worker thread after a fresh load (p may be null). The list
     * is passed to the running service on the main thread, which plays it if it was waiting for
     * it.
     */
    public static void onPlaylistLoaded(final Playlist p)
    {
        // Posting to the main looper keeps instance and the restore fields on one thread; if the
        // service is gone when the post runs, the list is ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (instance != null) {
                    instance.restorePlaylist(p);
                }
            }
        });
    }

    /**
     * Called on the playlist manager's worker thread after an expansion, with the expanded list.
     * A service restoring that list sends its load intent again; the manager runs it after saving
     * the expansion.
     */
    public static void onPlaylistExpanded(final Playlist expanded)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // restorePlaylistId is set whenever restoring is true, since requestPlaylist sets
                // both on the main thread.
                if (instance != null && instance.restoring &&
                        instance.restorePlaylistId.equals(expanded.id))
                {
                    // The saved index goes along, so the track chosen before the expansion is
                    // still the one played.
                    instance.requestPlaylist(instance.restorePlaylistId, instance.restoreLoadIntent,
                                             instance.restoreIndex);
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before binding, so manager callbacks posted from now on reach this service.
        instance = this;
        // BIND_AUTO_CREATE starts the cache service if it is not running; trackLoader stays null
        // until onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        // Releasing the player ends its callbacks before the cache binding and the static instance
        // go.
        releasePlayer();
        unbindService(cacheConnection);
        // Cleared only if it still points here, so a newer service that already set it keeps it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder holding this service; clients get the AudioService
        // from it.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Not sticky: the playlist lives only in memory, so a restarted service has nothing to
        // play, and the intent is never null.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: a PLAY naming playlist "a" with a load intent, while "b" or nothing is
            // held, starts a restore. With the held id, no id or no load intent, it plays from the
            // current list at once.
            if (playlistId != null && loadIntent != null &&
                    (playlist == null || !playlistId.equals(playlist.id)))
            {
                requestPlaylist(playlistId, loadIntent, index);
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            // PAUSE does nothing unless playing, so a pause during Preparing is ignored and the
            // track still starts when ready.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            // stopSelf ends the started service; bound screens keep it alive until they unbind.
            stopPlayback();
            stopSelf();
        }
        else if (ACTION_PREV.equals(action)) {
            // previous and next return false when the cursor did not move, and then the current
            // track is left as it is.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            // MANUAL lets the playlist tell a skip from a track ending, which onCompletion reports
            // as COMPLETED.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Screens build their intents from these getters, so the action strings stay private to this
     * class.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * True once the current track is prepared, so getDuration and getPosition are valid.
     */
    public boolean isPrepared()
    {
        return prepared;
    }

    /**
     * True when the current track comes from the network rather than from an asset or the
     * download cache.
     */
    public boolean isStreaming()
    {
        return player != null && streaming;
    }

    /** @return the track length in ms, or -1 when no track is prepared or it has no length */
    public int getDuration()
    {
        // Also -1 while Preparing or Stopped, since prepared is false then.
        return prepared ? player.getDuration() : -1;
    }

    /** @return the play position in ms, or -1 when no track is prepared */
    public int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms)
    {
        // Seeks before onPrepared are dropped; the broadcast carries the requested ms, not the
        // position the player lands on.
        if (!prepared) {
            return;
        }
        player.seekTo(ms);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcast(intent);
    }

    /** @return the item last started; it stays set after a stop */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Takes the playlist by reference, so the screen and the service share one cursor.
     */
    public void setPlaylist(Playlist playlist)
    {
        // Neither starts nor stops playback and leaves the current player alone; the next play
        // reads from this list.
        this.playlist = playlist;
    }

    /**
     * @return the current item's title (its uri when it has none), or "" when there is no item
     */
    public String getNowPlayingText()
    {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    /**
     * The playlist's mode is what playlist.next uses at the end of a track, so it is set too.
     */
    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // A playlist set later keeps its own mode; this field only answers getRepeatMode while
        // none is held.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // Without a playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * false cancels a pending restore, so a playlist arriving later is not played.
     */
    public void setRestoring(boolean restoring)
    {
        this.restoring = restoring;
        if (!restoring) {
            restorePlaylistId = null;
            restoreIndex = -1;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // errorCount resets only once a track actually prepares, so it counts failed opens in a
        // row.
        prepared = true;
        errorCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // When next returns false, playback ends in Stopped; when it returns true, the new current
        // item is loaded.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        }
        else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Handled here, so onCompletion does not follow.
        fail();
        return true;
    }

    private void requestPlaylist(String playlistId, PendingIntent loadIntent, int index)
    {
        // setRestoring(true) comes first and the target is recorded after it; if the intent was
        // cancelled, the restore is dropped at once and nothing plays.
        setRestoring(true);
        restorePlaylistId = playlistId;
        restoreIndex = index;
        restoreLoadIntent = loadIntent;
        try {
            // The manager answers through onPlaylistLoaded, and restorePlaylist takes only the
            // list with the recorded id.
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            setRestoring(false);
        }
    }

    private void restorePlaylist(Playlist p)
    {
        // Lists with another id, nulls and arrivals after a cancel are ignored; with another id
        // the restore stays pending.
        if (!restoring || p == null || !restorePlaylistId.equals(p.id)) {
            return;
        }
        // The index is read before setRestoring(false) resets it to -1.
        int index = restoreIndex;
        setRestoring(false);
        setPlaylist(p);
        // A freshly loaded list starts with a clean error count.
        errorCount = 0;
        play(index);
    }

    /**
     * Plays the track at index. A paused track resumes when PLAY names no track (-1) or the
     * paused one; -1 otherwise plays the playlist's current track, or the first.
     */
    private void play(int index)
    {
        if (playlist == null) {
            return;
        }
        // Example: paused on track 2, a PLAY with -1 or 2 resumes where it paused, while a PLAY
        // with 3 loads track 3 anew. The same check also requires the item at 2 to still be the
        // paused one.
        if (state == PlaybackState.Paused &&
                (index == -1 || (playlist.isCurrent(index) &&
                        AudioItem.same(playlist.get(index), currentItem))))
        {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (index == -1) {
            // A negative current index means no track is current yet, so playback starts at 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Indices outside the playlist are ignored, and the cursor stays where it was.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // The cursor moves first because playCurrent reads its item from the playlist.
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /**
     * Starts the playlist's current item: TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and
     * STATE_CHANGED Preparing go out, then onPrepared starts playback.
     */
    private void playCurrent()
    {
        // The old player goes first, so at most one MediaPlayer is held.
        releasePlayer();
        currentItem = playlist.getCurrent();
        // With no current item, playback ends in Stopped and no track or text broadcast goes out.
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }

        // The state is Preparing before the text is sent, because the screens blank a title that
        // arrives while the service reports Stopped.
        state = PlaybackState.Preparing;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textIntent);
        // setState repeats Preparing so that it is also copied into the playlist and broadcast.
        setState(PlaybackState.Preparing);

        // The service is its own prepared, completion and error listener; a MediaPlayer created on
        // the main thread calls back on its looper.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Reset for every track; only the last branch sets it.
        streaming = false;
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "tour" with uri "a.mp3" opens the asset tour/a.mp3, while an
                // empty or null folder uses the uri alone as the path.
                String path = (folder == null || folder.length() == 0)
                        ? currentItem.uri : folder + "/" + currentItem.uri;
                // openFd needs the asset stored uncompressed, and the descriptor's offset and
                // length select it inside the package; afd is closed once setDataSource has it.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                                         afd.getLength());
                }
                finally {
                    afd.close();
                }
            }
            else if (trackLoader != null && trackLoader.isCached(currentItem.uri) &&
                    new File(trackLoader.getCachePath(currentItem.uri)).exists())
            {
                // A track counts as cached only when the loader knows it and its file is still on
                // disk; otherwise the uri is streamed.
                player.setDataSource(trackLoader.getCachePath(currentItem.uri));
            }
            else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException |
                SecurityException e)
        {
            // Any failure while opening goes through fail, which counts it, stops and reports it
            // with the item's text.
            fail();
        }
    }

    private void stopPlayback()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Stopped goes out before ERROR: the screens blank the title on Stopped, and the error
     * message must stay visible.
     */
    private void fail()
    {
        errorCount++;
        // stopPlayback leaves currentItem set, so the message built next still names the failed
        // track.
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE,
                        getString(R.string.error_opening_s, getNowPlayingText()));
        broadcast(intent);
    }

    private void releasePlayer()
    {
        if (player != null) {
            // After release the player is unusable, so the field is nulled for later checks.
            player.release();
            player = null;
        }
        // prepared is cleared even with no player, keeping getDuration and getPosition at -1.
        prepared = false;
    }

    /**
     * The playlist keeps a copy of the state, which the screens save with it.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type extra is always 0 here.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every category on an intent must be in a filter for it to match, so receivers' filters
        // must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
