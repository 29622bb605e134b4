/*
 * Gathers device facts as strings: OS version, CPU model, GPU vendor and renderer, MAC addresses,
 * storage and memory totals, screen size and the Android ID. Many getters catch failures and
 * return null or an empty string instead of throwing. CPU model and GL info are kept in static
 * fields once a non-empty value is read. GL strings need a current OpenGL ES context, so
 * fetchGlInfo runs GlInfoTask on a new thread. The task builds a throwaway pbuffer context, reads
 * the strings, stores them in glInfo and passes them to the callback.
 */
package com.tencent.tcd.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class DeviceInfo {
    private static Map<Integer, Object> valueCache = new ArrayMap<>();

    /**
     * 完整的系统版本信息
     */
    public static String getOsVersion() {
        // Gives text like "Android 9(28)"; if reading Build fails, either part is empty, down to
        // "Android ()".
        return "Android " + getReleaseVersion() + "(" + getSdkVersion() + ")";
    }

    /**
     * 系统版本号
     */
    private static String getReleaseVersion() {
        String versionRelease = "";
        try {
            versionRelease = Build.VERSION.RELEASE;
        } catch (Throwable t) {
            // ignore
        }
        return versionRelease;
    }

    /**
     * 系统sdk
     */
    private static String getSdkVersion() {
        String versionSdk = "";
        try {
            versionSdk = Build.VERSION.SDK;
        } catch (Throwable t) {
            // ignore
        }
        return versionSdk;
    }

    /**
     * Returns the text after the first colon-plus-whitespace gap on the first line of
     * /proc/cpuinfo. For example, "Processor\t: AArch64 Processor rev 4" gives "AArch64 Processor
     * rev 4".
     */
    public static String getCpuModel() {
        // 一个进程中只读取一次，不变的
        if (!TextUtils.isEmpty(cpuModel)) {
            return cpuModel;
        }
        FileReader fstream = null;
        BufferedReader br = null;
        try {
            fstream = new FileReader("/proc/cpuinfo");
            br = new BufferedReader(fstream);
            String str;
            if (!TextUtils.isEmpty(str = br.readLine())) {
                // The limit of 2 keeps any later colons inside the value. A first line with no
                // such gap leaves only one element, so [1] throws and the catch path returns null.
                cpuModel = str.split(":\\s+", 2)[1];
                return cpuModel;
            }
            // An empty file or empty first line gives null and caches nothing, so the next call
            // reads the file again.
            return null;
        } catch (Exception e) {
            Logger.withTag("DeviceInfoUtil").log("DeviceInfoUtil e = " + e);
        } finally {
            try {
                if (fstream != null) {
                    fstream.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Logger.withTag("DeviceInfoUtil").log("IOException: " + e.toString());
            }
        }

        return null;
    }

    /**
     * Counts as cached only when non-empty; an empty value after the colon is read again on the
     * next call.
     */
    private static String cpuModel;

    public interface InfoCallback {
        void onInfoReady(String info);
    }

    /**
     * Each run sets up EGL once, on API 17 and up through EGL14 and otherwise through the older
     * EGL10 binding. It then queries GL and releases through the same branch. The fields keep the
     * handles so the release methods can tear down what init created.
     */
    static class GlInfoTask implements Runnable {
        private InfoCallback callback;

        private EGL10 egl10 = null;
        private EGLDisplay egl10Display = null;
        private EGLSurface egl10Surface = null;
        private EGLContext egl10Context = null;

        /**
         * Creates the default display, an RGB pbuffer config, a 64x64 pbuffer surface and an ES 2
         * context, then makes them current on this thread, which glGetString requires. When no
         * config matches it only logs and goes on with configs[0].
         */
        private void initEgl10() {
            this.egl10 = (EGL10) EGLContext.getEGL();
            this.egl10Display = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            egl10.eglInitialize(egl10Display, version);
            // Attribute lists are key/value pairs closed by EGL_NONE; only one config is
            // requested, into configs[0].
            int[] configSpec = {
                    EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                    EGL10.EGL_LEVEL, 0,
                    EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                    EGL10.EGL_NONE
            };

            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfig = new int[1];
            egl10.eglChooseConfig(egl10Display, configSpec, configs, 1, numConfig);
            if (numConfig[0] == 0) {
                // TROUBLE! No config found.
                Logger.withTag("DeviceInfoUtil").log("TROUBLE! No config found.");
            }
            EGLConfig eglConfig = configs[0];
            int surfaceAttribs[] = {
                    EGL10.EGL_WIDTH, 64,
                    EGL10.EGL_HEIGHT, 64,
                    EGL10.EGL_NONE
            };
            // Create surface
            egl10Surface = egl10
                    .eglCreatePbufferSurface(egl10Display, eglConfig, surfaceAttribs);
            //Create GLContext
            int contextAttributes[] = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            // Client version 2 asks for an OpenGL ES 2 context, so the GLES20 queries in run apply
            // to it.
            egl10Context = egl10.eglCreateContext(egl10Display, eglConfig, EGL10.EGL_NO_CONTEXT,
                    contextAttributes);
            //bind GLContext
            egl10.eglMakeCurrent(egl10Display, egl10Surface, egl10Surface,
                    egl10Context);
        }

        /**
         * Tears down in reverse order: unbind from the thread, destroy surface and context, then
         * terminate the display. This runs only when all four handles are set.
         */
        private void releaseEgl10() {
            if (egl10 != null && egl10Display != null && egl10Surface != null
                    && egl10Context != null) {
                egl10.eglMakeCurrent(egl10Display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
                egl10.eglDestroySurface(egl10Display, egl10Surface);
                egl10.eglDestroyContext(egl10Display, egl10Context);
                egl10.eglTerminate(egl10Display);
            }
        }

        private android.opengl.EGLDisplay egl14Display = null;
        private android.opengl.EGLSurface egl14Surface = null;
        private android.opengl.EGLContext egl14Context = null;

        /**
         * Same steps as initEgl10 through android.opengl.EGL14, whose calls take explicit array
         * offsets. The config here also requires EGL_OPENGL_ES2_BIT as renderable type.
         */
        @SuppressLint("NewApi")
        private void initEgl14() {
            this.egl14Display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // The major version goes into version[0] and the minor into version[1].
            EGL14.eglInitialize(egl14Display, version, 0, version, 1);
            int[] configSpec = {
                    EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                    EGL14.EGL_LEVEL, 0,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, // request OpenGL ES2.0
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE
            };
            android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
            int[] numConfig = new int[1];
            EGL14.eglChooseConfig(egl14Display, configSpec, 0, configs, 0, 1, numConfig, 0);
            if (numConfig[0] == 0) {
                // TROUBLE! No config found.
                Logger.withTag("DeviceInfoUtil").log("TROUBLE! No config found.");
            }
            android.opengl.EGLConfig eglConfig = configs[0];
            int surfaceAttribs[] = {
                    EGL14.EGL_WIDTH, 64,
                    EGL14.EGL_HEIGHT, 64,
                    EGL14.EGL_NONE
            };
            // Create surface
            egl14Surface = EGL14.eglCreatePbufferSurface(egl14Display, eglConfig, surfaceAttribs, 0);
            //Create GLContext
            int contextAttributes[] = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            egl14Context = EGL14.eglCreateContext(egl14Display, eglConfig, EGL14.EGL_NO_CONTEXT,
                    contextAttributes, 0);
            //bind GLContext
            EGL14.eglMakeCurrent(egl14Display, egl14Surface, egl14Surface,
                    egl14Context);
        }

        @SuppressLint("NewApi")
        private void releaseEgl14() {
            // Runs only when display, surface and context are all set, in the same order as
            // releaseEgl10.
            if (egl14Display != null && egl14Surface != null
                    && egl14Context != null) {
                EGL14.eglMakeCurrent(egl14Display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(egl14Display, egl14Surface);
                EGL14.eglDestroyContext(egl14Display, egl14Context);
                EGL14.eglTerminate(egl14Display);
            }
        }

        public GlInfoTask(InfoCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // EGL14 exists from JELLY_BEAN_MR1 (API 17). The same test below picks the release
                // method, so teardown matches setup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    initEgl14();
                } else {
                    initEgl10();
                }

                // Vendor and renderer joined by one space. Stored in glInfo before the callback,
                // so later fetchGlInfo calls answer without a thread. With no context current the
                // queries give null, and "" is stored so the next fetch probes again.
                String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
                String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                glInfo = vendor == null || renderer == null ? "" : vendor + " " + renderer;

                // The callback runs before teardown and on this worker thread, so the context
                // stays alive until it returns.
                if (callback != null) {
                    callback.onInfoReady(glInfo);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    releaseEgl14();
                } else {
                    releaseEgl10();
                }
            } catch (Throwable t) {
                // Any throw from EGL, GL or the first callback call lands here and reports ""; the
                // release step is then skipped.
                if (callback != null) {
                    callback.onInfoReady("");
                }
            }
        }
    }

    /**
     * With a cached non-empty value the callback fires at once on the caller's thread. Otherwise a
     * new thread runs GlInfoTask and the callback fires there later. Calls made before the first
     * task finishes each start their own thread.
     */
    public static void fetchGlInfo(InfoCallback callback) {
        if (!TextUtils.isEmpty(glInfo)) {
            if (callback != null) {
                callback.onInfoReady(glInfo);
            }
        } else {
            new Thread(new GlInfoTask(callback)).start();
        }
    }

    /**
     * Written only by GlInfoTask; while it is null or empty, fetchGlInfo starts a new probe.
     */
    private static String glInfo;

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getWlanMac() {
        return getMacAddress("wlan0");
    }

    public static String getEthMac() {
        return getMacAddress("eth0");
    }

    /**
     * Scans the interfaces for one whose name matches nicName, ignoring case, and formats its
     * hardware address as lower-case hex pairs joined by colons. Returns "" when enumeration
     * fails, no interface matches or the match has no hardware address.
     */
    private static String getMacAddress(String nicName) {
        String mac = "";

        try {
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaceEnumeration == null){
                Logger.withTag("DeviceInfoUtil").log("networkInterfaceEnumeration is null");
                return "";
            }
            Iterator<NetworkInterface> networkInterfaceIterator = Collections.list(networkInterfaceEnumeration).iterator();
            while (networkInterfaceIterator.hasNext()) {
                NetworkInterface networkInterface = networkInterfaceIterator.next();
                if (!networkInterface.getName().equalsIgnoreCase(nicName)) {
                    continue;
                }

                byte[] bytes = networkInterface.getHardwareAddress();
                if (bytes != null && bytes.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : bytes) {
                        // %02x prints a Byte as its unsigned value, so -1 becomes "ff". Each pair
                        // gets a trailing colon: bytes 0x0a and 0x1b build "0a:1b:".
                        sb.append(String.format("%02x:", b));
                    }
                    // Drops the last colon, so "0a:1b:" becomes "0a:1b"; the break keeps the first
                    // matching interface that has an address.
                    mac = sb.deleteCharAt(sb.length() - 1).toString();
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mac;
    }

    public static String getTotalStorage() {
        try {
            StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = fs.getBlockSize();
            // getBlockCount() is an int but blockSize is a long, so the product is a long. For
            // example, 2,000,000 blocks of 4096 bytes is 8,192,000,000 bytes; divided by 1024^3
            // that is about 7.63, shown as "7.6G". The default locale may print a comma as the
            // decimal mark.
            float fSize = (float) (fs.getBlockCount() * blockSize) / (1024.0f * 1024.0f * 1024.0f);
            return String.format(Locale.getDefault(), "%.1fG", fSize);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getTotalMemory() {
        String memory = null;
        String path = "/proc/meminfo";

        BufferedReader bufferedReader = null;
        FileReader fileReader = null;

        try {
            fileReader = new FileReader(path);
            bufferedReader = new BufferedReader(fileReader, 8192);
            String result, firstLine;

            // Only the first line is read, where the size is expected in a form like "MemTotal:
            // 3934000 kB".
            if (!TextUtils.isEmpty(firstLine = bufferedReader.readLine())) {
                memory = firstLine.split(":\\s+", 2)[1];
                // The value after the colon loses its "kb" unit and is divided by 1024^2: 3934000
                // kB gives about 3.75, shown as "3.8G". A value that doesn't parse throws, and the
                // catch returns null.
                float fSize = Float.parseFloat(memory.toLowerCase().replace("kb", "").trim()) / (1024.0f * 1024.0f);
                result = String.format(Locale.getDefault(), "%.1fG", fSize);
            } else {
                result = null;
            }
            return result;
        } catch (Throwable e) {
            return null;
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }

                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Gives "width*height", such as "1080*1920", or "" when the metrics can't be read.
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        if (dm == null) {
            return "";
        }
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /**
     * 获取分辨率
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        // Any failure, including a null context or a missing window service, returns null instead
        // of throwing.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(dm);
            return dm;
        } catch (Throwable e) {
            return null;
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Nothing is caught here, so a null context throws to the caller.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
