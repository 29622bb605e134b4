package com.tencent.xcast;

/**
 * One EGL context with at most one surface. Error results are EGL error codes, EGL_SUCCESS when
 * the call worked.
 */
public interface EGLCoreContext extends RefCounted {
    boolean createContext(EGLCoreContext context, boolean record);

    void destroyContext();

    boolean createSurface(Object surface);

    void destroySurface();

    int makeCurrent();

    void detachCurrent();

    boolean isCurrentContext();

    int swapBuffers();

    int swapBuffers(long msecs);

    boolean hasContext();

    boolean hasSurface();

    String eglQueryString(int what);

    int eglGetError();
}
