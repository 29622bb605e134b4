package com.tencent.xcast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLES20;
import android.os.Looper;
import android.widget.FrameLayout;

import com.tencent.avlab.sdk.XcastVariant;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.gl.EglStub;
import stubs.gl.GlesStub;

/** What the render tests share: an activity to host views, the frame clock, frames and draws. */
final class RenderTests {
    private RenderTests() {
    }

    static FrameLayout activityLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        return layout;
    }

    /** Runs the main looper a frame at a time (layout passes, render requests) until done. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(1);
        }
    }

    static int swaps(Object window) {
        EglStub.Surface surface = EglStub.surfaceFor(window);
        return surface == null ? 0 : surface.swaps;
    }

    /** A decoded frame in a new GL texture, as the decoder hands it to the media engine. */
    static XcastVariant frame(int width, int height, int rotation) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        XcastVariant frame = new XcastVariant();
        frame.set("width", width);
        frame.set("height", height);
        frame.set("rotation", rotation);
        frame.set("textures", ids);
        return frame;
    }

    static int textureOf(XcastVariant frame) {
        return ((int[]) frame.get("textures"))[0];
    }

    /** The draw that sampled the texture, or null: the first with it bound, as later fills keep it bound. */
    static GlesStub.Draw drawOf(int texture) {
        for (GlesStub.Draw draw : GlesStub.draws()) {
            if (draw.texture == texture) {
                return draw;
            }
        }
        return null;
    }

    static GlesStub.Draw lastDraw() {
        List<GlesStub.Draw> draws = GlesStub.draws();
        return draws.isEmpty() ? null : draws.get(draws.size() - 1);
    }
}
