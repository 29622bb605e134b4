/*
 * Tracks whether the application's process is in the foreground and notifies registered observers
 * on each change. Activity start and stop callbacks post this object to the caller's handler.
 * There, run() asks ActivityManager for the current state and fires onAppForegrounded or
 * onAppBackgrounded only if the result differs from the stored flag. A screen-off broadcast posts
 * a task that forces the background state. All shared fields are guarded by mObj, and destroy()
 * unregisters both listeners and nulls the fields, so tasks already posted do nothing.
 */
package com.tencent.xcast;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.avlab.sdk.Platform;

import java.util.ArrayList;
import java.util.List;

public class AppLifecycle implements Runnable {
    private static final String TAG = "AppLifecycle";

    /**
     * Logs but still proceeds when called off the main thread. The context's application context
     * must be an Application, or the cast throws.
     */
    public static AppLifecycle create(Context context, Handler handler) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Platform.logDebug("called int none main thread");
        }

        Application application = (Application) context.getApplicationContext();
        return new AppLifecycle(application, handler);
    }

    private AppLifecycle(Application application, Handler handler) {
        mApp = application;
        mObservers = new ArrayList<>();
        mListener = new AppLifecycleListener();
        mHandler = handler;
        mApp.registerActivityLifecycleCallbacks(mListener);

        mActivityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        mProcessName = String.valueOf(application.getApplicationInfo().processName);
        // The starting state is recorded without notifying anyone, so observers hear only about
        // changes after this point.
        mIsForeground = isAppForeground(mActivityManager, mProcessName);

        mReceiver = new ScreenBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mApp.registerReceiver(mReceiver, filter);
    }

    /**
     * Matches on process name. Only IMPORTANCE_FOREGROUND counts as foreground, not visible or
     * service importance.
     */
    public static boolean isAppForeground(ActivityManager activityManager, String processName) {
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (appProcess.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver implements Runnable {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Platform.logInfo("receive screen off");
                // Posting under the lock means a broadcast arriving after destroy() sees a null
                // handler and posts nothing.
                synchronized (mObj) {
                    if (null != mHandler) {
                        mHandler.post(this);
                    }
                }
            }
        }

        // Screen off always moves the app to background
        @Override
        public void run() {
            // Unlike the outer run(), this does not query ActivityManager. Example: while
            // foreground, screen off sets the flag false and sends onAppBackgrounded; when an
            // activity starts again, the outer run() finds the process foreground, true differs
            // from false, and onAppForegrounded follows.
            synchronized (mObj) {
                if (mActivityManager != null) {
                    if (mIsForeground) {
                        Platform.logInfo("notify background");
                        mIsForeground = false;
                        // Observers are called on the handler's thread while mObj is held. An
                        // observer that adds or removes observers from its callback changes the
                        // list during this iteration, which ArrayList rejects with
                        // ConcurrentModificationException.
                        for (LifecycleObserver observer : mObservers) {
                            observer.onAppBackgrounded();
                        }
                    } else {
                        Platform.logInfo("already background");
                    }
                }
            }
        }
    }


    /**
     * Returns false after destroy(), when the list is null. The same observer can be added twice
     * and is then notified twice.
     */
    public boolean addObserver(LifecycleObserver observer) {
        synchronized (mObj) {
            if (mObservers != null)
                return mObservers.add(observer);
        }

        return false;
    }

    public void removeObserver(LifecycleObserver observer) {
        synchronized (mObj) {
            if (mObservers != null) {
                mObservers.remove(observer);
            }
        }
    }

    public interface LifecycleObserver {
        void onAppForegrounded();

        void onAppBackgrounded();
    }

    private Application mApp;

    private AppLifecycleListener mListener;
    private List<LifecycleObserver> mObservers;
    private Handler mHandler;
    private boolean mIsForeground;
    private String mProcessName;
    private ActivityManager mActivityManager;
    private ScreenBroadcastReceiver mReceiver;
    /**
     * Guards the observer list, handler, flag and the fields nulled by destroy(). These are
     * touched from the main thread, the handler's thread and callers of addObserver or
     * removeObserver.
     */
    private final Object mObj = new Object();

    public class AppLifecycleListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (Platform.isDebugLevel()) {
                Platform.logInfo("onActivityCreated:" + activity.getLocalClassName());
            }

        }

        @Override
        public void onActivityStarted(Activity activity) {
            Platform.logInfo("onActivityStarted:" + activity.getLocalClassName());

            // Start and stop only schedule a check; the state comparison happens later in run() on
            // the handler's thread.
            synchronized (mObj) {
                if (null != mHandler) {
                    mHandler.post(AppLifecycle.this);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (Platform.isDebugLevel()) {
                Platform.logInfo("onActivityResumed:" + activity.getLocalClassName());
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (Platform.isDebugLevel()) {
                Platform.logInfo("onActivityPaused:" + activity.getLocalClassName());
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Platform.logInfo("onActivityStopped:" + activity.getLocalClassName());

            synchronized (mObj) {
                if (null != mHandler) {
                    mHandler.post(AppLifecycle.this);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (Platform.isDebugLevel()) {
                Platform.logDebug("onActivityDestroyed:" + activity.getLocalClassName());
            }

        }
    }

    public void destroy() {
        // Afterwards run() and the screen-off task return without effect because mActivityManager
        // is null, and neither listener is called again.
        synchronized (mObj) {
            mApp.unregisterActivityLifecycleCallbacks(mListener);
            mApp.unregisterReceiver(mReceiver);
            mObservers.clear();

            mListener = null;
            mActivityManager = null;
            mObservers = null;
            mHandler = null;
            mApp = null;
        }
    }


    @Override
    public void run() {
        synchronized (mObj) {
            // A null mActivityManager marks a destroyed instance. Example: the flag is true, the
            // last visible activity stops, and the query no longer finds IMPORTANCE_FOREGROUND, so
            // the flag becomes false and each observer gets onAppBackgrounded once. Later stops
            // with no change notify nobody.
            if (mActivityManager != null) {
                boolean now = isAppForeground(mActivityManager, mProcessName);
                if (now != mIsForeground) {
                    mIsForeground = now;
                    if (mIsForeground) {
                        for (LifecycleObserver observer : mObservers) {
                            observer.onAppForegrounded();
                        }
                    } else {
                        for (LifecycleObserver observer : mObservers) {
                            observer.onAppBackgrounded();
                        }
                    }
                }
            }
        }
    }
}
