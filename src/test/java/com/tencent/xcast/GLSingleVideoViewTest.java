package com.tencent.xcast;

import static com.tencent.xcast.RenderTests.await;
import static com.tencent.xcast.RenderTests.drawOf;
import static com.tencent.xcast.RenderTests.frame;
import static com.tencent.xcast.RenderTests.swaps;
import static com.tencent.xcast.RenderTests.textureOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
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

        // the window's part: the texture appears with the view's size
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.onSurfaceTextureAvailable(texture, 300, 200);
        XcastVariant frame = frame(640, 480, 0);
        assertEquals(1, MediaEngine.deliverFrame("b", frame));
        await("the frame drawn", () -> drawOf(textureOf(frame)) != null);
        // 160x120 at (10, 20): the 640x480 image fills it
        assertEquals(new RectF(10, 20, 170, 140), drawOf(textureOf(frame)).pixelRect());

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
