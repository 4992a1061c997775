/*
 * Runs both screens, Audio486603 and Audio486636, under Robolectric and checks what a person sees.
 * That covers the launcher entry and each screen's first state, the row menu leading to the Track
 * info dialog, the options-menu way between the screens, the current time blinking while playback
 * is paused, and the control tints. build records every controller, so tearDown can take each
 * screen through pause, stop and destroy. open starts the StandInServer on its first call in a
 * test and waits for three rows. Playback state is read from AudioService through host.service,
 * which is how a screen opened later sees a pause made on an earlier one.
 */
package com.lannerel.trippiered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannerel.trippiered.stubs.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The two screens as a person meets them: launcher, track-info dialog, the way between them, the
 * time blinking while paused and control colours.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * Indexed by the s argument of open and trackInfo: 0 is Audio486603, 1 is Audio486636.
     */
    private static final List<Class<? extends AppCompatActivity>> SCREENS =
            Arrays.asList(Audio486603.class, Audio486636.class);

    private final AndroidHost host = new AndroidHost();
    /**
     * Every controller built in a test, in order, so tearDown can take each one down.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();
    /**
     * Started by the first open call and shared by every screen in the test.
     */
    private StandInServer server;

    @After
    public void tearDown()
    {
        // LocalBroadcastManager outlives the test, so the screens must unregister their receivers.
        for (ActivityController<?> screen : built) {
            screen.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void launcherOpensAudio486603WithTrackListAndControls() throws Exception
    {
        // Resolves the launcher intent as the system would, limited to this package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity that matches must be Audio486603.
        assertEquals(Audio486603.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo.name);

        Activity screen = build(Audio486603.class, launcher);
        // rowTitles reads the attached rows in layout order, so this checks both the titles and
        // their order.
        assertEquals(Arrays.asList("Tone", "Sample", "Live Radio"), rowTitles(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Only play shows while nothing is playing.
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", text(screen.findViewById(R.id.track_title)));
    }

    @Test
    public void rowContextMenuLeadsToTrackInfoDialog() throws Exception
    {
        // Screen 1 is Audio486636; its row 2's menu must end with Share.
        Dialog info = trackInfo(1, 2, "Share"); // an asset: its tags are read from the file
        assertEquals("Chime", text(info.findViewById(R.id.title_text)));
        // The stream-status view stays hidden for a track that isn't a live stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short chime bundled with the app.", text(info.findViewById(R.id.description_text)));
    }

    /** Long-presses a row, checks its menu and picks Track info; returns the dialog that opens. */
    private Dialog trackInfo(int s, int row, String last) throws Exception
    {
        ((RecyclerView) open(s).findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The row menu is a framework AlertDialog whose list items are the MenuItems themselves,
        // so their titles are read directly.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            shown.add(String.valueOf(((MenuItem) entries.getItemAtPosition(i)).getTitle()));
        }
        // The first five entries are fixed on both screens; anything after them may differ, so
        // only the last entry is compared with last.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                                   "Set as alarm sound", "Share"), shown.subList(0, 5));
        assertEquals(last, shown.get(shown.size() - 1));
        // Position 0 is Track info.
        shadowOf(entries).performItemClick(0);

        // The wait ends only when the latest dialog is the info dialog, recognised by its scroll
        // view; the menu or a dialog shown in between doesn't count.
        host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The title must be visible, non-blank and legible against the dialog theme's background.
        assertReadable(info.findViewById(R.id.title_text), background(info.getContext()));
        // Each of these views, headings and lines included, must be hidden when the track has no
        // such tag.
        for (int id : new int[] { R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                R.id.album_heading, R.id.album_text, R.id.year_heading, R.id.year_text }) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
        return info;
    }

    @Test
    public void optionsMenuMovesBetweenTheScreens()
    {
        Activity tracks = build(Audio486603.class, null);
        Menu menu = optionsMenu(tracks);
        // titles(menu, true) keeps only entries outside group 0, so each screen must add exactly
        // one entry: the way to the other screen.
        assertEquals(Arrays.asList("More Tracks"), titles(menu, true));
        // The added entry is the last one in the menu.
        Intent started = select(tracks, menu, menu.size() - 1);
        assertEquals(Audio486636.class.getName(), started.getComponent().getClassName());

        // The next screen is built from the intent that was started, as the system would build it.
        Activity more = build(Audio486636.class, started);
        menu = optionsMenu(more);
        assertEquals(Arrays.asList("Tracks"), titles(menu, true));
        started = select(more, menu, menu.size() - 1);
        assertEquals(Audio486603.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void currentTimeBlinksWhilePaused() throws Exception
    {
        // s = 0 and 1 run the same steps on each screen in SCREENS.
        for (int s = 0; s < 2; s++) {
            Activity screen = playAndPause(open(s));
            View time = screen.findViewById(R.id.time_current);
            // With tick at 500 ms, the first tick hides the time and the second shows it again, so
            // each state lasts one tick.
            tick();
            assertEquals(View.INVISIBLE, time.getVisibility());
            tick();
            assertEquals(View.VISIBLE, time.getVisibility());

            // Playing again ends the blinking with the time shown.
            screen.findViewById(R.id.play).performClick();
            // Waits until the service reports playing again, before the next tick is checked.
            host.waitFor(() -> host.service(AudioService.class).isPlaying());
            // A tick after resuming must leave the time shown instead of toggling it.
            tick();
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void aScreenOpenedWhilePausedBlinksToo() throws Exception
    {
        for (int s = 0; s < 2; s++) {
            // The first screen starts playback and pauses it; the second screen opened below never
            // saw that happen.
            playAndPause(open(s));
            // The new screen learns of the pause only from the service it binds to.
            View time = open(s).findViewById(R.id.time_current);
            // A single tick must already hide the time on the new screen.
            tick();
            assertEquals(View.INVISIBLE, time.getVisibility());
        }
    }

    /** Plays the screen's third track and pauses it. */
    private Activity playAndPause(Activity screen) throws Exception
    {
        // Fetched once; the waits below poll this service's state.
        AudioService service = host.service(AudioService.class);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        // Clicking the row starts playback only once the service answers, so the test waits for
        // it.
        host.waitFor(() -> service.isPlaying());
        // The pause control is clicked only after playback has started.
        screen.findViewById(R.id.pause).performClick();
        host.waitFor(() -> service.isPaused());
        return screen;
    }

    @Test
    public void controlColoursFollowTheToolbarTheme()
    {
        // toolbar_theme is the dark action-bar overlay, whose foreground is white.
        PorterDuffColorFilter white = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // Both screens must tint their controls the same way.
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            Activity screen = build(type, null);
            assertEquals(white, ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
            assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
            // The shuffle indicator is dimmed like repeat while shuffle is off.
            ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
            // Repeat's current filter is the reference for the dimmed look; it must differ from
            // white.
            ColorFilter dimmed = ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter();
            assertNotEquals(white, dimmed);
            assertEquals(dimmed, shuffle.getColorFilter());
            // Two clicks turn shuffle on and then off again; the tint must follow each change.
            shuffle.performClick();
            assertEquals(white, shuffle.getColorFilter());
            shuffle.performClick();
            assertEquals(dimmed, shuffle.getColorFilter());
        }
    }

    // ---------------------------------------------------------------------------------------

    private <T extends Activity> T build(Class<T> type, Intent intent)
    {
        // setup runs create, start and resume, so the returned screen is in its resumed state.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Recorded so tearDown destroys it even when an assertion fails later.
        built.add(controller);
        return controller.get();
    }

    /** Opens screen s with its list loaded (Audio486636's feed from the stand-in server). */
    private Activity open(int s) throws Exception
    {
        // Started on the first open only, since every screen in a test uses the same server.
        if (server == null) {
            server = new StandInServer(StandInServer.DEFAULT_PORT).start();
        }
        Activity screen = build(SCREENS.get(s), null);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The adapter may be attached late, while the list loads, so both the adapter and its
        // count of three are waited for.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        return screen;
    }

    private static Menu optionsMenu(Activity screen)
    {
        // The menu is built by hand and passed through both callbacks, so each screen fills it as
        // it would for its action bar.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Selects the options-menu entry at this index and returns the activity it starts. */
    private static Intent select(Activity screen, Menu menu, int index)
    {
        // The screen must report the item as handled.
        assertTrue(screen.onOptionsItemSelected(menu.getItem(index)));
        // Pops the intent started by the selection; null if nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Entry titles; with added, only those of the base activity (the screens' own are group 0). */
    private static List<String> titles(Menu menu, boolean added)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // With added false every entry is kept; with true, group 0 entries are dropped.
            if (!added || menu.getItem(i).getGroupId() != 0) {
                titles.add(String.valueOf(menu.getItem(i).getTitle()));
            }
        }
        return titles;
    }

    /** The titles the rows show, each readable. */
    private static List<String> rowTitles(Activity screen)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of view are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.row_title);
            assertReadable(title, background(screen));
            titles.add(text(title));
        }
        return titles;
    }

    /** Runs the main looper for one blink interval. */
    private static void tick()
    {
        // 500 ms is one blink step, as currentTimeBlinksWhilePaused relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }

    private static int background(android.content.Context context)
    {
        TypedValue value = new TypedValue();
        // Passing true resolves theme references, so value.data holds the colour itself.
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    /** Shown, with text, in a colour that stands out from the background. */
    private static void assertReadable(View view, int background)
    {
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(text(view).trim().length() > 0);
        // calculateContrast gives a ratio from 1 to 21; the text colour must reach at least 4.5
        // against the background.
        assertTrue(ColorUtils.calculateContrast(((TextView) view).getCurrentTextColor(), background) >= 4.5);
    }
}
