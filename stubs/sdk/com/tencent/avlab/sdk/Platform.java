/*
 * Stand-in for the media engine's Platform class (the native xcast library, which can't be had
 * here): logs through android.util.Log and answers its level checks from the level it keeps.
 */
package com.tencent.avlab.sdk;

import android.util.Log;

public class Platform {
    private static final String TAG = "xcast";

    public static boolean isDebugBuild = false;

    /** 2 error, 3 warn, 4 info, 5 debug. */
    private static int logLevel = 4;

    public static boolean isLogLevel(int level) {
        return logLevel >= level;
    }

    public static boolean isDebugLevel() {
        return isLogLevel(5);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static void logInfo(String msg) {
        if (isLogLevel(4)) {
            Log.i(TAG, msg);
        }
    }

    public static void logDebug(String msg) {
        if (isDebugLevel()) {
            Log.d(TAG, msg);
        }
    }
}
