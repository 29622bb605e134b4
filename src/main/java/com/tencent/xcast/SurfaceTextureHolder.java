/*
 * Owns an external OES texture, the SurfaceTexture bound to it and an optional Surface over that,
 * and forwards each frame-available event to an EventCallback. One constructor expects a GL
 * context to be current already and later deletes the texture through a TextureDestructorRunner.
 * The other retains an EGLCoreContext and makes it current around texture creation, image updates
 * and deletion. mLock keeps updateTextureImage, texture use between lockTexture and unlockTexture,
 * and teardown of the SurfaceTexture from overlapping. Resources are freed only when release drops
 * the reference count to zero or less.
 */
package com.tencent.xcast;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.tencent.avlab.sdk.Platform;

import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class SurfaceTextureHolder extends RefCountDelegate {
    /**
     * One static GL id helper shared by every instance and by TextureDestructor.
     */
    private static final GLId GLID = new GLES20IdImpl();

    private EventCallback mEventCallback;
    private TextureDestructorRunner mTextureDestructor;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    /**
     * A one-element array, so the same array can be passed to glDeleteTextures or to a
     * TextureDestructor. It is set to null once the texture is handed off for deletion, and after
     * that lockTexture returns 0.
     */
    private int[] mOesTextureId = new int[1];
    /**
     * Null when the holder is built with a runner; otherwise it holds the reference retained in
     * the constructor, which release gives back.
     */
    private final EGLCoreContext mContext;
    private ReentrantLock mLock = new ReentrantLock();

    /**
     * Deletes the given ids on whatever thread the runner executes it on, and that thread needs a
     * current GL context. At log level 5 it also logs the ids; for example, id 7 gives
     * glDeleteTextures.7.
     */
    private static class TextureDestructor implements Runnable {
        final int[] mTexture;

        TextureDestructor(int[] texture) {
            mTexture = texture;
        }

        @Override
        public void run() {
            GLID.glDeleteTextures(mTexture.length, mTexture, 0);
            if (Platform.isLogLevel(5)) {
                StringBuilder sb = new StringBuilder();
                sb.append("glDeleteTextures");
                for (int id : mTexture) {
                    sb.append('.');
                    sb.append(id);
                }
                sb.append('.');
                Platform.logInfo(sb.toString());
            }
        }
    }

    public static class HandlerDestructorRunner implements TextureDestructorRunner {
        Handler mHandler;

        public HandlerDestructorRunner(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void post(Runnable r) {
            // Runs inline when already on the handler's looper thread and queues otherwise; a
            // thread without a looper always queues.
            if (Looper.myLooper() == mHandler.getLooper()) {
                r.run();
            } else {
                mHandler.post(r);
            }
        }
    }

    public interface EventCallback {
        void onRelease(SurfaceTextureHolder holder);

        void onFrameAvailable(SurfaceTextureHolder holder, SurfaceTexture texture);
    }

    public interface TextureDestructorRunner {
        public void post(Runnable r);
    }

    /**
     * There is no makeCurrent here, so the calling thread must already have a current GL context
     * for texture generation.
     */
    public SurfaceTextureHolder(int width, int height, EventCallback eventCallback, TextureDestructorRunner runner) {
        mContext = null;

        mEventCallback = eventCallback;
        mTextureDestructor = runner;

        mOesTextureId[0] = GLID.generateTexture();
        GLID.setTextureParameters(mOesTextureId[0], GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE0);

        if (Platform.isLogLevel(5)) {
            Platform.logInfo(String.format(Locale.CHINA,"Create.texture.%d", mOesTextureId[0]));
        }

        mSurfaceTexture = new SurfaceTexture(mOesTextureId[0]);
        mSurfaceTexture.setDefaultBufferSize(width, height);
        mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture texture) {
                // Read once into a local because release may null the field between the check and
                // the call.
                EventCallback callback = mEventCallback;
                if (callback != null) {
                    callback.onFrameAvailable(SurfaceTextureHolder.this, texture);
                }
            }
        });
    }

    public SurfaceTextureHolder(int width, int height, EventCallback eventCallback, EGLCoreContext context) {
        // Retained before anything can fail so that the failure path can release it; a makeCurrent
        // failure then throws and no holder exists.
        context.retain();

        // Only a context made current here is detached at the end, which leaves a caller's current
        // context as it was.
        boolean alreadyHasContext = context.isCurrentContext();
        if (!alreadyHasContext) {
            int err = context.makeCurrent();
            if (err != EGL14.EGL_SUCCESS) {
                context.release();

                String message =String.format(Locale.CHINA,"makeCurrent.failed.%s",EGLUtil.getEglErrorString(err));

                Platform.logError(message);
                throw new IllegalArgumentException(message);
            }
        }

        mContext = context;

        mEventCallback = eventCallback;
        mTextureDestructor = null;

        mOesTextureId[0] = GLID.generateTexture();
        GLID.setTextureParameters(mOesTextureId[0], GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE0);

        if (Platform.isLogLevel(5)) {
            Platform.logInfo(String.format(Locale.CHINA,"glGenTextures.%d", mOesTextureId[0]));
        }

        mSurfaceTexture = new SurfaceTexture(mOesTextureId[0]);
        mSurfaceTexture.setDefaultBufferSize(width, height);
        mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture texture) {
                EventCallback callback = mEventCallback;
                if (callback != null) {
                    callback.onFrameAvailable(SurfaceTextureHolder.this, texture);
                }
            }
        });

        if (!alreadyHasContext) {
            context.detachCurrent();
        }
    }


    /**
     * Latches the newest frame into the texture under mLock. After release it does nothing, and on
     * a makeCurrent failure it logs and skips the update.
     */
    public void updateTextureImage() {
        mLock.lock();
        if (mSurfaceTexture == null) {
            mLock.unlock();
            return;
        }

        if (mContext != null) {
            // Synchronizing on the context serializes this against release, which also locks the
            // context.
            synchronized (mContext) {
                boolean alreadyHasContext = mContext.isCurrentContext();
                if (!alreadyHasContext) {
                    int err = mContext.makeCurrent();
                    if (err != EGL14.EGL_SUCCESS) {

                        String message =String.format(Locale.CHINA,"makeCurrent.failed.%s",EGLUtil.getEglErrorString(err));

                        Platform.logError(message);
                        mLock.unlock();
                        return;
                    }
                }

                mSurfaceTexture.updateTexImage();

                if (!alreadyHasContext) {
                    mContext.detachCurrent();
                }
            }
        } else {
            mSurfaceTexture.updateTexImage();
        }
        mLock.unlock();
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    /**
     * Created on the first call and cached; release frees it.
     */
    public Surface getSurface() {
        if (mSurface == null) {
            mSurface = new Surface(mSurfaceTexture);
        }

        return mSurface;
    }

    /**
     * Returns 0 without locking once release has cleared the ids; otherwise the lock stays held
     * until unlockTexture. unlockTexture must be called only after a non-zero result, because
     * unlocking a ReentrantLock that is not held throws.
     */
    public int lockTexture() {
        int id = mOesTextureId != null ? mOesTextureId[0] : 0;
        if (id != 0) {
            mLock.lock();
        }

        return id;
    }

    public void unlockTexture() {
        mLock.unlock();
    }

    /**
     * Only the last release frees anything. The order is: callback, then the SurfaceTexture and the
     * Surface made from it under the lock so no update is running, then the texture ids.
     */
    @Override
    public int release() {
        // While other references remain, nothing is freed and the remaining count is returned.
        final int refCount = super.release();
        if (refCount > 0) {
            return refCount;
        }

        if (Platform.isDebugBuild) {
            Platform.logInfo(String.format(Locale.CHINA,"%h.release.mSurfaceTexture.%h.mTextureDestructor.%h.mContext.%h",
                    this, mSurfaceTexture, mTextureDestructor, mContext));
        }

        if (mEventCallback != null) {
            mEventCallback.onRelease(this);
            mEventCallback = null;
        }

        mLock.lock();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        mLock.unlock();

        if (mOesTextureId != null) {
            // Holders built with a runner delete the texture on the runner; holders built with a
            // context delete it here, with the retained context made current.
            if (mTextureDestructor != null) {
                mTextureDestructor.post(new TextureDestructor(mOesTextureId));
                mTextureDestructor = null;
            } else {
                synchronized (mContext) {
                    int err = EGL14.EGL_SUCCESS;

                    boolean alreadyHasContext = mContext.isCurrentContext();
                    if (!alreadyHasContext) {
                        err = mContext.makeCurrent();
                        // On failure the texture is not deleted, only logged, but the context
                        // reference is still released below.
                        if (err != EGL14.EGL_SUCCESS) {
                            Platform.logError(String.format(Locale.CHINA, "makeCurrent.failed.%s", EGLUtil.getEglErrorString(err)));
                        }
                    }

                    if (err == EGL14.EGL_SUCCESS) {
                        if (Platform.isLogLevel(5)) {
                            Platform.logInfo(String.format(Locale.CHINA, "glDeleteTextures.%d", mOesTextureId[0]));
                        }

                        GLID.glDeleteTextures(mOesTextureId.length, mOesTextureId, 0);
                    } else {
                        if (Platform.isLogLevel(5)) {
                            Platform.logInfo(String.format(Locale.CHINA,"makeCurrent.fail.texture.%d", mOesTextureId[0]));
                        }
                    }

                    if (!alreadyHasContext) {
                        mContext.detachCurrent();
                    }

                    mContext.release();
                }
            }

            // Nulling the ids stops a second release from deleting or posting them again.
            mOesTextureId = null;
        }

        return refCount;
    }
}
