/*
 * Drives the host side of the tests under Robolectric. runStartedServices drains the shadow
 * application's queue of started services and passes each to run. run handles an IntentService's
 * intent in a fresh instance and sends every other service's intent to one shared
 * AudioCacheService controller. Static state outlives a test, so reset must run before each test.
 * idle and await advance the paused main looper so that posted work and local broadcasts get
 * delivered.
 */
package com.ralvaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, which records started services without running them: runs
 * each started service as the system would, and lets the main looper run.
 */
final class Host {
    /**
     * The one AudioCacheService controller reused by every start, so later intents reach the same
     * running instance.
     */
    private static ServiceController<AudioCacheService> cacheService;
    /**
     * The application that the controller was built for; cacheService compares it against the
     * current one.
     */
    private static Application cacheServiceApp;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets what earlier tests in this class loader left in static fields.
     */
    static void reset() {
        // LocalBroadcastManager keeps its singleton in a static field; clearing it drops receivers
        // registered by earlier tests, including those added by record.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        cacheService = null;
    }

    static void idle() {
        // Runs main-looper tasks due within the next 100 ms of looper time, which includes queued
        // local broadcast deliveries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Lets the main looper run until the condition holds, for work on other threads.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of a 10 ms real sleep, about 5 seconds in all, each followed by an idle
        // so work posted from other threads gets run.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more after the loop, so a condition first met on the last round still
        // passes.
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * @return the local broadcasts of these actions, as they arrive
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with no categories matches this filter anyway; adding the default category
        // lets broadcasts carrying CATEGORY_DEFAULT match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The list fills only as the main looper delivers broadcasts, so callers read it
                // after idle or runStartedServices.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Runs the services started so far, and those they start, until none is left.
     */
    static void runStartedServices() {
        Intent intent;
        // Services started by a running service join the same queue, so the loop keeps taking
        // intents until the queue is empty.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            run(intent);
        }
        // A final idle delivers what the services posted or broadcast.
        idle();
    }

    /**
     * Runs one started service: an IntentService handles the intent, AudioCacheService stays one
     * running instance.
     */
    @SuppressWarnings("unchecked")
    static Service run(Intent intent) {
        try {
            // The class is read from the intent's explicit component, so every started intent must
            // name one.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                return Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().get();
            }
            // startCommand passes flags 0 and start id 1 every time, into the one shared instance.
            return cacheService().withIntent(intent).startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static ServiceController<AudioCacheService> cacheService() {
        // Rebuilt when none exists or the application has changed, so a controller built for an
        // earlier test's application is never reused.
        if (cacheService == null || cacheServiceApp != app()) {
            cacheService = Robolectric.buildService(AudioCacheService.class).create();
            cacheServiceApp = app();
        }
        return cacheService;
    }
}
