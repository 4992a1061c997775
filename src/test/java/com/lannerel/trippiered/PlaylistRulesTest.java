/*
 * Robolectric tests for the playlist rules: how the cursor moves, how shuffle reorders play
 * without moving rows, and what a save and reload keeps. They also cover how the Audio486603
 * manager judges a saved file's age, how PlaylistExpander turns feed entries into tracks, and
 * which broadcasts each manager action produces. tracks() builds the three-track list most tests
 * start from, and roundTrip() saves a list to round.json and reads it back. The Recorder,
 * intent(), send() and the prefix constants come from PlaylistTest. Tests that start manager
 * services first create an AndroidHost, because send() waits on it.
 */
package com.lannerel.trippiered;

import static com.lannerel.trippiered.Playlist.AdvanceReason.MANUAL;
import static com.lannerel.trippiered.PlaylistTest.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lannerel.trippiered.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The rules the playlist jobs rest on: the cursor, the saved file's age and format, the expansion
 * of feeds and the status each playlist manager intent reports.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest
{
    /**
     * Files written with openFileOutput and found with getFileStreamPath live in this
     * application's private files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that start manager services, since send() needs a host to wait on.
     */
    private AndroidHost host;

    /** Tone (asset), Sample (remote), Live Radio (stream). */
    private Playlist tracks()
    {
        // The id is set before fromResources so the built list keeps it; the four arrays are read
        // in parallel, one entry per track.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio486603/playlist_0";
        return builder.fromResources(app, R.array.Audio486603_track_files,
                R.array.Audio486603_track_titles, R.array.Audio486603_track_descriptions,
                R.array.Audio486603_track_types).build();
    }

    @Test
    public void manualNextAndPreviousWrapAtTheEnds()
    {
        Playlist list = tracks();
        // A fresh list has no current track, shown as cursor -1.
        assertEquals(-1, list.getCurrentIndex());
        // From -1, next moves to the first row, 0.
        assertTrue(list.next(MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // Previous from row 0 wraps to the last row, 2 of the three tracks.
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        // Next from row 2 wraps back to row 0.
        assertTrue(list.next(MANUAL));
        assertEquals(0, list.getCurrentIndex());

        // Index 3 equals the size, so it is out of range; the cursor falls back to -1 and
        // getCurrent gives null.
        list.setCurrentIndex(3);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrent());
        // From -1, previous moves to the last row.
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        // On an empty list both moves return false and the cursor stays at -1.
        Playlist empty = new Playlist.PlaylistBuilder(app).build();
        assertFalse(empty.next(MANUAL));
        assertFalse(empty.previous());
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void shuffleChangesThePlayOrderButNotTheRows() throws Exception
    {
        Playlist list = tracks();
        Playlist sequential = tracks();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        // A shuffle of three tracks can come out in row order by chance, so the test reshuffles up
        // to 60 more times before it checks.
        for (int i = 0; i < 60 && list.hasSameOrder(sequential); i++) {
            list.shuffle();
        }
        assertFalse(list.hasSameOrder(sequential));
        // hasSameOrder holds for the list itself and is false for null.
        assertTrue(list.hasSameOrder(list));
        assertFalse(list.hasSameOrder(null));
        // The cursor follows the track through shuffling (still Sample), and get(0) still reads
        // rows in their built order.
        assertEquals("Sample", list.getCurrent().title);
        assertEquals("Tone", list.get(0).title);
        // Three manual nexts in shuffle mode visit every row exactly once and end where they
        // began, row 1.
        Set<Integer> round = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            list.next(MANUAL);
            round.add(list.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), round);
        assertEquals(1, list.getCurrentIndex());
        // Previous undoes next within the shuffled order.
        list.next(MANUAL);
        list.previous();
        assertEquals(1, list.getCurrentIndex());
        // The shuffled play order survives a save and a reload.
        assertTrue(roundTrip(list).hasSameOrder(list));
        // Back in sequential mode, next from row 1 goes to row 2 by row order, not by the shuffled
        // order.
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.next(MANUAL);
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void loadingTellsFreshFromStaleMissingAndBrokenFiles() throws Exception
    {
        host = new AndroidHost();
        // Registered before any intent is sent, so it catches the first broadcast.
        Recorder recorder = new Recorder(app, PM603);
        new Playlist.PlaylistLoader(tracks()).save(app, "age.json");
        File file = app.getFileStreamPath("age.json");
        // One hour in milliseconds; a file 25 hours old is rejected, so the default age limit is
        // under 25 hours.
        long hour = 60 * 60 * 1000;
        Intent load = intent(PM603, Audio486603_PlaylistManager.class, "LOAD", "age.json");

        // A file saved just now passes the default age check.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(host, recorder, load, 1));
        assertEquals(PlaylistStatus.FRESH, Audio486603_PlaylistManager.getStatus(app));
        assertEquals(3, Audio486603_PlaylistManager.getCurrentPlaylist().size());
        file.setLastModified(System.currentTimeMillis() - 25 * hour);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(host, recorder, load, 1));
        // A MAX_AGE_MILLISECS of 0 accepts a file of any age.
        Intent anyAge = new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(host, recorder, anyAge, 1));
        // A modification time an hour in the future is also reported STALE.
        file.setLastModified(System.currentTimeMillis() + hour);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(host, recorder, load, 1));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(host, recorder,
                intent(PM603, Audio486603_PlaylistManager.class, "LOAD", "none.json"), 1));
        // The file is overwritten with a truncated JSON array, so it exists but cannot be parsed
        // and gives ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("age.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\": [".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(host, recorder, load, 1));
    }

    @Test
    public void savedFileKeepsItemsModesFolderAndCurrentIndex() throws Exception
    {
        // Every field set below is checked after the round trip.
        Playlist list = tracks();
        list.folder = "sounds";
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.get(1).artist = "Artist";
        list.setCurrentIndex(2);
        Playlist back = roundTrip(list);
        assertEquals(list.id, back.id);
        assertEquals("sounds", back.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(2, back.getCurrentIndex());
        assertEquals(3, back.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(list.get(i).matches(back.get(i)));
            assertEquals(list.get(i).title, back.get(i).title);
            assertEquals(list.get(i).description, back.get(i).description);
        }
        assertEquals("Artist", back.get(1).artist);
        assertTrue(back.get(2).type.isLiveStream());

        // An empty list with no id or folder round-trips to nulls, size 0 and cursor -1.
        Playlist empty = roundTrip(new Playlist.PlaylistBuilder(app).build());
        assertNull(empty.id);
        assertNull(empty.folder);
        assertEquals(0, empty.size());
        assertEquals(-1, empty.getCurrentIndex());
    }

    private Playlist roundTrip(Playlist list) throws Exception
    {
        // The save finishes before the read; open must come before readPlaylist, and it records
        // the file's modification time.
        new Playlist.PlaylistLoader(list).save(app, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "round.json");
        assertEquals(app.getFileStreamPath("round.json").lastModified(), loader.lastModified);
        return loader.readPlaylist(app);
    }

    @Test
    public void expanderKeepsOtherEntriesAndTheIdAndFailsOnABadFeed() throws Exception
    {
        StandInServer server = new StandInServer(StandInServer.DEFAULT_PORT).start();
        try {
            Playlist list = new Playlist.PlaylistExpander("Audio486636/playlist_1", null)
                    .expand(strings(R.array.Audio486636_track_files), strings(R.array.Audio486636_track_titles),
                            strings(R.array.Audio486636_track_descriptions),
                            strings(R.array.Audio486636_track_types)).getResult();
            // The id given to the expander is kept on the result.
            assertEquals("Audio486636/playlist_1", list.id);
            assertEquals(3, list.size());
            // Row 1 comes from the feed: its title and URI are taken from an episode, and that URI
            // counts as downloadable.
            assertEquals("Episode 2", list.get(1).title);
            assertEquals("http://localhost:8765/audio/episode2.wav", list.get(1).uri);
            assertTrue(list.get(1).isDownloadable());
            // Row 2 is not a feed, so it stays a plain asset entry.
            assertEquals("chime.wav", list.get(2).uri);
            assertTrue(list.get(2).isAsset());

            // A missing document and a file that is not a feed both make getResult return null.
            for (String feed : new String[] {"http://localhost:8765/missing.xml",
                                             "http://localhost:8765/audio/sample.wav"}) {
                assertNull(feed, new Playlist.PlaylistExpander("x", null).expand(new String[] {feed},
                        new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"}).getResult());
            }
        }
        finally {
            // Stopped in finally so the port is free for the next test even when an assertion
            // fails.
            server.stop();
        }
    }

    private String[] strings(int res)
    {
        return app.getResources().getStringArray(res);
    }

    @Test
    public void managersReportTheStatusOfEachIntent() throws Exception
    {
        StandInServer server = new StandInServer(StandInServer.DEFAULT_PORT).start();
        host = new AndroidHost();
        try {
            checkManager(PM603, Audio486603_PlaylistManager.class,
                         Audio486603_PlaylistManager::setCurrentPlaylist, R.array.Audio486603_track_files,
                         R.array.Audio486603_track_titles, R.array.Audio486603_track_descriptions,
                         R.array.Audio486603_track_types);
            checkManager(PM636, Audio486636_PlaylistManager.class,
                         Audio486636_PlaylistManager::setCurrentPlaylist, R.array.Audio486636_track_files,
                         R.array.Audio486636_track_titles, R.array.Audio486636_track_descriptions,
                         R.array.Audio486636_track_types);
        }
        finally {
            server.stop();
        }
    }

    /** Each intent of one manager, with the empty list a screen puts in its slot to expand. */

    private void checkManager(String prefix, Class<?> manager, Consumer<Playlist> slot, int files,
                              int titles, int descriptions, int types) throws Exception
    {
        // The Recorder is bound to this manager's broadcast prefix, so it never sees the other
        // manager's broadcasts.
        Recorder recorder = new Recorder(app, prefix);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = prefix + "list";
        // The empty list placed in the slot supplies the id, and the expansion keeps that id, as
        // the check after LOAD shows.
        slot.accept(builder.build());
        Intent expand = intent(prefix, manager, "EXPAND", "a.json");
        expand.putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
              .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
              .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes one EXPAND produce two broadcasts, in this order, and writes
        // a.json.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(host, recorder, expand, 2));
        Intent load = intent(prefix, manager, "LOAD", "a.json");
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(host, recorder, load, 1));
        // getCurrentPlaylist is static, so it is called through reflection with a null target.
        Playlist loaded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        assertEquals(prefix + "list", loaded.id);
        assertEquals(3, loaded.size());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"),
                     send(host, recorder, intent(prefix, manager, "SAVE", "c.json"), 1));
        // A SAVE with no FILENAME extra fails with ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"),
                     send(host, recorder, intent(prefix, manager, "SAVE", null), 1));
        assertTrue(app.getFileStreamPath("c.json").isFile());
        // CANCEL gets no broadcast to wait for; the next LOAD reports CANCELLED_LOADING instead of
        // loading.
        app.startService(intent(prefix, manager, "CANCEL", null));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), send(host, recorder, load, 1));
        // The expander the cancel stopped reports once more; the screens ignore this status.
        assertEquals("ERROR CANCELLED_EXPANDING", send(host, recorder, expand, 1).get(0));
    }
}
