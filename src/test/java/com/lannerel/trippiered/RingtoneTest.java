/*
 * Drives Audio486603's row long-press menu under Robolectric and checks that picking the ringtone,
 * notification or alarm entry ends in three results: a sound file in the matching public folder, a
 * row inserted through MediaStore, and RingtoneManager's default for that type. setUp mounts
 * external storage, installs MediaProvider under MediaStore.AUTHORITY and records each
 * ACTION_RINGTONE_SET or ACTION_ERROR local broadcast in results, which assertSoundSet waits on.
 * rowMenu builds the activity on first use and keeps it for the rest of the test, so one test can
 * open several menus on the same screen. Write-settings and storage answers are set through the
 * shadows before or after each pick, in the order the screen asks for them.
 */
package com.lannerel.trippiered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.lannerel.trippiered.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 8: a row's menu on Audio486603 sets its track as ringtone, notification or alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Actions of the local broadcasts received, in arrival order; the assertions read only the
     * first.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Created again for every test; its row and uri hold whatever the code under test last
     * inserted.
     */
    private MediaProvider media;
    /**
     * Null until the first rowMenu call, which builds and sets up Audio486603 once per test.
     */
    private ActivityController<Audio486603> controller;
    /**
     * Only tests that need the remote track start this; tearDown stops it only when it was set.
     */
    private StandInServer standIn;

    @Before
    public void setUp()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers MediaProvider under MediaStore's authority, so inserts aimed at MediaStore
        // land in media.row.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // IntentFilter matching requires every category of an intent to be in the filter, so with
        // DEFAULT added here, broadcasts that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // LocalBroadcastManager.sendBroadcast delivers through the main looper, so entries
                // appear only once that looper has run.
                results.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // Null in the tests that never start the server.
        if (standIn != null) {
            standIn.stop();
        }
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws Exception
    {
        // Granted up front, so no storage request is left for the test to answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 0 is the track copied as tone.wav, the name assertSoundSet looks for.
        chooseFromRowMenu(0, R.string.audio_context_menu_ringtone);

        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone.wav");
        assertEquals(Boolean.TRUE, media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void notificationSoundIsSetOnceTheSettingsScreenAllowsWritingSettings() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MODE_ERRORED takes the write-settings right away, so the pick first shows a question
        // dialog instead of going on.
        setCanWriteSettings(false);
        chooseFromRowMenu(0, R.string.audio_context_menu_notification_sound);
        clickOnLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // The positive answer starts ACTION_MANAGE_WRITE_SETTINGS for a result; the captured
        // intent is replayed below as that screen's return.
        ShadowActivity.IntentForResult settings = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The right is given before the result comes back, and result code 0 is passed in both
        // this test and the refusal test, so the outcome depends on the screen's own check of the
        // right, not on the code.
        setCanWriteSettings(true);
        shadowOf(controller.get()).receiveResult(settings.intent, 0, null);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone.wav");
    }

    @Test
    public void remoteTrackBecomesTheAlarmSoundOnceStorageIsAllowed() throws Exception
    {
        // Row 1 is fetched over HTTP, so the server has to be listening before the pick starts the
        // copy.
        standIn = new StandInServer(StandInServer.DEFAULT_PORT).start();
        // No storage permission was granted in this test, so the pick ends in a request that
        // answerStoragePermission then answers.
        chooseFromRowMenu(1, R.string.audio_context_menu_alarm_sound);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);

        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "sample.wav");
    }

    @Test
    public void refusingEitherStepSetsNothing() throws Exception
    {
        // "No" on the write-settings question
        setCanWriteSettings(false);
        // With the right missing, this pick shows the question dialog.
        chooseFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        clickOnLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        // After No, nothing is started for a result.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        // Back from the settings screen without the right
        chooseFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        clickOnLatestDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The result comes back with the right still missing, so the flow must stop before asking
        // for storage, as the next line checks.
        shadowOf(controller.get()).receiveResult(settings.intent, 0, null);
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());

        // Storage refused
        setCanWriteSettings(true);
        // With storage denied, the pick requests it, and the request is answered with
        // PERMISSION_DENIED.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        answerStoragePermission(PackageManager.PERMISSION_DENIED);

        // None of the three refusals may have started SetRingtoneService.
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void tracksThatCantBeSetAreRefusedWithTheirMessage() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 2 is the live stream; the toast's text takes the chosen kind's name as its argument,
        // here the notification sound.
        chooseFromRowMenu(2, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                     ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the pick is refused at once with a toast of its own.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        chooseFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                     ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());

        // A remote file that can't be had: an error, and no file
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No server was started in this test, so the fetch of row 1 can't succeed and the service
        // must report ACTION_ERROR.
        chooseFromRowMenu(1, R.string.audio_context_menu_alarm_sound);
        host.waitFor(() -> !results.isEmpty());
        assertEquals(SetRingtoneService.ACTION_ERROR, results.get(0));
        assertFalse(soundFile(Environment.DIRECTORY_ALARMS, "sample.wav").exists());
        // The alarm default stays unset after the failed copy.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutTelephonyTheRingtoneIsNotOffered() throws Exception
    {
        // PHONE_TYPE_NONE makes the device report no telephony.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Only opens the menu and reads its entries; nothing is picked.
        List<String> entries = rowMenu(0);
        assertFalse(entries.contains(app.getString(R.string.audio_context_menu_ringtone)));
        assertTrue(entries.contains(app.getString(R.string.audio_context_menu_notification_sound)));
    }

    /**
     * Waits for the first local broadcast and requires it to be the success action, then checks
     * three things: the copied file, the MediaStore row pointing at the file's absolute path, and
     * RingtoneManager's default for the type equalling the uri MediaProvider returned. Since only
     * results.get(0) is read, a test can use this once.
     */
    private void assertSoundSet(int type, String folder, String fileName) throws Exception
    {
        host.waitFor(() -> !results.isEmpty());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, results.get(0));
        File file = soundFile(folder, fileName);
        // An empty file, or one of 44 bytes or fewer, fails here.
        assertTrue(file.length() > 44);
        assertEquals(file.getAbsolutePath(), media.row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(media.uri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    private static File soundFile(String folder, String fileName)
    {
        // For example DIRECTORY_ALARMS and sample.wav give sample.wav in the public alarms folder;
        // the test itself never creates this file, so exists() shows whether the service wrote it.
        return new File(Environment.getExternalStoragePublicDirectory(folder), fileName);
    }

    private void setCanWriteSettings(boolean allowed)
    {
        // Sets the write-settings app-op for this process's uid and package: MODE_ALLOWED gives
        // the right, MODE_ERRORED takes it away.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system's part: the storage request the screen made is answered. */
    private void answerStoragePermission(int grant)
    {
        // Null if the screen made no request; the next line then fails the test with a
        // NullPointerException.
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant is applied to the application first, so a later permission check agrees with
        // the result passed in; a denial leaves the current state as it is.
        if (grant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Called with the request's own code and permissions, so the activity can match the answer
        // to the request it made.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                                                    new int[] {grant});
    }

    private boolean ringtoneServiceStarted()
    {
        boolean started = false;
        // getNextStartedService removes each intent it returns, so this loop empties the queue,
        // and later calls see only services started after it.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The loop keeps going even after a match, so the whole queue is drained.
            started |= intent.getComponent().getClassName().equals(SetRingtoneService.class.getName());
        }
        return started;
    }

    /**
     * The question dialogs are support-library AlertDialogs, while the row menu is a framework
     * AlertDialog; the cast fails if the latest dialog is of the other kind.
     */
    private void clickOnLatestDialog(int button)
    {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the main looper so the button's listener, and anything it posts, has run before the
        // test checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row for its menu's entries; started services wait for host.waitFor. */
    private List<String> rowMenu(int row)
    {
        // Built on the first call only; later calls reuse the same screen and its state.
        if (controller == null) {
            controller = Robolectric.buildActivity(Audio486603.class).setup();
        }
        // Lets the list lay out, so its child rows exist before one is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // performLongClick returns true only when a listener handled the press, so a row without a
        // menu fails here.
        assertTrue(list.getChildAt(row).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            entries.add(menu.getAdapter().getItem(i).toString());
        }
        return entries;
    }

    private void chooseFromRowMenu(int row, int entry)
    {
        // Entries are found by text, not by position, because which entries appear depends on the
        // device, for example no ringtone without telephony.
        int index = rowMenu(row).indexOf(app.getString(entry));
        // indexOf gives -1 when the entry isn't offered.
        assertTrue(index >= 0);
        // Clicks through the list view's shadow, so the dialog's item listener runs as for a real
        // tap.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
    }

    /** Stands in for the MediaStore provider: keeps the last row inserted and knows its type. */
    public static class MediaProvider extends ContentProvider
    {
        /**
         * Replaced by each insert; only the last inserted values are kept.
         */
        ContentValues row;
        Uri uri;

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri table, ContentValues values)
        {
            row = values;
            // Every insert gets id 1, so uri is the table uri with 1 appended, which is the value
            // assertSoundSet expects as the default.
            uri = ContentUris.withAppendedId(table, 1);
            return uri;
        }

        @Override
        public String getType(Uri item)
        {
            // Answers only for the uri it handed out, taking the MIME type from the inserted
            // values; any other uri gets null.
            return item.equals(uri) ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri table, String selection, String[] selectionArgs)
        {
            // Nothing is ever deleted; 0 reports no rows affected.
            return 0;
        }

        @Override
        public Cursor query(Uri table, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder)
        {
            return null;
        }

        @Override
        public int update(Uri table, ContentValues values, String selection, String[] selectionArgs)
        {
            // Nothing is ever updated; 0 reports no rows affected.
            return 0;
        }
    }
}
