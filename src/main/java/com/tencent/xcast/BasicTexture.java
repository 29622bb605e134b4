package com.tencent.xcast;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * A texture drawn through a GLCanvas. It is loaded once bound to a canvas, and every live texture
 * is registered weakly so a canvas can yield or invalidate all of its textures.
 */
public abstract class BasicTexture extends NativeObject {
    protected static final int STATE_UNLOADED = 0;
    protected static final int STATE_LOADED = 1;

    private static final WeakHashMap<BasicTexture, Object> sAllTextures = new WeakHashMap<>();

    private int mState = STATE_UNLOADED;
    private GLCanvas mCanvasRef = null;

    protected BasicTexture() {
        synchronized (sAllTextures) {
            sAllTextures.put(this, null);
        }
    }

    protected void setState(int state) {
        mState = state;
    }

    public boolean isLoaded() {
        return mState == STATE_LOADED;
    }

    public GLCanvas getAssociatedCanvas() {
        return mCanvasRef;
    }

    public void setAssociatedCanvas(GLCanvas canvas) {
        mCanvasRef = canvas;
    }

    public abstract int getTarget();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getTextureWidth();

    public abstract int getTextureHeight();

    public abstract int getTexCount();

    public abstract int getTexIdByIndex(int i);

    public int getPaddingX() {
        return 0;
    }

    public int getPaddingY() {
        return 0;
    }

    public int getRotateDegree() {
        return 0;
    }

    public int getFormat() {
        return 0;
    }

    public int getBlendMode() {
        return GLES20Canvas.BLENDMODE_SRCOVER;
    }

    public boolean isOpaque() {
        return true;
    }

    public boolean isFlippedVertically() {
        return false;
    }

    /**
     * Makes the texture ready to draw on the canvas and returns whether it is loaded.
     */
    public abstract boolean onBind(GLCanvas canvas);

    public void onUnbind() {
    }

    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        canvas.drawTexture(this, x, y, w, h);
    }

    /**
     * Gives up the GL resources while keeping what is needed to load the texture again.
     */
    public void yield() {
        freeResource();
    }

    public void recycle() {
        freeResource();
    }

    /**
     * The ids are queued on the canvas that loaded them, which deletes them on its GL thread.
     */
    private void freeResource() {
        GLCanvas canvas = mCanvasRef;
        if (canvas != null) {
            canvas.unloadTexture(this);
            setAssociatedCanvas(null);
        }
        mState = STATE_UNLOADED;
    }

    /**
     * The context behind the canvas is gone, so the ids are dropped without being deleted.
     */
    private void invalidate() {
        mState = STATE_UNLOADED;
        setAssociatedCanvas(null);
    }

    private static ArrayList<BasicTexture> texturesOf(GLCanvas canvas) {
        ArrayList<BasicTexture> textures = new ArrayList<>();
        if (canvas == null) {
            return textures;
        }
        synchronized (sAllTextures) {
            for (BasicTexture texture : sAllTextures.keySet()) {
                if (texture.mCanvasRef == canvas) {
                    textures.add(texture);
                }
            }
        }
        return textures;
    }

    public static void yieldAllTextures(GLCanvas canvas) {
        for (BasicTexture texture : texturesOf(canvas)) {
            texture.yield();
        }
    }

    public static void invalidateAllTextures(GLCanvas canvas) {
        for (BasicTexture texture : texturesOf(canvas)) {
            texture.invalidate();
        }
    }
}
