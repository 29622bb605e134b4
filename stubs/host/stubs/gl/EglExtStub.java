/*
 * Stand-in for the device's EGL extensions (android.opengl.EGLExt): the presentation time of a
 * frame is kept on its surface in EglStub.
 */
package stubs.gl;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class EglExtStub {
    @Implementation
    protected static void _nativeClassInit() {
    }

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay dpy, EGLSurface surface, long time) {
        return EglStub.setPresentationTime(surface, time);
    }
}
