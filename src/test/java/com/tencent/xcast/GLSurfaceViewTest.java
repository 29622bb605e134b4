package com.tencent.xcast;

import static com.tencent.xcast.RenderTests.await;
import static com.tencent.xcast.RenderTests.lastDraw;
import static com.tencent.xcast.RenderTests.swaps;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.gl.EglStub;
import stubs.gl.GlesStub;

@RunWith(RobolectricTestRunner.class)
public class GLSurfaceViewTest {
    private GLSurfaceView host;
    private SurfaceHolder holder;

    /** A GLSurfaceView of the given size in an activity, showing the pane. */
    private void host(GLView pane, int width, int height) throws InterruptedException {
        FrameLayout layout = RenderTests.activityLayout();
        host = new GLSurfaceView(layout.getContext());
        host.setContentPane(pane);
        layout.addView(host, new FrameLayout.LayoutParams(width, height));
        await("layout", () -> host.getHeight() == height);
        holder = host.getHolder();
    }

    /** Plays the window's part: the surface appears with the view's size. */
    private void showSurface() throws InterruptedException {
        int swaps = swaps(holder);
        host.surfaceCreated(holder);
        host.surfaceChanged(holder, PixelFormat.RGB_888, host.getWidth(), host.getHeight());
        await("a frame", () -> swaps(holder) > swaps);
    }

    @After
    public void destroySurface() throws InterruptedException {
        host.surfaceDestroyed(holder);
        await("the GL thread to end", GLThread.INSTANCE::getExited);
    }

    @Test
    public void drawsTheContentPaneThroughResizeRedrawPauseAndSurfaceLoss() throws Exception {
        GLView pane = new GLView();
        pane.setBackgroundColor(Color.RED);
        host(pane, 300, 200);

        showSurface();
        assertEquals(new RectF(0, 0, 300, 200), lastDraw().pixelRect());
        assertArrayEquals(new float[]{1, 0, 0, 1}, lastDraw().color, 0);

        // a resize: the view is laid out again, then its surface changes; the call returns after a frame
        host.setLayoutParams(new FrameLayout.LayoutParams(150, 100));
        await("layout", () -> host.getWidth() == 150);
        GlesStub.clearDraws();
        host.surfaceChanged(holder, PixelFormat.RGB_888, 150, 100);
        assertArrayEquals(new int[]{0, 0, 150, 100}, lastDraw().viewport);
        assertEquals(new RectF(0, 0, 150, 100), lastDraw().pixelRect());

        int swaps = swaps(holder);
        host.surfaceRedrawNeeded(holder);
        assertTrue(swaps(holder) > swaps);

        // pause gives up the context and its window surface; resume draws again on new ones
        int contexts = EglStub.liveContexts();
        host.onPause();
        assertNull(EglStub.surfaceFor(holder));
        assertEquals(contexts - 1, EglStub.liveContexts());
        host.onResume();
        await("a frame after resume", () -> swaps(holder) > 0);
        assertEquals(contexts, EglStub.liveContexts());

        // surface loss ends the GL thread with its last holder; a new surface starts it again
        destroySurface();
        assertEquals(contexts - 1, EglStub.liveContexts());
        showSurface();

        // a display compensation of 90 degrees lays the pane out turned, and the turned canvas covers the view
        host.getRootImpl().setCompensation(90);
        host.getRootImpl().requestLayoutContentPane();
        await("the turned layout", () -> pane.getWidth() == 100);
        assertEquals(150, pane.getHeight());
        GlesStub.clearDraws();
        host.surfaceRedrawNeeded(holder);
        assertEquals(new RectF(0, 0, 150, 100), lastDraw().pixelRect());
    }

    /** A view of a fixed size and place that records the touches it gets. */
    private static class TouchView extends GLView {
        final List<String> touches = Collections.synchronizedList(new ArrayList<>());

        TouchView(int left, int top, int width, int height) {
            setLayoutParams(new ViewGroup.LayoutParams(width, height));
            setLeft(left);
            setTop(top);
        }

        @Override
        protected boolean onTouch(MotionEvent event) {
            touches.add(event.getAction() + "@" + (int) event.getX() + "," + (int) event.getY());
            return true;
        }
    }

    private boolean touch(int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        return host.dispatchTouchEvent(event);
    }

    @Test
    public void laysOutTheTreeAndSendsTouchesToTheTopMostVisibleView() throws Exception {
        GLView pane = new GLView();
        GLView group = new GLView();
        group.setLeft(30);
        group.setTop(20);
        TouchView back = new TouchView(10, 10, 150, 90);
        TouchView front = new TouchView(60, 40, 70, 200);
        pane.addComponent(group);
        group.addComponent(back);
        group.addComponent(front);
        host(pane, 300, 200);
        showSurface();

        // WRAP_CONTENT takes the largest child size; children keep their place at their measured size
        assertEquals(150, group.getWidth());
        assertEquals(200, group.getHeight());
        assertEquals(new Rect(60, 40, 130, 240), front.getBounds());
        // a child's bounds are in its parent's coordinates
        assertSame(front, pane.componentsHitTest(100, 70));
        assertSame(back, pane.componentsHitTest(170, 100));
        assertSame(group, pane.componentsHitTest(35, 25));
        assertSame(pane, pane.componentsHitTest(250, 150));

        // the view on top takes the gesture and keeps it outside its bounds
        assertTrue(touch(MotionEvent.ACTION_DOWN, 100, 70));
        assertTrue(touch(MotionEvent.ACTION_MOVE, 250, 190));
        assertTrue(touch(MotionEvent.ACTION_UP, 250, 190));
        assertEquals(List.of("0@10,10", "2@160,130", "1@160,130"), front.touches);
        assertFalse(touch(MotionEvent.ACTION_MOVE, 100, 70));

        // order and visibility choose the view on top
        group.bringToBack(front);
        touch(MotionEvent.ACTION_DOWN, 100, 70);
        touch(MotionEvent.ACTION_UP, 100, 70);
        assertEquals(List.of("0@60,40", "1@60,40"), back.touches);
        back.setVisibility(GLView.INVISIBLE);
        front.touches.clear();
        touch(MotionEvent.ACTION_DOWN, 100, 70);
        assertEquals(List.of("0@10,10"), front.touches);

        // removing the view that holds a gesture cancels it there and detaches it
        assertTrue(group.removeComponent(front));
        assertEquals("3@-60,-40", front.touches.get(1));
        assertNull(front.getGlRoot());
        assertEquals(1, group.getComponentCount());
        assertFalse(group.removeComponent(front));
    }

    @Test
    public void canvasTransformsClipsAndDeletesTexturesOnTheNextFrame() throws Exception {
        int[] doomed = new int[1];
        GLES20.glGenTextures(1, doomed, 0);
        boolean[] liveWhenQueued = new boolean[1];
        GLView pane = new GLView() {
            private boolean queued;

            @Override
            public void render(GLCanvas canvas) {
                canvas.fillRect(10, 20, 100, 50, Color.RED);
                // the root's turn of a 300x1080 view by 90 degrees: content 1080x300 fills it
                canvas.save();
                canvas.translate(150, 540);
                canvas.rotate(90, 0, 0, 1);
                canvas.translate(-540, -150);
                canvas.fillRect(0, 0, 1080, 300, Color.GREEN);
                canvas.restore();
                // a matrix-only save leaves the clip made under it, its corners moved by the matrix
                canvas.save(1);
                canvas.translate(5, 5);
                canvas.clip(0, 95, 300, 295);
                canvas.restore();
                canvas.fillRect(0, 0, 10, 10, Color.BLUE);
                canvas.save();
                canvas.clip(0, 200, 300, 1000);
                canvas.fillRect(0, 0, 10, 10, Color.BLUE);
                canvas.restore();
                canvas.fillRect(0, 0, 10, 10, Color.BLUE);
                if (!queued) {
                    canvas.deleteTexture(doomed[0]);
                    liveWhenQueued[0] = GlesStub.isTexture(doomed[0]);
                    queued = true;
                }
            }
        };
        host(pane, 300, 1080);
        showSurface();
        pane.invalidate();
        await("a second frame", () -> swaps(holder) > 1);
        host.onPause();

        List<GlesStub.Draw> draws = GlesStub.draws();
        List<GlesStub.Draw> frame = draws.subList(draws.size() - 5, draws.size());
        assertEquals(new RectF(10, 20, 110, 70), frame.get(0).pixelRect());
        assertEquals(new RectF(0, 0, 300, 1080), frame.get(1).pixelRect());
        assertEquals(new RectF(0, 0, 10, 10), frame.get(2).pixelRect());
        // GL's scissor box counts from the bottom: clip rows 100-300 of 1080 start at 780
        assertArrayEquals(new int[]{5, 780, 300, 200}, frame.get(2).scissor);
        assertArrayEquals(new int[]{5, 780, 295, 100}, frame.get(3).scissor);
        assertArrayEquals(new int[]{5, 780, 300, 200}, frame.get(4).scissor);
        assertNull(frame.get(0).scissor);

        assertTrue(liveWhenQueued[0]);
        assertFalse(GlesStub.isTexture(doomed[0]));
        assertEquals(1, Collections.frequency(GlesStub.deletedTextures(), doomed[0]));
    }
}
