package com.lannerel.trippiered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lannerel.trippiered.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback on the launcher screen (Audio486603) through AudioService and the track list
 * adapter, as a person drives it: rows, play controls, seek bar and menus.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private static final String SAMPLE = "http://localhost:8765/audio/sample.wav";

    private AndroidHost host;
    private Activity activity;

    @Before
    public void setUp()
    {
        // A new host per test also resets the broadcast manager, so receivers from earlier tests
        // do not carry over.
        host = new AndroidHost();
    }

    private void open(Class<? extends Activity> type, Intent intent) throws Exception
    {
        activity = Robolectric.buildActivity(type, intent).setup().get();
        // Settling after setup delivers the starts and binds the screen made while it opened.
        host.settle();
    }

    private View row(int index)
    {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 1080 x 1920 creates the rows' view holders before
        // they are looked up.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                         View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Taps a row and waits until its track plays. */
    private void tap(int index) throws Exception
    {
        row(index).performClick();
        // Waits on the service rather than settling once, because playback begins only after
        // posted work has run.
        host.waitFor(() -> service().isPlaying());
    }

    private void click(int id) throws Exception
    {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) throws Exception
    {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    /** Selects the entry of group in the row's context menu, as a long press would. */
    private void contextMenu(int index, int group) throws Exception
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.settle();
                return;
            }
        }
        throw new AssertionError("no context menu group " + group);
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService service()
    {
        return host.service(AudioService.class);
    }

    /** Lets ms of playback pass; advance(1000) plays a one-second track to its end. */
    private void advance(long ms) throws Exception
    {
        // idleFor moves the main looper's clock forward, which is what moves the shadow media
        // player's playback; settle then delivers any starts its callbacks caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private SeekBar seekBar()
    {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    @Test
    public void tappingRowPlaysIt() throws Exception
    {
        open(Audio486603.class, null);
        // Before anything plays, the title shows the screen's empty text.
        assertEquals("No track", text(R.id.track_title));
        tap(1);
        assertEquals("Sample", text(R.id.track_title));
        // One second of audio shows as 0:01 and sets the seek bar maximum to the length in
        // milliseconds.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(1000, seekBar().getMax());
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.row_indicator).getVisibility());
    }

    @Test
    public void pausePlayAndStop() throws Exception
    {
        open(Audio486603.class, null);
        tap(0);
        MediaPlayer player = host.player();
        advance(400);
        click(R.id.pause);
        assertTrue(service().isPaused());
        int pausedAt = service().getPosition();
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        advance(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        advance(500);
        assertTrue(visible(R.id.time_current));

        click(R.id.play);
        host.waitFor(() -> service().isPlaying());
        // Resuming keeps the same player rather than preparing the track again, so the position
        // carries on from where it paused.
        assertSame(player, host.player());
        assertTrue(service().getPosition() >= pausedAt);
        assertTrue(visible(R.id.pause));
        assertTrue(visible(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service().isStopped());
        // Stopping clears the title and puts the time and the seek bar back to zero.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void previousAndNextMove() throws Exception
    {
        open(Audio486603.class, null);
        tap(0);
        // Rows 0 and 1 are Tone and Sample: next from row 0 plays Sample, and prev goes back to
        // Tone.
        click(R.id.next);
        host.waitFor(() -> service().isPlaying());
        assertEquals("Sample", text(R.id.track_title));
        click(R.id.prev);
        host.waitFor(() -> service().isPlaying());
        assertEquals("Tone", text(R.id.track_title));
    }

    @Test
    public void draggingSeekBarSeeks() throws Exception
    {
        // The length for this source is set to 90 seconds, so 65000 ms lies within the track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SAMPLE),
                                       new ShadowMediaPlayer.MediaInfo(90000, 0));
        open(Audio486603.class, null);
        tap(1);
        // Calls the listener directly with fromUser true, as a drag would.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 65000, true);
        host.settle();
        assertEquals(65000, service().getPosition());
        // 65000 ms is 65 seconds, shown as 1:05.
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsRepeatMode() throws Exception
    {
        open(Audio486603.class, null);
        tap(1);
        // In the default mode the end of row 1 moves on to row 2, and the end of the last row
        // stops playback.
        advance(1000);
        assertEquals("Live Radio", text(R.id.track_title));
        assertTrue(service().isPlaying());
        advance(1000);
        assertTrue(service().isStopped());

        // Single repeat plays the same track again on a new player instance.
        menu(R.id.repeat_mode_single);
        tap(0);
        MediaPlayer first = host.player();
        advance(1000);
        assertTrue(service().isPlaying());
        assertNotSame(first, host.player());
        assertEquals("Tone", text(R.id.track_title));

        // Repeat all wraps around from the last row to the first.
        menu(R.id.repeat_mode_all);
        tap(2);
        advance(1000);
        assertTrue(service().isPlaying());
        assertEquals("Tone", text(R.id.track_title));
    }

    @Test
    public void shareSendsTrackText() throws Exception
    {
        open(Audio486603.class, null);
        // Sharing a row sends its title and URI; sharing from the options menu while row 0 plays
        // sends only the title.
        contextMenu(1, Audio486603.CONTEXTMENU_SHARE);
        Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Sample " + SAMPLE, sent.getStringExtra(Intent.EXTRA_TEXT));

        tap(0);
        menu(R.id.share);
        sent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void failingTrackReportsError() throws Exception
    {
        // This source now throws when set, which the service reports through the ERROR broadcast
        // and the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SAMPLE), new IOException("no"));
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.lannerel.trippiered.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        errors.add(intent.getStringExtra("com.lannerel.trippiered.extra.ERROR_MESSAGE"));
                    }
                }, filter);
        open(Audio486603.class, null);
        // A plain click and not tap(), because this track never starts playing.
        row(1).performClick();
        host.waitFor(() -> !errors.isEmpty());
        assertEquals("Could not open Sample.", errors.get(0));
        assertEquals("Could not open Sample.", text(R.id.track_title));
        assertTrue(service().isStopped());
    }

    @Test
    public void playWhilePausedResumesOnlyThePausedTrack() throws Exception
    {
        open(Audio486603.class, null);
        tap(1);
        MediaPlayer player = host.player();
        advance(300);
        click(R.id.pause);
        int pausedAt = service().getPosition();
        // Tapping the paused row resumes the same player; tapping another row below replaces the
        // player.
        tap(1);
        assertSame(player, host.player());
        assertTrue(service().getPosition() >= pausedAt);

        click(R.id.pause);
        tap(2);
        assertNotSame(player, host.player());
        assertEquals("Live Radio", text(R.id.track_title));
        // The new track starts from the beginning, so its position is below pausedAt.
        assertTrue(service().getPosition() < pausedAt);
    }

    @Test
    public void playForUnheldPlaylistLoadsItFirst() throws Exception
    {
        StandInServer server = new StandInServer(StandInServer.DEFAULT_PORT).start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            open(Audio486603.class, null);
            tap(0);
            // Opening Audio486636 leaves the service holding Audio486603's list, as checked next.
            final RecyclerView recycler = openMoreTracks();
            assertEquals("Audio486603/playlist_0", service().getPlaylist().id);

            // Download and play episode 2: the service does not hold this screen's list.
            contextMenu(1, 11);
            // Download-and-play on a list the service does not hold makes the service load that
            // list first and then play its row 1.
            host.waitFor(() -> "Audio486636/playlist_1".equals(service().getPlaylist().id) &&
                    service().isPlaying());
            assertEquals(1, service().getPlaylist().getCurrentIndex());
            // The playing item must be the one shown in row 1 of the other screen's adapter.
            assertEquals(((AudioItem) ((AudioListAdapter) recycler.getAdapter()).getItem(1)).uri,
                         service().getCurrentItem().uri);
        }
        finally {
            server.stop();
        }
    }

    @Test
    public void downloadAndPlayWhileTheServiceHoldsTheOtherListPlaysIt() throws Exception
    {
        StandInServer server = new StandInServer(StandInServer.DEFAULT_PORT).start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            open(Audio486603.class, null);
            openMoreTracks();
            // Playing row 2 here makes the service hold this screen's list before Audio486603 is
            // opened again.
            tap(2);
            assertEquals("Chime", text(R.id.track_title));
            open(Audio486603.class, moveTo("Tracks"));

            // Download and play Sample: Audio486603's static list is expanded and saved first.
            contextMenu(1, 11);
            host.waitFor(() -> "Audio486603/playlist_0".equals(service().getPlaylist().id) &&
                    service().isPlaying());
            assertEquals(SAMPLE, service().getCurrentItem().uri);
        }
        finally {
            server.stop();
        }
    }

    /** Picks the options-menu entry with this title and returns the activity it starts. */
    private Intent moveTo(String title)
    {
        MenuBuilder options = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(options);
        for (int i = 0; i < options.size(); i++) {
            // contentEquals compares against the title as a CharSequence, since menu titles need
            // not be Strings.
            if (title.contentEquals(options.getItem(i).getTitle())) {
                activity.onOptionsItemSelected(options.getItem(i));
            }
        }
        // Null when no entry with that title started an activity.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** Opens Audio486636 from the options menu and waits until its feed is expanded and saved. */
    private RecyclerView openMoreTracks() throws Exception
    {
        open(Audio486636.class, moveTo("More Tracks"));
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Done once the list shows more than two rows and the playlist file has been written.
        host.waitFor(() -> recycler.getAdapter() != null &&
                recycler.getAdapter().getItemCount() > 2 &&
                activity.getFileStreamPath("Audio486636_playlist.json").exists());
        return recycler;
    }

    @Test
    public void timesShowHoursFromOneHourOn() throws Exception
    {
        // Exactly one hour switches the display to h:mm:ss, while one millisecond less stays in
        // minutes and seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SAMPLE),
                                       new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/live"),
                                       new ShadowMediaPlayer.MediaInfo(3599999, 0));
        open(Audio486603.class, null);
        // With nothing playing, the total shows 0:00.
        assertEquals("0:00", text(R.id.time_total));
        tap(1);
        assertEquals("1:00:00", text(R.id.time_total));
        tap(2);
        assertEquals("59:59", text(R.id.time_total));
    }
}
