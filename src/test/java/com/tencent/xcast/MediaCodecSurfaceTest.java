/*
 * Checks a decoder surface's SurfaceTextureHolder. It tests how a frame arriving on the
 * SurfaceTexture shows up through getFrameAvailable and its return codes. It also tests that an
 * extra reference on the holder keeps the texture and a context alive after the decoder is
 * released. Only the holder's last release deletes them.
 */
package com.tencent.xcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

import stubs.gl.EglStub;
import stubs.gl.GlesStub;
import stubs.media.MediaEngineSurfaces;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecSurfaceTest {
    /** What a decoder's native side calls once it queued a frame on the SurfaceTexture. */
    private static void frameArrives(SurfaceTexture texture) {
        // Reflection calls SurfaceTexture's native event entry point, and idling the main looper
        // then delivers the message to the frame listener.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void decoderSurfaceSignalsFramesAndDeletesTextureWithLastReference() {
        MediaCodecSurface decoder = MediaEngineSurfaces.newDecoderSurface(1280, 720);
        assertEquals(0, decoder.createSurface());
        SurfaceTextureHolder holder = decoder.getSurfaceHolder();
        assertSame(holder.getSurface(), decoder.getSurface());
        int texture = holder.lockTexture();
        holder.unlockTexture();
        assertTrue(GlesStub.isTexture(texture));

        frameArrives(holder.getSurfaceTexture());
        // A frame was signalled, so the wait returns 0.
        assertEquals(0, decoder.getFrameAvailable(1_000_000));
        // The earlier call consumed the signal, so with no new frame within this timeout the
        // result is -2.
        assertEquals(-2, decoder.getFrameAvailable(1_000));

        // A consumer (the encoder surface) still holds the holder when the engine releases.
        holder.retain();
        decoder.release();
        // After release, the result is -1.
        assertEquals(-1, decoder.getFrameAvailable(1_000));
        assertTrue(GlesStub.isTexture(texture));
        int contexts = EglStub.liveContexts();
        // This last release deletes the texture and one context.
        holder.release();
        assertFalse(GlesStub.isTexture(texture));
        assertEquals(contexts - 1, EglStub.liveContexts());
    }
}
