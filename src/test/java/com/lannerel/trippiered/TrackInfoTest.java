/*
 * Checks the Track info entry of Audio486603's row menu for three rows: the asset tone, the remote
 * sample whose tags come from ShadowMediaMetadataRetriever, and the live stream whose status page
 * is fetched over HTTP. Each test gets a freshly built activity from the field initializer.
 * chooseFromRowMenu opens a row's menu and picks an entry; waitForTrackInfo then waits until the
 * latest dialog is a showing info dialog. For the live row, the StandInServer or an HttpServer
 * from serve answers on StandInServer.DEFAULT_PORT. serveSlowStatusPage holds each reply until the
 * answer latch opens, so a test can cancel or recreate the screen mid-fetch.
 */
package com.lannerel.trippiered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannerel.trippiered.stubs.StandInServer;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Issue 7: the "Track info" entry of a row's menu on Audio486603 (tone.wav, sample.wav, live).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * The address the activity is expected to keep in lastBadHtml after an HTTP error.
     */
    private static final String LIVE = "http://localhost:8765/live";
    /**
     * Multi-line texts are built with the platform's line separator to match the dialog's text.
     */
    private static final String NL = System.getProperty("line.separator");

    private final AndroidHost host = new AndroidHost();
    /**
     * JUnit makes a new instance for every test, so each test starts with a fresh, set-up
     * activity.
     */
    private final ActivityController<Audio486603> controller =
            Robolectric.buildActivity(Audio486603.class).setup();
    /**
     * Incremented on the server's handler threads and read from the test thread, hence atomic.
     */
    private final AtomicInteger queries = new AtomicInteger();
    /**
     * Opened once; after that every await returns at once, so later requests are answered without
     * delay.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    /**
     * A cached pool, so a reply held on the latch doesn't stop the server taking the next request.
     */
    private final ExecutorService statusThreads = Executors.newCachedThreadPool();
    private StandInServer standIn;
    private HttpServer statusServer;

    @After
    public void tearDown()
    {
        if (standIn != null) {
            standIn.stop();
        }
        if (statusServer != null) {
            // The latch is opened first so any held handler replies and ends; stop(0) doesn't wait
            // for open exchanges.
            answer.countDown();
            statusServer.stop(0);
        }
        statusThreads.shutdown();
    }

    @Test
    public void assetTrackShowsItsTitleAndDescriptionOnly() throws Exception
    {
        // Row 0 is the bundled tone.
        Dialog info = openTrackInfo(0);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("A short tone bundled with the app.", text(info, R.id.description_text));
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void remoteTrackShowsItsTags() throws Exception
    {
        // Tags are keyed by the exact data source the screen hands to the retriever, so the URL
        // must match it.
        DataSource source = DataSource.toDataSource("http://localhost:8765/audio/sample.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        // Year is given as 0, which the screen is expected to treat as absent.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "0");
        Dialog info = openTrackInfo(1);
        assertEquals("Sample", text(info, R.id.title_text));
        assertEquals("Some Band", text(info, R.id.artist_text));
        assertEquals("First", text(info, R.id.album_text));
        // A year of "0" counts as missing
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamShowsItsStatusAndSong() throws Exception
    {
        standIn = new StandInServer(StandInServer.DEFAULT_PORT).start();
        Dialog info = openTrackInfo(2);
        // The song name follows the title after two line separators.
        assertEquals("Live Radio" + NL + NL + "Stand-in Song", text(info, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 10" + NL
                     + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void failedStatusPageShowsBasicInfoAndOnlyAnHttpErrorIsRemembered() throws Exception
    {
        // Nobody listens: an I/O error, which is not remembered
        Dialog info = openTrackInfo(2);
        assertEquals("Live Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Dismissed so the next wait can't find this dialog again.
        info.dismiss();

        // A host that answers 404 for /7.html is asked once, then remembered
        serve(exchange -> {
            queries.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // This open asks the host once and gets 404.
        openTrackInfo(2).dismiss();
        assertEquals(1, queries.get());
        // The host that gave the HTTP error is kept in lastBadHtml.
        assertEquals(LIVE, controller.get().lastBadHtml);
        // The reopen must not query again: the count stays at 1 and only the basic title shows.
        info = openTrackInfo(2);
        assertEquals("Live Radio", text(info, R.id.title_text));
        assertEquals(1, queries.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception
    {
        serveSlowStatusPage();
        chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
        // Right after the pick, the latest dialog is the progress dialog shown while the fetch
        // runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The task is read now, so its state can still be checked after the cancel.
        AsyncTask<?, ?, ?> task = controller.get().trackInfoTask;
        // The request must have reached the server, so the cancel happens while the fetch is in
        // flight.
        host.waitFor(() -> queries.get() == 1);
        progress.cancel();
        // The reply is released only after the cancel, so it arrives too late to open the info
        // dialog.
        answer.countDown();
        host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        host.settle();

        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // No dialog appeared after the progress dialog, so the late reply showed nothing.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void openDialogSurvivesRotationWithItsTextsAndScroll() throws Exception
    {
        standIn = new StandInServer(StandInServer.DEFAULT_PORT).start();
        Dialog info = openTrackInfo(2);
        String title = text(info, R.id.title_text);
        String status = text(info, R.id.shoutcast_text);
        // The scroll to y = 40 must be restored after the recreate.
        info.findViewById(R.id.scrollview).scrollTo(0, 40);
        assertEquals(40, info.findViewById(R.id.scrollview).getScrollY());

        // Id 2 is passed as the dialog that was showing, so the new activity builds that dialog
        // again.
        recreateWithDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog instance, not the old one, must be showing.
        assertTrue(again != info && again.isShowing());
        assertEquals(title, text(again, R.id.title_text));
        assertEquals(status, text(again, R.id.shoutcast_text));
        assertEquals("A live internet radio stream.", text(again, R.id.description_text));
        // The scroll view comes back at the same y of 40.
        assertEquals(40, again.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void fetchCutShortByRotationIsMadeAgainByTheNewScreen() throws Exception
    {
        serveSlowStatusPage();
        chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
        // The first request is held at the server when the screen is recreated.
        host.waitFor(() -> queries.get() == 1);

        recreateWithDialog(3);
        // Id 3 is the one shown while the fetch ran; the new activity must show a ProgressDialog
        // for it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Only now are held replies released, for both the cut-short request and the new one.
        answer.countDown();
        Dialog info = waitForTrackInfo();
        // Two queries: the one cut short by the recreate and the one the new screen made.
        assertEquals(2, queries.get());
        // The song comes from the last field of the slow page's body.
        assertEquals("Live Radio" + NL + NL + "Song", text(info, R.id.title_text));
    }

    /**
     * Rotates the screen with the dialog open. Robolectric's ShadowActivity keeps no managed
     * dialogs over a recreate, so this does Activity.restoreManagedDialogs' part for the dialog
     * that showed: create, prepare and show it again in the new activity.
     */
    private void recreateWithDialog(int id) throws Exception
    {
        // Recreates the activity as a rotation would, replacing controller.get().
        controller.recreate();
        // Shows the given dialog id in the new activity, in place of the managed-dialog restore.
        controller.get().showDialog(id);
        // Lets the new activity's work and dialog show finish before the test reads it.
        host.settle();
    }

    /** Serves /7.html (and all else) on the stand-in's port with the handler, counting queries. */
    private void serve(HttpHandler handler) throws Exception
    {
        statusServer = HttpServer.create(new InetSocketAddress("127.0.0.1", StandInServer.DEFAULT_PORT), 0);
        statusServer.createContext("/", handler);
        // Without an executor, one held reply would block every other request on the server's own
        // thread.
        statusServer.setExecutor(statusThreads);
        statusServer.start();
    }

    /** A status page that answers only once the test counts down answer. */
    private void serveSlowStatusPage() throws Exception
    {
        serve(exchange -> {
            queries.incrementAndGet();
            try {
                // Blocks until the test, or tearDown, opens the latch.
                answer.await();
            }
            catch (InterruptedException e) {
                // answer at once
            }
            // The title is expected to end with Song, the last field of this body.
            byte[] page = "3,1,10,100,2,128,Song".getBytes(StandardCharsets.UTF_8);
            // The body length is known, so it is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
    }

    /** Long-presses the row and picks the entry from its context menu, as a person would. */
    private void chooseFromRowMenu(int row, int entry) throws Exception
    {
        // Settles first so the list is laid out and the row exists.
        host.settle();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = controller.get().getString(entry);
        for (int i = 0; i < menu.getCount(); i++) {
            // Matched by the entry's text, since entries and their positions can differ.
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        // Reached only when the menu has no entry with that title.
        throw new AssertionError("no entry " + title);
    }

    private Dialog openTrackInfo(int row) throws Exception
    {
        chooseFromRowMenu(row, R.string.audio_context_menu_track_info);
        return waitForTrackInfo();
    }

    private Dialog waitForTrackInfo() throws Exception
    {
        // Waits until the latest dialog has the title view, which the menu and progress dialogs
        // lack, and is showing.
        host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                           && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // A hidden view fails here before its text is read.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
