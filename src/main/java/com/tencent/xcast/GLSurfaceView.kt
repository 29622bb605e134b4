/*
 * Adapts an Android SurfaceView to GLRootImpl. It registers itself as its own surface holder
 * callback and passes surface creation, resize, redraw and destruction to the root. Touch, layout,
 * pause, resume and window attach/detach go to the root the same way. It also answers the
 * ViewCallback queries the root's state holder uses to reach the holder and view.
 */
package com.tencent.xcast

import android.content.Context
import android.graphics.PixelFormat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView

open class GLSurfaceView: SurfaceView, SurfaceHolder.Callback2, GLStateHolder.ViewCallback {
    /**
     * Built during field initialization, when the root calls getView() back on this view, which
     * returns itself.
     */
    private val root = GLRootImpl(this)

    constructor(context: Context): super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initialize()
    }

    private fun initialize() {
        holder?.addCallback(this)
        // Asks for a 24-bit RGB surface format.
        holder?.setFormat(PixelFormat.RGB_888)
    }

    override fun getSurface(): Any?
        = holder

    override fun getRootImpl(): GLRootImpl
        = root

    override fun getView(): android.view.View
        = this

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Reports 0x0 here, and the real size arrives through surfaceChanged.
        root.onSurfaceAvailable(0, 0)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        root.onSurfaceDestroyed()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        root.onSurfaceSizeChanged(width, height)
    }

    override fun surfaceRedrawNeeded(holder: SurfaceHolder) {
        root.onSurfaceRedrawNeeded()
    }

    override fun dispatchTouchEvent(evt: MotionEvent): Boolean {
        return root.dispatchTouchEvent(evt)
    }
    
    /**
     * Forwards only the changed flag, which makes the root request a new content layout.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        root.onLayout(changed)
    }

    fun setContentPane(content: GLView?) {
        root.setContentPane(content)
    }

    open fun onPause() {
        root.onPause()
    }

    open fun onResume() {
        root.onResume()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        root.onAttachedToWindow()
    }

    /**
     * The root is told before the superclass detach, so any freeze is cleared first.
     */
    override fun onDetachedFromWindow() {
        root.onDetachedFromWindow()
        super.onDetachedFromWindow()
    }
}
