/*
 * Coordinates one view's EGL surface and context with a shared GL thread, using flags guarded by
 * GLThread.lock. Surface, pause and render callbacks from other threads set flags, call notifyAll
 * and then wait until the GL thread reports progress. Each GL-thread cycle calls handleFlags to
 * apply pause, surface-loss and context-loss transitions and to decide whether to draw. If it
 * returns false, performDraw creates the surface if needed, reports size, draws through the root
 * impl and swaps buffers. The view callback is held weakly, so every call into it is skipped once
 * the callback has been collected.
 */
package com.tencent.xcast

import android.annotation.TargetApi
import android.os.Build
import android.util.Log
import android.view.TextureView
import android.view.View

import java.lang.ref.WeakReference

import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGL11

/**
 * The callback is kept only through a WeakReference; it is read strongly once, at construction, to
 * decide isTextureView.
 */
class GLStateHolder (
    callback: ViewCallback
) {
    companion object {
        const val TAG = "GLStateHolder"

        /**
         * When true, requestRenderNextFrame logs the file and line of a caller frame taken from
         * the current stack trace.
         */
        internal var DEBUG_INVALIDATE = false
    }

    /**
     * Supplies the root impl that receives context, size and draw events, the View used for
     * postOnAnimation, and the surface object passed to createSurface.
     */
    interface ViewCallback {
        fun getRootImpl(): GLRootImpl?
        fun getView(): View?
        fun getSurface(): Any?
    }

    /**
     * One-shot work flags set by handleFlags and consumed by performDraw on the GL thread, layered
     * over the EGLCore calls.
     */
    private inner class EGLState : EGLCore() {
        /**
         * Set right after a context is created, so the next checkSurface calls onContextCreated
         * exactly once for that context.
         */
        var createEglContext = false
        var createEglSurface = false
        /**
         * Set by swapBuffers on EGL_CONTEXT_LOST and cleared by destroyContext; while set,
         * handleFlags tears down the surface and context.
         */
        var lostEglContext = false
        var sizeChanged = false

        /**
         * Size snapshot copied from the holder when the work is scheduled, so onSizeChanged
         * reports the size the surface was created for.
         */
        var w = 0
        var h = 0

        /**
         * On failure this returns false before makeCurrent and leaves createEglSurface set, and
         * the frame is not drawn. surfaceIsBad then keeps readyToDraw false until a new surface
         * arrives. finishedCreatingEglSurface is set on both paths so that surfaceCreated stops
         * waiting either way.
         */
        fun checkSurface(): Boolean {
            // The surface object comes from the callback; if the callback is gone, null is passed
            // to createSurface.
            if (createEglSurface) {
                if (GLThread.LOG_SURFACE) {
                    Log.i(TAG, "${hashCode()}.egl.createSurface")
                }
                if (!_eglState.createSurface(_viewWeakRef.get()?.getSurface())) {
                    synchronized(GLThread.lock) {
                        finishedCreatingEglSurface = true
                        surfaceIsBad = true
                        GLThread.lock.notifyAll()
                    }
                    return false
                }
                synchronized(GLThread.lock) {
                    finishedCreatingEglSurface = true
                    GLThread.lock.notifyAll()
                }
                createEglSurface = false
            }

            // onContextCreated runs only after the surface step has succeeded, and before
            // makeCurrent.
            if (createEglContext) {
                if (GLThread.LOG_RENDERER) {
                    Log.w(TAG, "${hashCode()}.onSurfaceCreated")
                }
                _viewWeakRef.get()?.getRootImpl()?.onContextCreated()
                createEglContext = false
            }

            makeCurrent()
            return true
        }

        /**
         * Delivers onSizeChanged at most once per scheduled change, then clears the flag.
         */
        fun notifySizeChange() {
            if (sizeChanged) {
                if (GLThread.LOG_RENDERER) {
                    Log.w(TAG, "${hashCode()}.onSurfaceChanged($w, $h)")
                }
                _viewWeakRef.get()?.getRootImpl()?.onSizeChanged(w, h)
                sizeChanged = false
            }
        }

        /**
         * Clearing lostEglContext here stops the next handleFlags from repeating the teardown for
         * the same loss.
         */
        override fun destroyContext() {
            super.destroyContext()
            lostEglContext = false
        }

        /**
         * Sorts the swap result three ways: success does nothing, a lost context is deferred to
         * handleFlags, and any other error marks the surface bad under the lock.
         */
        override fun swapBuffers(): Int {
            val error = super.swapBuffers()
            when (error) {
                EGL10.EGL_SUCCESS -> {}
                EGL11.EGL_CONTEXT_LOST -> {
                    if (GLThread.LOG_SURFACE) {
                        Log.i(TAG, "${hashCode()}.egl.context.lost.tid.${Thread.currentThread().id}")
                    }
                    lostEglContext = true
                }
                else -> {
                    synchronized(GLThread.lock) {
                        surfaceIsBad = true
                        GLThread.lock.notifyAll()
                    }
                }
            }
            return error
        }
    }

    /**
     * Render-notification handshake. handleFlags sets wantRenderNotification, draw turns it into
     * doRenderNotification, and the next handleFlags converts that into renderComplete for waiting
     * callers.
     */
    private inner class DrawStage {
        var wantRenderNotification = false
        var doRenderNotification = false

        fun draw() {
            if (GLThread.LOG_RENDERER_DRAW_FRAME) {
                Log.i(TAG, "${hashCode()}.onDrawFrame.tid.${Thread.currentThread().id}")
            }

            _viewWeakRef.get()?.getRootImpl()?.onDrawFrame()

            if (wantRenderNotification) {
                doRenderNotification = true
                wantRenderNotification = false
            }
        }
    }

    /**
     * Chooses in handleFlags whether losing the surface also destroys the context. For a
     * TextureView both are destroyed; otherwise the context survives for the next surface.
     */
    private val isTextureView: Boolean = callback.getView() is TextureView

    // Once the thread is started, all accesses to the following member
    // variables are protected by the GLThread.lock object
    @Volatile
    private var hasSurface = false
    @Volatile
    private var surfaceIsBad = false
    @Volatile
    private var waitingForSurface = false
    @Volatile
    private var finishedCreatingEglSurface = false

    /**
     * width and height are written by surfaceCreated and surfaceChanged. sizeChanged starts true,
     * so the first scheduled frame always recreates the surface and delivers a size notification.
     */
    private var width = 0
    private var height = 0
    private var sizeChanged = true

    /**
     * Coalesces requestRenderNextFrame calls until performDraw clears it.
     */
    @Volatile
    private var renderRequested = false
    /**
     * A frame is wanted. readyToDraw requires it, and handleFlags clears it once a frame is
     * scheduled.
     */
    @Volatile
    private var requestRender = false
    @Volatile
    private var wantRenderNotification = false

    /**
     * requestPaused is the state callers ask for; paused is the state the GL thread has applied in
     * handleFlags, and pause() waits until they match.
     */
    @Volatile
    private var requestPaused = false
    @Volatile
    private var paused = false

    @Volatile
    private var renderComplete = false

    /**
     * Sets requestRender under the lock and wakes the GL thread; posted to the view's next
     * animation frame or run directly.
     */
    private var requestRenderOnAnimation = Runnable {
        synchronized(GLThread.lock) {
            requestRender = true
            GLThread.lock.notifyAll()
        }
    }

    private val _drawStage = DrawStage()
    private var _eglState = EGLState()
    private val _viewWeakRef = WeakReference(callback)

    /**
     * True from surfaceCreated until surfaceDestroyed completes; pause, resume, surfaceDestroyed
     * and requestRenderAndWait do nothing while it is false.
     */
    private var _isInHolder = false

    /**
     * Hands the decision from handleFlags to performDraw within one cycle; handleFlags resets it
     * first, so a stale true cannot survive a cycle.
     */
    private var _performDraw = false

    /**
     * Ensures the context is current before onContextDestroy, so the root can release GL objects.
     * With no surface, a temporary surface is created from null and destroyed afterwards. With no
     * context at all, it only logs.
     */
    private fun notifyContextDestroy() {
        if (!_eglState.hasContext()) {
            Log.e(TAG, "${hashCode()}.destroy.invalid.context")
            return
        }
        var temporarySurfaceCreated = false
        if (!_eglState.isCurrentContext()) {
            if (!_eglState.hasSurface()) {
                temporarySurfaceCreated = true
                _eglState.createSurface(null)
            } else {
                _eglState.makeCurrent()
            }
        }
        _viewWeakRef.get()?.getRootImpl()?.onContextDestroy()
        if (temporarySurfaceCreated) {
            _eglState.destroySurface()
        }
    }

    /**
     * Used as a waiting condition so callers stop waiting when no frame can be produced.
     * _performDraw keeps it true for a frame already scheduled after requestRender was cleared.
     */
    private fun ableToDraw(): Boolean {
        return _eglState.hasContext() && _eglState.hasSurface() && (readyToDraw() || _performDraw)
    }

    /**
     * Example: after surfaceChanged(0, 0), width is 0, so nothing is drawn until a positive size
     * arrives.
     */
    private fun readyToDraw(): Boolean {
        return !paused && hasSurface && !surfaceIsBad && width > 0 && height > 0 && requestRender
    }

    /**
     * Registers with GLThread and publishes the new size with a render request. It then waits only
     * while the GL thread is still in its waiting-for-surface state and has not finished creating
     * the EGL surface.
     */
    fun surfaceCreated(width: Int, height: Int) {
        GLThread.addHolder(this)
        synchronized(GLThread.lock) {
            if (GLThread.LOG_SURFACE) {
                Log.i(TAG, "${hashCode()}.surfaceCreated.enter.tid.${Thread.currentThread().id}")
            }
            _isInHolder = true
            this.width = width
            this.height = height
            hasSurface = true
            finishedCreatingEglSurface = false
            requestPaused = false
            requestRender = true
            renderComplete = false
            GLThread.lock.notifyAll()
            while (waitingForSurface
                && !finishedCreatingEglSurface
                && !GLThread.exited
            ) {
                try {
                    GLThread.lock.wait()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
            if (GLThread.LOG_SURFACE) {
                Log.i(TAG, "${hashCode()}.surfaceCreated.leave.tid.${Thread.currentThread().id}")
            }
        }
    }

    /**
     * _isInHolder is checked again inside the lock because another thread may have finished
     * destroying between the two checks. The wait ends once the GL thread has dropped the EGL
     * surface and entered waitingForSurface, so the native surface is no longer used after return.
     */
    fun surfaceDestroyed() {
        if (!_isInHolder) {
            return
        }
        synchronized(GLThread.lock) {
            if (!_isInHolder) {
                return
            }
            if (GLThread.LOG_SURFACE) {
                Log.i(TAG, "${hashCode()}.surfaceDestroyed.enter.tid.${Thread.currentThread().id}")
            }
            // Define : the notify of surfaceDestroy should notify the GLThread to release the
            // Surface, and also _isInHolder will be false soon.
            hasSurface = false
            GLThread.lock.notifyAll()
            while (!waitingForSurface && !GLThread.exited) {
                try {
                    GLThread.lock.wait()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
            if (GLThread.LOG_SURFACE) {
                Log.i(TAG, "${hashCode()}.surfaceDestroyed.leave.tid.${Thread.currentThread().id}")
            }
            _isInHolder = false
        }
        // Removal happens outside the lock, after the GL thread has released the surface.
        GLThread.removeHolder(this)
    }

    /**
     * Requires a surface registered by surfaceCreated. From the GL thread it returns without
     * waiting, because that thread is the one that must render the resized frame.
     */
    fun surfaceChanged(width: Int, height: Int) {
        assert(_isInHolder)
        synchronized(GLThread.lock) {
            this.width = width
            this.height = height
            sizeChanged = true
            requestRender = true
            renderComplete = false
            if (!GLThread.isInGLThread()) {
                GLThread.lock.notifyAll()

                // wait until the GL thread has rendered a frame with the new size
                while (!GLThread.exited
                    && !paused
                    && !renderComplete
                    && ableToDraw()
                ) {
                    if (GLThread.LOG_SURFACE) {
                        Log.i(TAG, "${hashCode()}.surfaceChanged.waiting.for.render.complete.from.tid." +
                            "${Thread.currentThread().id}")
                    }
                    try {
                        GLThread.lock.wait()
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                }
            }
        }
    }

    /**
     * Blocks until handleFlags has applied the pause, which also releases the EGL surface and,
     * when a context exists and the callback is alive, the context.
     */
    fun pause() {
        if (!_isInHolder) {
            return
        }
        synchronized(GLThread.lock) {
            if (GLThread.LOG_PAUSE_RESUME) {
                Log.i(TAG, "${hashCode()}.pause.tid.${Thread.currentThread().id}")
            }
            requestPaused = true
            GLThread.lock.notifyAll()

            while (!GLThread.exited && !paused) {
                if (GLThread.LOG_PAUSE_RESUME) {
                    Log.i(TAG, "${hashCode()}.pause.waiting.paused")
                }
                try {
                    GLThread.lock.wait()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    /**
     * Forces a render after un-pausing, and waits until the GL thread has applied the resume or
     * completed a frame.
     */
    fun resume() {
        if (!_isInHolder) {
            return
        }
        synchronized(GLThread.lock) {
            if (GLThread.LOG_PAUSE_RESUME) {
                Log.i(TAG, "${hashCode()}.resume.tid.${Thread.currentThread().id}")
            }

            requestPaused = false

            requestRender = true
            renderComplete = false
            GLThread.lock.notifyAll()

            while (!GLThread.exited
                && paused
                && !renderComplete) {
                if (GLThread.LOG_PAUSE_RESUME) {
                    Log.i(TAG, "${hashCode()}.resume.waiting.!paused")
                }
                try {
                    GLThread.lock.wait()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    /**
     * Must run with GLThread.lock held, since it calls notifyAll on it. Returns false when a frame
     * is scheduled for performDraw, and true when the caller should wait for a state change.
     */
    fun handleFlags(): Boolean {
        _performDraw = false
        var pauseRequested = false
        // 1 handle pause request
        if (paused != requestPaused) {
            pauseRequested = requestPaused
            paused = requestPaused
            // wake up pause.waiting.paused, others...
            GLThread.lock.notifyAll()
            if (GLThread.LOG_PAUSE_RESUME) {
                Log.i(TAG,"${hashCode()}.paused.$paused.tid.${Thread.currentThread().id}")
            }
        }
        // After a lost context, the root is notified before both surface and context are
        // destroyed; readyToDraw later recreates them.
        if (_eglState.lostEglContext) {
            notifyContextDestroy()
            stopEglSurfaceLocked()
            stopEglContextLocked()
            GLThread.lock.notifyAll()
        }
        // On the transition into pause, the surface is always released. The context is released
        // only when it exists and the callback is still alive, because only then can
        // onContextDestroy be delivered.
        if (pauseRequested) {
            // pause, then opengl must be stopped
            if (GLThread.LOG_SURFACE) {
                Log.i(TAG,"${hashCode()}.release.EGL.surface.paused.tid.${Thread.currentThread().id}")
            }
            val hasContext = _eglState.hasContext()
            val viewCallback = _viewWeakRef.get()
            if (hasContext && viewCallback != null) {
                notifyContextDestroy()
            }
            stopEglSurfaceLocked()
            if (hasContext && viewCallback != null) {
                stopEglContextLocked()
                GLThread.lock.notifyAll()
                if (GLThread.LOG_SURFACE) {
                    Log.i(TAG,"${hashCode()}.releasing.EGL.context.paused.tid.${Thread.currentThread().id}")
                }
            }
        }

        // 2 handle surface change
        if (!hasSurface && !waitingForSurface) {
            if (GLThread.LOG_SURFACE) {
                Log.i(TAG,"${hashCode()}.surfaceView.surface.lost.tid.${Thread.currentThread().id}")
            }
            if (isTextureView)
            {
                notifyContextDestroy()
            }
            stopEglSurfaceLocked()
            waitingForSurface = true
            surfaceIsBad = false
            if (isTextureView)
            {
                stopEglContextLocked()
            }
            GLThread.lock.notifyAll()
        }
        // Ends the wait in surfaceCreated.
        if (hasSurface && waitingForSurface) {
            if (GLThread.LOG_SURFACE) {
                Log.i(TAG, "${hashCode()}.surfaceView.surface.acquired.tid.${Thread.currentThread().id}")
            }
            waitingForSurface = false
            GLThread.lock.notifyAll()
        }

        // A frame drawn under a render-notification request is reported here as renderComplete,
        // one cycle after the draw.
        if (_drawStage.doRenderNotification) {
            if (GLThread.LOG_SURFACE) {
                Log.i(TAG, "${hashCode()}.sending.render.notification.tid" +
                    ".${Thread.currentThread().id}")
            }
            wantRenderNotification = false
            _drawStage.doRenderNotification = false
            renderComplete = true
            GLThread.lock.notifyAll()
        }

        // 3 prepare surface and context
        if (readyToDraw()) {
            // We have the EGL context yet? Go create one
            if (!_eglState.hasContext()) {
                // The new context is created with the offscreen context passed to createContext; a
                // failure throws out of handleFlags onto the GL thread.
                if (!_eglState.createContext(EGLUtil.getOffscreenContext(), true)) {
                    throw IllegalArgumentException("GLStateHolder: egl.createContext.fail")
                }
                _eglState.createEglContext = true
                GLThread.lock.notifyAll()
            }
            // A new surface is scheduled with the current size, so onSizeChanged follows its
            // creation.
            if (_eglState.hasContext() && !_eglState.hasSurface()) {
                _eglState.createEglSurface = true
                _eglState.sizeChanged = true
                _eglState.w = width
                _eglState.h = height
            }

            if (_eglState.hasSurface()
                || _eglState.createEglSurface
            ) {
                // Example: surfaceChanged(1080, 720) sets sizeChanged. Here w and h become 1080
                // and 720, the surface is marked for recreation, and a render notification is
                // requested so the waiting surfaceChanged caller wakes after that frame.
                if (sizeChanged) {
                    _eglState.sizeChanged = true
                    _eglState.w = width
                    _eglState.h = height
                    wantRenderNotification = true
                    if (GLThread.LOG_SURFACE) {
                        Log.i(TAG, "${hashCode()}.we.want.render.notification.tid.${Thread.currentThread().id}")
                    }
                    // In case we're just changing the surface size, we don't need to call
                    // renderer.onSurfaceCreated()
                    _eglState.createEglSurface = true
                    sizeChanged = false
                }
                requestRender = false
                GLThread.lock.notifyAll()
                // wantRenderNotification may also come from requestRenderAndWait, not only from a
                // size change.
                if (wantRenderNotification) {
                    _drawStage.wantRenderNotification = true
                }

                // performDraw() draws the frame
                _performDraw = true
                return false
            }
        }

        if (GLThread.LOG_THREADS) {
            Log.i(TAG, "${hashCode()}.waiting.tid." + Thread.currentThread().id + ".finishedCreatingEglSurface." + finishedCreatingEglSurface
                + ".paused." + paused + ".hasSurface." + hasSurface
                + ".surfaceIsBad." + surfaceIsBad + ".waitingForSurface." + waitingForSurface
                + ".width." + width + ".height." + height
                + ".requestRender." + requestRender)
        }
        // Nothing drawing, wait for someone changing our status.
        return true
    }

    /**
     * Runs only when the preceding handleFlags returned false. The order is fixed: surface and
     * context first, then size, then draw, then swap.
     */
    fun performDraw() {
        if (!_performDraw) {
            return
        }
        // Cleared before drawing, so a requestRenderNextFrame made during onDrawFrame posts a new
        // request instead of being dropped.
        renderRequested = false
        // below two lines IMPORTANT
        // check, maybe we have no context yet
        if (!_eglState.checkSurface()) {
            _performDraw = false
            return
        }
        _eglState.notifySizeChange()

        _drawStage.draw()

        _eglState.swapBuffers()

        _performDraw = false
    }

    fun stopEglSurfaceLocked() {
        _eglState.destroySurface()
    }

    fun stopEglContextLocked() {
        _eglState.destroyContext()
    }

    /**
     * Delivers onContextDestroy while the context can still be made current, then releases all EGL
     * resources.
     */
    fun releaseContext() {
        notifyContextDestroy()
        _eglState.release()
    }

    /**
     * Coalesces invalidations: the first call schedules a render for the view's next animation
     * frame, or sets it at once when postOnAnimation is unavailable, and later calls return until
     * performDraw runs.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    fun requestRenderNextFrame() {
        if (DEBUG_INVALIDATE) {
            val ste = Thread.currentThread().stackTrace[4]
            Log.d(TAG, "${hashCode()}.invalidate." + ste.fileName + ':' + ste.lineNumber)
        }
        // Do a quick return if already posted
        if (renderRequested) {
            return
        }

        renderRequested = true
        if (RenderUtils.HAS_POST_ON_ANIMATION) {
            _viewWeakRef.get()?.getView()?.postOnAnimation(requestRenderOnAnimation)
        } else {
            requestRenderOnAnimation.run()
        }
    }

    /**
     * Blocks until a frame requested here has been drawn and reported through renderComplete. It
     * returns early when not registered, when called on the GL thread, or when nothing can be
     * drawn.
     */
    fun requestRenderAndWait() {
        synchronized(GLThread.lock) {
            if (!_isInHolder) {
                return
            }

            // If we are already on the GL thread, this means a client callback
            // has caused reentrancy, for example via updating a SurfaceTexture.
            if (GLThread.isInGLThread()) {
                return
            }

            wantRenderNotification = true
            requestRender = true
            renderComplete = false
            GLThread.lock.notifyAll()

            while (!GLThread.exited && !paused
                && !renderComplete && ableToDraw()
            ) {
                try {
                    GLThread.lock.wait()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
        }
    }
}
