package com.tencent.xcast;

import static com.tencent.xcast.RenderTests.await;
import static com.tencent.xcast.RenderTests.drawOf;
import static com.tencent.xcast.RenderTests.frame;
import static com.tencent.xcast.RenderTests.swaps;
import static com.tencent.xcast.RenderTests.textureOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.avlab.sdk.XcastVariant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.gl.EglStub;
import stubs.gl.GlesStub;
import stubs.media.MediaEngine;

@RunWith(RobolectricTestRunner.class)
public class GLViewHelperTest {
    private final GLViewHelper helper = new GLViewHelper();
    private GLSurfaceView host;
    private SurfaceHolder holder;

    /** As an app starts it: the helper in an activity's layout, then its surface gets a size. */
    private void createAndShow() throws InterruptedException {
        FrameLayout layout = RenderTests.activityLayout();
        assertTrue(helper.create(layout));
        host = (GLSurfaceView) layout.getChildAt(0);
        await("layout", () -> host.getWidth() > 0);
        holder = host.getHolder();
        host.surfaceCreated(holder);
        host.surfaceChanged(holder, PixelFormat.RGB_888, host.getWidth(), host.getHeight());
        await("a frame", () -> swaps(holder) > 0);
    }

    /** Delivers a frame to the source between two passes and returns the draw of its texture. */
    private GlesStub.Draw show(String source, XcastVariant frame) throws InterruptedException {
        host.getRootImpl().lockRenderThread();
        try {
            assertEquals(1, MediaEngine.deliverFrame(source, frame));
        } finally {
            host.getRootImpl().unlockRenderThread();
        }
        await("the frame drawn", () -> drawOf(textureOf(frame)) != null);
        return drawOf(textureOf(frame));
    }

    @After
    public void destroy() throws InterruptedException {
        helper.destroy();
        host.surfaceDestroyed(holder);
        await("the GL thread to end", GLThread.INSTANCE::getExited);
    }

    @Test
    public void helperDrawsEachSourceInItsViewUntilTheViewGoes() throws Exception {
        GLViewHelper.setDebugFlags(GLViewHelper.DEBUG_DRAWING_STAT);
        createAndShow();
        GLVideoView a = helper.addViewWithSource("a");
        assertSame(a, helper.addViewWithSource("a"));
        GLVideoView b = helper.addViewWithSource("b");
        assertNotSame(a, b);
        assertSame(b, helper.getViewWithSource("b"));

        // a 640x480 frame lays the view out at its size (WRAP_CONTENT) and is drawn there
        GlesStub.Draw draw = show("a", frame(640, 480, 0));
        assertEquals(new Rect(0, 0, 640, 480), a.getBounds());
        assertEquals(new RectF(a.getBounds()), draw.pixelRect());
        // the frame's ARGB image isn't opaque: it blends source-over on premultiplied alpha, as fills do
        assertArrayEquals(new int[]{GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA}, draw.blend);
        // per frame: three backgrounds (helper, a, b) and a's texture; b has no frame yet
        await("the frame's statistics", () -> ShadowLog.getLogsForTag("GLES20Canvas").stream()
                .anyMatch(log -> log.msg.equals("TEX_RECT:1, FILL_RECT:3, LINE:0")));

        helper.pause();
        assertNull(EglStub.surfaceFor(holder));
        helper.resume();
        show("a", frame(640, 480, 0));

        // a removed view lets go of its source; destroy removes the rest
        helper.removeViewWithSource("a");
        assertNull(helper.getViewWithSource("a"));
        assertEquals(0, MediaEngine.deliverFrame("a", frame(640, 480, 0)));
        show("b", frame(320, 240, 0));
        helper.destroy();
        assertNull(host.getParent());
        assertNull(helper.getViewWithSource("b"));
        assertEquals(0, MediaEngine.deliverFrame("b", frame(320, 240, 0)));
    }

    @Test
    public void videoViewLaysTheImageOutByScaleTypeAndRotation() throws Exception {
        createAndShow();
        GLVideoView view = helper.addViewWithSource("a");
        view.setViewBounds(0, 0, 1280, 720);
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        view.setVideoViewEvent(new GLVideoView.VideoViewEvent() {
            @Override
            public void onImageSizeChange(GLVideoView renderView, int width, int height) {
                events.add(width + "x" + height);
            }

            @Override
            public void onDrawBegin(GLVideoView renderView) {
                events.add("begin");
            }

            @Override
            public void onDrawEnd(GLVideoView renderView) {
                events.add("end");
            }
        });

        // the documented 1280x720 view and 640x480 image: inside is 960 wide at 160, crop 960 high at -120
        assertEquals(new RectF(160, 0, 1120, 720), show("a", frame(640, 480, 0)).pixelRect());
        assertEquals(new RectF(160, 0, 1120, 720), show("a", frame(640, 480, 0)).pixelRect());
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GlesStub.Draw crop = show("a", frame(640, 480, 0));
        assertEquals(new RectF(0, -120, 1280, 840), crop.pixelRect());
        assertArrayEquals(new int[]{0, host.getHeight() - 720, 1280, 720}, crop.scissor);
        // turned 90 degrees, the image is 480x640 on screen: 540x720 in the middle
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        assertEquals(new RectF(370, 0, 910, 720), show("a", frame(640, 480, 90)).pixelRect());

        helper.pause();
        List<String> sizes = new ArrayList<>(events);
        sizes.removeIf(event -> !event.contains("x"));
        assertEquals(List.of("640x480", "640x480", "480x640"), sizes);
        assertTrue(String.join(",", events).matches("(begin,(\\d+x\\d+,)?end,?)+"));

        // in a 400x300 view, CENTER keeps a 320x200 image's size, centred
        helper.resume();
        view.setViewBounds(0, 0, 400, 300);
        view.setScaleType(ImageView.ScaleType.CENTER);
        assertEquals(new RectF(40, 50, 360, 250), show("a", frame(320, 200, 0)).pixelRect());
        // the view's own rotation lays the image out again, as a frame turned 90 degrees would be
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        assertEquals(new RectF(0, 37, 400, 262), show("a", frame(1280, 720, 0)).pixelRect());
        view.setRotationDegree(90);
        assertEquals(new RectF(116, 0, 284, 300), show("a", frame(1280, 720, 0)).pixelRect());

        // a clip is in the parent's coordinates: b at (400,0) is cut to its screen rectangle
        GLVideoView b = helper.addViewWithSource("b");
        b.setViewBounds(400, 0, 640, 320);
        b.setClip(new Rect(450, 50, 550, 250));
        assertArrayEquals(new int[]{450, host.getHeight() - 250, 100, 200}, show("b", frame(240, 320, 0)).scissor);
        // a clip that misses the view draws nothing of it, neither background nor image
        view.setClip(new Rect(500, 400, 600, 500));
        XcastVariant hidden = frame(400, 300, 0);
        MediaEngine.deliverFrame("a", hidden);
        show("b", frame(240, 320, 0));
        GlesStub.clearDraws();
        show("b", frame(240, 320, 0));
        assertNull(drawOf(textureOf(hidden)));
        assertTrue(GlesStub.draws().stream().noneMatch(draw -> draw.pixelRect().equals(new RectF(0, 0, 400, 300))));
    }
}
