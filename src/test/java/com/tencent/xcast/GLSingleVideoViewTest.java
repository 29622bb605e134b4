package com.tencent.xcast;

import static com.tencent.xcast.RenderTests.await;
import static com.tencent.xcast.RenderTests.drawOf;
import static com.tencent.xcast.RenderTests.frame;
import static com.tencent.xcast.RenderTests.swaps;
import static com.tencent.xcast.RenderTests.textureOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.widget.FrameLayout;

import com.tencent.avlab.sdk.XcastVariant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.gl.EglStub;
import stubs.media.MediaEngine;

@RunWith(RobolectricTestRunner.class)
public class GLSingleVideoViewTest {
    @Test
    public void drawsItsSourceInTheBoundsGivenAndPausesWithTheOthers() throws Exception {
        FrameLayout layout = RenderTests.activityLayout();
        GLSingleVideoView view = new GLSingleVideoView(layout.getContext());
        layout.addView(view, new FrameLayout.LayoutParams(300, 200));
        view.setViewId("b");
        view.setVideoViewBounds(10, 20, 160, 120);
        await("layout", () -> view.getWidth() == 300);

        // a texture that another producer holds gets no EGL surface: no frame is drawn, and the GL
        // thread lives on to a surface that works
        SurfaceTexture taken = new SurfaceTexture(0);
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLConfig[] config = new EGLConfig[1];
        EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_NONE}, 0, config, 0, 1, new int[1], 0);
        EGLSurface producer = EGL14.eglCreateWindowSurface(display, config[0], taken, new int[]{EGL14.EGL_NONE}, 0);
        view.setSurfaceTexture(taken);
        view.onSurfaceTextureAvailable(taken, 300, 200);
        await("the GL thread's try", () -> EglStub.refusedWindows().contains(taken));
        view.onPause();
        assertFalse(GLThread.INSTANCE.getExited());
        view.onResume();
        view.onSurfaceTextureDestroyed(taken);
        EGL14.eglDestroySurface(display, producer);

        // the window's part: the texture appears with the view's size
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.onSurfaceTextureAvailable(texture, 300, 200);
        XcastVariant frame = frame(640, 480, 0);
        assertEquals(1, MediaEngine.deliverFrame("b", frame));
        await("the frame drawn", () -> drawOf(textureOf(frame)) != null);
        // 160x120 at (10, 20): the 640x480 image fills it
        assertEquals(new RectF(10, 20, 170, 140), drawOf(textureOf(frame)).pixelRect());

        // a list's temporary detach gives the pane up; its end takes the pane back
        view.onStartTemporaryDetach();
        view.onFinishTemporaryDetach();
        XcastVariant again = frame(640, 480, 0);
        assertEquals(1, MediaEngine.deliverFrame("b", again));
        await("the frame drawn", () -> drawOf(textureOf(again)) != null);

        GLSingleVideoView.Companion.onPause();
        assertNull(EglStub.surfaceFor(texture));
        GLSingleVideoView.Companion.onResume();
        await("a frame after resume", () -> swaps(texture) > 0);

        // an empty id takes the video view out, and the source reaches no view
        view.setViewId("");
        assertEquals(0, MediaEngine.deliverFrame("b", frame(640, 480, 0)));
        view.onSurfaceTextureDestroyed(texture);
        await("the GL thread to end", GLThread.INSTANCE::getExited);
    }
}
