/*
 * Shows a track list and drives its playback through a bound AudioService, while a bound
 * AudioCacheService tracks which tracks are downloaded, queued or playing. The list is built at
 * once from resource arrays, or, when Playlist.isExpandable says so, it is loaded or expanded by
 * the Audio486636_PlaylistManager service. That service hands lists over through its static
 * current-playlist slot and reports back with local broadcasts to PlaylistManagerReceiver. onStart
 * binds both services and registers four receivers, and onStop unbinds and unregisters them; when
 * the playback service connects, its playlist and the activity's are reconciled and any pending
 * auto-play runs. CacheSyncTask brings cache entries in line with the list and the playback state,
 * and the option and context menus add sharing, track-info dialogs, downloads and a permission
 * flow for setting tracks as ringtone, notification or alarm sounds.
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
import android.content.res.Resources;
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
 * Acts as click listener for the transport buttons and as both AudioListAdapter callbacks, so list
 * rows report taps and context-menu requests straight back to this activity.
 */
public class Audio486636 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.AudioItemClickListener {
   /**
    * Managed dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog;
    * DIALOG_GETTING_TRACK_INFO shows the spinner while a fetch runs, and DIALOG_TRACK_INFO shows
    * the result.
    */
   static final int            DIALOG_TRACK_INFO             = 2;
   static final int            DIALOG_GETTING_TRACK_INFO     = 3;

   /**
    * Keys in the getPrefs file; each stores an enum constant's name(), and the loaders turn it
    * back into the enum with valueOf.
    */
   private static final String PREF_SHUFFLE_MODE             = "PLAYLIST_MODE";
   private static final String PREF_REPEAT_MODE              = "REPEAT_MODE";

   /**
    * Playlist file name passed to the playlist manager for load, save and expand, and to
    * createLoadIntent for the download-then-play action.
    */
   private static final String PLAYLIST_FILENAME             = "Audio486636_playlist.json";
   /**
    * The index file is handed to requestMerge and the data file to setCurrentFile as soon as the
    * cache service connects.
    */
   private static final String CACHE_INDEX_FILENAME          = "audio_cache.dat";
   private static final String CACHE_DATA_FILENAME           = "Audio486636_cache.dat";

   /**
    * Intent extra with a track index to auto-play; onCreate reads it with a default of -1, meaning
    * no auto-play.
    */
   private static final String EXTRA_AUTOPLAY_TRACK          = "AutoPlayTrack";
   private static final String EXTRA_FROM_NOTIFICATION       = "fromNotification";

   /**
    * Bundle keys written in onSaveInstanceState and read back in onCreate; this one holds the
    * parcelable pendingItem whose info fetch was under way.
    */
   private static final String BUNDLE_GETTING_TRACK_INFO     = "GettingTrackInfo";
   private static final String BUNDLE_LAST_BAD7_HTML         = "LastBad7Html";
   private static final String BUNDLE_SHOWING_TRACK_INFO     = "ShowingTrackInfo";
   private static final String BUNDLE_TRACK_INFO_TITLE       = "TrackInfoTitle";
   private static final String BUNDLE_TRACK_INFO_ALBUM       = "TrackInfoAlbum";
   private static final String BUNDLE_TRACK_INFO_ARTIST      = "TrackInfoArtist";
   private static final String BUNDLE_TRACK_INFO_YEAR        = "TrackInfoYear";
   private static final String BUNDLE_TRACK_INFO_SHOUTCAST   = "TrackInfoShoutcast";
   private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String BUNDLE_TRACK_INFO_SCROLL_Y    = "TrackInfoScrollY";
   private static final String BUNDLE_STATUS_TEXT            = "StatusText";
   private static final String BUNDLE_REFRESH_PROGRESS       = "StartProgressWhenActionReady";
   private static final String BUNDLE_NEED_REFRESH_ACTION    = "NeedRefreshAction";
   private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

   ///// Static fields /////

   private static boolean firstLaunch = true;
   /**
    * Static, so one policy object answers isAdSupported for every instance of this activity.
    */
   private static AdPolicy adPolicy = new AdPolicy();

   ///// Instance fields /////

   private LocalBroadcastManager broadcastManager;

   /**
    * Last non -1 bar color from onColorsChanged, applied as the background of the music_controls
    * bar.
    */
   private int barColor;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * The list shown by the adapter; after the playback service connects it may be replaced by the
    * service's own instance, so both then share the current index and state.
    */
   private Playlist playlist;
   /**
    * True when the list comes through the playlist manager rather than straight from resources; it
    * decides whether onStop saves the list and onRestart reloads or expands it.
    */
   private boolean playlistExpandable;
   /**
    * When set and no autoPlayTrack is pending, track 0 is played once both the list and the
    * service are available.
    */
   private boolean autoPlayPending;

   /**
    * -1 until onCreate resolves it through AppInfo; used for the app name in the share text
    * fallback.
    */
   int appNameId = -1;

   private AudioService      audioService;
   private AudioCacheService cacheService;
   private CacheListener     cacheListener;
   /**
    * Fetch of track metadata that is running; the progress dialog's cancel listener and onDestroy
    * cancel it, and showTrackInfo clears it.
    */
   InfoFetchTask trackInfoTask;

   /**
    * True between cacheConnection's onServiceConnected and onStop or a disconnect; onStart starts
    * and binds the cache service only while it is false.
    */
   private boolean cacheBound;

   /**
    * Set true when a non-configuration instance is retained and reset to false in each onPause.
    */
   private boolean       retainingInstance;

   /**
    * Refresh menu item, null until onCreateOptionsMenu runs or when the refresh action is removed;
    * startRefreshAnimation attaches its spinner here.
    */
   private MenuItem refreshItem;
   /**
    * Records a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
    * start it.
    */
   private boolean  startProgressWhenReady;
   /**
    * Whether the refresh menu item is kept; it is set for expandable lists and survives recreation
    * through the bundle.
    */
   private boolean  needRefreshAction;

   private ImageButton playButton;
   private ImageButton pauseButton;

   private TextView     currentTimeView;
   private TextView     totalTimeView;
   private SeekBar      seekBar;
   private TextView     trackTitleView;
   private CacheSyncTask cacheSyncTask;

   /**
    * Together with pendingItemIndex this carries a set-sound request across permission dialogs and
    * activity results; both go back to -1 once the request ends.
    */
   private int          pendingSoundType = -1;
   private int          pendingItemIndex = -1;

   /**
    * Read from PodcastPreferences in every onStart.
    */
   private PlayerType   playerType = PlayerType.STREAM;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing so it can be saved
    * and restored.
    */
   private String       statusText;
   /**
    * One Toast reused by showToast, so a new message replaces the text of the one on screen.
    */
   private Toast        toast = null;

   // dialog fields
   private View         trackInfoView;
   /**
    * Scroll offset of the track-info description, saved in onSaveInstanceState and applied in
    * onPrepareDialog.
    */
   int                  trackInfoScrollY;
   /**
    * True while the track-info dialog is meant to be on screen; it is cleared by the dialog's
    * button and cancel listeners.
    */
   boolean              showingTrackInfo;
   String               trackInfoTitle;
   String               trackInfoAlbum;
   String               trackInfoArtist;
   String               trackInfoYear;
   String               trackInfoShoutcast;
   String               trackInfoDescription;
   /**
    * Track whose info is being fetched; it is saved to the bundle so that after recreation
    * onPrepareDialog can start the fetch again.
    */
   AudioItem            pendingItem;

   /**
    * Declared volatile so a value written on another thread is seen by the UI thread; hasNewHtml
    * compares stream URIs against it.
    */
   volatile String      lastBadHtml;

   /**
    * ARGB white with alpha 0xdf until applyThemeColor replaces both colors. primaryColor marks
    * active controls, and secondaryColor marks inactive indicators.
    */
   private int          primaryColor = 0xdfffffff;
   private int          secondaryColor = 0xdfffffff;

   /**
    * serviceBound is true only after onServiceConnected, while bindRequested is set as soon as
    * bindService is called; onStop checks both, so a bind still waiting for its connection is
    * undone as well.
    */
   private boolean                  serviceBound = false;
   private boolean                  bindRequested = false;
   private AudioServiceReceiver     audioServiceReceiver;
   private SetRingtoneReceiver      setRingtoneReceiver;
   private PlaylistManagerReceiver  playlistManagerReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   /**
    * These menu flags start true and gate the matching context-menu entries in
    * onCreateItemContextMenu and their handling in onContextItemSelected.
    */
   private boolean                  ringtoneMenuEnabled = true;
   private boolean                  notificationMenuEnabled = true;
   private boolean                  alarmMenuEnabled = true;
   private boolean                  shareMenuEnabled = true;
   private boolean                  shareActionEnabled = true;

   /**
    * Flipped on each progressBlinker tick so the current-time label alternates between visible and
    * invisible.
    */
   private boolean                  timeLabelVisible = false;
   /**
    * Created with the activity, so runnables posted to it run on the UI thread; showTrackInfo and
    * the fetch error paths use it to touch dialogs.
    */
   private final Handler handler = new Handler();

   /**
    * Display rotation read in onCreate; -1 remains when no default display is returned.
    */
   private int  displayRotation        = -1;
   /**
    * Track index to auto-play, taken from the launch intent; it is reset to -1 once used by
    * onServiceConnected or setupAdapter.
    */
   private int  autoPlayTrack          = -1;

   /**
    * Gets the AudioService from the binder, refreshes the controls and reconciles the activity's
    * playlist with the one the service holds.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // serviceRef.get() may yield null, which is why every later use in this method checks
         // audioService first.
         Audio486636.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         Audio486636.this.serviceBound = true;
         // Refreshes before the playlists are reconciled, so the controls first reflect whichever
         // list the activity already holds.
         refreshPlaybackUi();
         // A paused track on this list starts the blinking time label again, which onStop switched
         // off through resetTimeLabel.
         if (audioService != null && isPlayingThisPlaylist()
               && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) progressBlinker.start();
         }
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // When the lists match, the activity adopts the service's instance so the adapter,
               // the service and this activity all see one current index and one state.
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  // the service already holds this playlist, so share its instance
                  playlist = servicePlaylist;
                  audioService.errorCount = 0;
                  audioService.setRestoring(false);
                  // The adapter is pointed at the adopted instance so row highlighting follows the
                  // service's list.
                  AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // The service has no list or an empty one, so it is given ours. This is the same
               // reset (error count 0, no restore pending) used everywhere a list is handed
               // over.
               audioService.setPlaylist(playlist);
               audioService.errorCount = 0;
               audioService.setRestoring(false);
            }
            // Unlike setupAdapter, this path plays the requested track whatever the service's
            // state; a track index from the intent takes priority over a plain auto-play request.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
         // The icons are refreshed here because getShuffleMode and getRepeatMode can fall back to
         // the service once it is known.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
         // null.
         Audio486636.this.serviceBound = false;
      }
   };

   /**
    * Once the cache service connects, its index is merged and its data file chosen before a sync
    * pass runs against the current playlist.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         Audio486636.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         Audio486636.this.cacheBound = true;
         Audio486636.this.cacheService.requestMerge(CACHE_INDEX_FILENAME);
         Audio486636.this.cacheService.setCurrentFile(CACHE_DATA_FILENAME);
         // A sync started before this point did nothing for lack of a cache service, so it is run
         // again now.
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         Audio486636.this.cacheBound = false;
         // cacheService itself is left in place; CacheSyncTask and the context menu still check it
         // for null.
         Audio486636.this.cacheListener = null;
      }
   };

   @Override
   public final String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityTitle() {
      return getString(R.string.Audio486636_activity_title);
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   @Override
   protected final boolean isAdSupported() {
      // The policy decides from this activity and the "none" argument whether ads may be shown.
      return adPolicy.isAllowed(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public final void refreshAds() {
      super.refreshAds();
      // Reloads the banner into contentAdLayout after the base class refresh.
      AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
   }

   /**
    * A color of -1 leaves the bar background unchanged, while primaryColor is passed on, where -1
    * means take the color from the toolbar theme.
    */
   @Override
   protected final void onColorsChanged(int color, int primaryColor) {
      if (color != -1) {
         barColor = color;
         LinearLayout ll = findViewById(R.id.music_controls);
         if (ll != null) ll.setBackgroundColor(barColor);
      }
      applyThemeColor(primaryColor);
   }

   // region onCreate

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Sets up the views first, then restores saved state, then obtains a playlist, either built
      // at once or requested from the playlist manager, and finally applies theme colors.
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Audio486636_activity_title);

      // The stub and its replacement share this id. With inflated id -1 the inflated view keeps
      // its own id from the layout, so onColorsChanged finds it only if that layout's root uses
      // music_controls.
      ViewStub viewStub = findViewById(R.id.music_controls);
      // The stub is null if the layout has no view with this id, or if it has already been
      // replaced by its inflated view.
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.music_controls);
         viewStub.setInflatedId(View.NO_ID);
         View inflated = viewStub.inflate();
         if (inflated == null) {
            // Hides the stub if inflation yields nothing, so it takes no space in the layout.
            viewStub.setVisibility(View.GONE);
         }
      }

      // The buttons are cached in fields so updatePlayPauseButtons can switch their visibility
      // without looking them up again.
      if (playButton == null) playButton = findViewById(R.id.play);
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) pauseButton = findViewById(R.id.pause);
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

      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // The layout must contain the recycler view; it is used without a null check here and in
      // several handlers.
      this.recyclerView = findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved once per instance; later onCreate calls on the same object keep the value.
      if (this.appNameId == -1) {
         this.appNameId = AppInfo.getNameId(this);
      }

      // restore saved state
      boolean hadTrackInfo = false;
      // hadTrackInfo records whether the info dialog was open or its fetch pending, which decides
      // the load age below.
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
         hadTrackInfo = this.showingTrackInfo;
         this.lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
         this.pendingItem = savedInstanceState.getParcelable(Audio486636.BUNDLE_GETTING_TRACK_INFO);
         if (this.pendingItem != null) {
            hadTrackInfo = true;
         }
         this.trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
         this.trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
         this.trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
         this.trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
         this.trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
         this.trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
         this.trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
         this.statusText = savedInstanceState.getString(Audio486636.BUNDLE_STATUS_TEXT);
         // The saved title is shown again right away so it does not flash back to the placeholder.
         if (statusText != null) setTrackTitle(statusText);
         this.startProgressWhenReady = savedInstanceState.getBoolean(Audio486636.BUNDLE_REFRESH_PROGRESS);
         this.needRefreshAction = savedInstanceState.getBoolean(Audio486636.BUNDLE_NEED_REFRESH_ACTION);
         this.playlistExpandable = savedInstanceState.getBoolean(Audio486636.BUNDLE_PLAYLIST_IS_EXPANDABLE);
      }

      Intent intent = getIntent();
      if (intent != null) {
         // -1 when the extra is absent, which means no track is played automatically.
         this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
         intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
      }

      this.autoPlayPending = false;
      // When the manager is busy a load or expand is already running and its broadcast will supply
      // the list, so only the flags and the spinner are set up in the else branch.
      if (!Audio486636_PlaylistManager.isBusy(this)) {
         // the playlist manager has no playlist yet, so set one up
         this.playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio486636_track_types,
               R.array.Audio486636_track_files);
         if (this.playlistExpandable) {
            // load the saved playlist
            this.needRefreshAction = true;
            // The maximum age passed is 24 * 60 * 60 * 1000 = 86,400,000 ms normally, and 0 when
            // the activity is recreated with the track-info dialog open or loading.
            long ttl = 0;
            if (!this.showingTrackInfo && !hadTrackInfo) {
               ttl = 24 * 60 * 60 * 1000;
            }
            loadPlaylist(ttl);
         } else {
            // build the playlist from the track resource arrays
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // The same id is used in expandPlaylist, so a list built here and one expanded later
            // carry one identity.
            builder.id = "Audio486636/playlist_1";
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                  R.array.Audio486636_track_files,
                  R.array.Audio486636_track_titles,
                  R.array.Audio486636_track_descriptions,
                  R.array.Audio486636_track_types);
            // The list takes its modes from the stored preferences, so shuffle and repeat survive
            // restarts.
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.className = getClass().getName();
            this.playlist = resourceBuilder.build();
            // The list is available at once here, so the adapter and any auto-play are set up
            // without waiting for a broadcast.
            setupAdapter();
         }

      } else {
         // With saved state the bundle's flags are kept; only a fresh start works them out again
         // from the resources.
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio486636_track_types,
                  R.array.Audio486636_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }
         // While the manager is expanding, the spinner is shown; PLAYLIST_EXPANDED or an
         // ERROR_EXPANDING status stops it.
         if (Audio486636_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // let the volume keys control the music stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));

      // Save the current display rotation.
      final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 asks applyThemeColor to take the control colors from the toolbar theme.
      applyThemeColor(-1);
   }
   // endregion
   // region onStart
   @Override
   public void onStart() {
      super.onStart();
      // Read on every start so a change made in the preferences takes effect when the screen
      // returns.
      playerType = PodcastPreferences.getPlayerType(this);

      // bind to the audio service
      if (!this.serviceBound && !this.bindRequested) {
         // Set before bindService so a second onStart before the connection arrives does not bind
         // twice.
         this.bindRequested = true;
         Intent serviceIntent = new Intent("com.lannerel.trippiered.audio.action.START", null, this, AudioService.class);
         // Player type 0 is sent with the start action; the same value is used in the play intents
         // below.
         serviceIntent.putExtra("com.lannerel.trippiered.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
      }
      // Runs on each start while unbound; binding is undone in onStop, while the started service
      // keeps running.
      if (!this.cacheBound) {
         // started as well as bound, so a download under way outlives this screen
         startService(new Intent(AudioCacheService.AUDIO_CACHE_ACTION_START, null, this, AudioCacheService.class));
         bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
      }

      // register playback status receiver
      if (this.audioServiceReceiver == null) {
         // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's
         // process reach these receivers.
         final IntentFilter filter = new IntentFilter("com.lannerel.trippiered.broadcast.STATE_CHANGED");
         filter.addAction("com.lannerel.trippiered.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.lannerel.trippiered.broadcast.POSITION_CHANGED");
         filter.addAction("com.lannerel.trippiered.broadcast.TRACK_CHANGED");
         filter.addAction("com.lannerel.trippiered.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      // register "set ringtone" status receiver
      if (this.setRingtoneReceiver == null) {
         final IntentFilter intentFilter = new IntentFilter("com.lannerel.trippiered.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.lannerel.trippiered.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
         }
      }

      // register playlist status receiver
      if (this.playlistManagerReceiver == null) {
         final IntentFilter intentFilter = new IntentFilter("com.lannerel.trippiered.Audio486636.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.lannerel.trippiered.Audio486636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.lannerel.trippiered.Audio486636.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.lannerel.trippiered.Audio486636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.lannerel.trippiered.Audio486636.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
         }
      }

      // register cache receiver: the cache is synced once its file has loaded
      if (this.audioCacheServiceReceiver == null) {
         // The cache service's LOADED broadcast triggers another sync pass, since cache entries
         // may not be ready when the connection first arrives.
         final IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         broadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
      }

      // If the service is not bound yet this shows the inactive state; onServiceConnected
      // refreshes again once it binds.
      refreshPlaybackUi();
   }
   // endregion
   // region onStop
   @Override
   public void onStop() {
      // Saves the list, cancels the sync, stops the blinking label, unbinds both services and
      // unregisters every receiver, in that order, so nothing calls back into a stopped screen.
      super.onStop();

      // save track list
      if (playlistExpandable) {
         // skip while the playlist manager is busy with the track list
         if (!Audio486636_PlaylistManager.isBusy(this)) {
            savePlaylist();
         }
      }

      // The task reads activity fields on a background thread, so it is cancelled before the
      // services it uses are unbound.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // onServiceConnected starts it again while the track is paused.
      resetTimeLabel();

      // Either flag means a bind is in place or waiting, and both need unbindService.
      if (this.serviceBound || this.bindRequested) {
         unbindService(this.playbackConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }
      if (this.cacheBound) {
         unbindService(this.cacheConnection);
         this.cacheBound = false;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      if (audioCacheServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }

      // Clearing these cached views ends the progressUpdater chain, which stops when seekBar is
      // null, and makes refreshPlaybackUi load the title from the service again.
      trackTitleView = null;
      seekBar = null;

      // Also clears startProgressWhenReady, so a spinner waiting for the menu is not started on
      // return.
      stopRefreshAnimation();
   }
   // endregion
   // region onResume
   @Override
   public void onResume() {
      super.onResume();
   }
   // endregion

   @Override
   public void onPause() {
      super.onPause();

      // Stores the first fully visible row, the playlist state and the current index in the
      // activity's own preferences.
      saveScrollPosition();
      this.retainingInstance = false;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {     // if the playlist isn't expandable then it was loaded from resources in onCreate
         // Only EXPANDED and SAVED statuses lead to action; for any other status the list held in
         // memory stays as it is.
         AdHelper.reset();
         PlaylistStatus status = Audio486636_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            // A list the manager last expanded is expanded again rather than loaded from the file.
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            // reload the saved playlist unless it's younger than a day
            long ttl = 24 * 60 * 60 * 1000;
            loadPlaylist(ttl);
         }
      }
   }


   /**
    * Moves the current index, then, if the adapter has an item at pos and the service exists,
    * hands the service this list and starts it with a play intent carrying pos. Without the
    * service only the index changes.
    */
   private void playTrack(int pos) {

      if (this.playlist != null) {
         this.playlist.setCurrentIndex(pos);
      }

      AudioItem item = null;

      // The item is looked up only to confirm pos is present in the adapter; the service gets the
      // index, not the item.
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
         item = (AudioItem) adapter.getItem(pos);
      }

      if (item != null && this.audioService != null) {
         // Every handover resets the service's error count and restore flag, the same reset used
         // in onServiceConnected.
         this.audioService.setPlaylist(this.playlist);
         this.audioService.errorCount = 0;
         this.audioService.setRestoring(false);
         final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         playIntent.putExtra("com.lannerel.trippiered.extra.TRACK_INDEX", pos);

         startService(playIntent);
         // A null title view makes refreshPlaybackUi take the title from the service instead of
         // keeping the old one.
         trackTitleView = null;   // force reload after next play

         // If the connection is gone, the play intent is also used to bind again, and
         // onServiceConnected then refreshes the controls.
         if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }

      }
   }

   /**
    * Does nothing unless the seek bar view exists, and fills the controls from the service only
    * when it is playing this activity's list.
    */
   private void refreshPlaybackUi() {
      this.seekBar = findViewById(R.id.seekbar);
      if (this.seekBar != null) {

         // A service playing another list counts as inactive here, so the controls show no track
         // while the row list is redrawn.
         if (this.audioService == null || !isPlayingThisPlaylist()) {
            // service is inactive
            this.seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            resetTimeLabel();

            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

         } else {
            // service is active
            this.seekBar.setEnabled(true);

            // The seek bar's max is the service's duration, so positions from the service and from
            // POSITION_CHANGED broadcasts map straight onto it.
            if (this.audioService.isPrepared()) {
               int duration = this.audioService.getDuration();
               seekBar.setMax(duration);
               // The title is replaced only when the view was reset, no title has been set or the
               // placeholder is showing, so an error message from the service stays visible.
               if (this.trackTitleView == null || this.statusText == null ||
                     this.statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(this.audioService.getNowPlayingText());
               }
               // -1 means the service has no position; the bar and the label then show zero.
               int pos = this.audioService.getPosition();
               if (pos != -1) {
                  this.seekBar.setProgress(pos);
                  setCurrentTime(TimeFormat.format(pos));

               } else {
                  this.seekBar.setProgress(0);
                  setCurrentTime("0:00");

               }

               duration = this.audioService.getDuration();
               // A duration of -1 shows as 0:00, for example while a stream's length is unknown.
               String sDuration = (duration != -1) ? TimeFormat.format(duration) : "0:00";
               setTotalTime(sDuration);
               // Starts the once-a-second progress chain, which keeps rescheduling itself while
               // the service reports playing.
               if (this.audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }

            } else {                 // has no track
               seekBar.setProgress(0);
            }

            // this listener handles seek bar changes
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && Audio486636.this.audioService != null) {
                     if (Audio486636.this.isPlayingThisPlaylist()) {
                        Audio486636.this.audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormat.format(progress));
                  }
               }
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }
               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            updatePlayPauseButtons(this.audioService.isPlaying());
         }
      }
   }

   /**
    * Creates or re-points the adapter at the current list, restores the scroll position, runs a
    * cache sync and then decides any pending auto-play.
    */
   private void setupAdapter() {
      // Returns before auto-play is considered, leaving any pending request for
      // onServiceConnected.
      if (this.recyclerView == null) return;

      if (this.recyclerView.getAdapter() == null) {
         // The activity itself fills the context and both listener arguments, so row taps and
         // context-menu requests come back to onAudioItemClick and onCreateItemContextMenu.
         this.recyclerView.setAdapter(new AudioListAdapter(this,
               this,
               this,
               this.playlist,
               R.layout.audio_list_row_audio486636));
      } else {
         // adapter already exists
         AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      // restore previous scroll position
      restoreScrollPosition();
      // The list has just changed, so cache states are reconciled against it.
      startCacheSync();

      // Auto-play fires only while the service is stopped, or when it is paused on a
      // different list. In every other case the request is dropped. Both pending values are
      // cleared either way.
      if (this.playlist != null && this.audioService != null) {
         if (this.autoPlayTrack >= 0) {
            boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
               playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
            this.autoPlayPending = false;
         } else if (this.autoPlayPending) {
            boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
               playTrack(0);
            }
            this.autoPlayPending = false;
         }
      }
   }


   /**
    * Shows exactly one of play and pause; for example, when the service plays another list,
    * playing is forced to false and the play button shows.
    */
   private void updatePlayPauseButtons(boolean playing) {

      playing = (playing && isPlayingThisPlaylist());

      if (this.playButton == null) this.playButton = findViewById(R.id.play);
      if (this.playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (this.pauseButton == null) this.pauseButton = findViewById(R.id.pause);
      if (this.pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * SEQUENTIAL and unknown modes get the plain shuffle drawable in secondaryColor, while SHUFFLE
    * keeps the current drawable and only tints it with primaryColor.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton indicator = findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         Resources res = getResources();
         switch (mode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }

      }
   }

   /**
    * Applies the mode to the activity's list and to the service's list, updates the icon, stores
    * the preference and shows the message when one is given.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode,  String message) {

      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // Shuffling happens here on the activity's list; when the service shares this instance
            // the next block finds its order already changed.
            this.playlist.shuffle();
         }
      }
      Playlist playbackPlaylist = null;
      if (this.audioService != null) {
         playbackPlaylist = this.audioService.getPlaylist();
      }
      if (playbackPlaylist != null) {
         playbackPlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // The service's list is shuffled again only when hasSameOrder reports its order
            // differs from the activity's list; with no activity list it is shuffled anyway.
            boolean needsShuffle = (this.playlist != null) ? !playbackPlaylist.hasSameOrder(this.playlist) : true;
            if (needsShuffle) {
               playbackPlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(mode);

      // save shuffle mode preference
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(Audio486636.PREF_SHUFFLE_MODE, mode.name());
            // commit writes synchronously, so the next getShuffleMode already reads the new value.
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Chooses the drawable and tint by mode; ONE_TRACK is the only mode with its own drawable, and
    * OFF or unknown modes are tinted with secondaryColor.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView imageView = findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         Resources res = getResources();
         switch (mode) {
            case OFF:
               imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * The service is told through setRepeatMode, while the activity's list field is set directly,
    * so both hold the mode even when they are separate instances.
    */
   private void setRepeatMode(Playlist.RepeatMode mode,  String message) {

      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }
      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);

      // save repeat mode preference
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(Audio486636.PREF_REPEAT_MODE, mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * The text is kept in statusText even when the view is missing, so it is saved and restored
    * with the instance state.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;

      if (this.trackTitleView == null) this.trackTitleView = findViewById(R.id.track_title);
      if (this.trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * The view is looked up once and cached; a missing view makes this a no-op.
    */
   private void setCurrentTime(String timeText) {
      if (this.currentTimeView == null)
         this.currentTimeView = findViewById(R.id.time_current);
      if (this.currentTimeView != null) {
         this.currentTimeView.setText(timeText);
      }
   }

   private void setTotalTime(String timeText) {
      if (this.totalTimeView == null)
         this.totalTimeView = findViewById(R.id.time_total);
      if (this.totalTimeView != null) {
         this.totalTimeView.setText(timeText);
      }
   }

   /**
    * Stops the blink and forces the label visible, so a pause followed by a stop never leaves the
    * time hidden; it does nothing until currentTimeView has been looked up.
    */
   private void resetTimeLabel() {
      if (this.progressBlinker != null && this.currentTimeView != null) {
         this.progressBlinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * If the menu is not built yet, only the flag is set, and onCreateOptionsMenu starts the
    * spinner later.
    */
   private void startRefreshAnimation() {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
         this.startProgressWhenReady = false;
      } else {
         // the menu item isn't there yet; start once the menu is created
         this.startProgressWhenReady = true;
      }
   }

   private void stopRefreshAnimation() {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
      }
      this.startProgressWhenReady = false;
   }

   /**
    * Each tick sets the label from the flag and then flips it, so successive ticks alternate
    * visible and invisible; BlinkTimer decides the timing.
    */
   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (Audio486636.this.currentTimeView != null) {
            int visibility = Audio486636.this.timeLabelVisible ? View.VISIBLE : View.INVISIBLE;
            Audio486636.this.currentTimeView.setVisibility(visibility);
            Audio486636.this.timeLabelVisible = !Audio486636.this.timeLabelVisible;
         }
      }
   });

   /**
    * Runs on the seek bar's handler and posts itself again 1000 ms later while the service reports
    * playing; a null service or seek bar ends the chain.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if(audioService == null) return;
         if(Audio486636.this.seekBar == null) return;

         int progress = audioService.getPosition();
         if (progress != -1) {
            Audio486636.this.seekBar.setProgress(progress);
            setCurrentTime(TimeFormat.format(progress));
         } else {
            // -1 is handed to the seek bar, which clamps progress to its range, so the bar shows
            // zero.
            Audio486636.this.seekBar.setProgress(progress);
            setCurrentTime("0:00");
         }

         if(audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
      }
   };


   /**
    * Remember the scroll position and the player state for the next visit.
    */
   private void saveScrollPosition() {
      // Uses getPreferences, the activity's own file, which is separate from the getPrefs file
      // that holds shuffle and repeat.
      final LinearLayoutManager layoutManager = this.layoutManager;
      if (layoutManager != null) {
         // Only a fully visible row counts, so a half-scrolled first row restores to the next one.
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION means no row is fully visible, for example in an empty list, and is saved
         // as 0.
         if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               // save scroll position
               editor.putInt("listIndex", firstVisible);
               // save player state
               if (this.playlist != null) {
                  // The playlist state is stored by enum name next to the current index.
                  editor.putString("playerState", this.playlist.state.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Scrolls to the saved row, or to 0 when nothing was saved.
    */
   private void restoreScrollPosition() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * Defaults to OFF when nothing is stored; valueOf throws if the stored text is not a RepeatMode
    * name. It returns null only when getPrefs returns null.
    */
   private Playlist.RepeatMode loadRepeatModePref() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString(Audio486636.PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      }
      return mode;
   }

   /**
    * Defaults to SEQUENTIAL when nothing is stored; valueOf throws on a stored text that is not a
    * ShuffleMode name.
    */
   private Playlist.ShuffleMode loadShuffleModePref() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString(Audio486636.PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      return mode;
   }

   /**
    * A named preferences file for the player modes, separate from the getPreferences file used for
    * the scroll position.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.lannerel.trippiered.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The stored preference wins; the list, then the service, then SEQUENTIAL are used only if
    * loading yields null.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
      if (shuffleMode == null) {
         if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Same order as getShuffleMode: preference, then the list, then the service, then OFF.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = loadRepeatModePref();
      if (repeatMode == null) {
         if (this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Stores an empty list with this screen's id and modes in the manager's static slot, then sends
    * the resource array ids so the manager fills and saves it. The result comes back as
    * PLAYLIST_EXPANDED and is read from that same slot.
    */
   private void expandPlaylist() {
      // expand the playlist from the track resource arrays
      Intent intent = new Intent("com.lannerel.trippiered.Audio486636.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio486636_PlaylistManager.class);

      // hand an empty playlist to the playlist manager
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audio486636/playlist_1";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.className = this.getClass().getName();
      // The empty list has to be in the slot before startService, since the manager works on
      // whatever the slot holds.
      Audio486636_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio486636_track_files);
      intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio486636_track_titles);
      intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio486636_track_descriptions);
      intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio486636_track_types);
      intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
      intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

      startService(intent);
      startRefreshAnimation();
   }

   /**
    * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads to
    * expandPlaylist.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.lannerel.trippiered.Audio486636.PlaylistManager.action.LOAD", null, this, Audio486636_PlaylistManager.class);
      intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * The static slot is set before the intent is sent, because the manager saves the list it finds
    * there.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.lannerel.trippiered.Audio486636.PlaylistManager.action.SAVE", null, this, Audio486636_PlaylistManager.class);
      intent.putExtra("com.lannerel.trippiered.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      // hand the playlist to the playlist manager
      Audio486636_PlaylistManager.setCurrentPlaylist(this.playlist);
      startService(intent);
   }

   /**
    * Before API 23 (M) there is no runtime write-settings check, so true is returned.
    */
   private boolean canWriteSettings() {
      boolean canModify = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canModify = Settings.System.canWrite(this);
      }
      return canModify;
   }

   /**
    * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports none.
    */
   private boolean hasPhoneService() {
      TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      return (tm == null ||  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private static boolean isExternalStorageMounted() {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Adds the share action when enabled, keeps the refresh item only for expandable lists and
    * starts a spinner that was waiting for the menu.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (this.shareActionEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         // refreshItem must be stored before startRefreshAnimation runs, or the spinner would be
         // deferred again.
         refreshItem = menu.findItem(R.id.refresh);
         if(startProgressWhenReady) {
            startRefreshAnimation();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.finishOptionsMenu(inflater, menu);
   }

   /**
    * Checks the radio item for the current shuffle and repeat modes each time the menu opens, so a
    * change made with the indicator buttons shows here.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      // check the current shuffle mode
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL checks the shuffle-on item.
            item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      // check the current repeat mode
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {

            int id = R.id.repeat_mode_off;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
               // Unknown repeat modes fall through to OFF.
               default:
               case OFF:
                  id = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
            }
            MenuItem checkedItem = submenu.findItem(id);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Items left unhandled, including both shuffle items, are passed on to the base class after any
    * local action.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;

      switch(item.getItemId()) {
         case R.id.share:
            // The text comes from the service when a track is prepared: the listening_to string
            // with the title (unless it is the placeholder), then a space and the URI for remote
            // items.
            String nowPlaying = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
               String title = this.audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  nowPlaying = getString(R.string.listening_to, title);
               }
               // add the current url if available
               AudioItem currentItem = this.audioService.getCurrentItem();
               if (currentItem != null) {
                  if (currentItem.isRemote()) {
                     if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                     }
                     nowPlaying += currentItem.uri;
                  }
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               nowPlaying = buildNowPlayingText(this.playlist.getCurrent());
            }

            // An empty text falls back to the listening_to string with the app name.
            if (nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, this.appNameId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // handled stays false so the base class also gets these items after the mode has been
            // set.
            handled = false;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.repeat_mode_off:
            // Repeat changes are applied only when a list exists; otherwise the base class is
            // asked.
            if (this.playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
               handled = false;
            }
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.refresh:
            // The scroll position is saved before expanding, so setupAdapter can restore it once
            // PLAYLIST_EXPANDED arrives.
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getString(R.string.Audio486636_activity_title);
            break;
         case R.id.stop:
            if (this.audioService != null) {
               // Stop is sent as a start-service intent with the service's own stop action.
               startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
         default:
            handled = false;
            break;
      }

      if(!handled) {
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Recorded so the activity knows a configuration change is keeping an instance; onPause
      // resets it.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Play and pause go to the service as actions; prev and next go to the service only while it
    * plays this list, and otherwise just move the activity's current row.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.errorCount = 0;
               Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // Plays from the list's current index, or from 0 when there is no list.
               int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
               playIntent.putExtra("com.lannerel.trippiered.extra.TRACK_INDEX", trackIndex);
               playIntent.putExtra("com.lannerel.trippiered.extra.PLAYER_TYPE", 0);
               startService(playIntent);

               getAnalyticsEvent();
               getString(R.string.Audio486636_activity_title);

            }

         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               Intent playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               startService(playIntent);
            }

         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               Intent playIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               startService(playIntent);
            }

         } else if (id == R.id.prev) {
            // When the service plays another list, the current row moves without starting
            // playback, and the rows are redrawn to show it.
            if (isPlayingThisPlaylist()) {
               Intent playIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
               startService(playIntent);
            } else if(this.playlist != null) {
               this.playlist.previous();
               final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

         } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               Intent playIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               startService(playIntent);
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

         } else if (id == R.id.indicator_shuffle) {
            // A two-way toggle: SEQUENTIAL turns to SHUFFLE and every other mode turns to
            // SEQUENTIAL, each with its toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            switch(mode) {
               case SEQUENTIAL:
                  mode = Playlist.ShuffleMode.SHUFFLE;
                  setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                  break;
               default:
                  mode = Playlist.ShuffleMode.SEQUENTIAL;
                  setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                  break;
            }

         } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; an unknown mode is
            // left as it is.
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode) {
               case OFF:
                  mode = Playlist.RepeatMode.ONE_TRACK;
                  setRepeatMode(mode, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  mode = Playlist.RepeatMode.ALL_TRACKS;
                  setRepeatMode(mode, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  mode = Playlist.RepeatMode.OFF;
                  setRepeatMode(mode, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }

         }
      }
   }

   /**
    * Builds each managed dialog once; the activity keeps it until removeDialog, and
    * onPrepareDialog refills it before each showing.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;

      switch (id) {

         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the fetch and removes the dialog, so the next showing builds a new
            // one and starts a new fetch.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (Audio486636.this.trackInfoTask != null) {
                     Audio486636.this.trackInfoTask.cancel(true);
                     Audio486636.this.trackInfoTask = null;
                     Audio486636.this.pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            break;

         case DIALOG_TRACK_INFO:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing clear the flag, so a closed dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * For the info dialog this fills the fields from the trackInfo values; for the progress dialog
    * it starts the metadata fetch for pendingItem. Because it runs on each showing, a dialog shown
    * again after recreation restarts the fetch.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if(id == DIALOG_TRACK_INFO)
      {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView tv = this.trackInfoView.findViewById(R.id.title_text);
            if(tv != null) {
               // An empty or missing title shows the track_has_no_title text.
               tv.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artist = this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional field shows its heading, divider line and text together when it has
            // text, and hides all three when it does not.
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(heading != null) heading.setVisibility(View.VISIBLE);
               if(line != null) line.setVisibility(View.VISIBLE);
               if(artist != null) {
                  artist.setText(this.trackInfoArtist);
                  artist.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) heading.setVisibility(View.GONE);
               if(line != null) line.setVisibility(View.GONE);
               if(artist != null) artist.setVisibility(View.GONE);
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            final TextView album = this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(heading != null) heading.setVisibility(View.VISIBLE);
               if(line != null) line.setVisibility(View.VISIBLE);
               if(album != null) {
                  album.setText(this.trackInfoAlbum);
                  album.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) heading.setVisibility(View.GONE);
               if(line != null) line.setVisibility(View.GONE);
               if(album != null) album.setVisibility(View.GONE);
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            final TextView year = this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(heading != null) heading.setVisibility(View.VISIBLE);
               if(line != null) line.setVisibility(View.VISIBLE);
               if(year != null) {
                  year.setText(this.trackInfoYear);
                  year.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) heading.setVisibility(View.GONE);
               if(line != null) line.setVisibility(View.GONE);
               if(year != null) year.setVisibility(View.GONE);
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcast = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(heading != null) heading.setVisibility(View.VISIBLE);
               if(line != null) line.setVisibility(View.VISIBLE);
               if(shoutcast != null) {
                  shoutcast.setText(this.trackInfoShoutcast);
                  shoutcast.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) heading.setVisibility(View.GONE);
               if(line != null) line.setVisibility(View.GONE);
               if(shoutcast != null) shoutcast.setVisibility(View.GONE);
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            final TextView description = this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(heading != null) heading.setVisibility(View.VISIBLE);
               if(line != null) line.setVisibility(View.VISIBLE);
               if(description != null) {
                  description.setText(this.trackInfoDescription);
                  description.setVisibility(View.VISIBLE);

                  final ScrollView scroller = this.trackInfoView.findViewById(R.id.scrollview);
                  if(scroller != null) {
                     // The scroll is posted so it runs after layout, when the restored offset can
                     // take effect.
                     scroller.post(new Runnable() {
                        @Override
                        public void run() {
                           scroller.scrollTo(0, Audio486636.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(heading != null) heading.setVisibility(View.GONE);
               if(line != null) line.setVisibility(View.GONE);
               if(description != null) description.setVisibility(View.GONE);
            }
         }

      } else if(id == DIALOG_GETTING_TRACK_INFO) {
         final AudioItem item = this.pendingItem;
         if(item != null) {
            // A live stream is queried only when its URI differs from lastBadHtml; otherwise the
            // dialog opens at once with StreamInfo.none() and basic details.
            if(item.type.isLiveStream()) {
               // look up the stream's metadata
               if(hasNewHtml(item.uri)) {
                  this.pendingItem = item;
                  StreamFetchTask.Listener listener = new Audio486636_StreamInfoListener(this, item);
                  StreamFetchTask streamTask = new StreamFetchTask(listener);
                  this.trackInfoTask = streamTask;
                  streamTask.execute(new String[] { item.uri });
               } else {
                  showTrackInfo(item, StreamInfo.none());
               }
            } else {
               // look up the item's metadata
               this.pendingItem = item;
               TrackInfoListener listener = new Audio486636_TrackInfoListener(this, item);
               // Assets are opened by file descriptor, relative to the playlist's folder; for
               // example folder "music" and URI "a.mp3" open "music/a.mp3".
               if(item.isAsset()) {
                  AssetFetchTask assetTask = new AssetFetchTask(listener);
                  this.trackInfoTask = assetTask;
                  try {
                     String url = item.uri;
                     // A list still loading after a rotation gives no folder, so the assets root is used.
                     String folder = (this.playlist != null) ? this.playlist.folder : null;
                     if(folder != null && !"".equals(folder)) {
                        url = folder + "/" + url;
                     }
                     AssetFileDescriptor afd = getAssets().openFd(url);
                     assetTask.execute(new AssetFileDescriptor[] { afd });
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingItem = null;

                     if(handler != null) {
                        handler.post(new Audio486636_ShowBasicTrackInfo(this, item));
                     }
                  }
               } else {
                  // Other items are fetched by URI through MetadataFetchTask.
                  MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                  this.trackInfoTask = metadataTask;
                  metadataTask.execute(new String[] { item.uri });
               }

            }
         } else {
            // close the progress dialog
            if(handler != null) {
               // With no item to look up, a posted runnable reports that no info is available, so
               // the progress dialog is not left open.
               handler.post(new Audio486636_ReportNoTrackInfo(this));
            }
         }
      }
   }

   ///////////////////////////////////////////////////////////////////////

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Stores the dialog, fetch, refresh and title state; the description scroll offset is read
      // live from the view only while the info dialog is showing.
      super.onSaveInstanceState(outState);

      if (this.pendingItem != null) {
         outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, this.pendingItem);
      }
      outState.putString(BUNDLE_LAST_BAD7_HTML, this.lastBadHtml);
      outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, this.showingTrackInfo);

      if (this.showingTrackInfo && this.trackInfoView != null) {
         View sv = this.trackInfoView.findViewById(R.id.scrollview);
         if (sv != null) {
            this.trackInfoScrollY = sv.getScrollY();
            outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
         }
      }
      outState.putString(BUNDLE_TRACK_INFO_TITLE, this.trackInfoTitle);
      outState.putString(BUNDLE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
      outState.putString(BUNDLE_TRACK_INFO_ARTIST, this.trackInfoArtist);
      outState.putString(BUNDLE_TRACK_INFO_YEAR, this.trackInfoYear);
      outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
      outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
      outState.putBoolean(BUNDLE_REFRESH_PROGRESS, this.startProgressWhenReady);
      outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, this.needRefreshAction);
      outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
      outState.putString(BUNDLE_STATUS_TEXT, this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   ///////////////////////////////////////////////////////////////////////
   // receiver for the playlist manager broadcasts

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * Handles the manager's replies: a loaded or expanded list replaces the activity's list with
       * modes taken from getRepeatMode and getShuffleMode, NOT_LOADED starts an expand, and an
       * ERROR with ERROR_EXPANDING status stops the spinner.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.lannerel.trippiered.Audio486636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // track list was loaded by the playlist manager
            boolean isPlaylistPlaying = false;
            // Worked out before the list is replaced, against the old list; a service with no list
            // counts too. It can be true only when audioService is non-null.
            if (audioService != null) {
               isPlaylistPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
            }

            // The modes are read before the replacement, so the stored preferences or the old list
            // decide them, not the values in the loaded file.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist restoredPlaylist = Audio486636_PlaylistManager.getCurrentPlaylist();

            if(restoredPlaylist != null) {
               // use original repeat mode & shuffle mode
               Audio486636.this.playlist = restoredPlaylist;
               Audio486636.this.playlist.repeatMode = repeatMode;
               Audio486636.this.playlist.shuffleMode = shuffleMode;
               // Moves the service's current item and state onto the new list before the adapter
               // shows it.
               Audio486636.syncPlaylist(Audio486636.this, Audio486636.this.playlist);

               setupAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // save playlist to persistent storage
               savePlaylist();

               if(isPlaylistPlaying) {
                  audioService.setPlaylist(Audio486636.this.playlist);
                  audioService.errorCount = 0;
               }

               refreshPlaybackUi();
               if(audioService != null && isPlayingThisPlaylist()) {
                  if(audioService.getState() == AudioService.PlaybackState.Paused) {
                     if(progressBlinker != null) progressBlinker.start();
                  }
               }

            }

         } else if ("com.lannerel.trippiered.Audio486636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // track list was not loaded, so expand it
            expandPlaylist();

         } else if ("com.lannerel.trippiered.Audio486636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // track list was expanded by the playlist manager
            boolean isPlaylistPlaying = false;
            if (audioService != null) {
               isPlaylistPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Audio486636_PlaylistManager.getCurrentPlaylist();

            if(expandedPlaylist != null) {
               // use original repeat mode & shuffle mode
               Audio486636.this.playlist = expandedPlaylist;
               Audio486636.this.playlist.repeatMode = repeatMode;
               Audio486636.this.playlist.shuffleMode = shuffleMode;
               Audio486636.syncPlaylist(Audio486636.this, Audio486636.this.playlist);

               setupAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if(isPlaylistPlaying) {
                  audioService.setPlaylist(Audio486636.this.playlist);
                  audioService.errorCount = 0;
               }
            }

            // The spinner stops even when the slot held no list.
            stopRefreshAnimation();

         } else if ("com.lannerel.trippiered.Audio486636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // track list was saved

         } else if ("com.lannerel.trippiered.Audio486636.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
            // otherwise; only ERROR_EXPANDING leads to action.
            String status = intent.getStringExtra("com.lannerel.trippiered.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch(playlistStatus) {
                  case ERROR_EXPANDING: {
                     stopRefreshAnimation();
                     break;
                  }
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Any broadcast matching the LOADED filter starts a fresh sync, replacing one that is
         // still running.
         startCacheSync();
      }
   }

   ///////////////////////////////////////////////////////////////////////
   // receiver for the AudioService broadcasts

   public class AudioServiceReceiver extends BroadcastReceiver {

      /**
       * Ignores every broadcast unless the service is playing this activity's list, so another
       * screen's playback never changes these controls.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!isPlayingThisPlaylist()) {
            return;
         }
         if ("com.lannerel.trippiered.broadcast.STATE_CHANGED".equals(action)) {
            // repopulate UI using the playback state (play/pause)
            String stateName = intent.getStringExtra("com.lannerel.trippiered.extra.STATE");
            intent.getIntExtra("com.lannerel.trippiered.extra.PLAYER_TYPE", 0);
            // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
               // Shows the pause button as soon as preparing starts, and resets the bar and time
               // to zero for the new track.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  resetTimeLabel();
                  if(seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;

               // The seek bar may have been cleared in onStop, so it is looked up again before
               // being reset.
               case Stopped:
                  if(seekBar == null) {
                     seekBar = findViewById(R.id.seekbar);
                  }
                  if(seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");

                  updatePlayPauseButtons(false);
                  resetTimeLabel();
                  // The title is blanked on stop, except when the placeholder is showing, which is
                  // left as it is.
                  if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing: {
                  // refreshPlaybackUi reloads duration and position and starts the once-a-second
                  // progress chain.
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  resetTimeLabel();
                  break;
               }
               case Paused:
                  updatePlayPauseButtons(false);
                  // A paused track makes the time label blink until resetTimeLabel stops it.
                  if(progressBlinker != null) progressBlinker.start();
                  break;

               default:
                  break;
            }

            // Rows are redrawn after every state change so their playing and paused marks follow
            // the service.
            final RecyclerView.Adapter adapter = Audio486636.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

         } else if ("com.lannerel.trippiered.broadcast.POSITION_CHANGED".equals(action)) {

            if(Audio486636.this.seekBar != null) {
               // The position extra defaults to 0 and is shown on the bar and, formatted, on the
               // label.
               int progress = intent.getIntExtra("com.lannerel.trippiered.extra.SEEK_POSITION", 0);
               Audio486636.this.seekBar.setProgress(progress);
               setCurrentTime(TimeFormat.format(progress));
            }

         } else if ("com.lannerel.trippiered.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.lannerel.trippiered.extra.NOW_PLAYING_TEXT");
            // An empty text shows the placeholder; while stopped, a real text is blanked unless
            // the placeholder is already showing.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            } else {
               if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     nowPlayingText = "";
                  }
               }
            }
            setTrackTitle(nowPlayingText);

         } else if ("com.lannerel.trippiered.broadcast.TRACK_CHANGED".equals(action)) {

         } else if ("com.lannerel.trippiered.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.lannerel.trippiered.extra.ERROR_MESSAGE");
            if (message != null) {
               // The error text becomes the title, and refreshPlaybackUi keeps it, since it only
               // replaces the placeholder or a missing title.
               setTrackTitle(message);
            }
         }
      }
   }

   ///////////////////////////////////////////////////////////////////////
   // receiver for the "set ringtone" broadcasts

   public class SetRingtoneReceiver extends BroadcastReceiver {
      /**
       * Receives the ringtone service's result and error broadcasts; neither branch changes any
       * state here.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.lannerel.trippiered.SetRingtoneService.RINGTONE_SET".equals(action)) {

         } else if ("com.lannerel.trippiered.SetRingtoneService.ERROR".equals(action)) {

         }
      }
   }

   ///////////////////////////////////////////////////////////////////////

   /**
    * Runs a CacheSyncTask for the current playlist and cache service, replacing one still
    * running. The task does nothing until both are present, so it is started whenever either
    * arrives.
    */
   private void startCacheSync() {
      if (this.cacheSyncTask != null) {
         // cancel(true) only marks the old task; it stops at its next isCancelled check, and its
         // onPostExecute is skipped.
         this.cacheSyncTask.cancel(true);
      }
      this.cacheSyncTask = new CacheSyncTask();
      this.cacheSyncTask.activity = this;
      this.cacheSyncTask.execute();
   }

   /**
    * Runs on a background thread and reads the activity's playlist and services directly,
    * returning a Boolean that says whether any cache entry changed so rows need redrawing.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio486636 activity;

      @Override
      protected Object doInBackground(Object[] objects) {
         boolean refresh = false;

         // Needs both a list and a cache service; otherwise it returns false and changes nothing.
         if (this.activity.playlist != null && this.activity.cacheService != null) {
            // With storage unavailable, fileExists stays false. Every pinned entry is then unpinned
            // and every DOWNLOADED entry is reset to NONE, whether or not its file is present.
            boolean mounted = CachePrefs.isStorageAvailable();
            boolean downloadEnabled = CachePrefs.isDownloadEnabled();

            if (this.activity.audioService != null) {
               // playback service is active
               boolean serviceIsCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

               // get the current playback item
               AudioItem audioItem = serviceIsCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

               int count = this.activity.playlist.size();
               for (int i = 0; i < count; i++) {
                  if (this.isCancelled()) {
                     break;
                  }

                  AudioItem item = this.activity.playlist.get(i);
                  if (item != null) {
                     String url = item.uri;
                     boolean isCurrent = item.matches(audioItem);

                     if (this.activity.cacheService.hasCacheEntry(url)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);

                        // The downloaded flag and the DOWNLOADED state are kept in line with the
                        // disk: a flagged entry whose file is gone is unflagged, and a DOWNLOADED
                        // entry without the flag is flagged if its file exists or reset to NONE if
                        // not.
                        if (cacheItem.downloaded) {
                           boolean fileExists = false;
                           if (mounted &&
                                 this.activity.cacheService != null &&
                                 cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              File cached = new File(this.activity.cacheService.getCachePath(cacheItem.fileName));
                              fileExists = cached.exists();
                           }
                           if (!fileExists) {
                              // unpin the entry when its file is gone
                              this.activity.cacheService.setItemFlag(url, false);
                              refresh = true;
                           }

                        } else {
                           if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                              boolean fileExists = false;
                              if (mounted &&
                                    this.activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                 File cached = new File(this.activity.cacheService.getCachePath(cacheItem.fileName));
                                 fileExists = cached.exists();
                              }
                              if (fileExists) {
                                 // keep the downloaded file
                                 this.activity.cacheService.setItemFlag(url, true);

                              } else {
                                 // the downloaded file is gone
                                 this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                              }
                              refresh = true;
                           }
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries are handed to the downloader only while downloads are
                        // enabled, and only for downloadable items that are not live streams.
                        if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                           // if downloads are enabled then start the download for queued items
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              this.activity.cacheService.requestDownload(item.uri);
                           }

                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                           // this item is marked as playing but isn't the current track

                           if (!serviceIsCurrent || !isCurrent) {
                              this.activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                              refresh = true;
                           }
                        }
                     }

                     // The current track's entry is set to STREAMING, PLAYING or PAUSED from the
                     // service; any other service state leaves the entry as it is.
                     if (serviceIsCurrent && isCurrent) {
                        CacheItem.CacheState state = CacheItem.CacheState.NONE;
                        if (this.activity.audioService.isPlaying()) {
                           state = (this.activity.audioService.isStreaming()) ?
                                 CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                        } else if (this.activity.audioService.isPaused()) {
                           state = CacheItem.CacheState.PAUSED;

                        }
                        if (state != CacheItem.CacheState.NONE) {
                           this.activity.cacheService.setItemState(url, state);
                           refresh = true;
                        }
                     }
                  }
               }

            } else {
               // Without the playback service only the file checks run; queued and playing marks
               // are left untouched.
               int count = this.activity.playlist.size();
               for (int i = 0; i < count; i++) {
                  if (this.isCancelled()) {
                     break;
                  }

                  AudioItem item = this.activity.playlist.get(i);
                  if (item != null) {
                     String url = item.uri;

                     if (this.activity.cacheService.hasCacheEntry(url)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);

                        if (cacheItem.downloaded) {
                           boolean fileExists = false;
                           if (mounted &&
                                 this.activity.cacheService != null &&
                                 cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              File cached = new File(this.activity.cacheService.getCachePath(cacheItem.fileName));
                              fileExists = cached.exists();
                           }
                           if (!fileExists) {
                              // unpin the entry when its file is gone
                              this.activity.cacheService.setItemFlag(url, false);
                              refresh = true;
                           }

                        } else {
                           if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                              boolean fileExists = false;
                              if (mounted &&
                                    this.activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                 File cached = new File(this.activity.cacheService.getCachePath(cacheItem.fileName));
                                 fileExists = cached.exists();
                              }
                              if (fileExists) {
                                 this.activity.cacheService.setItemFlag(url, true);

                              } else {
                                 // the downloaded file is gone
                                 this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                              }
                              refresh = true;
                           }
                        }
                     }
                  }
               }

            }

         }

         // Autoboxed to a Boolean, which onPostExecute unboxes.
         return refresh;
      }

      @Override
      protected void onCancelled() {
      }

      @Override
      protected void onPostExecute(Object o) {
         // Runs on the UI thread; redraws the rows only if this task was not cancelled and some
         // entry changed.
         boolean refresh = (Boolean) o;
         if (!this.isCancelled() && refresh) {
            if (this.activity.recyclerView != null) {
               RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   ///////////////////////////////////////////////////////////////////////

   private void showToast(String message)
   {
      if(message != null && message.length() > 0)
      {
         if(this.toast == null)
         {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if(this.toast != null)
         {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * One listener serves both buttons, and callers tell YES from NO by the which argument.
    */
   private void showAlertDialog(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(messageText)
            .setPositiveButton(android.R.string.yes, onClickListener) // handles YES button
            .setNegativeButton(android.R.string.no, onClickListener) // handles NO button
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
   }

   /**
    * False when either the service or the list is missing; otherwise isSamePlaylist decides.
    */
   private boolean isPlayingThisPlaylist() {
      boolean playingThis = false;
      if(this.audioService != null && this.playlist != null) {
         playingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
      }
      return playingThis;
   }

   /**
    * True for a non-null URL that differs from lastBadHtml; for example a null URL, or one equal
    * to lastBadHtml, gives false.
    */
   private boolean hasNewHtml(String url) {
      boolean has = false;
      if(url != null && !url.equals(this.lastBadHtml)) {
         has = true;
      }
      return has;
   }

   /**
    * Clears the fetch state at once and then, on the UI thread, closes the progress dialog, fills
    * the trackInfo fields and opens the info dialog.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo info) {
      this.trackInfoTask = null;
      this.pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {

            @Override
            public void run() {

               // close the progress dialog
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               // StreamInfo.none() is checked by identity, so only real stream details fill the
               // title suffix and the status lines.
               if (info != null && info != StreamInfo.none()) {
                  String lineSep = System.getProperty("line.separator");
                  String streamTitle = info.getTitle();
                  // A non-empty stream title is put below the item title with a blank line between
                  // them, for example "Item", an empty line, then "Now on air".
                  if(streamTitle.length() > 0) {
                     Audio486636.this.trackInfoTitle = item.title + lineSep +
                           lineSep + streamTitle;
                  } else {
                     Audio486636.this.trackInfoTitle = item.title;
                  }
                  // The status line reads online for any non-zero status, then the listener
                  // counts, peak, maximum and bitrate follow, one per line.
                  Audio486636.this.trackInfoShoutcast = ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                        lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                        lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                        lineSep + getString(R.string.metadata_max_listeners, info.maxListeners) +
                        lineSep + getString(R.string.metadata_bitrate, info.bitrate);

               } else {
                  Audio486636.this.trackInfoTitle = item.title;
                  Audio486636.this.trackInfoShoutcast = "";
               }
               // Artist, album and year are cleared so no earlier track's values appear in the
               // dialog.
               Audio486636.this.trackInfoArtist = "";
               Audio486636.this.trackInfoAlbum = "";
               Audio486636.this.trackInfoYear = "";
               Audio486636.this.trackInfoDescription = item.description;

               Audio486636.this.trackInfoScrollY = 0;
               Audio486636.this.showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               hasNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Each entry's item id is the list position and its group is the action: 6 info, 1 ringtone, 2
    * notification, 3 alarm and 4 share, and the adapter adds cache entries for the groups handled
    * from 11 to 19.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem currentItem = this.playlist.get(position);
         if (currentItem != null) {
            contextMenu.setHeaderTitle(currentItem.title);

            // The info entry is added only when the row has an item to describe.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry appears only on devices hasPhoneService reports as having phone
         // service.
         if (this.ringtoneMenuEnabled && hasPhoneService()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
         }
         if (currentItem != null) {
            AudioListAdapter.addCacheMenuItems(contextMenu, position, currentItem, this.playlist,
                  this.audioService, this.cacheService);
         }
      }
   }

   /**
    * pendingSoundType holds the menu group (1 ringtone, 2 notification, 3 alarm) and
    * pendingItemIndex holds the track position. -1 in both means nothing is pending.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int trackPos) {
      this.pendingSoundType = requestCode;
      this.pendingItemIndex = trackPos;
      // YES opens the system write-settings screen for this package with request code 50; NO falls
      // through to the default case, which like cancel clears the pending request.
      showAlertDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int  which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.lannerel.trippiered"));
                     startActivityForResult(intent, 50);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE: {
                  }
                  default: {
                     Audio486636.this.pendingSoundType = -1;
                     Audio486636.this.pendingItemIndex = -1;
                     break;
                  }
               }
            }
         }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               Audio486636.this.pendingSoundType = -1;
               Audio486636.this.pendingItemIndex = -1;
            }
         }
      );
   }

   /**
    * After write-settings access, the storage permission is checked: if granted the sound is set
    * at once, otherwise a rationale dialog or a direct request is shown. The request code is the
    * sound type, so onRequestPermissionsResult can tell the three apart.
    */
   private void requestRingtonePermission(final int requestCode, final int trackPos) {
      this.pendingSoundType = requestCode;
      this.pendingItemIndex = trackPos;

      // The pending fields are set first, because the permission result arrives later and takes
      // the track from pendingItemIndex.
      int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if(permission != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Permission has already been denied once. This is an opportunity
            // to show some information about why the permission is needed.
            showAlertDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int  which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                           ActivityCompat.requestPermissions(Audio486636.this,
                                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                 pendingSoundType);
                           break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                        }
                        default: {
                           Audio486636.this.pendingSoundType = -1;
                           Audio486636.this.pendingItemIndex = -1;
                           break;
                        }
                     }
                  }
               }, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     Audio486636.this.pendingSoundType = -1;
                     Audio486636.this.pendingItemIndex = -1;
                  }
               }
            );
            return;
         }
         // Permission has not been granted yet. Request it directly.
         ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);
         return;
      }

      // The codes match the context-menu groups: 1 ringtone, 2 notification, 3 alarm.
      switch(requestCode) {
         case 1:
            setAsRingtone(trackPos, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setAsRingtone(trackPos, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setAsRingtone(trackPos, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      this.pendingSoundType = -1;
      this.pendingItemIndex = -1;
   }

   /**
    * Codes 1 to 3 set the pending track as the matching sound only if the first result is granted;
    * the pending fields are cleared for every code, including codes passed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      this.pendingSoundType = -1;
      this.pendingItemIndex = -1;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 50 is the write-settings screen; if access is now granted, the request continues with
      // the storage permission step, otherwise it is dropped.
      if (requestCode == 50) {
         boolean hasPermission = canWriteSettings();
         if (hasPermission) {
            if (this.pendingSoundType != -1 && this.pendingItemIndex != -1) {
               requestRingtonePermission(this.pendingSoundType, this.pendingItemIndex);
            }
         } else {
            this.pendingSoundType = -1;
            this.pendingItemIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public final void onAudioItemClick(int trackNdx) {
      // Negative indexes are ignored; any other index is played through playTrack.
      if(trackNdx < 0) return;

      // play the selected track
      playTrack(trackNdx);
      getAnalyticsEvent();
      getString(R.string.Audio486636_activity_title);
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // Context items carry the track position as their item id and the action as their group id.
      // These are the groups added in onCreateItemContextMenu and handled here.
      int trackPos = item.getItemId();
      // An id of -1 carries no track position, so the base class handles the item.
      if (trackPos == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      switch (groupId) {
         case 1:
            // set as ringtone
            if (ringtoneMenuEnabled) {
               // Sounds need write-settings access first, then storage permission; each step
               // records the type and position so it can resume after a dialog or screen.
               boolean hasPermission = canWriteSettings();
               if (hasPermission) {
                  requestRingtonePermission(1, trackPos);
               } else {
                  requestWriteSettingsPermission(1, trackPos);
               }
            }
            break;

         case 2:
            // set as notification sound
            if (notificationMenuEnabled) {
               boolean hasPermission = canWriteSettings();
               if (hasPermission) {
                  requestRingtonePermission(2, trackPos);
               } else {
                  requestWriteSettingsPermission(2, trackPos);
               }
            }
            break;

         case 3:
            // set as alarm sound
            if (alarmMenuEnabled) {
               boolean hasPermission = canWriteSettings();
               if (hasPermission) {
                  requestRingtonePermission(3, trackPos);
               } else {
                  requestWriteSettingsPermission(3, trackPos);
               }
            }
            break;

         case 4:
            // share
            if(shareMenuEnabled) {
               Intent intent = null;
               if (this.playlist != null) {
                  // A share needs an item at trackPos; otherwise a toast says why nothing was
                  // sent.
                  AudioItem audioItem = this.playlist.get(trackPos);
                  if (audioItem != null) {
                     String nowPlaying = buildNowPlayingText(audioItem);
                     if(nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, this.appNameId));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                  } else {
                     Toast.makeText(Audio486636.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(Audio486636.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if(intent != null) {
                  startActivity(intent);
               }
            }
            break;

         case 6:
            // track info
            if (this.playlist != null) {
               AudioItem audioItem = this.playlist.get(trackPos);
               if (audioItem != null) {
                  // Setting pendingItem before showDialog matters, since onPrepareDialog starts
                  // the fetch for whatever pendingItem holds.
                  this.pendingItem = audioItem;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;

         case 11:
            // download the track and play it once it's available
            if (this.playlist != null) {
               AudioItem audioItem = this.playlist.get(trackPos);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Fresh ids from IdGenerator keep each PendingIntent's request code distinct, so
                  // one download's play intent does not replace another's.
                  int requestCode = IdGenerator.nextId();

                  Playlist selectedPlaylist = this.playlist;
                  String title = audioItem.title;

                  // Built to play this track once the download finishes, carrying the playlist id,
                  // the manager prefix and a load intent so the service can reload the list from
                  // the file.
                  Intent playCacheIntent = new Intent("com.lannerel.trippiered.audio.action.PLAY", null, this, AudioService.class);
                  playCacheIntent.putExtra("com.lannerel.trippiered.extra.TRACK_INDEX", trackPos);
                  playCacheIntent.putExtra("com.lannerel.trippiered.extra.PLAYER_TYPE", 0);
                  if(selectedPlaylist != null) {
                     playCacheIntent.putExtra("com.lannerel.trippiered.extra.PLAYLIST_ID", selectedPlaylist.id);
                  }
                  playCacheIntent.putExtra("com.lannerel.trippiered.extra.PLAYLIST_MANAGER_PREFIX", Audio486636_PlaylistManager.getPrefix());
                  if(title != null && !title.isEmpty()) {
                     playCacheIntent.putExtra("com.lannerel.trippiered.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio486636_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                  playCacheIntent.putExtra("com.lannerel.trippiered.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                  PendingIntent onCompleteIntent = PendingIntent.getService(this,
                        requestCode,
                        playCacheIntent,
                        0);

                  if(onCompleteIntent != null) {
                     // A bound cache service is called directly; otherwise the same request is
                     // sent as a DOWNLOAD intent with auto-play set.
                     if (this.cacheService != null) {
                        this.cacheService.downloadFile(audioItem.uri, false, true, onCompleteIntent);
                     } else {
                        Intent cacheIntent = new Intent("com.lannerel.trippiered.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.lannerel.trippiered.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.lannerel.trippiered.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.lannerel.trippiered.extra.AUTOPLAY_INTENT", onCompleteIntent);
                        startService(cacheIntent);
                     }
                     getAnalyticsEvent();
                     getString(R.string.Audio486636_activity_title);
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case 12:
            // download the track
            if (this.playlist != null) {
               AudioItem audioItem = this.playlist.get(trackPos);
               // Only downloadable items that are not live streams are queued; others are ignored
               // without a message.
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  if (this.cacheService == null) {
                     Intent cacheIntent = new Intent("com.lannerel.trippiered.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.lannerel.trippiered.extra.FROM_URI", audioItem.uri);
                     cacheIntent.putExtra("com.lannerel.trippiered.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  } else {
                     this.cacheService.requestDownload(audioItem.uri);
                  }
               }
            }
            break;
         case 13:
            // stop caching the track
            if (this.playlist != null && this.cacheService != null) {
               AudioItem audioItem = this.playlist.get(trackPos);
               if (audioItem != null) {
                  String url = audioItem.uri;
                  // Needs the bound cache service; without it the cancel is not sent.
                  this.cacheService.cancelDownload(url);
               }
            }
            break;
         case 14:
         case 15:
            // play the selected track
            playTrack(trackPos);
            getAnalyticsEvent();
            getString(R.string.Audio486636_activity_title);
            break;
         case 16:
            // pause
            if(this.audioService != null && this.playlist != null) {
               // Pause and stop act only when the service plays this list and trackPos is its
               // current track, so a context menu on another row does nothing.
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackPos)) {
                  this.audioService.errorCount = 0;
                  this.audioService.setRestoring(false);
                  Intent playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  startService(playIntent);
               }
            }
            break;
         case 17:
            // stop
            if(this.audioService != null && this.playlist != null) {
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackPos)) {
                  this.audioService.errorCount = 0;
                  this.audioService.setRestoring(false);
                  Intent playIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  startService(playIntent);
               }
            }
            break;
         case 18:
            // rewind
            if(this.audioService != null && this.playlist != null) {
               boolean changed = false;
               // Rewinding the current track seeks the service to 0 and clears stored progress;
               // any other row only has its stored progress cleared, which needs the cache
               // service.
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackPos)) {
                  this.audioService.errorCount = 0;
                  this.audioService.setRestoring(false);
                  this.audioService.seekTo(0);
                  if(this.cacheService != null) {
                     this.cacheService.setItemProgress(this.playlist.getUri(trackPos), 0);
                  }
                  changed = true;
               } else if(this.cacheService != null) {
                  this.cacheService.setItemProgress(this.playlist.getUri(trackPos), 0);
                  changed = true;
               }

               if(changed) {
                  final RecyclerView.Adapter adapter = Audio486636.this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            // delete the cached track
            if (this.playlist != null) {
               AudioItem audioItem = this.playlist.get(trackPos);
               if (audioItem != null) {
                  // Without a bound cache service, the delete is sent as a DELETE intent instead.
                  if (this.cacheService == null) {
                     Intent cacheIntent = new Intent("com.lannerel.trippiered.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.lannerel.trippiered.extra.FROM_URI", audioItem.uri);
                     startService(cacheIntent);
                  } else {
                     this.cacheService.deleteCache(audioItem.uri);
                  }
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }
      // Every handled group reaches this line and returns true, so the base class does not process
      // the item again.
      return true;
   }

   @Override
   public void onDestroy() {

      // Cancels any fetch still running so its result does not try to open dialogs on a destroyed
      // activity.
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingItem = null;

      this.audioService = null;

      super.onDestroy();
   }

   /**
    * Builds "title (album, artist, year)" using only the parts that are present, adds the URI for
    * remote items, and falls back to the URI when there is no title. For example title "T", album
    * "A" and year "Y" give "T (A, Y)", and the result is always passed through the listening_to
    * string.
    */
   private String buildNowPlayingText(AudioItem trackItem) {
      String nowPlaying = "";
      if (trackItem != null && trackItem.title != null && trackItem.title.length() > 0) {
         nowPlaying = trackItem.title;
         String album = trackItem.album;
         String artist = trackItem.artist;
         String year = trackItem.year;
         boolean hasAlbum = (album != null && album.length() > 0);
         boolean hasArtist = (artist != null && artist.length() > 0);
         boolean hasYear = (year != null && year.length() > 0);

         if (hasAlbum || hasArtist || hasYear) {
            nowPlaying += " (";
            if (hasAlbum) {
               nowPlaying += album;
               if (hasArtist) {
                  nowPlaying += ", " + artist;
                  if (hasYear) {
                     nowPlaying += ", " + year;
                  }
               } else if (hasYear) {
                  nowPlaying += ", " + year;
               }
            } else if (hasArtist) {
               nowPlaying += artist;
               if (hasYear) {
                  nowPlaying += ", " + year;
               }
            } else if (hasYear) {
               nowPlaying += year;
            }
            nowPlaying += ")";
         }
         if (trackItem.isRemote()) {
            if (nowPlaying.length() > 0) {
               nowPlaying += " ";
            }
            nowPlaying += trackItem.uri;
         }
      } else if (trackItem != null && trackItem.uri != null && trackItem.uri.length() > 0) {
         nowPlaying = trackItem.uri;
      }

      nowPlaying = getString(R.string.listening_to, nowPlaying);
      return nowPlaying;
   }

   /**
    * Hands the service a new list while keeping its current track: if the service holds another
    * instance with the same contents, the current index is found in the new list by item or by
    * URI, and the service's state is copied over.
    */
   private static void syncPlaylist(Audio486636 activity, Playlist playlist) {
      AudioService playback = activity.audioService;
      if(playback == null || playlist == null) {
         return;
      }
      Playlist currentPlaylist = playback.getPlaylist();
      if (currentPlaylist != null) {
         // When the service holds this activity's own list instance, the index search is skipped
         // and only the state is copied.
         if (!currentPlaylist.isIdentical(activity.playlist)) {
            // the service holds another list; only follow it when it has the same contents
            if (!currentPlaylist.isSamePlaylist(playlist)) {
               // A service playing a different list keeps it; the method returns without handing
               // anything over.
               return;
            }

            int index = currentPlaylist.getCurrentIndex();
            // The service's own index is trusted only while it still points at the item the
            // service reports as current.
            if (index == -1 || !AudioItem.same(currentPlaylist.get(index), playback.getCurrentItem())) {

               // try to find the same item in the new list
               AudioItem currentItem = playback.getCurrentItem();
               if (currentItem != null) {
                  index = playlist.indexOf(currentItem);
                  if(index == -1) {
                     index = playlist.indexOfUri(currentItem.uri);
                  }
               } else {
                  // we can't find the current item
                  index = -1;
               }
            }

            // An index of -1, for example when the item is in neither list, leaves the new list's
            // current index as it is.
            if (playlist.isValidIndex(index)) {
               playlist.setCurrentIndex(index);
            }
         }

         playlist.state = playback.getState();
      }

      // A service with no list is given the new one as well.
      playback.setPlaylist(playlist);
      playback.errorCount = 0;
   }

   /**
    * Checks external storage, a valid index, that the item is not a live stream, and phone service
    * for the ringtone type, then sends the item, the playlist folder and the sound type to
    * SetRingtoneService.
    */
   private void setAsRingtone(int index, int ringtoneType) {
      // set the ringtone
      if(!isExternalStorageMounted()) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }
      if (this.playlist != null) {
         AudioItem item = null;
         if (this.playlist.isValidIndex(index)) {
            item = this.playlist.get(index);
         }
         if (item != null) {

            if (item.type.isLiveStream()) {
               Toast.makeText(Audio486636.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               return;
            }
            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(Audio486636.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;             // can't set as ringtone when there's no phone service
            }

            Intent setRingtoneIntent = new Intent(Audio486636.this, SetRingtoneService.class);
            // send the audio item and its folder to the service
            setRingtoneIntent.putExtra("com.lannerel.trippiered.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.lannerel.trippiered.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            setRingtoneIntent.putExtra("com.lannerel.trippiered.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneIntent);

         } else {
            Toast.makeText(Audio486636.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(Audio486636.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager types to their display names; any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int resourceId = (ringtoneType == RingtoneManager.TYPE_RINGTONE) ? R.string.ringtone :
            ((ringtoneType == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound :
                  ((ringtoneType == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound :
                        -1));
      if(resourceId == -1) {
         throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      }
      return getString(resourceId);
   }

   /**
    * Lower-cases "Audio" and adds a suffix, returning "audio_event".
    */
   private static String getAnalyticsEvent() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * primaryColor is the given color, or the toolbar theme's color when -1 is passed. A zero theme
    * attribute keeps the previous value. secondaryColor is the toolbar theme's color, falling back to
    * primaryColor.
    */
   private void applyThemeColor(int primaryColor) {
      if (primaryColor == -1) {
         int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            this.primaryColor = primaryColor;
         }
      } else {
         this.primaryColor = primaryColor;
      }
      // secondaryColor starts equal to primaryColor, and the theme's secondary color replaces it
      // only when a toolbar theme is set.
      this.secondaryColor = this.primaryColor;
      int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, toolbarTheme), this.primaryColor);
      }

      // The transport buttons, the title and both time labels take primaryColor, while the shuffle
      // and repeat indicators take secondaryColor until updateShuffleIcon and updateRepeatIcon
      // tint them by mode.
      ImageView tintImage = findViewById(R.id.play);
      if(tintImage != null) {
         tintImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      tintImage = findViewById(R.id.pause);
      if(tintImage != null) {
         tintImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(this.primaryColor);
      }
      TextView currentTime = findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(this.primaryColor);
      }
      tintImage = findViewById(R.id.prev);
      if(tintImage != null) {
         tintImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      tintImage = findViewById(R.id.next);
      if(tintImage != null) {
         tintImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      tintImage = findViewById(R.id.indicator_shuffle);
      if(tintImage != null) {
         tintImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      tintImage = findViewById(R.id.indicator_repeat);
      if(tintImage != null) {
         tintImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView currentTotal = findViewById(R.id.time_total);
      if (currentTotal != null) {
         currentTotal.setTextColor(this.primaryColor);
      }
   }
}
