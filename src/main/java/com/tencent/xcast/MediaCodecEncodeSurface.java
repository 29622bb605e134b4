/*
 * Renders an external OES texture onto a given output Surface through its own EGL context and
 * window surface. eglSetup must run first: it creates the context and the window surface, makes
 * the context current and creates the canvas, and returns -1 without a canvas on failure. For each
 * frame, drawOnEncodeSurface draws the texture from the attached SurfaceTextureHolder and
 * eglSwapBuffers submits it with a timestamp. release frees the canvas, the Surface, the texture
 * and the context, in that order.
 */
package com.tencent.xcast;

import android.opengl.EGL14;
import android.view.Surface;

import com.tencent.avlab.sdk.Platform;

public class MediaCodecEncodeSurface {
    private static final String TAG = "MediaCodecEncodeCapture";
    private Surface mSurface;
    private EGLCoreContext mEGLCoreContext;
    private ExternalOESTexture mExternalOESTexture;
    private GLCanvas mCanvas;
    /**
     * Size of the drawn area, recomputed on every draw as the video size minus the padding on both
     * sides.
     */
    private int mTextureWidth;
    private int mTextureHeight;

    private MediaCodecEncodeSurface(Surface surface) {
        mSurface = surface;
        mEGLCoreContext = new EGLCore();
        mExternalOESTexture = new ExternalOESTexture();
    }

    public int eglSetup() {
        try {
            // A false result is routed through the catch so it is logged before returning -1.
            if (!mEGLCoreContext.createContext(EGLUtil.getOffscreenContext(), true)) {
                throw new IllegalArgumentException("createContext.failed");
            }
        } catch (IllegalArgumentException e) {
            Platform.logError("createMediaCodecSurface.failed");
            return -1;
        }
        if (!mEGLCoreContext.createSurface(mSurface)) {
            return -1;
        }

        mEGLCoreContext.makeCurrent();
        mCanvas = new GLES20Canvas();
        return 0;
    }

    /**
     * Returns 0 only for EGL_SUCCESS; for example 33333 µs becomes 33333000 ns.
     */
    public int eglSwapBuffers(long presentationTimeUs) {
        // presentation time is passed on in nanoseconds
        if (mEGLCoreContext.swapBuffers(presentationTimeUs * 1000L) == EGL14.EGL_SUCCESS) {
            return 0;
        } else {
            return -1;
        }
    }

    public void setSurfaceTextureHolder(SurfaceTextureHolder holder) {
        mExternalOESTexture.setSurfaceTextureHolder(holder);
    }

    public void setParameters(int surfaceWidth, int surfaceHeight, int paddingx,int paddingy) {
        // Reads the texture size that drawOnEncodeSurface has just stored, so calling this before
        // any draw uses zero sizes.
        this.mCanvas.setSize(this.mTextureWidth, this.mTextureHeight);
        this.mExternalOESTexture.setSize(surfaceWidth,surfaceHeight,this.mTextureWidth,this.mTextureHeight);
        this.mExternalOESTexture.setPadding(paddingx,paddingy);
    }

    public void drawOnEncodeSurface(int videoWidth, int videoHeight,int paddingx,int paddingy) {
        // Example: 1280x720 with paddingx 20 and paddingy 0 gives a 1240x720 area, drawn at the
        // origin.
        mTextureWidth = videoWidth - paddingx * 2;
        mTextureHeight = videoHeight - paddingy * 2;
        setParameters(videoWidth, videoHeight,paddingx, paddingy);

        mCanvas.drawTexture(mExternalOESTexture, 0, 0, mTextureWidth, mTextureHeight);
    }

    public void release() {
        // The EGL context is released last, after the GL objects that depend on it. Every field is
        // nulled, so the object cannot be used again. After a failed eglSetup there is no canvas.
        if (this.mCanvas != null) {
            this.mCanvas.release();
        }
        this.mCanvas = null;

        this.mSurface.release();
        this.mSurface = null;

        this.mExternalOESTexture.release();
        this.mExternalOESTexture = null;

        this.mEGLCoreContext.release();
        this.mEGLCoreContext = null;
    }
}
