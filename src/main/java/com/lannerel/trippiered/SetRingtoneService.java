/*
 * Copies a track into the public ringtone, notification or alarm folder, registers the copy in the
 * MediaStore and makes it the default sound of that type. onHandleIntent reads the extras and
 * calls setSound. setSound picks the folder, then copies the file through copy and registers it
 * through register before the default is set. Any false return or caught exception along that path
 * ends as an ERROR broadcast. Only a completed path ends as RINGTONE_SET.
 */
package com.lannerel.trippiered;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track (an asset or a
 * remote audio file) is copied into the matching public folder, registered with the MediaStore
 * and made the default sound of its type. The result is broadcast locally as RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService
{
    public static final String EXTRA_AUDIO_ITEM = "com.lannerel.trippiered.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.lannerel.trippiered.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.lannerel.trippiered.SetRingtoneService.RINGTONE_TYPE";

    public static final String ACTION_RINGTONE_SET = "com.lannerel.trippiered.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.lannerel.trippiered.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type gives -1, which getDirectoryType maps to null, so the request ends as
        // ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        // Starts as ERROR so that a false return and a caught exception both report ERROR; only a
        // full success changes it.
        String action = ACTION_ERROR;
        try {
            if (setSound(item, folder, type)) {
                action = ACTION_RINGTONE_SET;
            }
        }
        catch (IOException | SecurityException e) {
            // Storage, network or the WRITE_SETTINGS permission failed: reported as ERROR.
        }

        Intent result = new Intent(action);
        // An intent with a category matches only IntentFilters that list it, so receivers must
        // include CATEGORY_DEFAULT in their filters.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false when the item or type can't be used; throws when a step fails.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException
    {
        String directoryType = getDirectoryType(type);
        // A live stream never ends and a feed is no audio file: only assets and remote audio
        // files can be copied.
        if (item == null || directoryType == null || !(item.isAsset() || item.isDownloadable())) {
            return false;
        }
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null) {
            return false;
        }

        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // An existing folder is used as is; if it is missing and cannot be created, nothing is
        // copied.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return false;
        }
        // A file of the same name already in the folder is overwritten by the copy.
        File file = new File(directory, fileName);

        if (item.isAsset()) {
            // Asset uris are relative to the folder extra: folder "audio" and uri "bell.mp3" open
            // "audio/bell.mp3".
            String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
            copy(getAssets().open(path), file);
        }
        else {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            try {
                // A non-200 answer returns before anything is written, so no file is created; the
                // finally block still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                copy(connection.getInputStream(), file);
            }
            finally {
                connection.disconnect();
            }
        }

        String title = (item.title == null || item.title.isEmpty()) ? fileName : item.title;
        // register needs the file already complete on disk, since the MediaStore row points at its
        // path.
        Uri uri = register(file, title, type);
        if (uri == null) {
            return false;
        }

        // Writes a system setting, which can throw SecurityException; onHandleIntent catches it.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private static String getDirectoryType(int type)
    {
        // Maps each ringtone type to its public folder; any other value, the -1 default included,
        // gives null.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return null;
        }
    }

    /**
     * Copies the stream into the file and closes it. A partly written file is deleted.
     */
    private static void copy(InputStream in, File file) throws IOException
    {
        try {
            // Opening the output inside the try means a failure to create the file also deletes it
            // and still closes the input.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                // Closed even when a read or write fails; a failing close is also caught below and
                // deletes the file.
                out.close();
            }
        }
        catch (IOException e) {
            file.delete();
            throw e;
        }
        finally {
            // The input is closed on every path, so callers hand the stream over and must not
            // reuse it.
            in.close();
        }
    }

    /**
     * Adds the file to the MediaStore as a sound of the given type and returns its content uri,
     * or null when the insert fails.
     */
    private Uri register(File file, String title, int type)
    {
        // The same absolute path is stored in DATA and used as the key of the delete below.
        String path = file.getAbsolutePath();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // RingtoneManager accepts only audio MIME types.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // Exactly one of the three flags is true, the one matching the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // Paths under external storage give the external audio table, all others the internal one.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A row left by an earlier copy of the same file is replaced rather than duplicated.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                                    new String[] { path });
        // Returns null when the insert fails, which makes setSound return false.
        return getContentResolver().insert(contentUri, values);
    }
}
