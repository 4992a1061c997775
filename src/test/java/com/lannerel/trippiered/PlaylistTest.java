package com.lannerel.trippiered;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist jobs of the two screens and their playlist managers, driven from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Action names are prefix + "action." + name and broadcasts are prefix + "broadcast." + name,
     * one prefix per manager.
     */
    static final String PM603 = "com.lannerel.trippiered.Audio486603.PlaylistManager.";
    static final String PM636 = "com.lannerel.trippiered.Audio486636.PlaylistManager.";
    /**
     * Extras use a single prefix shared by both managers.
     */
    static final String EXTRA = "com.lannerel.trippiered.PlaylistManager.extra.";
    /**
     * Row titles of the feed screen after expansion, top to bottom.
     */
    static final List<String> EPISODES = Arrays.asList("Episode 1", "Episode 2", "Chime");

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private AndroidHost host;

    /** Records a manager's broadcasts as "ACTION STATUS", plus " spinning" while the screen's
     *  refresh spinner runs (registered after the screen's receiver, it sees what that did). */
    static final class Recorder extends BroadcastReceiver
    {
        /**
         * One entry per broadcast, in arrival order; send() clears it before each intent.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * When set, each entry also records whether this screen's refresh spinner is showing.
         */
        Activity screen;

        Recorder(Context context, String prefix)
        {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
            // An intent that carries categories matches a filter only if the filter lists every
            // one of them, so the default category is added.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registration happens in the constructor, so creating a Recorder before sending is
            // enough to catch the replies.
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps only the text after the action's last dot, as in "PLAYLIST_NOT_LOADED
            // NOT_FOUND spinning".
            seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                     + (status == null ? "" : " " + status)
                     + (screen != null && refresh(screen).getActionView() != null ? " spinning" : ""));
        }
    }

    @Before
    public void setUp() throws Exception
    {
        // Started before any screen is built, so a feed screen's first expansion can reach it.
        server = new StandInServer(StandInServer.DEFAULT_PORT).start();
        host = new AndroidHost();
    }

    @After
    public void tearDown()
    {
        // Null means stopServer already stopped it, which avoids a second stop.
        if (server != null) {
            server.stop();
        }
    }

    private void stopServer()
    {
        server.stop();
        server = null;
    }

    /** The options menu as the screen's action bar holds it. */
    static Menu menu(Activity screen)
    {
        // The toolbar is found by the appcompat action_bar id, and its menu holds the options
        // items.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    static MenuItem refresh(Activity screen)
    {
        // Its action view is non-null only while the refresh spinner runs, which is what the tests
        // check.
        return menu(screen).findItem(R.id.refresh);
    }

    /** Titles of the tracks the screen's list shows, top to bottom. */
    static List<String> rows(Activity screen)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView has no child rows until it is measured and laid out; at 480 by 800 all
        // three rows fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Opens Audio486636 from the launcher's options menu. */
    private ActivityController<Audio486636> openFeedScreen() throws Exception
    {
        // setup runs the launcher through create, start and resume; settle lets its startup jobs
        // finish first.
        Audio486603 launcher = Robolectric.buildActivity(Audio486603.class).setup().get();
        host.settle();
        Menu menu = menu(launcher);
        String title = app.getString(R.string.Audio486636_activity_title);
        // The item is matched by its title string.
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                launcher.onOptionsItemSelected(menu.getItem(i));
            }
        }
        // Robolectric records the started activity instead of launching it, so the feed screen is
        // built from the recorded intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Audio486636.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Audio486636.class, intent).setup();
    }


    @Test
    public void feedScreenExpandsItsFeedSavesItAndLoadsItOnTheNextStart() throws Exception
    {
        ActivityController<Audio486636> controller = openFeedScreen();
        Recorder recorder = new Recorder(app, PM636);
        recorder.screen = controller.get();
        // On first start no saved file exists, so the screen expands the feed and then saves it,
        // giving three broadcasts.
        host.waitFor(() -> recorder.seen.size() == 3);
        // The first entry shows the spinner because the screen's receiver, registered earlier, had
        // already started it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND spinning", "PLAYLIST_EXPANDED",
                                   "PLAYLIST_SAVED"), recorder.seen);
        assertEquals(EPISODES, rows(controller.get()));
        assertTrue(app.getFileStreamPath("Audio486636_playlist.json").isFile());

        // Without the feed, only the saved file can give the next start its episodes.
        controller.pause().stop().destroy();
        // Lets the destroyed screen's work finish before the server goes away.
        host.settle();
        stopServer();
        recorder.seen.clear();
        recorder.screen = null;
        // Built with no intent, as on a fresh start.
        Audio486636 next = Robolectric.buildActivity(Audio486636.class).setup().get();
        host.waitFor(() -> recorder.seen.contains("PLAYLIST_LOADED"));
        assertEquals(EPISODES, rows(next));
    }

    /** Rotated while Chime's track info is fetched: the new screen fetches it before its list is back. */
    @Test
    public void trackInfoUnderWayOnTheFeedScreenSurvivesRotation() throws Exception
    {
        ActivityController<Audio486636> feed = openFeedScreen();
        // Waits until the three episode rows are laid out.
        host.waitFor(() -> rows(feed.get()).size() == 3);
        // Builds row 2's context menu (Chime) and selects its items of group 6 to start the fetch.
        ContextMenuBuilder menu = new ContextMenuBuilder(feed.get());
        ((RecyclerView) feed.get().findViewById(R.id.recycler)).getChildAt(2).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                feed.get().onContextItemSelected(menu.getItem(i));
            }
        }
        // Recreating the activity stands for a rotation while the fetch is running.
        feed.recreate();
        // Robolectric keeps no managed dialogs: show the progress dialog again, as Android does.
        feed.get().showDialog(3);
        // The title text appears only once the new screen has the fetched info.
        host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Chime", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text))
                .getText().toString());
    }

    @Test
    public void refreshExpandsAgainAndAnUnreachableFeedStopsTheSpinner() throws Exception
    {
        Audio486636 screen = openFeedScreen().get();
        Recorder recorder = new Recorder(app, PM636);
        // Waits out the first expand and save so that only the refresh's broadcasts are checked.
        host.waitFor(() -> recorder.seen.contains("PLAYLIST_SAVED"));
        recorder.seen.clear();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner shows as soon as refresh is clicked.
        assertNotNull(refresh(screen).getActionView());
        host.waitFor(() -> recorder.seen.size() == 2);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), recorder.seen);
        assertNull(refresh(screen).getActionView());

        // With the feed unreachable, refresh must fail and still stop the spinner.
        stopServer();
        recorder.seen.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh(screen).getActionView());
        host.waitFor(() -> !recorder.seen.isEmpty());
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), recorder.seen);
        assertNull(refresh(screen).getActionView());
        // A failed refresh leaves the rows from the last good expansion.
        assertEquals(EPISODES, rows(screen));
    }

    @Test
    public void shuffleAndRepeatChangeOrderAndAdvanceAndAreKept() throws Exception
    {
        ActivityController<Audio486636> feed = openFeedScreen();
        host.waitFor(() -> rows(feed.get()).size() == 3);
        checkShuffleAndRepeat(feed.get());
        // The launcher is checked after the feed screen, with the same preferences file holding
        // both modes.
        checkShuffleAndRepeat(Robolectric.buildActivity(Audio486603.class).setup().get());
    }

    private void checkShuffleAndRepeat(Activity screen) throws Exception
    {
        host.settle();
        List<String> rows = rows(screen);
        // Row order gives the first round of visits, taken before shuffle is on.
        List<String> sequential = visits(screen);
        // Clicking the shuffle indicator switches shuffle on and stores it under PLAYLIST_MODE.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        List<String> shuffled = visits(screen);
        // A shuffle can match row order by chance, so the shuffle menu item is pressed again up to
        // 60 times.
        for (int i = 0; i < 60 && shuffled.equals(sequential); i++) {
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            shuffled = visits(screen);
        }
        assertNotEquals(sequential, shuffled);
        // Shuffle changes the visiting order but not the set of tracks or the rows shown.
        assertEquals(new HashSet<>(rows), new HashSet<>(shuffled));
        assertEquals(rows, rows(screen));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        // Three nexts make one whole round and return to the start, so sequential mode repeats the
        // first round exactly.
        assertEquals(sequential, visits(screen));

        // The first click on the repeat indicator gives ONE_TRACK; the menu items then set the
        // other modes.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", pref("REPEAT_MODE"));
    }

    /** The rows that three presses of next move to, in turn: a whole round of the play order. */
    private List<String> visits(Activity screen) throws Exception
    {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.next).performClick();
            host.settle();
            // Lays out the list so that its child views and indicators exist before they are read.
            rows(screen);
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            for (int row = 0; row < list.getChildCount(); row++) {
                // The visible row indicator marks the current track; its row's title is recorded.
                if (list.getChildAt(row).findViewById(R.id.row_indicator).getVisibility() == View.VISIBLE) {
                    seen.add(rows(screen).get(row));
                }
            }
        }
        return seen;
    }

    private String pref(String key)
    {
        // Both screens store their modes in this one preferences file.
        return app.getSharedPreferences("com.lannerel.trippiered.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    static Intent intent(String prefix, Class<?> manager, String action, String file)
    {
        // An explicit intent naming the manager class, with the action built from its prefix.
        Intent intent = new Intent(prefix + "action." + action, null,
                                   RuntimeEnvironment.getApplication(), manager);
        // A null file adds no FILENAME extra, as CANCEL and the failing SAVE need.
        return file == null ? intent : intent.putExtra(EXTRA + "FILENAME", file);
    }

    /** Starts the manager with the intent and returns the next count broadcasts. */
    static List<String> send(AndroidHost host, Recorder recorder, Intent intent, int count) throws Exception
    {
        // Cleared first so only this intent's broadcasts are counted.
        recorder.seen.clear();
        RuntimeEnvironment.getApplication().startService(intent);
        // Waits for at least count entries and returns a copy, so later broadcasts cannot change
        // the result.
        host.waitFor(() -> recorder.seen.size() >= count);
        return new ArrayList<>(recorder.seen);
    }
}
