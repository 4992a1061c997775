/*
 * Stands in for the Android system in tests. It keeps one ServiceController per service class,
 * created on first use and kept for the host's life, and that same instance serves both
 * bindService, through binders registered in the constructor, and started intents. settle delivers
 * Robolectric's queue of started intents to onStartCommand, skipping those that only record a
 * bind, and idles the main looper around each delivery. waitFor repeats settle until a condition
 * holds or ten seconds pass. Build a new host for each simulated process start, because its
 * constructor resets the shared broadcast manager and replaces the media info provider.
 */
package com.lannerel.trippiered;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Plays the part of the Android system for the app in Robolectric, which records but does not
 * run services: it creates the app's services, hands their binders to bindService, delivers each
 * startService, startForegroundService and PendingIntent intent to its service, and runs the
 * main looper while background work finishes. Its media player decodes any source as one second
 * of audio.
 */
final class AndroidHost
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per class, so a change made through a service's binder is seen by the later
     * onStartCommand calls on the same object.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Robolectric records each bindService intent as a started one too. The screens bind these
     * two only, so they are not delivered as starts.
     */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Raised before each delivery, so every onStartCommand gets a new start id, starting from 1.
     */
    private int startId;

    AndroidHost()
    {
        // A new host is a new process: the support library's broadcast manager, a singleton that
        // Robolectric keeps from test to test, starts without the receivers of earlier services.
        try {
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            broadcastManager.set(null, null);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The cache service and AudioService's START action only ever arrive as binds. PLAY also
        // gets a binder but is not listed, so a PLAY sent through startService still reaches
        // onStartCommand.
        bindOnly.add(new Intent.FilterComparison(bindable(new Intent(app, AudioCacheService.class))));
        bindOnly.add(new Intent.FilterComparison(bindable(
                new Intent("com.lannerel.trippiered.audio.action.START", null, app, AudioService.class))));
        bindable(new Intent("com.lannerel.trippiered.audio.action.PLAY", null, app, AudioService.class));
    }

    /** Lets bindService with this intent reach the service's binder. */
    private Intent bindable(Intent intent)
    {
        @SuppressWarnings("unchecked")
        Class<? extends Service> type;
        try {
            // The intent must name its component explicitly; the class name is what picks the
            // service to create.
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Calling service(type) here creates the service before any screen binds, and the binder
        // from its onBind is the one that matching bindService calls receive.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service(type).onBind(intent));
        return intent;
    }

    /** The one instance of a service, created on first use. */
    <T extends Service> T service(Class<T> type)
    {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate once; every later call reuses this controller, so a service
            // is never recreated within one host.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /** The media player of the app's AudioService. */
    MediaPlayer player() throws Exception
    {
        // Read by reflection from the service's player field, so tests inspect the instance that
        // actually receives data sources and seeks.
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service(AudioService.class));
    }

    /** Delivers the started intents and runs the main looper until the condition holds. */
    void waitFor(Callable<Boolean> condition) throws Exception
    {
        // A wall-clock limit polled every 10 ms; the condition is checked after each settle, so
        // one that already holds returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /** Delivers the started intents and runs what the main looper holds now. */
    void settle() throws Exception
    {
        Intent intent;
        // Idling first runs posted work, which may itself start services that the loop below then
        // delivers.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents equal by filter to the bind-only ones are records of a bind, not real
            // starts, so they are dropped.
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(type);
            // Flags are 0 and the id is the next one. The looper is idled after each delivery, so
            // starts that this work queues are picked up by later rounds of the same loop.
            services.get(type).withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
