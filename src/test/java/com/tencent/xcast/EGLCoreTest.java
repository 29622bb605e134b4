/*
 * Checks EGLCore against the EglStub EGL. The first test creates a context that shares the
 * offscreen context and a window surface for a SurfaceTexture, then makes the context current,
 * swaps, detaches and counts references down to zero. The second test shows that EGLCore refuses
 * to share with an EGLCore14 and creates no context when it does.
 */
package com.tencent.xcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.gl.EglStub;

@RunWith(RobolectricTestRunner.class)
public class EGLCoreTest {
    /**
     * Asserts that makeCurrent succeeded and returns the context EGL now reports, so tests can
     * look it up in the stub's records.
     */
    private static EGLContext currentOf(EGLCoreContext core) {
        assertEquals(EGL14.EGL_SUCCESS, core.makeCurrent());
        return EGL14.eglGetCurrentContext();
    }

    @Test
    public void coreSharesMakesCurrentSwapsAndFreesOnLastRelease() {
        EGLContext offscreen = currentOf(EGLUtil.getOffscreenContext());
        // The offscreen context is detached so that the core's own makeCurrent starts with no
        // context current.
        EGLUtil.getOffscreenContext().detachCurrent();

        EGLCore core = new EGLCore();
        assertTrue(core.createContext(EGLUtil.getOffscreenContext(), false));
        SurfaceTexture window = new SurfaceTexture(false);
        assertTrue(core.createSurface(window));
        EGLContext context = currentOf(core);
        assertTrue(core.isCurrentContext());
        // The stub records which context each context shares with, and its GL version.
        assertEquals(offscreen, EglStub.sharedWith(context));
        assertEquals(EGLUtil.getGLMajorVersion(), EglStub.versionOf(context));

        assertEquals(EGL14.EGL_SUCCESS, core.swapBuffers(1_000));
        assertEquals(1, EglStub.surfaceFor(window).swaps);
        // The stub window records the presentation time exactly as it was passed.
        assertEquals(1_000, EglStub.surfaceFor(window).presentationTime);
        core.detachCurrent();
        assertFalse(core.isCurrentContext());
        assertEquals(EGL14.EGL_NO_CONTEXT, EGL14.eglGetCurrentContext());

        // The count starts at 1: retain gives 2, and the first release leaves the context live.
        assertEquals(2, core.retain());
        assertEquals(1, core.release());
        assertTrue(EglStub.isLive(context));
        // Releasing down to 0 frees both the context and its window surface.
        assertEquals(0, core.release());
        assertFalse(EglStub.isLive(context));
        assertNull(EglStub.surfaceFor(window));
    }

    @Test
    public void sharedContextOfAnotherTypeIsRefused() {
        // liveContexts counts every live context in the stub, so the test compares against a
        // baseline taken first.
        int contexts = EglStub.liveContexts();
        EGLCore14 other = new EGLCore14(2);
        assertTrue(other.createContext(null, false));
        assertFalse(new EGLCore().createContext(other, false));
        // Only the EGLCore14's own context was added; the refused attempt left none behind.
        assertEquals(contexts + 1, EglStub.liveContexts());
    }
}
