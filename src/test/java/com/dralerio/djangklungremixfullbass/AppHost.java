/*
 * Keeps one service instance per class during a Robolectric test and plays the part of the system
 * that starts and binds services. install resets the previous test's services and static
 * singletons, then creates AudioService and AudioCacheService and registers their binders for the
 * intents the screens bind with. pump alternates running the main looper with delivering queued
 * started-service intents. waitFor repeats pump until a condition holds or 15 s pass. install has
 * to run before each test, as the tests' setUp does; otherwise instances and statics carry over
 * from the previous test.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-side host: does the part of Android's activity manager that Robolectric leaves out. Intents
 * given to startService reach one live instance of their service, bindService calls are connected
 * to the same instances, and every data source gets media info, so Robolectric's MediaPlayer plays
 * it. Runs on the test thread, which is the main looper's thread.
 */
final class AppHost {
    /** Length of every track played through Robolectric's MediaPlayer. */
    static final int TRACK_MILLIS = 90000;

    private static final String AUDIO = "com.example.djangklungremixfullbass.audio.action.";
    /**
     * Keyed by class name and static, so instances survive from one test to the next until install
     * destroys and clears them.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Grows across the whole run and is never reset, so every delivered intent gets a distinct
     * start id.
     */
    private static int startId;

    private AppHost() {
    }

    static void install() {
        // The previous test's services stop listening, as at the end of a process; what they start
        // on the way out is dropped. The support library's broadcast singleton and the cache
        // service's map registry would otherwise outlive the test too.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // Setting these static fields to null keeps this test from reusing the previous test's
        // broadcast receivers and cache registry.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        services.clear();
        // Intents that the destroyed services queued are dropped here, before the new services
        // exist.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Every source reports a length of TRACK_MILLIS, so any uri can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(AudioService.class, AUDIO + "START", AUDIO + "PLAY");
        // The cast passes an array holding one null action; a bare null would be taken as the
        // whole varargs array, and the loop would throw NullPointerException.
        bindable(AudioCacheService.class, (String) null);
    }

    private static void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type.getName());
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), type);
        for (String action : actions) {
            // onBind is called once per action, and its binder is registered for that intent, so
            // bindService is connected only when it is called with a matching action and
            // component.
            Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), type);
            shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // Created on first use with onCreate already run; later calls return the same
                // instance.
                service = Robolectric.buildService((Class<T>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    static <T extends Service> T service(Class<T> type) {
        return service(type.getName());
    }

    /** Runs the main looper and hands every started-service intent to its service until none is left. */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        do {
            // The looper is idled before draining so that work posted by the last step can start
            // services, and idled again afterwards so that the services' own posts run.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // An intent reaches onStartCommand only when it is not one of the bind intents
                // Robolectric also records.
                if (!isBindOnly(intent)) {
                    service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowApp.peekNextStartedService() != null);
    }

    /**
     * Robolectric lists bindService intents with the started ones; the screens bind AudioService
     * with START and the cache service with no action, and never start either with those.
     */
    private static boolean isBindOnly(Intent intent) {
        String type = intent.getComponent().getClassName();
        return (type.equals(AudioService.class.getName()) && (AUDIO + "START").equals(intent.getAction()))
                || (type.equals(AudioCacheService.class.getName()) && intent.getAction() == null);
    }

    /** Pumps until the condition holds, for background work such as IntentServices and AsyncTasks. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A wall-clock limit is used because the awaited work may run on other threads.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            pump();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The short sleep gives those threads time between pumps; a condition that throws ends
            // the wait with that exception.
            Thread.sleep(10);
        }
    }
}
