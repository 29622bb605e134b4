/*
 * Builds file-system paths for the app: shared folders under a fixed base on external storage,
 * per-package config and log folders beneath it, and app-private locations from Context. Most
 * methods only join strings.
 */
package com.tencent.tcd.device;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StoragePaths {

    private static String getPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    public static String getBaseDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separatorChar + "Tencent" +
                File.separatorChar + "Wmp";
    }

    // Temporary file directory on external storage.
    public static String getTempDir() {
        return getBaseDir()+
                File.separatorChar + "temp";
    }

    public static String getConfigDir(Context context) {
        // Inserts the package name, giving <base>/<package>/xcast_conf, so each app on the device
        // keeps its own config folder.
        return getBaseDir() +
                File.separatorChar + getPackageName(context) +
                File.separatorChar + "xcast_conf";
    }

    public static String getConfigFile(Context context) {
        // The name includes XcastConfig.getVersion(), so each version string maps to its own file
        // in the config folder.
        return getConfigDir(context) + File.separatorChar + "tcd_" + XcastConfig.getVersion() + ".conf";
    }

    public static String getConfigFileName() {
        return "wecast.conf";
    }

    public static String getLogDir(Context context) {
        return getBaseDir() +
                File.separatorChar + getPackageName(context) +
                File.separatorChar + "log";
    }

    // Path of the app's internal files directory.
    public static String getFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    // Get the database path
    public static String getDatabasePath(Context context) {
        // Asks Context where the database named "wmp" lives; the file need not exist yet.
        return context.getDatabasePath("wmp").getAbsolutePath();
    }

    public static String getDirPath(Context context, String name) {
        // getDir creates the directory if it does not exist.
        return context.getDir(name, Context.MODE_PRIVATE).getAbsolutePath();
    }
}
