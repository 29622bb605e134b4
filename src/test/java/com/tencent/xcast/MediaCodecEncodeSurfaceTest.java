/*
 * Checks that an encoder surface draws a decoder surface's texture with the padding cropped away,
 * and swaps with the presentation time in nanoseconds. The decoder supplies a
 * SurfaceTextureHolder, and the encoder draws from that holder onto a window surface over an input
 * Surface. A second encoder on the same input fails setup and frees its context on release.
 * Releasing the encoder frees its buffers, surface and context, but the texture stays alive until
 * the decoder is released.
 */
package com.tencent.xcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.gl.EglStub;
import stubs.gl.GlesStub;
import stubs.media.MediaEngineSurfaces;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecEncodeSurfaceTest {
    @Test
    public void encodeSurfaceDrawsDecodedFrameCroppedAndSwapsInNanoseconds() {
        MediaCodecSurface decoder = MediaEngineSurfaces.newDecoderSurface(1280, 720);
        assertEquals(0, decoder.createSurface());
        SurfaceTextureHolder holder = decoder.getSurfaceHolder();
        // Locking then unlocking just reads the texture name.
        int texture = holder.lockTexture();
        holder.unlockTexture();

        Surface input = new Surface(new SurfaceTexture(false));
        MediaCodecEncodeSurface encoder = MediaEngineSurfaces.newEncoderSurface(input);
        // A return of 0 means success, and the encoder's context is left current.
        assertEquals(0, encoder.eglSetup());
        EGLContext context = EGL14.eglGetCurrentContext();
        assertTrue(EglStub.isRecordable(context));
        EglStub.Surface window = EglStub.surfaceFor(input);
        // Baseline for the buffer count, to check that release frees buffers later.
        int buffers = GlesStub.liveBuffers();

        encoder.setSurfaceTextureHolder(holder);
        GlesStub.clearDraws();
        // Padding of 16 and 8 on each side: 1280 - 32 = 1248 and 720 - 16 = 704 give the drawn
        // rectangle.
        encoder.drawOnEncodeSurface(1280, 720, 16, 8);
        assertEquals(context, EGL14.eglGetCurrentContext());
        List<GlesStub.Draw> draws = GlesStub.draws();
        assertEquals(1, draws.size());
        GlesStub.Draw draw = draws.get(0);
        assertEquals(texture, draw.texture);
        assertEquals(new RectF(0, 0, 1280 - 2 * 16, 720 - 2 * 8), draw.pixelRect());
        // Sampled from the padding on, over the 1248x704 content of the 1280x720 image less the
        // far edge's texel.
        assertEquals(16f / 1280, draw.textureMatrix[12], 1e-6f);
        // Worked out, the offsets are 16/1280 = 0.0125 and 8/720 ≈ 0.0111, and the scales are
        // 1247/1280 ≈ 0.9742 and 703/720 ≈ 0.9764.
        assertEquals(8f / 720, draw.textureMatrix[13], 1e-6f);
        assertEquals((1248f - 1) / 1280, draw.textureMatrix[0], 1e-6f);
        assertEquals((704f - 1) / 720, draw.textureMatrix[5], 1e-6f);

        // 33_333 is multiplied by 1000: the stub window gets 33_333_000.
        assertEquals(0, encoder.eglSwapBuffers(33_333));
        assertEquals(1, window.swaps);
        assertEquals(33_333_000L, window.presentationTime);

        // a second encoder can't draw to an input that has one already; its release frees its context
        int contexts = EglStub.liveContexts();
        MediaCodecEncodeSurface second = MediaEngineSurfaces.newEncoderSurface(input);
        // Setup returns -1.
        assertEquals(-1, second.eglSetup());
        second.release();
        assertEquals(contexts, EglStub.liveContexts());

        // The encoder's release does not delete the decoder's texture; that waits for
        // decoder.release().
        encoder.release();
        assertTrue(GlesStub.liveBuffers() < buffers);
        assertFalse(input.isValid());
        assertNull(EglStub.surfaceFor(input));
        assertFalse(EglStub.isLive(context));
        assertTrue(GlesStub.isTexture(texture));
        decoder.release();
        assertFalse(GlesStub.isTexture(texture));
    }
}
