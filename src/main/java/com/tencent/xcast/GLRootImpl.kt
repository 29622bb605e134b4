/*
 * Drives GL rendering for one Android view. It owns a canvas that is rebuilt for each GL context,
 * lays out and renders a content view tree on each frame, and routes touch events into that tree.
 * Surface and lifecycle callbacks from the host view are passed to a GLStateHolder, which
 * schedules frames that come back through onDrawFrame. One ReentrantLock covers drawing, layout
 * requests and touch dispatch, and a condition on that lock lets freeze() hold frames back until
 * unfreeze(). A nonzero compensation rotates the drawing and maps touches through a matching
 * matrix.
 */
package com.tencent.xcast

import android.graphics.Matrix
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class GLRootImpl(callback: GLStateHolder.ViewCallback): GLRoot {
    companion object {
        private const val TAG = "GLRootImpl"

        internal var LOG_ATTACH_DETACH = false
        internal var DEBUG_FPS = false
        internal var DEBUG_DRAWING_STAT = false
        internal var DEBUG_PROFILE_SLOW_ONLY = false
        /**
         * Bits of _flags: INITIALIZED is set once in init, and NEED_LAYOUT marks a layout that is
         * still pending for the next frame.
         */
        private const val FLAG_INITIALIZED = 1
        private const val FLAG_NEED_LAYOUT = 2

        /**
         * If the native library is not loaded, the UnsatisfiedLinkError is logged and swallowed,
         * so touch dispatch still goes ahead without the native lock.
         */
        internal fun lockUpdate(lock: Boolean) {
            try {
                nativeLockUpdate(lock)
            } catch (e: UnsatisfiedLinkError) {
                Log.d(TAG, "onDetachedFromWindow.$e")
            }
        }

        @JvmStatic
        external fun nativeLockUpdate(lock: Boolean)
    }

    /**
     * Asserted non-null, so construction throws if the callback returns no view.
     */
    final override val view: View = callback.getView()!!
    private val _stateHolder = GLStateHolder(callback)
    private var _frameCount = 0
    private var _frameCountingStart: Long = 0
    private var _canvas: GLCanvas? = null
    private var _contentView: GLView? = null
    /**
     * Starts with a layout pending, so the first drawn frame lays out the content view.
     */
    private var _flags = FLAG_NEED_LAYOUT
    private val _renderLock = ReentrantLock()
    /**
     * Drawing waits on this condition while _freeze is set, and unfreeze signals it.
     */
    private val _freezeCondition: Condition = _renderLock.newCondition()
    private var _freeze = false
    private var _lastDrawFinishTime: Long = 0
    private var _inDownState = false
    private var _firstDraw = true
    override var compensation = 0
    /**
     * Maps touch coordinates into the rotated content space; it is updated only when compensation
     * is nonzero and is used only while it stays nonzero.
     */
    override val compensationMatrix = Matrix()
    override var displayRotation = 0

    init {
        // requestLayoutContentPane ignores requests until this bit is set.
        this._flags = _flags or FLAG_INITIALIZED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.background = null
        } else {
            @Suppress("DEPRECATION")
            view.setBackgroundDrawable(null)
        }
    }

    private fun layoutContentPane() {
        // The flag is cleared before the zero-size check, so a zero-size pass is not retried until
        // another layout request comes in.
        _flags = _flags and FLAG_NEED_LAYOUT.inv()
        var w = view.measuredWidth
        var h = view.measuredHeight
        if (compensation != 0) {
            // For quarter turns, the matrix rotates around the view centre and shifts into an
            // h-by-w space. For example, with w=1080, h=1920 and 90 degrees, point (0,0) becomes
            // (-540,-960), then (960,-540) after rotation, then (1920,0).
            if (compensation % 180 != 0) {
                compensationMatrix.setRotate(compensation.toFloat())
                compensationMatrix.preTranslate(-(w / 2).toFloat(), -(h / 2).toFloat())
                compensationMatrix.postTranslate((h / 2).toFloat(), (w / 2).toFloat())
            } else {
                compensationMatrix.setRotate(compensation.toFloat(), (w / 2).toFloat(), (h / 2).toFloat()
                )
            }
        }
        displayRotation = 0
        var measureWidth = w
        var measureHeight = h
        // Odd quarter turns swap the content size, so a 1080x1920 view with compensation 90
        // measures its content at 1920x1080.
        if (compensation % 180 != 0) {
            measureWidth = h
            measureHeight = w
        }
        Log.i(TAG, "render.layout.content.pane.${measureWidth}x$measureHeight.compensation.$compensation")
        if (measureWidth == 0 || measureHeight == 0) {
            return
        }
        _contentView?.let { view ->
            view.measure(measureWidth, measureHeight)
            view.layout(0, 0, measureWidth, measureHeight)
        }
    }

    /**
     * Counts frames and logs the average rate at most every 4 seconds. For example, 240 frames
     * over 4.0 s logs 60. The first call only records the start time.
     */
    private fun outputFps() {
        val now = System.nanoTime()
        if (_frameCountingStart == 0L) {
            _frameCountingStart = now
        } else if ((now - _frameCountingStart) > 4000000000L) {
            Log.d(TAG, "fps.${_frameCount * 1000000000L / (now - _frameCountingStart)}")
            _frameCountingStart = now
            _frameCount = 0
        }
        ++_frameCount
    }

    /**
     * The caller holds _renderLock, and _canvas must already exist or the !! throws. A pending
     * layout runs here, on the render path, before drawing.
     */
    private fun onDrawFrameLocked() {
        if (DEBUG_FPS) {
            outputFps()
        }

        // release the unbound textures and deleted buffers.
        _canvas!!.deleteRecycledResources()

        if (_flags and FLAG_NEED_LAYOUT != 0) {
            layoutContentPane()
        }

        // Saves canvas state so that the rotation applied next is undone by restore once the
        // content has rendered.
        _canvas!!.save(-1)
        // Turns the drawing the opposite way to the touch matrix, so touches and pixels line up.
        rotateCanvas(-compensation)
        _canvas!!.clearBuffer()
        _contentView?.render(_canvas!!)
        _canvas!!.restore()
        if (DEBUG_DRAWING_STAT) {
            _canvas!!.dumpStatisticsAndClear()
        }
    }

    /**
     * Moves to the view centre, rotates about the z axis, then moves back. For quarter turns the
     * half-sizes are swapped so the h-by-w content stays centred. For example, w=1080, h=1920 and
     * -90 gives translate(540,960), a rotation, then translate(-960,-540).
     */
    private fun rotateCanvas(degrees: Int) {
        if (degrees == 0) {
            return
        }
        val w = view.measuredWidth
        val h = view.measuredHeight
        val cx = w / 2
        val cy = h / 2
        _canvas!!.translate(cx.toFloat(), cy.toFloat())
        _canvas!!.rotate(degrees.toFloat(), 0f, 0f, 1f)
        if (degrees % 180 != 0) {
            _canvas!!.translate(-cy.toFloat(), -cx.toFloat())
        } else {
            _canvas!!.translate(-cx.toFloat(), -cy.toFloat())
        }
    }

    override fun requestLayoutContentPane() {
        _renderLock.withLock {
            // Skips the request when there is no content, a layout is already pending or init has
            // not run. Otherwise it sets the flag, and the layout runs on the next frame.
            if (_contentView == null ||
                (_flags and FLAG_NEED_LAYOUT) != 0 ||  // request was posted already
                (_flags and FLAG_INITIALIZED) == 0
            ) {
                return
            }
            _flags = _flags or FLAG_NEED_LAYOUT
            requestRender()
        }
    }

    override fun setContentPane(view: GLView?) {
        if (_contentView === view) {
            return
        }
        if (_contentView != null) {
            // The old tree gets a synthetic ACTION_CANCEL, so a gesture it accepted does not wait
            // for an UP that will now go to the new pane.
            if (_inDownState) {
                val now = SystemClock.uptimeMillis()
                val cancelEvent: MotionEvent = MotionEvent.obtain(
                    now, now,
                    MotionEvent.ACTION_CANCEL, 0f, 0f, 0
                )
                _contentView!!.dispatchTouchEvent(cancelEvent)
                cancelEvent.recycle()
                _inDownState = false
            }
            _contentView!!.detachFromRoot()
            // The outgoing tree's textures are yielded back through the current canvas before the
            // new pane is attached.
            BasicTexture.yieldAllTextures(_canvas)
        }
        _contentView = view
        view?.let {
            it.attachToRoot(this)
            requestLayoutContentPane()
        }
    }

    fun onLayout(changed: Boolean) {
        if (changed) {
            requestLayoutContentPane()
        }
    }

    /**
     * A new GL context makes old texture handles invalid. The old canvas is released and a fresh
     * GLES20Canvas is built under the lock, so no frame draws meanwhile.
     */
    fun onContextCreated() {
        if (GLThread.LOG_SURFACE) {
            Log.i(TAG, "${hashCode()}.onContextCreated")
        }
        _renderLock.withLock {
            BasicTexture.invalidateAllTextures(_canvas)
            _canvas?.release()
            _canvas = GLES20Canvas()
        }
    }

    fun onContextDestroy() {
        if (GLThread.LOG_SURFACE) {
            Log.i(TAG, "${hashCode()}.onContextDestroy")
        }
        _renderLock.withLock {
            BasicTexture.invalidateAllTextures(_canvas)
            _canvas?.release()
            _canvas = null
        }
    }

    fun onSizeChanged(width: Int, height: Int) {
        if (GLThread.LOG_SURFACE) {
            Log.i(TAG, "${hashCode()}.onSurfaceChanged.${width}x$height")
        }
        _canvas?.setSize(width, height)
    }

    /**
     * awaitUninterruptibly gives up the lock while it waits, which lets unfreeze take the lock and
     * signal. A frame therefore blocks here until unfreeze.
     */
    fun onDrawFrame() {
        var drawStart: Long = 0
        if (DEBUG_PROFILE_SLOW_ONLY) {
            drawStart = System.nanoTime()
        }

        _renderLock.withLock {
            // Wait while rendering is frozen
            while (_freeze) {
                _freezeCondition.awaitUninterruptibly()
            }
            onDrawFrameLocked()
        }
        if (_firstDraw) {
            _firstDraw = false
        }
        if (DEBUG_PROFILE_SLOW_ONLY) {
            val now = System.nanoTime()
            // Measures milliseconds between frame finishes. Above 34 ms it logs the draw time and
            // that interval.
            val frameInterval = (now - _lastDrawFinishTime) / 1000000
            val draw = (now - drawStart) / 1000000
            _lastDrawFinishTime = now
            if (frameInterval > 34) { // about 2 frames
                Log.v(TAG, "----- SLOW (" + draw + '/' + frameInterval + ") -----")
            }
        }
    }

    fun dispatchTouchEvent(evt: MotionEvent): Boolean {
        if (!view.isEnabled) {
            return false
        }
        val action = evt.action
        // UP and CANCEL end the gesture but are still dispatched. Any other action outside an
        // accepted gesture is dropped unless it is a DOWN.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            _inDownState = false
        } else if (!_inDownState && action != MotionEvent.ACTION_DOWN) {
            return false // Should be DOWN, CANCEL, or UP
        }
        var event = evt
        if (compensation != 0) {
            // Transforms a copy, so the caller's event keeps its original coordinates.
            event = MotionEvent.obtain(evt)
            event.transform(compensationMatrix)
        }
        // The native update lock is held during dispatch and released in finally even if dispatch
        // throws.
        lockUpdate(true)
        var r = false
        try {
            _renderLock.withLock {
                r = _contentView?.dispatchTouchEvent(event) ?: false
                // A gesture counts as started only when the content tree accepts the DOWN.
                if (action == MotionEvent.ACTION_DOWN && r) {
                    _inDownState = true
                }
            }
        } finally {
            lockUpdate(false)
        }
        return r
    }

    override fun requestRender() {
        _stateHolder.requestRenderNextFrame()
    }

    /**
     * Lets outside code hold the same lock as drawing and touch dispatch, and each call must be
     * paired with unlockRenderThread.
     */
    override fun lockRenderThread() {
        _renderLock.lock()
    }

    override fun unlockRenderThread() {
        _renderLock.unlock()
    }

    /**
     * Sets the flag only. The next onDrawFrame call blocks until unfreeze.
     */
    override fun freeze() {
        _renderLock.withLock {
            _freeze = true
        }
    }

    override fun unfreeze() {
        _renderLock.withLock {
            _freeze = false
            _freezeCondition.signalAll()
        }
    }

    fun onSurfaceRedrawNeeded() {
        _stateHolder.requestRenderAndWait()
    }

    fun onSurfaceAvailable(width: Int, height: Int) {
        // Each surface callback clears the freeze first, so a frame blocked in onDrawFrame is
        // released before the state holder handles the surface change.
        unfreeze()
        if (GLThread.LOG_SURFACE) {
            Log.i(TAG, "onSurfaceAvailable.${hashCode()}.w.$width.h.$height")
        }
        _stateHolder.surfaceCreated(width, height)
    }

    fun onSurfaceSizeChanged(width: Int, height: Int) {
        unfreeze()
        if (GLThread.LOG_SURFACE) {
            Log.i(TAG, "onSurfaceSizeChanged.${hashCode()}.w.$width.h.$height")
        }
        _stateHolder.surfaceChanged(width, height)
    }

    fun onSurfaceDestroyed() {
        unfreeze()
        if (GLThread.LOG_SURFACE) {
            Log.i(TAG, "onSurfaceDestroyed.${hashCode()}")
        }
        _stateHolder.surfaceDestroyed()
    }

    fun onPause() {
        unfreeze()
        _stateHolder.pause()
    }

    /**
     * Unlike onPause, this does not clear a freeze.
     */
    fun onResume() {
        _stateHolder.resume()
    }

    fun onAttachedToWindow() {
        if (LOG_ATTACH_DETACH) {
            Log.d(TAG, "onAttachedToWindow.${hashCode()}.holder.${_stateHolder.hashCode()}")
        }
    }

    fun onDetachedFromWindow() {
        if (LOG_ATTACH_DETACH) {
            Log.d(TAG, "onDetachedFromWindow.${hashCode()}.holder.${_stateHolder.hashCode()}")
        }
        unfreeze()
    }
}
