package com.tencent.xcast;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The EGL10 counterpart of EGLCore14, for API levels without EGL14. EGL10 has no presentation
 * time, so swapBuffers(nsecs) swaps without one.
 */
class EGLCore10 extends RefCountDelegate implements EGLCoreContext {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_OPENGL_ES3_BIT_KHR = 0x40;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final int mVersion;
    private final EGL10 mEgl = (EGL10) EGLContext.getEGL();
    private EGLDisplay mDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLConfig mConfig = null;
    private EGLContext mContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface mSurface = EGL10.EGL_NO_SURFACE;

    EGLCore10(int version) {
        mVersion = version;
    }

    @Override
    public boolean createContext(EGLCoreContext context, boolean record) {
        if (hasContext()) {
            return true;
        }
        mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (mDisplay == EGL10.EGL_NO_DISPLAY || !mEgl.eglInitialize(mDisplay, new int[2])) {
            return false;
        }
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, mVersion >= 3 ? EGL_OPENGL_ES3_BIT_KHR : EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT | EGL10.EGL_PBUFFER_BIT,
                record ? EGL_RECORDABLE_ANDROID : EGL10.EGL_NONE, 1,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!mEgl.eglChooseConfig(mDisplay, attribs, configs, 1, numConfigs) || numConfigs[0] == 0) {
            return false;
        }
        mConfig = configs[0];
        EGLContext shared = context instanceof EGLCore10 ? ((EGLCore10) context).mContext : EGL10.EGL_NO_CONTEXT;
        EGLContext created = mEgl.eglCreateContext(mDisplay, mConfig, shared,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, mVersion, EGL10.EGL_NONE});
        if (created == null || created == EGL10.EGL_NO_CONTEXT) {
            return false;
        }
        mContext = created;
        return true;
    }

    @Override
    public void destroyContext() {
        destroySurface();
        if (hasContext()) {
            detachCurrent();
            mEgl.eglDestroyContext(mDisplay, mContext);
            mContext = EGL10.EGL_NO_CONTEXT;
        }
    }

    /**
     * Replaces any surface this context already has, and makes the context current on it.
     */
    @Override
    public boolean createSurface(Object surface) {
        if (!hasContext()) {
            return false;
        }
        destroySurface();
        EGLSurface created;
        if (surface == null) {
            created = mEgl.eglCreatePbufferSurface(mDisplay, mConfig,
                    new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
        } else {
            created = mEgl.eglCreateWindowSurface(mDisplay, mConfig, surface, new int[]{EGL10.EGL_NONE});
        }
        if (created == null || created == EGL10.EGL_NO_SURFACE) {
            return false;
        }
        mSurface = created;
        return makeCurrent() == EGL10.EGL_SUCCESS;
    }

    @Override
    public void destroySurface() {
        if (hasSurface()) {
            if (isCurrentContext()) {
                detachCurrent();
            }
            mEgl.eglDestroySurface(mDisplay, mSurface);
            mSurface = EGL10.EGL_NO_SURFACE;
        }
    }

    @Override
    public int makeCurrent() {
        if (mEgl.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
            return EGL10.EGL_SUCCESS;
        }
        return mEgl.eglGetError();
    }

    @Override
    public void detachCurrent() {
        mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    }

    @Override
    public boolean isCurrentContext() {
        return hasContext() && mContext.equals(mEgl.eglGetCurrentContext());
    }

    @Override
    public int swapBuffers() {
        if (mEgl.eglSwapBuffers(mDisplay, mSurface)) {
            return EGL10.EGL_SUCCESS;
        }
        return mEgl.eglGetError();
    }

    @Override
    public int swapBuffers(long nsecs) {
        return swapBuffers();
    }

    @Override
    public boolean hasContext() {
        return mContext != EGL10.EGL_NO_CONTEXT;
    }

    @Override
    public boolean hasSurface() {
        return mSurface != EGL10.EGL_NO_SURFACE;
    }

    @Override
    public String eglQueryString(int what) {
        return mEgl.eglQueryString(mDisplay, what);
    }

    @Override
    public int eglGetError() {
        return mEgl.eglGetError();
    }

    @Override
    public int release() {
        int ref = super.release();
        if (ref <= 0) {
            destroyContext();
        }
        return ref;
    }
}
