/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier in onStartCommand on the main thread and only set flags
 * that the worker checks between steps. Each step records its outcome through setStatus, which
 * updates the status field and the SharedPreferences copy that the static getStatus and is-checks
 * read. The static currentPlaylist is shared state: load and expand replace it just before
 * broadcasting, and expand and save read it as their input. Results go to local receivers as
 * broadcasts tagged with the default category and carrying status, file name or playlist id
 * extras.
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

/**
 * Loads, expands and saves playlists in the background. The status is kept
 * in SharedPreferences, so it can be checked independently.
 */
public class Audio486603_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives the service instance; broadcastPlaylistLoaded,
   * broadcastPlaylistExpanded and setCurrentPlaylist replace it, and ACTION_EXPAND and ACTION_SAVE
   * take it as their input.
   */
  private static Playlist currentPlaylist = null;
  /**
   * In-memory copy of the last value passed to setStatus; broadcastError and onDestroy read it, so
   * it must be set before either relies on it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a cancel request and not reset within this instance, so a load or expand handled later
   * by the same instance also reports a cancelled outcome.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread to cancel a running expansion.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Replaced by each load and save; the main thread flips its state to CANCELLED to stop a running
   * read or write.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Created in onCreate, which runs before any intent is handled, so every broadcast helper can
   * use it.
   */
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Action names dispatched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
   * instead.
   */
  static final String ACTION_LOAD =
      "com.lannerel.trippiered.Audio486603.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND =
      "com.lannerel.trippiered.Audio486603.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE =
      "com.lannerel.trippiered.Audio486603.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL =
      "com.lannerel.trippiered.Audio486603.PlaylistManager.action.CANCEL";

  /**
   * Extra keys shared by request intents and the result broadcasts.
   */
  static final String EXTRA_FILENAME =
      "com.lannerel.trippiered.PlaylistManager.extra.FILENAME";
  static final String EXTRA_FILES_RES_ID =
      "com.lannerel.trippiered.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =
      "com.lannerel.trippiered.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.lannerel.trippiered.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.lannerel.trippiered.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.lannerel.trippiered.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_MAX_AGE_MILLISECS =
      "com.lannerel.trippiered.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS =
      "com.lannerel.trippiered.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID =
      "com.lannerel.trippiered.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Broadcast actions sent only through the local broadcast manager.
   */
  static final String BROADCAST_ERROR =
      "com.lannerel.trippiered.Audio486603.PlaylistManager.broadcast.ERROR";
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.lannerel.trippiered.Audio486603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_LOADED =
      "com.lannerel.trippiered.Audio486603.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.lannerel.trippiered.Audio486603.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED =
      "com.lannerel.trippiered.Audio486603.PlaylistManager.broadcast.PLAYLIST_SAVED";
  
  /**
   * Key of the single preference holding the status enum name.
   */
  private static final String STATUS_KEY = "STATUS";
	
  /**
   * Optional helper for creating intents to reload a playlist w/o having
   * details about the argument layout.
   * 
   * @param context
   * @param fileName Name of file to reload the playlist from.
   */
  static Intent createLoadIntent(Context context, String fileName) {
	  // Explicit intent aimed at this service, so no intent filter is needed to deliver it.
	  Intent intent = new Intent(ACTION_LOAD, null, context,
	                             Audio486603_PlaylistManager.class);
	  intent.putExtra(EXTRA_FILENAME, fileName);
	  /*
	   * Specify 0 as the maximum time difference between now and the
	   * 'modified' date of the file to load the playlist from, so the
	   * file is loaded regardless of its age.
	   */
	  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	  return intent;
	}

  /**
   * {@inheritDoc}
   */
  public Audio486603_PlaylistManager() {
    // Names the worker thread on which onHandleIntent runs.
    super("Audio486603_PlaylistManager");
	}

  /**
   * Loads a playlist. The outcome is kept in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMs) {
	    
	  /*
	   * Create playlist loader for the given file.
	   */
    playlistLoader = new Playlist.PlaylistLoader();
	  if (playlistLoader == null) {
	    return null;
	  }
	  
	  Playlist result = null;
	  try {
      // The time is taken before opening the file, so the age is measured from the moment the
      // request started.
      long now = System.currentTimeMillis();
      playlistLoader.open(this, filename);
      if (!playlistLoader.isCancelled()
          && !playlistLoader.hasError()) {
          long intervalFromLastUpdate = (now - playlistLoader.lastModified);
          // A maximum age of 0 or less skips the age check; with the 86,400,000 ms default, a file
          // changed 2 hours earlier gives 7,200,000, which is within range and loads, while a
          // negative interval, from a modification time later than now, counts as STALE.
          if (maxAgeMs <= 0L
              || (intervalFromLastUpdate >= 0L &&
                  intervalFromLastUpdate <= maxAgeMs)) {
            result = playlistLoader.readPlaylist(this);
            // FRESH is stored before AudioService is told of the new playlist.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          } else {
            // Leaves result null, so onHandleIntent sends a not-loaded broadcast carrying STALE.
            setStatus(PlaylistStatus.STALE);
          }
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return result;
	}

  static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

  /**
   * Reads the stored copy rather than the field, so it works from any context even when no service
   * instance exists; it returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    
    /*
     * Loads the status from SharedPreferences.
     */
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // This file name must match the one putStatus writes to.
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lannerel.trippiered.Audio486603.PlaylistManager",
                                                                  Context.MODE_PRIVATE);
    if (prefs != null
        && prefs.contains(STATUS_KEY)) {
      result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  /**
   * @return Whether the current playlist is being expanded, so other
   * operations should be blocked or cancelled.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
	  
    /*
     * Read status.
     */
	  PlaylistStatus status = getStatus(contextWrapper);
	  
	  /*
	   * Return depending on the last status loaded.
	   */
	  return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * True while a load or expansion is running, based on the last stored status.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		/*
		 * Read status.
		 */
		PlaylistStatus status = getStatus(contextWrapper);
		
		/*
		 * Return depending on the last status loaded.
		 */
		return (status == PlaylistStatus.LOADING 
				  || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * True while a save or expansion is running, based on the last stored status.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	  
    /*
     * Read status.
     */
    PlaylistStatus status = getStatus(contextWrapper);
	  
	  
	/*
	 * Return depending on the last status loaded.
	 */
	return (status == PlaylistStatus.SAVING 
            || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Saves the given playlist to the given file. The outcome is kept in the status.
   */
  private void savePlaylist(Playlist playlist, String filename) {
	  
  /*
   * If there's a valid file name and also a playlist, try to save the
   * playlist to disk.
   */
    if (playlist != null && filename != null && !"".equals(filename)) {
      // Recorded before the loader is built, so onDestroy sees SAVING and leaves the write
      // running.
      setStatus(PlaylistStatus.SAVING);
      
      /*
       * Create playlist loader for the given playlist.
       */
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }

      /*
       * Save the internal playlist entries to disk, reporting any error, if any.
       */
      try {
        playlistLoader.save(this, filename);
        // On success the early return skips the error report below.
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        // The exception falls through to the error report, as do a null playlist and a null or
        // empty file name.
        e.printStackTrace();
      }
    }
    
    /*
     * Report file access error as regards saving.
     */
    setStatus(PlaylistStatus.ERROR_SAVING);
    // A null file name is left out of the error broadcast.
    broadcastError(filename, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void onDestroy() {
    // A write while the status is SAVING is left to finish; any other active read or write is
    // marked cancelled, as is a running or waiting expansion below.
    if (status != PlaylistStatus.SAVING
        && playlistLoader != null
        && (playlistLoader.isReading() || playlistLoader.isWriting())) {
      playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    
    if (playlistExpander != null
        && (playlistExpander.isExpanding()
            || playlistExpander.isWaiting())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    /*
     * Dispatch depending on the action.
     */
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored first so status checks made during the load see it, even if validation
        // then fails.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, files older than 24 hours (86,400,000 ms) count as stale;
        // createLoadIntent passes 0 to disable the age check.
        final long max_age_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    24L * 60L * 60L * 1000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, max_age_ms);
        // Any cancel signal takes precedence over a playlist that was already read, so that
        // playlist is discarded; an expander left from an earlier request in this instance is
        // checked too.
        if (cancelled
            || playlistLoader != null && playlistLoader.isCancelled()
            || playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null) {
            // Also makes the playlist current before the broadcast goes out.
            broadcastPlaylistLoaded(playlist, filename);
          }
        } else {
          // Sends whichever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
          // when the loader was cancelled or reported an error.
          broadcastPlaylistNotLoaded(status, filename);
        }
        return;
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist originalPlaylist = currentPlaylist;
        // Expansion needs a current playlist set by an earlier load or by setCurrentPlaylist.
        if (originalPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        Playlist expandedPlaylist = null;
        boolean saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        // All four ids must name string-array resources; getStringArray throws
        // Resources.NotFoundException for an id with no such resource, which includes the default
        // 0.
        int filesRessourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesRessourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsRessourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesRessourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
        // Only an empty file name turns saving off; a null name with saving requested reaches
        // savePlaylist, which then reports ERROR_SAVING.
        saveAfterExpansion = "".equals(saveFileName) ? false : saveAfterExpansion;
        // A cancel received before expansion starts skips the expansion entirely.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
        } else if (originalPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // Stored in the field before expanding, so a cancel arriving during the expansion can
            // reach it.
            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
            if (playlistExpander != null) {
              final String[] files = resources.getStringArray(filesRessourceId);
              final String[] titles = resources.getStringArray(titlesRessourceId);
              final String[] descriptions = resources.getStringArray(descriptionsRessourceId);
              final String[] track_types = resources.getStringArray(trackTypesRessourceId);
              Playlist.PlaylistExpander expander = playlistExpander;
              // The expanded playlist inherits the source's connection settings and codec flag.
              expander.url = originalPlaylist.url;
              expander.username = originalPlaylist.username;
              expander.password = originalPlaylist.password;
              expander.videoCodecAcc = originalPlaylist.videoCodecAcc;
            
              /*
               * This is the actual call for expansion.
               */
              expandedPlaylist = expander.expand(files, titles, descriptions, track_types).getResult();
            }
          }
        }

        /*
         * Deal with receiving a cancel during expansion
         */
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          // A cancel during expansion takes precedence over any result, which is then dropped.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
          return;
          
        /*
         * Expansion succeeded: report it and save the expanded playlist if requested.
         */
        } else if (expandedPlaylist != null) {
          // EXPANDED is stored first; with saving requested it is replaced by SAVING and then by
          // SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, which the broadcast below makes current.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            broadcastPlaylistExpanded(expandedPlaylist);
          }
          if (saveAfterExpansion) {
            savePlaylist(expandedPlaylist, saveFileName);
            return;
          }
        } else {
          // Reached when expand returned null or no Resources object was available.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, originalPlaylist.id);
        }
        return;
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is current at the time this request is handled.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
        return;
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel acts at once while the
		// worker may be busy; every intent, cancel included, is still passed on and queued by the
		// superclass.
		if (intent == null 
				|| ! ACTION_CANCEL.equals(intent.getAction())) {
		} else {
	    // The flag is set before the loader and expander are stopped so that the worker's later
	    // checks see it.
	    cancelled = true;
	    if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    }
	    if (playlistExpander != null) {
        playlistExpander.cancel();
	    }
			// Requests the service to stop, which leads to onDestroy repeating the cancellation
			// checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

  static void setCurrentPlaylist(Playlist playlist) {
	  currentPlaylist = playlist;
  }

  /**
   * Receivers learn the reason from the status name extra.
   */
  private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    broadcast.putExtra(EXTRA_FILENAME, filename);  
    broadcastManager.sendBroadcast(broadcast);
  }
  
  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The playlist becomes current before the broadcast is sent, so receivers calling
    // getCurrentPlaylist see it.
    setCurrentPlaylist(playlist);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(broadcast);
  }
  
  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Same ordering as for loading: the expanded playlist becomes current before the broadcast is
    // sent.
    setCurrentPlaylist(playlist);
    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(broadcast);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * The status extra comes from the field, so every caller stores the matching status just before
   * calling this.
   */
  private void broadcastError(String filename, String playlistid) {
	  Intent broadcast = new Intent();
	  broadcast.setAction(BROADCAST_ERROR);
	  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	  broadcast.putExtra(EXTRA_STATUS, status.name());
	  if (filename != null) {
	    broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistid != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistid);
    }
	  broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * Method for storing state into SharedPreferences.
   * 
   * @param key preference key to be stored.
   * @param status status to be stored under that key.
   */
  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.lannerel.trippiered.Audio486603.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(key, status.name());
        // commit writes synchronously, so the stored status is current before the worker's next
        // step.
        ed.commit();
      }
    }
  }

  /**
   * Equals the preference file name used by putStatus and getStatus, followed by a dot.
   */
  public static String getPreferenceKeyPrefix() {
    return "com.lannerel.trippiered.Audio486603.PlaylistManager.";
  }
  
  /**
   * The field is updated before the stored copy, so broadcasts sent afterwards carry the same
   * value that getStatus returns.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;
    putStatus(STATUS_KEY, value);
  }
}
