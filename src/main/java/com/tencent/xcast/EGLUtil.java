package com.tencent.xcast;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.GLUtils;
import android.os.Build;

public class EGLUtil {
    private static int sGLMajorVersion = 0;
    private static EGLCore sOffscreenContext = null;

    /**
     * 3 when the display offers a GLES3 config, else 2. Probed once.
     */
    public static synchronized int getGLMajorVersion() {
        if (sGLMajorVersion == 0) {
            sGLMajorVersion = 2;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                if (EGL14.eglInitialize(display, version, 0, version, 1)
                        && EGLCore14.chooseConfig(display, 3, false) != null) {
                    sGLMajorVersion = 3;
                }
            }
        }
        return sGLMajorVersion;
    }

    /**
     * The context every other context shares its textures with, made once on a pbuffer. Null if it
     * could not be made, so that others are created without sharing.
     */
    public static synchronized EGLCoreContext getOffscreenContext() {
        if (sOffscreenContext == null) {
            EGLCore core = new EGLCore();
            if (!core.createContext(null, true) || !core.createSurface(null)) {
                core.release();
                return null;
            }
            // Left current on no thread, so any thread can make it current.
            core.detachCurrent();
            sOffscreenContext = core;
        }
        return sOffscreenContext;
    }

    public static String getEglErrorString(int error) {
        return GLUtils.getEGLErrorString(error);
    }

    /**
     * Pixel buffer objects come with GLES3.
     */
    public static boolean isPBOAvailable() {
        return getGLMajorVersion() >= 3;
    }
}
