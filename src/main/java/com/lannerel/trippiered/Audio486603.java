/*
 * Runs a music screen that lists a playlist of audio tracks, plays them through a bound
 * AudioService, and lets the user download, delete, share or set tracks as ringtone, notification
 * or alarm sounds. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded from and saved to a JSON file by the playlist manager service, whose
 * broadcasts hand the result back through a static current playlist. onStart binds the audio and
 * cache services and registers four local broadcast receivers, and onStop saves the playlist,
 * unbinds the services and unregisters the receivers again. Playback state flows back from
 * AudioService broadcasts into the seek bar, time texts, title and play/pause buttons. A
 * CacheSyncTask brings each item's cache state in line with the files on storage and with the
 * service's current track.
 */
package com.lannerel.trippiered;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that owns the playlist shown in the RecyclerView and mirrors the state of the shared
 * AudioService; it acts as click listener for the play controls and as context-menu and item-click
 * listener for the list adapter.
 */
public class Audio486603 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ContextMenuListener,
                   AudioListAdapter.AudioItemClickListener
{
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and retries
     * the pending sound request once the permission is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog; they must differ from each other and from ids the superclass handles.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog shown while a fetch task gathers track details; onPrepareDialog starts
     * that task and showTrackInfo removes this dialog when the task reports back.
     */
    static final int DIALOG_FETCHING_TRACK_INFO = 3;

    /* Request codes used when asking for the storage permission */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * These values also serve as the permission request code, so onRequestPermissionsResult can
     * tell from the code alone which RingtoneManager type to apply; codes other than 1 to 3 fall
     * through to the superclass.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    private static boolean isInitialized = true;
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    private int backgroundColor;
    private String statusText;

    /**
     * Context menu group ids: each menu item is added with its group set to one of these and its
     * item id set to the playlist index, so onContextItemSelected switches on the group and reads
     * the track index from the item id.
     */
    static final int CONTEXTMENU_RINGTONE = 1;
    static final int CONTEXTMENU_NOTIFICATION_SOUND = 2;
    static final int CONTEXTMENU_ALARM_SOUND = 3;
    static final int CONTEXTMENU_VIEW_TRACK_INFO = 6;
    static final int CONTEXTMENU_SHARE = 4;
    static final int CONTEXTMENU_PLAY = 14;
    static final int CONTEXTMENU_STREAM = 15;
    static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
    static final int CONTEXTMENU_DOWNLOAD = 12;
    static final int CONTEXTMENU_STOP_DOWNLOAD = 13;
    static final int CONTEXTMENU_DOWNLOADED_PAUSE = 16;
    static final int CONTEXTMENU_DOWNLOADED_STOP = 17;
    static final int CONTEXTMENU_DELETE = 19;
    static final int CONTEXTMENU_REWIND = 18;

    /**
     * -1 means the app name resource has not been resolved yet; onCreate fills it in, and the
     * share actions use it when no track text is available.
     */
    int appNameId = -1;

    /**
     * Sound type and playlist index remembered across the permission dialogs and the settings
     * screen; -1 in either field means nothing is pending, and every path that finishes or
     * abandons a request resets both.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; almost every use checks
     * it for null because the binder reference can yield null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's onServiceConnected and onServiceDisconnected or onStop;
     * onStart only starts and binds the cache service while this is false.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service; while it is null, the download and delete menu actions fall back to
     * sending intents with startService instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Local broadcast manager used to register and unregister all four receivers; it is set at the
     * start of onCreate, before onStart registers anything.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept; startCacheSync cancels the previous one before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /* Options menu items */
    private MenuItem refreshMenuItem;

    /**
     * The list of tracks; its adapter is created on the first refreshPlaylistView and afterwards
     * only receives new playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist currently shown by this screen; it may be a different object from the service's
     * playlist, and isSamePlaylist decides whether both describe the same list.
     */
    private Playlist playlist;
    private Playlist.PlaylistLoader playlistLoader;
    private PlayerType playerType = PlayerType.STREAM;

    /* Playlist constants */
    private static final String PLAYLIST_FILENAME = "Audio486603_playlist.json";
    private static final String PLAYLIST_ID = "Audio486603/playlist_0";
    /**
     * Maximum age passed to the playlist loader: 1000 * 60 * 60 * 24 = 86,400,000 milliseconds; a
     * saved playlist older than this is treated as not loaded and gets expanded again.
     */
    private static final long PLAYLIST_EXPIRATION = 1000 * 60 * 60 * 24; // 1 day

    /* Members for media control */
    private SeekBar seekBar;
    /**
     * View lookups are cached lazily by the setters below; onStop clears trackTitleView and
     * seekBar so the next start looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast reused by showToast so that a new message replaces the text of the last one
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /* Colors of the play controls */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Both colours start as translucent white and are replaced by applyThemeColors; primary
     * colours the active controls and secondary colours the inactive shuffle and repeat
     * indicators.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /*
     * Internal playback states
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so that onStart and playTrack do not bind twice while
     * waiting for onServiceConnected; onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * True when the playlist comes from the manager service instead of being built from resources;
     * it drives loading in onCreate, saving in onStop and reloading in onRestart, and is kept
     * across instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played as soon as both the playlist and the service are present;
     * whichever path plays it clears the flag.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /* Options menu support */
    private boolean startProgressWhenReady; // start refresh animation when refresh item available
    /**
     * Decides whether the refresh item stays in the options menu; it is only set for expandable
     * playlists and is saved with the instance state.
     */
    private boolean needRefreshAction;

    /* Context and options menu features */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /* Track Info */
    boolean showingTrackInfo;
    /**
     * Running fetch task for the track info dialog, or null; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    InfoFetchTask trackInfoTask;
    /**
     * Vertical scroll of the track info description, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog after the layout pass.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched; it is saved as a parcelable so a recreated activity
     * can reopen the fetch, and cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Stream address compared in isNewBadHtml to skip querying a stream that matches it; it is
     * volatile because it can be read from a fetch thread, and it survives recreation through the
     * saved state.
     */
    volatile String lastBadHtml;
    /**
     * Text fields shown by the track info dialog; an empty or null field hides its section in
     * onPrepareDialog, and all are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;

    /* Other members */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the main thread, so Runnables posted to it by showTrackInfo and the fetch error
     * paths run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate; -1 means it has not been read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is played once the
     * playlist and service are ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /* Timer to make the current time text flash */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick alternates the visibility of the current time, making it flash while
            // playback is paused; stopTimeBlink stops the timer and forces the text visible so it
            // never stays hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; each run reschedules itself only if the
     * service is still playing, so the loop ends by itself on pause or stop and refreshPlaybackUi
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // A position of -1 means the service cannot report one; the time text then falls back
            // to "0:00".
            int playPos = audioService.getPosition();
            if (playPos != -1) {
                seekBar.setProgress(playPos);
                setCurrentTimeText(TimeFormat.format(playPos));
            }
            else {
                seekBar.setProgress(playPos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Receives the AudioService binder, then syncs the UI, the blink timer, the playlists of both
     * sides and any pending auto-play, in that order.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;

            // The service is read through serviceRef.get(), which may yield null; each later step
            // therefore checks audioService before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused session of this playlist resumes the flashing time text that onStop
            // stopped.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) {
                    blinker.start();
                }
            }

            /* If we have a playlist then make sure the service gets it */
            if (playlist != null && audioService != null) {
                // Three cases: an empty service playlist receives ours; one that isSamePlaylist as
                // ours replaces ours, so the list shows the service's current index and state; any
                // other playlist is left alone, because the service is playing something else.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service playlist is empty; give it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    /* Service playlist loaded and matches our playlist */
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);

                    // The adapter must be pointed at the adopted object as well, otherwise the
                    // list would keep drawing the old playlist.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested track wins over the generic pending flag; both are cleared so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The modes are reread here because getShuffleMode and getRepeatMode can fall back to
            // the service's values now that it is bound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binder; once it is bound, the cache files are set up and a sync
     * of the playlist items runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The old shared cache file is merged once into the cache file named after this
            // activity, which becomes the current one.
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio486603_cache.dat");
            // A sync started earlier returned at once without the cache service, so it is run
            // again now.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            // Dropping the cache service also drops the loader reference held by this screen.
            playlistLoader = null;
        }
    };

    /**
     * Records the request first; if onCreateOptionsMenu has not yet created the refresh item, it
     * sees startProgressWhenReady and starts the spinner then.
     */
    private void startRefreshAnimation()
    {
        startProgressWhenReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
    }

    /**
     * Clears the progress action view and any request still waiting for the menu, so a later menu
     * build does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        //
        // Stop progress of existing refresh menu item
        //
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playback controls from the service: with no service or another playlist
     * playing, everything shows an idle state; otherwise the duration, position, title and buttons
     * come from the service.
     */
    private void refreshPlaybackUi()
    {
        /* Update general status of progress controls */
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
            //
            // Disable seekbar and show no track playing
            //
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            /* Refresh the checkbox etc. */
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // Duration and position are only valid once the service has prepared the track; before
        // that only the progress is reset.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is only replaced when nothing meaningful is shown, so an error message set
            // by the receiver is not overwritten by the now-playing text.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int progressMsecs = audioService.getPosition();
            String currentTime;
            if (progressMsecs != -1) {
                seekBar.setProgress(progressMsecs);
                currentTime = TimeFormat.format(progressMsecs);
            }
            else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);

            int total = audioService.getDuration();
            // getDuration returns -1 when unknown; for example a 185000 ms track shows "3:05"
            // through TimeFormat, while -1 shows "0:00".
            setTotalTimeText((total != -1) ? TimeFormat.format(total) : "0:00");

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // The listener is installed again on each call; user drags only seek the service when it
        // plays this playlist, but the time text follows the thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        // isPlaying is checked again inside updatePlayPauseButtons against this playlist.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The manager service reads the playlist from its static current-playlist slot, so that slot
     * is set before the save intent is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.lannerel.trippiered.Audio486603.PlaylistManager.action.SAVE", null,
                                   this, Audio486603_PlaylistManager.class);
        intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        Audio486603_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink timer and leaves the time text visible; it does nothing before the time view
     * has been looked up.
     */
    private void stopTimeBlink()
    {
        if (blinker == null || currentTimeView == null) {
            return;
        }

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the share text for an item: the title, then artist, album and year in brackets, then
     * the address for remote items, all wrapped in the listening_to string. For example title
     * "Song", no artist, album "LP", year "1999", remote item gives "Song (LP, 1999) " followed by
     * its uri; an empty title gives the uri alone, and a null item gives an empty description.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The brackets are only added when at least one of the three details is present,
                // so a title without details stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                /*
                 * Add the track address for remote tracks
                 */
                description = title;
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            }
            else {
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.lannerel.trippiered.Audio486603.PlaylistManager.action.LOAD", null,
                                   this, Audio486603_PlaylistManager.class);
        intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called by the fetch listeners when the details are ready; it clears the task state at once
     * and posts the dialog work to the main-thread handler, since the caller may run on another
     * thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        /*
         * We're done with the task
         */
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run()
            {
                removeDialog(DIALOG_FETCHING_TRACK_INFO);
                String lineSeparator = System.getProperty("line.separator");
                String shoutcast;
                // Stream details are only used when a real StreamInfo came back; the none() value
                // and null both show just the item title.
                if (streamInfo != null && streamInfo != StreamInfo.none()) {
                    if (streamInfo.getTitle().length() > 0) {
                        // With a stream title, the dialog title becomes the item title, two line
                        // separators, then the stream's current title, for example "Radio", blank
                        // line, "Now: Song".
                        trackInfoTitle = audioItem.title +
                                lineSeparator + lineSeparator + streamInfo.getTitle();
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }

                    // The stream section lists online or offline status, then current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    shoutcast =
                            getString((streamInfo.status != 0) ?
                                      R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcast += lineSeparator +
                                 getString(R.string.metadata_current_listeners,
                                           streamInfo.currentListeners, streamInfo.uniqueListeners);
                    shoutcast += lineSeparator +
                                 getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                    shoutcast += lineSeparator +
                                 getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                    shoutcast += lineSeparator +
                                 getString(R.string.metadata_bitrate, streamInfo.bitrate);
                }
                else {
                    trackInfoTitle = audioItem.title;
                    shoutcast = "";
                }
                trackInfoShoutcast = shoutcast;

                // Artist, album and year are emptied so that onPrepareDialog hides those sections
                // for these items.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewBadHtml(audioItem.uri);
            }
        });
    }

    /**
     * Applies the mode to our playlist, then to the service's playlist, updates the indicator,
     * stores the mode in the preferences and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
        /* Set the shuffle mode of the playlist */
        if (playlist != null) {
            // Switching to SEQUENTIAL only changes the field; the current order of the items is
            // left as it is.
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        /*
         * Set the shuffle mode of the service's playlist as well
         */
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is only reshuffled when its order differs from ours, so a
                // playlist whose order already matches, such as the shared object just shuffled,
                // is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        /* Update the icon on the UI */
        updateShuffleIcon(newMode);

        /* Save the shuffle mode to preferences */
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by name and read back by readSavedShuffleMode through valueOf, so the
                // enum constant names must stay stable.
                editor.putString(PREF_PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        /* Show message to the user if specified */
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the secondary colour, SHUFFLE keeps the current
     * drawable in the primary colour, and any other value falls back to the plain secondary look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) {
            return;
        }

        int color;
        switch (mode) {
        case SEQUENTIAL:
            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = secondaryColor;
            break;

        case SHUFFLE:
            color = primaryColor;
            break;

        default:
            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
     * the primary colour, and ALL_TRACKS the plain icon in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }

        int color;
        switch (mode) {
        case OFF:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = secondaryColor;
            break;

        case ONE_TRACK:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = primaryColor;
            break;

        case ALL_TRACKS:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            color = primaryColor;
            break;

        default:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the repeat mode to the service and to our playlist, updates the indicator, stores it
     * under PREF_REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        /*
         * Set the repeat mode in the service
         */
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        /* Set the repeat mode of the playlist */
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        /* Update the icon on the UI */
        updateRepeatIcon(newMode);

        /* Save the repeat mode to preferences */
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        /* Show message to the user if specified */
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener is used for both buttons; it tells yes from no through the button
     * constant passed as which.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only while playing this playlist, play otherwise;
     * buttons are looked up lazily and skipped when absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (!isPlaying || !isPlayingThisPlaylist()) {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise it checks the path the
     * cache service gives for the name on storage.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Returns false for a null address or one equal to lastBadHtml, and true for any other
     * address.
     */
    private boolean isNewBadHtml(String uri)
    {
        if (uri == null || uri.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Stores the request, then either applies the sound at once when storage write permission is
     * held, or asks for it; the sound type itself is used as the request code so
     * onRequestPermissionsResult can finish the same request.
     */
    private void setSoundWithPermission(int type, int itemIndex)
    {
        pendingSoundType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                       Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // once the user accepts it.
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio486603.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingSoundType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                type);
            }
        }
        else {
            // Maps the local type 1, 2 or 3 to the RingtoneManager type; any other value does
            // nothing and the pending request is still cleared.
            switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case RINGTONE_TYPE_ALARM:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service, carrying over the service's
     * current track when the service already plays the same list; the call returns without handing
     * anything over when the service plays a different list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Both callers have already stored newPlaylist in the playlist field, so this compares
            // the service's playlist with the new one; when they are the same object, nothing has
            // to be carried over.
            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                /* Carry the current track of the service over to the new playlist */
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 ||
                    !AudioItem.same(servicePlaylist.get(index), audioService.getCurrentItem()))
                {
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        index = newPlaylist.indexOf(currentAudioItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentAudioItem.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                // An index not found, -1, leaves the new list's current index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The playback state is copied so the list shows the same playing or paused state as
            // the service.
            newPlaylist.state = audioService.getState();
        }

        /*
         * Pass loaded playlist to the audio service
         */
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }

    /**
     * Ignores null or empty text; the first call creates the shared Toast and later calls only
     * change its text.
     */
    private void showToast(String str)
    {
        if (str == null || str.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast == null) {
            return;
        }
        toast.setText(str);
        toast.show();
    }

    /**
     * Explains and then opens the system screen that lets this package write system settings; the
     * result arrives in onActivityResult under MY_PERMISSIONS_REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int type, int itemIndex)
    {
        pendingSoundType = type;
        pendingItemIndex = itemIndex;
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for this app's own package, so the
                            // user sees only this app's switch.
                            intent.setData(Uri.parse("package:com.lannerel.trippiered"));
                            startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingSoundType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Looks the total time view up once and keeps it; without the view the call does nothing.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Works out the primary and secondary colours and applies them to the play controls; -1 asks
     * for the foreground colour of the toolbar theme, and if the theme has none, the previous
     * primary colour stays.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int resolvedColor = ThemeUtils.getThemeColor(this, themeId);
                color = ThemeUtils.getForegroundColor(resolvedColor);
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        // Secondary equals primary unless a toolbar theme exists, in which case it is derived from
        // the theme colour and the primary colour.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int themeColor = ThemeUtils.getThemeColor(this, themeId);
            secondaryColor = ThemeUtils.getSecondaryColor(themeColor, primaryColor);
        }

        /*
         * Set colors of play controls
         */
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators use the secondary colour here; updateShuffleIcon and
        // updateRepeatIcon switch them to the primary colour when a mode is on.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream, and telephony for ringtones, showing a toast and returning at the first
     * failure; on success SetRingtoneService does the work.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if (!isExternalStorageMounted()) {
            // sd not mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.get(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                           getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        /*
         * If not on a phone network and we're attempting to set a ringtone,
         * we must tell the user that ringtones can't be set unless on a phone
         * network
         */
        if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
        }

        /* Hand the item to the ringtone service */
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service gets the item itself plus the playlist folder and the RingtoneManager type;
        // its broadcasts come back to SetRingtoneReceiver.
        intent.putExtra("com.lannerel.trippiered.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.lannerel.trippiered.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lannerel.trippiered.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Looks the current time view up lazily; the same view is flashed by the blink timer.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, because it is saved with the instance
     * state and compared against no_track by the receivers.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the track current, hands our playlist to the service and starts its play action with
     * the index; it returns without doing anything when the adapter has no item at that index or
     * the service is not bound.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem == null || audioService == null) {
            return;
        }

        /*
         * Pass on playlist to service
         */
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setRestoring(false);

        Intent intent =
                new Intent(audioService.getPlayAction(), null,
                           this, audioService.getClass());
        intent.putExtra("com.lannerel.trippiered.extra.TRACK_INDEX", trackIndex);
        // The play request goes through startService even though the service is bound, so playback
        // continues when this screen unbinds in onStop.
        startService(intent);

        // Look the title view up again so the new title is shown.
        trackTitleView = null;

        // When not yet bound, the same play intent is used to bind, and onServiceConnected then
        // refreshes the controls; otherwise they are refreshed now.
        if (serviceBound != true) {
            serviceBindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to build the playlist from the resource arrays: a seed playlist
     * carrying id, modes and class name is put in the static slot, the array resource ids go in
     * the intent, and the manager saves the result; PLAYLIST_EXPANDED or ERROR then stops the
     * spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent =
                new Intent("com.lannerel.trippiered.Audio486603.PlaylistManager.action.EXPAND", null,
                           getApplicationContext(), Audio486603_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio486603_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio486603_track_files);
        intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio486603_track_titles);
        intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio486603_track_descriptions);
        intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio486603_track_types);
        intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Points the list at the current playlist, restores the scroll position, resyncs the cache and
     * then runs any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        /*
         * Create the adapter for the playlist, or hand the playlist to the
         * existing one.
         */
        if (recyclerView.getAdapter() == null) {
            // The adapter is created only once; later calls hand it the new playlist so the
            // RecyclerView keeps its adapter.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                                                         R.layout.audio_list_row_audio486603));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        startCacheSync();

        if (playlist == null || audioService == null) {
            return;
        }

        /*
         * If the activity was launched to play a specific track then start
         * playing the requested track
         */
        if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisPlaylist))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisPlaylist))
            {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences holding the shuffle and repeat modes; the list scroll position lives
     * separately in getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
                "com.lannerel.trippiered.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode already defaults to OFF, so the fallback chain to the playlist, then the
     * service, then OFF only runs when the preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Resolves like getRepeatMode: the saved value first, which defaults to SEQUENTIAL, then the
     * playlist, the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    //
    // Preferences
    //
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_PLAYLIST_STATE = "playerState";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name, so
     * stored values must come from name().
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }
        return Playlist.RepeatMode.valueOf(
                prefs.getString(PREF_REPEAT_MODE,
                                Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }
        return Playlist.ShuffleMode.valueOf(
                prefs.getString(PREF_PLAYLIST_MODE,
                                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Scrolls to the index stored under "listIndex", or 0 when nothing is stored.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, the playlist state name and the current track index;
     * NO_POSITION, which is -1 when no row is fully visible, is stored as 0.
     */
    private void saveListState()
    {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                Playlist currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    editor.putString(PREF_PLAYLIST_STATE, currentPlaylist.state.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only with a service, a playlist and the service's playlist describing the same list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android M no special permission was needed to write settings, so lower versions
        // always report true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isTelephonyAvailable()
    {
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE rules telephony
        // out.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     * BroadcastReceiver for receiving broadcasts from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered only for AudioCacheService.BROADCAST_LOADED, so the items are synced
            // again each time the cache file has loaded.
            startCacheSync();
        }
    }

    /*
     * BroadcastReceiver for receiving broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service plays this screen's playlist, so a
            // session from another list cannot change these controls.
            String action = intent.getAction();

            /* Ignore events from other playlists */
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lannerel.trippiered.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.lannerel.trippiered.extra.STATE");
                intent.getIntExtra("com.lannerel.trippiered.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for any
                // other string.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                case Preparing:
                    /* Show the title of the track being prepared */
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Preparing already shows pause and resets the position to "0:00", so the user
                    // can cancel before playback starts.
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    /* update the title, seekbar etc */
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // On stop the title is cleared unless it already shows no_track.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                /*
                 * Update checkbox('s) for currently playing track(s)
                 */
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lannerel.trippiered.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lannerel.trippiered.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.lannerel.trippiered.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lannerel.trippiered.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text while stopped is blanked so a stopped
                // session does not show a stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.lannerel.trippiered.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lannerel.trippiered.broadcast.ERROR".equals(action)) {
                /* see if there is a message we should show */
                String errorMessage = intent.getStringExtra("com.lannerel.trippiered.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
     * BroadcastReceiver for receiving broadcasts from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lannerel.trippiered.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lannerel.trippiered.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*
     * BroadcastReceiver subclass for receiving broadcasts from PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's replies: LOADED and EXPANDED install the new playlist,
            // NOT_LOADED triggers an expansion, and ERROR stops the spinner when expanding failed.
            String action = intent.getAction();

            if ("com.lannerel.trippiered.Audio486603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the previous playlist, before the loaded one replaces it; it is
                // true when the service has no playlist or the same one, and false when no service
                // is bound.
                boolean isPlaylistPlaying = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isPlaylistPlaying = false;
                }
                // The modes saved in the preferences override whatever was stored with the loaded
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist curPlaylist = Audio486603_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, now carrying the current modes and index, is written
                    // straight back to its file.
                    savePlaylist();

                    /*
                     * If the service was playing this playlist then hand it
                     * the loaded copy
                     */
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();

                    /*
                     * If the state is paused start blinking time text
                     */
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.lannerel.trippiered.Audio486603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, for example when it is older than the maximum
                // age, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.lannerel.trippiered.Audio486603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistPlaying = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaylistPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist curPlaylist = Audio486603_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Unlike the loaded case there is no save here, because expandPlaylist asked
                    // the manager to save after expanding.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    /*
                     * If the service was playing this playlist then hand it
                     * the expanded copy
                     */
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager left no playlist in its slot.
                stopRefreshAnimation();
            }
            else if ("com.lannerel.trippiered.Audio486603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lannerel.trippiered.Audio486603.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.lannerel.trippiered.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status string; only ERROR_EXPANDING has an
                    // effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs a CacheSyncTask for the current playlist and cache service, replacing one still
     * running. The task does nothing until both are present, so it is started whenever either
     * arrives.
     */
    private void startCacheSync()
    {
        // Cancelling with interruption lets the old task's loop stop at its next isCancelled
        // check, and its onPostExecute is skipped for a cancelled task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Brings the cache state of the playlist items in line with the files
     * on storage and with the state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; every field of the screen is read through this
         * reference from the background thread.
         */
        Audio486603 activity;

        /**
         * Performs sync of cache status
         *
         * @param params Unused
         * @return Boolean that is true if at least one cached item was updated
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Without a playlist or a cache service there is nothing to compare, and the task
            // reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return changed;
            }

            boolean mounted = CachePrefs.isStorageAvailable();
            boolean enabled = CachePrefs.isDownloadEnabled();

            // With a bound service the sync also covers queued downloads and the playing state of
            // each item; without one only the downloaded flags are checked.
            if (activity.audioService != null) {
                /* See if current track is same as service track */
                boolean isPlayingPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // For another playlist an empty item is used, which no playlist item is expected
                // to match, so no item is treated as the service's current one.
                AudioItem serviceItem =
                        isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                for (int index = 0; index < count && !isCancelled(); ++index) {
                    AudioItem item = activity.playlist.get(index);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    boolean isSameItem = item.matches(serviceItem);
                    if (activity.audioCacheService.hasCacheEntry(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                        // A downloaded flag whose file is gone, or whose storage is not mounted,
                        // is cleared; a state of DOWNLOADED without the flag either sets the flag
                        // when the file exists or resets the state to NONE. For example, an item
                        // downloaded to storage that is no longer mounted gets its flag cleared
                        // and counts as a change.
                        if (cacheItem.downloaded) {
                            if (!(mounted && activity.cacheFileExists(cacheItem.fileName))) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (mounted && activity.cacheFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(uri, true);
                            }
                            else {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // Queued items are only sent to the download queue while downloads are
                        // enabled, and only if they are downloadable and not live streams.
                        if (enabled && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.requestDownload(item.uri);
                            }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) &&
                                (!isPlayingPlaylist || !isSameItem))
                        {
                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    /*
                     * Update current track status with actual service status
                     */
                    if (isPlayingPlaylist && isSameItem) {
                        CacheItem.CacheState currentState;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                currentState = CacheItem.CacheState.STREAMING;
                            }
                            else {
                                currentState = CacheItem.CacheState.PLAYING;
                            }
                        }
                        else {
                            if (!activity.audioService.isPaused()) {
                                continue;
                            }
                            currentState = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setItemState(uri, currentState);
                        changed = true;
                    }
                }
            }
            else {
                int count = activity.playlist.size();
                for (int index = 0; index < count && !isCancelled(); ++index) {
                    AudioItem item = activity.playlist.get(index);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    if (!activity.audioCacheService.hasCacheEntry(uri)) {
                        continue;
                    }

                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                    // Same flag reconciliation as above; items already consistent are skipped so
                    // they do not count as changes.
                    if (cacheItem.downloaded) {
                        if (mounted && activity.cacheFileExists(cacheItem.fileName)) {
                            continue;
                        }
                        activity.audioCacheService.setItemFlag(uri, false);
                    }
                    else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                            continue;
                        }
                        if (mounted && activity.cacheFileExists(cacheItem.fileName)) {
                            activity.audioCacheService.setItemFlag(uri, true);
                        }
                        else {
                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                        }
                    }
                    changed = true;
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {

        }

        /**
         * Refreshes the view
         * @param result Passed as a Boolean indicating whether a refresh
         *               is needed.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground; the list is only redrawn when
            // something changed and the task was not cancelled.
            boolean refreshNeeded = (Boolean) result;
            if (isCancelled() || !refreshNeeded) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // AudioItemClickListener interface
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public final void onAudioItemClick(int index)
    {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventPrefix();
        getString(R.string.Audio486603_activity_title);
    }

    ///////////////////////////////////////////////////////////////////////////
    // AndromoActivity overrides
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected final boolean isAdSupported()
    {
        // Ads are shown only when the shared ad policy allows them for this screen.
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio486603_activity_title);
    }

    @Override
    protected final void onColorsChanged(int backgroundColor, int textColor)
    {
        // A background of -1 keeps the current control colour; the text colour is always passed
        // on, where -1 asks applyThemeColors to derive one.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout linear = findViewById(R.id.music_controls);
            if (linear != null) {
                linear.setBackgroundColor(this.backgroundColor);
            }
        }

        /* Apply the text color to the play controls */
        applyThemeColors(textColor);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout()
    {
        // audio_main must provide the ids looked up later, among them music_controls, recycler,
        // seekbar and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    ///////////////////////////////////////////////////////////////////////////
    // AudioListAdapter interface
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public final void onCreateItemContextMenu(
            ContextMenu menu,
            int index)
    {
        // Builds the long-press menu for one row; each item carries the row index as its id, and
        // nothing is added for an invalid index.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.get(index);
        if (audioItem != null) {
            /* Set the menu title */
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXTMENU_VIEW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        /* Add menu items for different types of ringtones */
        if (ringtoneMenuEnabled && isTelephonyAvailable()) {
            menu.add(CONTEXTMENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(CONTEXTMENU_NOTIFICATION_SOUND, index, 0,
                     R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(CONTEXTMENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(CONTEXTMENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
        if (audioItem != null) {
            // The download, play, pause and delete entries depend on the item's cache and playback
            // state, so the adapter adds them.
            AudioListAdapter.addCacheMenuItems(menu, index, audioItem, playlist, audioService,
                                               audioCacheService);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Event handlers
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled: with the permission now granted, the stored
        // request continues through the storage permission step; otherwise it is dropped.
        switch (requestCode) {
        case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingItemIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /*
     * Called when a button is clicked
     */
    @Override
    public void onClick(View v)
    {
        // Dispatches the control buttons by view id; play, pause and stop go to the service as
        // intents, while prev and next only move the local cursor when the service plays another
        // list.
        if (v == null) {
            return;
        }
        int buttonId = v.getId();

        /*
         * Handle button clicks here
         */
        if (buttonId == R.id.play) {
            // Play resumes the playlist's current index, or 0 without a playlist, after handing
            // our playlist to the service.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           this, audioService.getClass());
                intent.putExtra("com.lannerel.trippiered.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.lannerel.trippiered.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventPrefix();
                getString(R.string.Audio486603_activity_title);
            }
        }
        else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(), null,
                                   this, audioService.getClass());
                startService(intent);
            }
        }
        else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null,
                                   this, audioService.getClass());
                startService(intent);
            }
        }
        else if (buttonId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent =
                        new Intent(audioService.getPrevAction(), null,
                                   this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // When the service does not play this list, only the list's cursor moves and the
                // rows are redrawn to show the new current track.
                playlist.previous();
                // Refresh the checkbox etc.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (buttonId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent =
                        new Intent(audioService.getNextAction(), null,
                                   this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                // Refresh the checkbox etc.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (buttonId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            /* Toggle shuffle */
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (buttonId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /*
     * Handle context menu selection callback
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items with id -1 do not belong to a playlist row and go to the superclass.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        // The item id is the playlist index set when the context menu was built.
        final int index = item.getItemId();
        Intent intent;

        switch (item.getGroupId()) {
            case CONTEXTMENU_RINGTONE:
                if (!ringtoneMenuEnabled) {
                    break;
                }

                // Setting a sound needs two permissions in turn: writing system settings first,
                // then storage; each branch leads to setSoundWithPermission in the end.
                if (canWriteSettings()) {
                    setSoundWithPermission(RINGTONE_TYPE_RINGTONE, index);
                }
                else {
                    requestSettingsPermission(RINGTONE_TYPE_RINGTONE, index);
                }
                break;

            case CONTEXTMENU_NOTIFICATION_SOUND:
                if (!notificationMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setSoundWithPermission(RINGTONE_TYPE_NOTIFICATION, index);
                }
                else {
                    requestSettingsPermission(RINGTONE_TYPE_NOTIFICATION, index);
                }
                break;

            case CONTEXTMENU_ALARM_SOUND:
                if (!alarmMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setSoundWithPermission(RINGTONE_TYPE_ALARM, index);
                }
                else {
                    requestSettingsPermission(RINGTONE_TYPE_ALARM, index);
                }
                break;

            case CONTEXTMENU_SHARE:
                if (!shareMenuEnabled) {
                    break;
                }

                String mesg = "";
                intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null) {

                        // describeTrack already wraps the text in listening_to; the app name is
                        // only used if that text comes out empty.
                        mesg = describeTrack(audioItem);

                        if (mesg.length() == 0) {
                            mesg = getString(R.string.listening_to,
                                             AppInfo.getName(this, appNameId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, mesg);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }

                break;

            case CONTEXTMENU_VIEW_TRACK_INFO:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null) {
                        // Only the item is stored here; onPrepareDialog for the progress dialog
                        // starts the fetch, so a recreated activity restarts it from the saved
                        // item.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                }
            }
            break;

            case CONTEXTMENU_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator so that
                        // the play intent and the nested load intent are not merged with earlier
                        // ones that differ only in extras.
                        int requestCode = IdGenerator.nextId();
                        Intent playIntent;
                        PendingIntent pendingIntent;

                        playIntent =
                                new Intent("com.lannerel.trippiered.audio.action.PLAY",
                                           null, this, AudioService.class);
                        playIntent.putExtra("com.lannerel.trippiered.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.lannerel.trippiered.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.lannerel.trippiered.extra.PLAYLIST_ID",
                                                playlist.id);
                        }
                        playIntent.putExtra("com.lannerel.trippiered.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio486603_PlaylistManager.getPreferenceKeyPrefix());

                        String title = audioItem.title;
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lannerel.trippiered.extra.TITLE", title);
                        }

                        // The play intent carries a second PendingIntent that reloads this
                        // playlist from its file, along with the playlist id and the manager's
                        // preference prefix.
                        intent = Audio486603_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(
                                "com.lannerel.trippiered.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.nextId(),
                                        intent,
                                        0));

                        pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly with
                            // the auto-play intent; otherwise an intent carries the same request
                            // to the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                intent = new Intent("com.lannerel.trippiered.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.lannerel.trippiered.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lannerel.trippiered.extra.AUTOPLAY", true);
                                intent.putExtra("com.lannerel.trippiered.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventPrefix();
                            getString(R.string.Audio486603_activity_title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case CONTEXTMENU_DOWNLOAD:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.lannerel.trippiered.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.lannerel.trippiered.extra.FROM_URI",
                                            audioItem.uri);
                            intent.putExtra("com.lannerel.trippiered.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            case CONTEXTMENU_STOP_DOWNLOAD:
            {
                // Stopping a download needs the bound cache service; without it the choice does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case CONTEXTMENU_DELETE:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.lannerel.trippiered.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.lannerel.trippiered.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            case CONTEXTMENU_PLAY:
            case CONTEXTMENU_STREAM:
                playTrack(index);

                getEventPrefix();
                getString(R.string.Audio486603_activity_title);
                break;

            case CONTEXTMENU_DOWNLOADED_PAUSE:
            {
                // Pause and stop only act on the row that is the current track of the playlist the
                // service plays.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
                {
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                    intent =
                            new Intent(audioService.getPauseAction(), null,
                                       this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case CONTEXTMENU_DOWNLOADED_STOP:
            {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
                {
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                    intent =
                            new Intent(audioService.getStopAction(), null,
                                       this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case CONTEXTMENU_REWIND:
            {
                if (playlist != null && audioService != null) {
                    // Rewinding the playing row seeks the service to 0 and clears its stored
                    // progress; any other row only has its stored progress reset, which needs the
                    // cache service.
                    boolean playingThisPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);

                    if (playingThisPlaylist) {
                        audioService.errorCount = 0;
                        audioService.setRestoring(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Initialize the activity, its controls and its playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores the saved dialog and menu state, reads any
        // auto-play request, then loads, expands or builds the playlist.
        super.onCreate(savedInstanceState);

        /* Initialize the broadcast manager */
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio486603_activity_title);

        /* Initialize the body of the activity */
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        /* Attach play controls button handlers */
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        boolean isTrackInfoOpen = false;

        // recycler is used without a null check, so the layout must contain it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        if (savedInstanceState != null) {
            /* Reopen the track info dialog */
            isTrackInfoOpen = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isTrackInfoOpen;

            /* Set the last bad HTML string */
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            /* Get the pending track info item */
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isTrackInfoOpen = true;
            }

            /* Load track info if it was present when the activity was destroyed */
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            /* Restore the scroll position of the track info dialog */
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            /* Restore the status text */
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            /* Get the state of the options menu */
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /*
         * Track to play right away, if the activity was started for one.
         */
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no second request is made.
        if (!Audio486603_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio486603_track_types, R.array.Audio486603_track_files);
            /*
             * If app is using a dynamic playlist then try to load the saved
             * playlist.
             */
            if (playlistExpandable) {
                needRefreshAction = true;

                // A reopening track info dialog passes a maximum age of 0 instead of one day.
                long expiration = PLAYLIST_EXPIRATION;
                if (isTrackInfoOpen || showingTrackInfo) {
                    expiration = 0;
                }
                loadPlaylist(expiration);
            }
            /*
             * Handle static playlist by building it from the resources.
             */
            else {
                // A static playlist is built from the four resource arrays at once, and the modes
                // come from the preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                builder.fromResources(this,
                          R.array.Audio486603_track_files,
                          R.array.Audio486603_track_titles,
                          R.array.Audio486603_track_descriptions,
                          R.array.Audio486603_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start works out whether the playlist is expandable here; a recreated
            // activity got the flags from its saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio486603_track_types,
                                                R.array.Audio486603_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio486603_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        /*
         * Set control over volume to STREAM_MUSIC
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));

        /*
         * Remember the display rotation
         */
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 lets the controls take their colour from the toolbar theme until onColorsChanged
        // passes a real colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates the two dialogs once; their contents are filled in onPrepareDialog each time
        // they are shown.
        Dialog dialog = null;

        switch (id) {
        case DIALOG_TRACK_INFO:
            // The view is kept in trackInfoView so that onPrepareDialog and onSaveInstanceState
            // can reach its fields and scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                    setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the dialog in either way clears showingTrackInfo so it is
                            // not reopened after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case DIALOG_FETCHING_TRACK_INFO:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops the fetch and removes the dialog, so
                    // the next showDialog builds a fresh one instead of reusing it.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        /*
         * Inflate audio app options menu
         */
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action with a share icon when enabled, and removed
        // from the menu otherwise.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        /*
         * Handle refresh icon menu item
         */
        if (needRefreshAction) {
            /* Save the refresh menu item */
            refreshMenuItem = menu.findItem(R.id.refresh);

            /*
             * If we're currently refreshing, then start the progress icon
             * ASAP
             */
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // Without a refresh action the item is removed and the stored reference cleared, so
            // the animation methods do nothing.
            refreshMenuItem = null;

            /* Remove the Refresh command from the options menu */
            menu.removeItem(R.id.refresh);
        }

        return super.finishOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // The fetch is cancelled first so it does not report to a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items left unhandled here go to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // A manual refresh saves the scroll position first, then rebuilds the playlist from
            // the resources.
            saveListState();
            expandPlaylist();

            getEventPrefix();
            getString(R.string.Audio486603_activity_title);
            handled = true;
            break;

        // The shuffle choices do not set handled, so the superclass also receives them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.share:
            String mesg = "";

            // A prepared service supplies the share text from its now-playing text, adding the
            // address for remote items; otherwise the playlist's current item is described; the
            // app name is the last fallback.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track)))
                {
                    mesg = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (mesg.length() > 0) {
                        mesg += " ";
                    }
                    mesg += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrent();
                mesg = describeTrack(audioItem);
            }

            if (mesg.length() == 0) {
                mesg = getString(R.string.listening_to,
                                 AppInfo.getName(this, appNameId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, mesg);

            startActivity(intent);

            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null,
                                   this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        default:
            break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it when the activity
        // is kept across a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled while the dialog is not marked as showing or its view does not
            // exist yet.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            String title;

            /*
             * Display the title and the other details
             */
            TextView titleTv = trackInfoView.findViewById(R.id.title_text);
            if (titleTv != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                }
                else {
                    // An empty title shows the track_has_no_title text instead.
                    title = getString(R.string.track_has_no_title);
                }
                titleTv.setText(title);
            }

            // Each section has a heading, a divider and a text; all three are shown or hidden
            // together, depending on whether the field has text.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView tv = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be limited by the old height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_FETCHING_TRACK_INFO) {
            // Chooses the fetch by item kind: live streams query the stream, assets are read from
            // the APK, and anything else goes through metadata retrieval.
            final AudioItem audioItem = pendingTrackInfoItem;
            final TrackInfoListener trackInfoListener;
            final StreamFetchTask.Listener streamFetchListener;

            // Without a pending item there is nothing to fetch, and a report that no track info
            // exists is posted instead.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Audio486603_ReportNoTrackInfo(this));
                }
                return;
            }

            if (audioItem.type.isLiveStream()) {
                /*
                 * Only query the stream if it isn't the one that failed
                 * last time
                 */
                if (isNewBadHtml(audioItem.uri)) {
                    pendingTrackInfoItem = audioItem;

                    streamFetchListener = new Audio486603_StreamInfoListener(this, audioItem);
                    StreamFetchTask fetchTask = new StreamFetchTask(streamFetchListener);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(new String[]{audioItem.uri});
                }
                else {
                    showTrackInfo(audioItem, StreamInfo.none());
                }
            }
            else {
                pendingTrackInfoItem = audioItem;

                trackInfoListener = new Audio486603_TrackInfoListener(this, audioItem);

                if (audioItem.isAsset()) {
                    AssetFetchTask fetchTask = new AssetFetchTask(trackInfoListener);
                    trackInfoTask = fetchTask;

                    try {
                        String trackFile = audioItem.uri;
                        // A list still loading after a rotation gives no folder, so the assets
                        // root is used.
                        String folder = (playlist != null) ? playlist.folder : null;

                        if (folder != null && !"".equals(folder)) {
                            trackFile = folder + "/" + trackFile;
                        }

                        fetchTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // On failure the task and item are dropped, and basic info is shown.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio486603_ShowBasicTrackInfo(this, audioItem));
                        }
                    }
                }
                else {
                    MetadataFetchTask fetchTask = new MetadataFetchTask(trackInfoListener);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(new String[]{audioItem.uri});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Marks the checked entry of the shuffle and repeat submenus from the current modes each
        // time the menu opens; unknown repeat modes check OFF.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem checkedItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                case OFF:
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type given in setSoundWithPermission; an empty result
        // array means the request was cancelled and nothing is set.
        switch (requestCode) {
        case RINGTONE_TYPE_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case RINGTONE_TYPE_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case RINGTONE_TYPE_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared in every case, whether granted, denied or passed to the
        // superclass.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to a stopped screen an expandable playlist is refreshed: an EXPANDED status
        // rebuilds it, a SAVED status reloads it with the one-day limit.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio486603_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPIRATION);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called only if retaining this Activity's state
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here must match those read in onCreate, including "LastBad7Html" and
        // "GettingTrackInfo".
        super.onSaveInstanceState(outState);

        /*
         * Save the pending track item if we're getting track info currently
         * when the activity is destroyed.
         */
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        /*
         * Save the last bad HTML string.
         */
        outState.putString("LastBad7Html", lastBadHtml);

        /*
         * Remember whether the track info dialog is showing
         */
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        /* Save the scroll position of the track info dialog */
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        /*
         * Save track info so we can reload it
         */
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        /*
         * Save the state of the options menu
         */
        outState.putBoolean("StartProgressWhenActionReady",
                            startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        /*
         * Save status text
         */
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        // Binds the services, registers the receivers and refreshes the controls; each step is
        // guarded so a repeated start does not bind or register twice.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        /*
         * Bind AudioService
         */

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.lannerel.trippiered.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.lannerel.trippiered.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Started as well as bound, so a download under way outlives this screen.
            startService(new Intent(AudioCacheService.AUDIO_CACHE_ACTION_START, null, this,
                                    AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        /*
         * Register AudioServiceReceiver as a broadcast listener
         */
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannerel.trippiered.broadcast.STATE_CHANGED");
            filter.addAction("com.lannerel.trippiered.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lannerel.trippiered.broadcast.POSITION_CHANGED");
            filter.addAction("com.lannerel.trippiered.broadcast.TRACK_CHANGED");
            filter.addAction("com.lannerel.trippiered.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        /*
         * Register SetRingtoneReceiver as a broadcast listener
         */
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannerel.trippiered.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lannerel.trippiered.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        /*
         * Register PlaylistManagerReceiver as a broadcast listener
         */
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannerel.trippiered.Audio486603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lannerel.trippiered.Audio486603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lannerel.trippiered.Audio486603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lannerel.trippiered.Audio486603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lannerel.trippiered.Audio486603.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        /*
         * Register AudioCacheServiceReceiver: the cache is synced once its file has loaded
         */
        if (cacheReceiver == null) {
            // Only the loaded broadcast of the cache service is received, which triggers a new
            // cache sync.
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        /*
         * Update playback buttons and the current track as well
         */
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        // Saves the playlist, stops the background work and the blinking, unbinds both services,
        // unregisters all four receivers and drops cached views.
        super.onStop();

        /*
         * Write playlist to the file system
         */
        if (playlistExpandable &&
                !Audio486603_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // onServiceConnected starts it again while the track is paused.
        stopTimeBlink();

        /*
         * Unbind any services
         */
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        /*
         * Unregister receivers
         */
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        /*
         * Cleanup member variables
         */
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
}
