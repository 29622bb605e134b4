/*
 * Checks that AppLifecycle tells its observer about each foreground or background change exactly
 * once, and tells it nothing after destroy(). The test plays Android's part in three ways: it sets
 * the process importance on the shadow ActivityManager, drives activities through Robolectric
 * controllers, and sends screen-off broadcasts. The observer's callbacks and the assertions share
 * the heard list. Before each event the test sets the importance that matches it, then calls
 * idle() so that work posted to the main looper runs before the check.
 */
package com.tencent.xcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callback names in the order the observer received them; idle() returns this same list.
     */
    private final List<String> heard = new ArrayList<>();

    /** Android's part: the importance the system gives this app's process. */
    private void importance(int importance) {
        // setProcesses replaces the whole process list with this one entry, which carries this
        // app's process name and pid.
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getApplicationInfo().processName,
                android.os.Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    private List<String> idle() {
        // Runs every task queued on the main looper, including any the lifecycle posted through
        // the Handler passed to create().
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void observersHearEachRealChangeOnceUntilDestroyed() {
        // Starting as cached means create() leaves the app in background, and it reports nothing
        // at that point.
        importance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        AppLifecycle lifecycle = AppLifecycle.create(app, new Handler(Looper.getMainLooper()));
        lifecycle.addObserver(new AppLifecycle.LifecycleObserver() {
            @Override
            public void onAppForegrounded() {
                heard.add("foreground");
            }

            @Override
            public void onAppBackgrounded() {
                heard.add("background");
            }
        });

        importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // A second started activity adds no event, so the list still holds a single "foreground".
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of("foreground"), idle());

        // The screen turning off reports background even while both activities are still resumed.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(List.of("foreground", "background"), idle());
        importance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        // Stopping an activity while the app is already in background repeats nothing.
        first.pause().stop();
        assertEquals(List.of("foreground", "background"), idle());

        importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Restarting it with foreground importance is a new change and is reported once.
        first.restart().resume();
        assertEquals(List.of("foreground", "background", "foreground"), idle());

        // A recheck still queued when destroy() runs, and later events, notify no one.
        importance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        first.pause().stop();
        lifecycle.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling runs the queued work, but the list is unchanged.
        assertEquals(List.of("foreground", "background", "foreground"), idle());
    }
}
