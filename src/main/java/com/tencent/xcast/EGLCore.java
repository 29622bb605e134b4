/*
 * Wraps an EGL implementation chosen once per instance: EGLCore14 on API 17 and later, otherwise
 * EGLCore10. Every EGLCoreContext call is forwarded to it. The wrapper adds only checks and
 * logging: a shared context must itself be an EGLCore so its inner object can be passed down,
 * makeCurrent skips the call when this context is already current, and failing EGL codes are
 * logged with the thread id.
 */
package com.tencent.xcast;

import android.opengl.GLUtils;
import android.os.Build;

import com.tencent.avlab.sdk.Platform;

import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;

public class EGLCore implements EGLCoreContext {

    /**
     * Public switch that turns on info logs for each makeCurrent, detachCurrent, retain and
     * release.
     */
    public static boolean LOG_EGL = false;

    public static final Object sLock = new Object();
    /**
     * Evaluated once when the class loads; JELLY_BEAN_MR1 is API 17.
     */
    private static final boolean EGL14_AVAILABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

    public EGLCore() {
        // Takes the GL major version from EGLUtil; the package-private constructor takes it from
        // the caller instead.
        if (EGL14_AVAILABLE) mEgl = new EGLCore14(EGLUtil.getGLMajorVersion());
        else mEgl = new EGLCore10(EGLUtil.getGLMajorVersion());
        // An UnsatisfiedLinkError from the logging call is printed, and construction still
        // completes with mEgl set.
        if (Platform.isDebugBuild) {
            try {
                Platform.logDebug(String.format("EGLCore.%h.new.mEgl.%h", this, mEgl));
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }

    EGLCore(int version) {
        if (EGL14_AVAILABLE) mEgl = new EGLCore14(version);
        else mEgl = new EGLCore10(version);
        if (Platform.isDebugBuild) {
            try {
                Platform.logDebug(String.format(Locale.CHINA, "EGLCore.%h.new.with.version.%d.mEgl.%h", this, version, mEgl));
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean createContext(EGLCoreContext context, boolean record) {
        // A null context creates an unshared context. Any other EGLCoreContext type is rejected
        // with false before the inner object is touched.
        if (context != null && !(context instanceof EGLCore)) {
            try {
                Platform.logError("create.shared.context.type.error");
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
            return false;
        }
        return mEgl.createContext(context != null ? ((EGLCore) context).mEgl : null, record);
    }

    @Override
    public void destroyContext() {
        mEgl.destroyContext();
    }

    @Override
    public boolean createSurface(Object surface) {
        return mEgl.createSurface(surface);
    }

    @Override
    public void destroySurface() {
        mEgl.destroySurface();
    }

    @Override
    public int makeCurrent() {
        // Returns EGL_SUCCESS without calling into EGL when already current. Otherwise it returns
        // the inner error code as is, after logging it with %h (the hex hash code) to tell
        // instances apart.
        if (mEgl.isCurrentContext()) {
            return EGL10.EGL_SUCCESS;
        } else {
            int error = mEgl.makeCurrent();
            if (error != EGL10.EGL_SUCCESS) {
                Platform.logError(String.format(Locale.CHINA, "%h.eglMakeCurrent.fail.%s.tid.%d", this, GLUtils.getEGLErrorString(error), Thread.currentThread().getId()));
            }
            if (LOG_EGL) {
                Platform.logInfo(String.format(Locale.CHINA, "%h.makeCurrent.tid.%d.mEgl.%h", this, Thread.currentThread().getId(), mEgl));
            }

            return error;
        }
    }

    @Override
    public void detachCurrent() {
        // Does nothing when isCurrentContext reports false.
        if (mEgl.isCurrentContext()) {
            mEgl.detachCurrent();
            if (LOG_EGL) {
                Platform.logInfo(String.format(Locale.CHINA, "%h.detachCurrent.tid.%d.mEgl.%h", this, Thread.currentThread().getId(), mEgl));
            }
        }
    }

    @Override
    public boolean isCurrentContext() {
        return mEgl.isCurrentContext();
    }

    @Override
    public int swapBuffers() {
        int error = mEgl.swapBuffers();
        if (error != EGL10.EGL_SUCCESS) {
            Platform.logError(String.format(Locale.CHINA, "%h.eglSwapBuffers.fail.%s.tid.%d", this, GLUtils.getEGLErrorString(error), Thread.currentThread().getId()));
        }
        return error;
    }

    @Override
    public int swapBuffers(long msecs) {
        int error = mEgl.swapBuffers(msecs);
        if (error != EGL10.EGL_SUCCESS) {
            Platform.logError(String.format(Locale.CHINA, "%h.eglSwapBuffers.time.%d.fail.%s.tid.%d", this, msecs, GLUtils.getEGLErrorString(error), Thread.currentThread().getId()));
        }
        return error;
    }

    @Override
    public boolean hasContext() {
        return mEgl.hasContext();
    }

    @Override
    public boolean hasSurface() {
        return mEgl.hasSurface();
    }

    @Override
    public String eglQueryString(int what) {
        return mEgl.eglQueryString(what);
    }

    @Override
    public int eglGetError() {
        return mEgl.eglGetError();
    }

    @Override
    public int retain() {
        // Returns the count reported by the inner object; this wrapper keeps no count of its own.
        int ref = mEgl.retain();
        if (LOG_EGL) {
            Platform.logInfo(String.format(Locale.CHINA, "%h.retain.%d.mEgl.%h", this, ref, mEgl));
        }
        return ref;
    }

    @Override
    public int release() {
        int ref = mEgl.release();
        if (LOG_EGL) {
            Platform.logInfo(String.format(Locale.CHINA, "%h.release.%d.mEgl.%h", this, ref, mEgl));
        }
        return ref;
    }

    private EGLCoreContext mEgl;
}
