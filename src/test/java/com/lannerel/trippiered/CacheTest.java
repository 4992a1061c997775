package com.lannerel.trippiered;

import static com.lannerel.trippiered.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lannerel.trippiered.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Issue 9, the download cache, driven from Audio486603's row menu (groups 11..19). */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * Row 1 of the list, a file the server serves for download.
     */
    private static final String REMOTE = "http://localhost:8765/audio/sample.wav";
    /**
     * Row 2 of the list, a live stream for which the screen offers no download entries.
     */
    private static final String LIVE = "http://localhost:8765/live";
    /**
     * The cache file the screen uses. OLD_FILE is the shared file that is merged into it and then
     * deleted.
     */
    private static final String CACHE_FILE = "Audio486603_cache.dat";
    private static final String OLD_FILE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received since the last start(); waitFor conditions and assertions count
     * over this list.
     */
    private final List<Intent> seen = new ArrayList<>();
    /**
     * The download notification as it stood at the latest progress broadcast, or null before any.
     */
    private Notification progress;
    private StandInServer server;
    private AndroidHost host;
    private ActivityController<Audio486603> controller;
    private Audio486603 screen;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            seen.add(intent);
            if (FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction())) {
                // Registered after the cache service's receiver: sees what that one posted.
                progress = shadowOf((NotificationManager) app.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws Exception
    {
        // Downloads need mounted external storage; one test unmounts it later so that a download
        // cannot start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test gets a running server; a test that needs the port for something else stops it
        // and brings it back itself.
        server = new StandInServer(StandInServer.DEFAULT_PORT).start();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /**
     * Starts the app as a new process would (without the old cache map registry and broadcast
     * manager, whose receivers include earlier services) and waits for its cache file lookup.
     */
    private void start() throws Exception
    {
        start(null);
    }

    /** As start(), with this intent sent to the app's services before the screen opens. */
    private void start(Intent first) throws Exception
    {
        // Null registrations drop the maps held from the previous start, so the new service reads
        // the cache files from disk.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        AudioCacheService.registerCacheMap(OLD_FILE, null);
        // Counts start again with each simulated process, so checks made after a restart see only
        // its own broadcasts.
        seen.clear();
        // A new host also resets the broadcast manager, which is why the receiver is registered
        // again below.
        host = new AndroidHost();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        for (String action : new String[] {AudioCacheSaver.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED,
                FileDownloader.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // With this category in the filter, broadcasts carrying the default category match;
        // broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        if (first != null) {
            // Delivered before the activity exists, so the service handles it before any client
            // binds or names a cache file.
            app.startService(first);
            host.settle();
        }
        controller = Robolectric.buildActivity(Audio486603.class).setup();
        screen = controller.get();
        // Three rows present and either LOADED or ERROR seen means the cache lookup is over,
        // whether or not a file existed.
        host.waitFor(() -> screen.recyclerView.getChildCount() == 3 && count(
                AudioCacheService.BROADCAST_LOADED) + count(AudioCacheService.BROADCAST_ERROR) > 0);
    }

    private AudioCacheService cache()
    {
        return host.service(AudioCacheService.class);
    }

    private long count(String action)
    {
        // Every recorded intent got past the filter on its action, so none has a null action.
        return seen.stream().filter(i -> i.getAction().equals(action)).count();
    }

    /** The entry of the group in the row's context menu, as a long press builds it. */
    private MenuItem entry(int index, int group)
    {
        // Building the row's context menu runs the screen's menu code, so an entry the row's state
        // does not offer comes back as null.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row must already be laid out; start() waits for three children before this is used.
        screen.recyclerView.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int index, int group)
    {
        MenuItem item = entry(index, group);
        assertNotNull("group " + group + " offered", item);
        // Calls the screen's handler directly, as a tap on the menu entry would.
        screen.onContextItemSelected(item);
    }

    private File downloadRemote() throws Exception
    {
        // Group 12 is the plain download; the wait ends once the entry is flagged as downloaded.
        select(1, 12);
        host.waitFor(() -> cache().getCacheItem(REMOTE).downloaded);
        return new File(cache().getCachePath(REMOTE));
    }

    @Test
    public void downloadShowsProgressAndLandsInCacheFolder() throws Exception
    {
        start();
        File file = downloadRemote();
        assertEquals(16044, file.length());
        assertEquals(new File(cache().getCacheDirectory()), file.getParentFile());
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(DOWNLOADED, cache().getCacheItem(REMOTE).state);
        assertEquals(1, count(FileDownloader.BROADCAST_DOWNLOADED));
        assertEquals(1, count(AudioCacheService.BROADCAST_DOWNLOADED));
        // The progress maximum equals the file length checked above, so progress is counted in
        // bytes.
        assertEquals(16044, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // The menu follows the entry's state: a downloaded row offers group 14 in place of the
        // download entry.
        assertNotNull(entry(1, 14));
        assertNull(entry(1, 12));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackAfterTheDownload() throws Exception
    {
        start();
        // Group 11 starts playback only after the file is cached, so nothing is playing yet.
        select(1, 11);
        AudioService audio = host.service(AudioService.class);
        assertFalse(audio.isPlaying());
        host.waitFor(() -> audio.isPlaying());
        assertTrue(cache().getCacheItem(REMOTE).downloaded);
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        // The player was given the local path and not the URL, which is why the service does not
        // report streaming.
        assertEquals(DataSource.toDataSource(cache().getCachePath(REMOTE)),
                     shadowOf(host.player()).getDataSource());
        assertFalse(audio.isStreaming());

        // The live row has no cached file, so tapping it streams.
        screen.recyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.waitFor(() -> audio.isPlaying() && LIVE.equals(audio.getCurrentItem().uri));
        assertTrue(audio.isStreaming());
    }

    /** A download whose file went while the app was away is unflagged on the next start and streams. */
    @Test
    public void downloadWhoseFileWentIsUnflaggedOnTheNextStartAndStreams() throws Exception
    {
        start();
        File file = downloadRemote();
        // The restart must wait for the save; otherwise the next start would load no entry to
        // unflag.
        host.waitFor(() -> count(AudioCacheSaver.BROADCAST_SAVED) > 0);
        assertTrue(file.delete());
        // The second start() builds a new host and service, so the entry can only come back from
        // the saved file.
        start();
        host.waitFor(() -> !cache().getCacheItem(REMOTE).downloaded);
        assertNotNull(entry(1, 12));
        screen.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        AudioService audio = host.service(AudioService.class);
        host.waitFor(() -> audio.isPlaying());
        assertEquals(DataSource.toDataSource(REMOTE), shadowOf(host.player()).getDataSource());
        assertTrue(audio.isStreaming());
    }

    /** A download asked for before the screen names its cache file is kept in that file. */
    @Test
    public void downloadAskedForBeforeTheScreenBindsIsKept() throws Exception
    {
        // The download starts while no cache file has been named, and its entry must still be
        // there once the screen switches to CACHE_FILE.
        start(new Intent(AudioCacheService.AUDIO_CACHE_ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, REMOTE));
        host.waitFor(() -> count(FileDownloader.BROADCAST_DOWNLOADED) > 0);
        // One more settle lets work posted after the broadcast finish before the entry is read.
        host.settle();
        assertTrue(cache().getCacheItem(REMOTE).downloaded);
        assertNotNull(entry(1, 14));
    }

    /** Storage not mounted: the download does not start and leaves no notification behind. */
    @Test
    public void downloadThatCannotStartLeavesNoNotification() throws Exception
    {
        start();
        // Unmounted after start so that loading worked and only the new download is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(1, 12);
        host.settle();
        // The service never went into the foreground, so no download notification was ever shown.
        assertNull(shadowOf(cache()).getLastForegroundNotification());
        assertNotNull(entry(1, 12));
    }

    @Test
    public void stopDownloadUnderWayCancelsIt() throws Exception
    {
        // Frees the port for the silent socket below.
        server.stop();
        // A host that takes the request and never answers keeps the download under way.
        try (ServerSocket silent = new ServerSocket(StandInServer.DEFAULT_PORT)) {
            // Everything up to the stop request runs while the socket is open; closing it at the
            // end of the block lets the stalled connection end.
            start();
            select(1, 12);
            host.waitFor(() -> cache().getCacheItem(REMOTE).state == DOWNLOADING);
            // While DOWNLOADING the row withdraws the download entry; group 13 stops it.
            assertNull(entry(1, 12));
            select(1, 13);
            host.settle();
        }
        host.waitFor(() -> count(FileDownloader.BROADCAST_CANCELLED) > 0);
        // A fresh server gives tearDown a running server to stop.
        server = new StandInServer(StandInServer.DEFAULT_PORT).start();
        host.settle();
        assertEquals(CANCELLED, cache().getCacheItem(REMOTE).state);
        // Exactly one final broadcast of any kind: a cancelled download must not also report an
        // error or success.
        assertEquals(1, count(FileDownloader.BROADCAST_CANCELLED) + count(FileDownloader.BROADCAST_ERROR)
                + count(FileDownloader.BROADCAST_DOWNLOADED));
        // The partial file, the cache path plus ".part", must be gone after the cancel.
        assertFalse(new File(cache().getCachePath(REMOTE) + ".part").exists());
        assertNotNull(entry(1, 12));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception
    {
        start();
        File file = downloadRemote();
        select(1, 19);
        host.waitFor(() -> count(AudioCacheService.BROADCAST_DELETED) > 0);
        assertFalse(file.exists());
        assertFalse(cache().getCacheItem(REMOTE).downloaded);
        assertNotNull(entry(1, 12));
    }

    @Test
    public void cacheMapIsSavedAndLoadedAfterRestart() throws Exception
    {
        start();
        File file = downloadRemote();
        host.waitFor(() -> count(AudioCacheSaver.BROADCAST_SAVED) > 0);
        start();
        // After the restart there is exactly one LOADED, and the path is the same as before.
        assertEquals(1, count(AudioCacheService.BROADCAST_LOADED));
        assertTrue(cache().getCacheItem(REMOTE).downloaded);
        assertEquals(file.getPath(), cache().getCachePath(REMOTE));
        assertNotNull(entry(1, 19));
    }

    /** LOAD_CACHE for a file other than the current one reports LOADED each time. */
    @Test
    public void loadOfAnotherCacheFileIsReportedEachTime() throws Exception
    {
        String other = "other_cache.dat";
        // A map with no entries written under another name, so loading it has a valid file to
        // read.
        AudioCacheSaver.writeMap(app, other, new AudioCacheMap(AudioCacheService.defaultCacheSize(), null));
        start();
        Intent load = new Intent(AudioCacheService.AUDIO_CACHE_ACTION_LOAD_CACHE, null, app,
                                 AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FILENAME, other);
        // Counted after start, because start's own load may already have reported.
        long before = count(AudioCacheService.BROADCAST_LOADED);
        for (int i = 1; i <= 2; i++) {
            // The second request for the same file must report again, so the count has to reach
            // before + 2 before the test can end.
            final long loads = before + i;
            app.startService(load);
            host.waitFor(() -> count(AudioCacheService.BROADCAST_LOADED) == loads);
        }
    }

    @Test
    public void oldSharedCacheFileIsMergedOnce() throws Exception
    {
        // Not a row of the list, so the screen's file check leaves it alone.
        String key = "http://localhost:8765/audio/old.wav";
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // Flag and path are set directly; the merge must carry both across.
        old.setFlag(key, true);
        old.setFilePath(key, "/old/old.wav");
        AudioCacheSaver.writeMap(app, OLD_FILE, old);
        start();
        // The old file being deleted marks the end of the merge.
        host.waitFor(() -> !app.getFileStreamPath(OLD_FILE).exists());
        assertTrue(cache().getCacheItem(key).downloaded);
        assertEquals("/old/old.wav", cache().getCachePath(key));

        // The next bind loads no file of that name again.
        AudioCacheSaver.writeMap(app, OLD_FILE, old);
        // Runs the screen's return path, which binds to the cache service again.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Reads the started intents without delivering them, so none of them runs.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertNotEquals(AudioCacheLoader.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void liveStreamCannotBeDownloaded() throws Exception
    {
        start();
        assertNull(entry(2, 11));
        assertNull(entry(2, 12));
        for (int group : new int[] {11, 12}) {
            // Selecting both groups directly, as if the menu had offered them, checks that the
            // handler starts nothing for this row either.
            RoboMenuItem item = new RoboMenuItem(2);
            item.setGroupId(group);
            screen.onContextItemSelected(item);
        }
        // No service start and no cache entry: the refusal leaves nothing behind in the cache.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache().hasCacheEntry(LIVE));
    }

    @Test
    public void rewindResetsTheTrack() throws Exception
    {
        start();
        AudioService audio = host.service(AudioService.class);
        screen.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.waitFor(() -> audio.isPlaying());
        // Both the player position and the stored progress are moved off 0, so the rewind (group
        // 18) has to reset each of them.
        audio.seekTo(500);
        cache().setItemProgress(REMOTE, 500);
        host.settle();
        select(1, 18);
        host.settle();
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache().getCacheItem(REMOTE).progress);
    }

    /** Refused MIME type, HTTP error, no server: each ends in one ERROR and leaves no file. */
    @Test
    public void failedDownloadsEndInOneError() throws Exception
    {
        start();
        // All three downloads run at the same time; the wait below counts errors across all of
        // them.
        String[] uris = {"http://localhost:8765/7.html", "http://localhost:8765/missing.wav",
                         "http://localhost:1/audio/none.wav"};
        for (String uri : uris) {
            // requestDownload only reports whether a download could be started; each of these
            // starts and fails later.
            assertTrue(cache().requestDownload(uri));
        }
        host.waitFor(() -> count(FileDownloader.BROADCAST_ERROR) == 3);
        host.settle();
        assertEquals(3, count(FileDownloader.BROADCAST_ERROR) + count(FileDownloader.BROADCAST_DOWNLOADED)
                + count(FileDownloader.BROADCAST_CANCELLED));
        for (String uri : uris) {
            assertEquals(ERROR, cache().getCacheItem(uri).state);
            assertFalse(cache().getCacheItem(uri).downloaded);
            // No file may exist at the path, and no ".part" file either, for an entry that never
            // downloaded.
            assertFalse(new File(cache().getCachePath(uri)).exists());
            assertFalse(new File(cache().getCachePath(uri) + ".part").exists());
        }
    }

    /** A download under way when the process ended loads QUEUED; stopping it (none runs) works. */
    @Test
    public void downloadUnderWayAtTheEndLoadsQueuedAndCanBeStopped() throws Exception
    {
        String gone = "http://localhost:8765/audio/gone.wav";
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // Saved as DOWNLOADING as if the process had ended mid-download; loading turns this into
        // QUEUED.
        map.setState(gone, DOWNLOADING);
        AudioCacheSaver.writeMap(app, CACHE_FILE, map);
        start();
        assertEquals(QUEUED, cache().getCacheItem(gone).state);
        // Cancelling a queued entry still broadcasts CANCELLED once, though no download is
        // running.
        cache().cancelDownload(gone);
        host.waitFor(() -> count(FileDownloader.BROADCAST_CANCELLED) == 1);
        assertEquals(CANCELLED, cache().getCacheItem(gone).state);
    }

    /** A returning screen unflags a download whose file has gone and keeps one found by name. */
    @Test
    public void returningScreenChecksDownloadedFiles() throws Exception
    {
        start();
        File file = downloadRemote();
        // LIVE is flagged with no file behind it, so the returning screen's check should unflag it
        // while REMOTE, whose file exists, keeps its flag.
        cache().setItemFlag(LIVE, true);
        controller.pause().stop().restart().start().resume();
        host.waitFor(() -> !cache().getCacheItem(LIVE).downloaded);
        assertTrue(file.exists());
        assertTrue(cache().getCacheItem(REMOTE).downloaded);
    }
}
