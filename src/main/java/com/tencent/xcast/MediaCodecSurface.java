/*
 * Creates a Surface backed by a SurfaceTextureHolder and lets a caller wait for frames from it.
 * Each frame-available callback from the holder releases one permit on a semaphore that starts at
 * zero, and getFrameAvailable takes one permit per frame. createSurface must run before the
 * getters return non-null. release wakes a waiting caller and drops the holder.
 */
package com.tencent.xcast;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.tencent.avlab.sdk.Platform;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MediaCodecSurface {
    private static final String TAG = "MediaCodecSurface";
    private Surface mSurface;
    private SurfaceTextureHolder mDecoderTextureHolder;
    private int mWidth;
    private int mHeight;
    private final Semaphore mSemaphore = new Semaphore(0);

    private MediaCodecSurface(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int createSurface() {
        final EGLCore core = new EGLCore();
        try {
            if (!core.createContext(EGLUtil.getOffscreenContext(), true)) {
                throw new IllegalArgumentException("createContext.failed");
            }

            if (!core.createSurface(null)) {
                throw new IllegalArgumentException("createSurface.failed");
            }

            // The holder retains core in its constructor, so the finally block only drops this
            // method's own reference while the holder keeps the context alive.
            mDecoderTextureHolder = new SurfaceTextureHolder(mWidth,mHeight, new SurfaceHolderEvent(mSemaphore),core);
            mSurface = mDecoderTextureHolder.getSurface();
        } catch (IllegalArgumentException e) {
            Platform.logError("createMediaCodecSurface.failed");
            return -1;
        }finally {
            core.release();
        }
        return 0;
    }

    public Surface getSurface() {
        return mSurface;
    }

    public SurfaceTextureHolder getSurfaceHolder() {
        return mDecoderTextureHolder;
    }

    /**
     * Only affects a later createSurface; an existing holder keeps its buffer size.
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Returns 0 when a frame permit arrives within timeoutUs and -2 on timeout or interrupt. It
     * returns -1 whenever the Surface is null, which overrides -2.
     */
    public int getFrameAvailable(long timeoutUs) {

        int bufferIndex = 0;
        try {
            if (!mSemaphore.tryAcquire(timeoutUs, TimeUnit.MICROSECONDS)) {
                bufferIndex = -2;
            }

            if (mSurface == null) {
                bufferIndex = -1;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            bufferIndex = -2;
        }
        return bufferIndex;
    }

    public void release() {
        // The Surface is nulled before the extra permit is released, so a caller blocked in
        // getFrameAvailable wakes and gets -1.
        mSurface = null;
        mDecoderTextureHolder.release();
        mDecoderTextureHolder = null;
        mSemaphore.release();
    }

    private static class SurfaceHolderEvent implements SurfaceTextureHolder.EventCallback {
        private final Semaphore mParentSemaphore;

        SurfaceHolderEvent(Semaphore parentSemaphore) {
            mParentSemaphore = parentSemaphore;
        }

        @Override
        public void onFrameAvailable(SurfaceTextureHolder holder, SurfaceTexture texture) {
            mParentSemaphore.release();
        }

        @Override
        public void onRelease(SurfaceTextureHolder holder) {

        }
    }
}
