package com.tencent.xcast;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;

/**
 * The external OES texture of a SurfaceTextureHolder. The holder's surface is surfaceWidth by
 * surfaceHeight, of which the textureWidth by textureHeight area at the padding is drawn.
 */
public class ExternalOESTexture extends BasicTexture {
    private SurfaceTextureHolder mHolder;
    private int mTexId;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private int mTextureWidth;
    private int mTextureHeight;
    private int mPaddingX;
    private int mPaddingY;

    /**
     * Holds a reference on the holder until another holder is set or this texture is released.
     */
    public void setSurfaceTextureHolder(SurfaceTextureHolder holder) {
        if (holder != null) {
            holder.retain();
        }
        if (mHolder != null) {
            mHolder.release();
        }
        mHolder = holder;
    }

    public void setSize(int surfaceWidth, int surfaceHeight, int textureWidth, int textureHeight) {
        mSurfaceWidth = surfaceWidth;
        mSurfaceHeight = surfaceHeight;
        mTextureWidth = textureWidth;
        mTextureHeight = textureHeight;
    }

    public void setPadding(int x, int y) {
        mPaddingX = x;
        mPaddingY = y;
    }

    @Override
    public int getTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    public int getWidth() {
        return mTextureWidth;
    }

    @Override
    public int getHeight() {
        return mTextureHeight;
    }

    @Override
    public int getTextureWidth() {
        return mSurfaceWidth;
    }

    @Override
    public int getTextureHeight() {
        return mSurfaceHeight;
    }

    @Override
    public int getPaddingX() {
        return mPaddingX;
    }

    @Override
    public int getPaddingY() {
        return mPaddingY;
    }

    /**
     * Samples the texture as it is, with no channel swizzle.
     */
    @Override
    public int getFormat() {
        return 2;
    }

    @Override
    public int getTexCount() {
        return 1;
    }

    @Override
    public int getTexIdByIndex(int i) {
        return mTexId;
    }

    /**
     * Latches the newest image, then keeps the texture locked until onUnbind.
     */
    @Override
    public boolean onBind(GLCanvas canvas) {
        SurfaceTextureHolder holder = mHolder;
        mTexId = 0;
        if (holder != null) {
            // The holder latches in its own context and detaches it, so the canvas's context is
            // made current again for the draw.
            EGLContext context = EGL14.eglGetCurrentContext();
            EGLSurface surface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            holder.updateTextureImage();
            EGL14.eglMakeCurrent(EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY), surface, surface, context);
            mTexId = holder.lockTexture();
        }
        if (mTexId != 0) {
            setAssociatedCanvas(canvas);
        }
        setState(mTexId != 0 ? STATE_LOADED : STATE_UNLOADED);
        return isLoaded();
    }

    @Override
    public void onUnbind() {
        if (mTexId != 0) {
            mHolder.unlockTexture();
        }
    }

    @Override
    public void release() {
        setAssociatedCanvas(null);
        setState(STATE_UNLOADED);
        setSurfaceTextureHolder(null);
    }
}
