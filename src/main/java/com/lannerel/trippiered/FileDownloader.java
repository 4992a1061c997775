/*
 * Queues downloads on the main thread and runs them one by one on a single worker thread; the two
 * threads share a list of Download objects. onStartCommand adds a Download to both the list and
 * the executor. The worker fetches into a .part file and sends DOWNLOADING and PROGRESS itself,
 * then posts the removal and the terminal broadcast back to the main thread. Cancelling only sets
 * the Download's volatile flag, which the worker polls before starting and between buffer reads.
 * stopIfIdle runs after each removal and each cancel, and stops the service with the latest start
 * id once the list is empty.
 */
package com.lannerel.trippiered;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * FileDownloader — downloads files over http(s) for AudioCacheService, one at a time.
 *
 * A start without an action queues a download of EXTRA_FROM_URI to EXTRA_TO_PATH. The file is
 * written to {@code <path>.part} and renamed when complete. Each download broadcasts DOWNLOADING
 * (unless cancelled while queued), PROGRESS now and then, and exactly one of DOWNLOADED (every request extra plus EXTRA_TO_PATH),
 * CANCELLED or ERROR (with EXTRA_ERROR_MESSAGE), all carrying EXTRA_FROM_URI and
 * EXTRA_AUDIO_CACHE_FILENAME. ACTION_CANCEL with EXTRA_FROM_URI cancels a queued or running
 * download of that URI. The service stops itself when no download is left.
 */
public class FileDownloader extends Service {

    public static final String ACTION_CANCEL = "com.lannerel.trippiered.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PFX = "com.lannerel.trippiered.FileDownloader.broadcast.";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PFX + "DOWNLOADING";
    public static final String BROADCAST_PROGRESS = BROADCAST_PFX + "PROGRESS";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PFX + "DOWNLOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PFX + "CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST_PFX + "ERROR";

    /** Value of the request's Accept header. */
    public static final String EXTRA_ACCEPT_HEADER = "com.lannerel.trippiered.extra.ACCEPT_HEADER";
    /** ArrayList of Content-Types that make the download fail. */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lannerel.trippiered.extra.UNACCEPTABLE_MIME_TYPES";

    /** Each PROGRESS re-posts the download notification, so they are at least this far apart. */
    private static final long PROGRESS_INTERVAL_MS = 500;
    /**
     * Used for both connecting and each read, so a server that sends nothing for 15 s ends the
     * download with an IOException.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * A single thread, so downloads run strictly in the order they were queued and a Download
     * waits here until earlier ones finish.
     */
    private ExecutorService executor;
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;
    /** Queued and running downloads. Touched on the main thread only, like lastStartId. */
    private final List<Download> downloads = new ArrayList<>();
    /**
     * stopSelf(lastStartId) stops only when no start arrived after this id, so a request delivered
     * while the last download is finishing keeps the service running.
     */
    private int lastStartId;

    /** One requested download; run on the worker thread. */
    private class Download implements Runnable {
        final Intent request;
        final String uri;
        final String toPath;
        /**
         * Written on the main thread by cancel() and read on the worker thread, hence volatile.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            this.toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        }

        @Override
        public void run() {
            // download() turns IOExceptions into a CANCELLED or ERROR intent, so result is the one
            // terminal broadcast for this Download.
            final Intent result = download(this);
            // The terminal broadcast is sent on the main thread together with the removal, so a
            // later CANCEL can no longer find this download.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Download does not override equals, so only this instance is removed even
                    // when another Download has the same URI.
                    downloads.remove(Download.this);
                    localBroadcastManager.sendBroadcast(result);
                    stopIfIdle();
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent);
            // A cancel start runs no download, so without this check the service would stay up
            // when the list is already empty.
            stopIfIdle();
        } else {
            Download download = new Download(intent);
            // The Download stays in the list until its terminal broadcast, so a CANCEL finds it
            // whether it is still queued or already running.
            downloads.add(download);
            executor.execute(download);
        }
        return START_NOT_STICKY;
    }

    private void cancel(Intent intent) {
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        boolean found = false;
        // Every Download with a matching URI is flagged, including duplicates queued for the same
        // URI.
        for (Download d : downloads) {
            if (d.uri != null && d.uri.equals(uri)) {
                d.cancelled = true;
                found = true;
            }
        }
        if (!found) {
            // Nothing runs for this URI (e.g. an entry still QUEUED from an earlier session):
            // CANCELLED still tells AudioCacheService to leave the queued state.
            localBroadcastManager.sendBroadcast(result(BROADCAST_CANCELLED, intent));
        }
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    // Runs on the worker thread; returns the terminal broadcast.
    private Intent download(Download d) {
        if (d.cancelled) {
            return result(BROADCAST_CANCELLED, d.request);
        }
        Intent downloading = result(BROADCAST_DOWNLOADING, d.request);
        downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, d.toPath);
        localBroadcastManager.sendBroadcast(downloading);

        File target = new File(d.toPath);
        if (target.exists() && !d.request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            // Files appear only by rename, so an existing one is complete.
            return downloaded(d);
        }
        // The partial file sits beside the target, so the final renameTo stays within one
        // directory and the target never holds half a download.
        File temp = new File(d.toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(d.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = d.request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // HttpURLConnection follows redirects within one protocol by itself, so a 3xx that
            // reaches here, such as http to https, fails like any other non-2xx code.
            if (code < 200 || code >= 300) {
                return error(d, "HTTP " + code + " for " + d.uri);
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, d.request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                return error(d, "Unacceptable content type " + contentType + " for " + d.uri);
            }
            // 0 when unknown: AudioCacheService then shows no progress bar.
            long total = Math.max(connection.getContentLengthLong(), 0L);

            File dir = temp.getParentFile();
            if (dir != null) {
                // A directory that cannot be made surfaces below as an IOException from
                // FileOutputStream, which ends the download with ERROR.
                dir.mkdirs();
            }
            long done = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                int n;
                // The flag is checked before each read, so a cancel takes effect after at most one
                // 16 KiB chunk or one read timeout.
                while (!d.cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always broadcasts; with
                    // chunks 100 ms apart, about every fifth chunk then sends PROGRESS, and the
                    // last bytes may arrive with no PROGRESS after them.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        Intent progress = result(BROADCAST_PROGRESS, d.request);
                        progress.putExtra(AudioCacheService.EXTRA_TO_PATH, d.toPath);
                        progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                        localBroadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel seen by the loop leaves a partial .part file, which is dropped here.
            if (d.cancelled) {
                temp.delete();
                return result(BROADCAST_CANCELLED, d.request);
            }
            // An existing target gets this far only when EXTRA_OVERWRITE was set; deleting it
            // first means renameTo does not have to replace a file.
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                return error(d, "Cannot rename " + temp + " to " + target);
            }
            return downloaded(d);
        } catch (IOException e) {
            // An IOException that arrives after the flag was set is reported as CANCELLED, not
            // ERROR.
            temp.delete();
            return d.cancelled ? result(BROADCAST_CANCELLED, d.request) : error(d, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Compares the media type without parameters, ignoring case.
    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        // The limit 2 keeps only the part before the first semicolon, so "audio/mpeg;
        // charset=UTF-8" is compared as "audio/mpeg".
        String mimeType = contentType.split(";", 2)[0].trim();
        for (String type : unacceptable) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /** A broadcast with EXTRA_FROM_URI and EXTRA_AUDIO_CACHE_FILENAME taken from {@code request}. */
    private static Intent result(String action, Intent request) {
        Intent i = new Intent(action);
        // An IntentFilter matches only if it lists every category of the intent, so receivers of
        // these broadcasts must include CATEGORY_DEFAULT.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        i.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        return i;
    }

    private static Intent downloaded(Download d) {
        Intent i = new Intent(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // AudioCacheService reads the autoplay extras from here and hands all of them on to
        // AudioCacheUpdater.
        i.putExtras(d.request);
        // The request already holds EXTRA_TO_PATH, so this writes the same value again.
        i.putExtra(AudioCacheService.EXTRA_TO_PATH, d.toPath);
        return i;
    }

    private static Intent error(Download d, String message) {
        Intent i = result(BROADCAST_ERROR, d.request);
        i.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        return i;
    }

    @Override
    public void onDestroy() {
        // Accepts no new tasks but lets the worker finish the ones it holds.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used as a started service only; binding is refused.
        return null;
    }
}
