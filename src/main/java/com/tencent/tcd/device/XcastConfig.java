/*
 * Seeds a config file from the app's assets into the config directory the first time it is needed,
 * and reports a fixed version string. An existing config file is left untouched. Any error during
 * the copy is caught and logged rather than thrown to the caller.
 */
package com.tencent.tcd.device;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;

public class XcastConfig {

    public static String getVersion(){
        return "2.2.5.1";
    }

    public static void copyConfigFromAssets(Context context) {
        if (context == null) {
            return;
        }
        FileOutputStream out = null;
        BufferedInputStream in = null;
        try {
            String configDir = StoragePaths.getConfigDir(context);
            String configFile = StoragePaths.getConfigFile(context);

            File file = new File(configFile);
            // A regular file at the target means the copy has already happened, so the method
            // returns without refreshing it from assets; a directory with that name does not
            // count.
            if (file.exists() && file.isFile()) {
                return;
            }

            // Clears old entries before copying; only direct children are removed, as
            // deleteAllFiles shows.
            deleteAllFiles(configDir);
            new File(configDir).mkdirs();
            in = new BufferedInputStream(context.getAssets().open(StoragePaths.getConfigFileName()));
            out = new FileOutputStream(configFile);
            // Streams the asset in 1024-byte chunks; read returns -1 at end of stream, and each
            // write uses only the bytes actually read.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();

        } catch (Throwable t) {
            Logger.withTag("TCDUtil").log("copyXcastConfFromAssets2SDCard t = " + t);
        } finally {
            // Each stream is closed in its own try, so a failing close on the input still lets the
            // output close.
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t) {
                    Logger.withTag("TCDUtil").log("copyXcastConfFromAssets2SDCard t = " + t);
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (Throwable t) {
                    Logger.withTag("TCDUtil").log("copyXcastConfFromAssets2SDCard t = " + t);
                }
            }
        }

    }

    /**
     * Deletes the direct children of path and ignores each delete result; a missing path or a
     * plain file is left alone, and non-empty subdirectories survive because File.delete removes
     * only empty directories.
     */
    private static void deleteAllFiles(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                return;
            }
            if (!file.isDirectory()) {
                return;
            }
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    child.delete();
                }
            }
        } catch (Throwable t) {
            Logger.withTag("TCDUtil").log("deleteAllFile t = " + t);
        }
    }

}
