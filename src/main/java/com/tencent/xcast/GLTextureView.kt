/*
 * Puts a GL render root onto a TextureView, which listens to its own SurfaceTexture. The view owns
 * one GLRootImpl and forwards to it the surface lifecycle, layout, touch, pause and resume, and
 * window attach and detach.
 */
package com.tencent.xcast

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.TextureView
import android.view.View

open class GLTextureView : TextureView, TextureView.SurfaceTextureListener, GLStateHolder.ViewCallback {

    /**
     * Built with this view at construction, so the root lives exactly as long as the view.
     */
    private val root = GLRootImpl(this)

    private fun initialize() {
        // Each constructor must run this, or no surface callback would ever reach the root.
        surfaceTextureListener = this
    }

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    override fun getSurface(): Any? {
        return surfaceTexture
    }

    override fun getRootImpl(): GLRootImpl {
        return root
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        root.onSurfaceAvailable(width, height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        root.onSurfaceSizeChanged(width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        root.onSurfaceDestroyed()
        // Returning true lets TextureView release the SurfaceTexture itself once this callback
        // returns.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    override fun dispatchTouchEvent(evt: MotionEvent): Boolean {
        // Touch events go only to the root; super's dispatch is never called, and the root's
        // result is returned.
        return root.dispatchTouchEvent(evt)
    }

    override fun getView(): View {
        return this
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        root.onLayout(changed)
    }

    fun setContentPane(pane: GLView?) {
        root.setContentPane(pane)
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

    override fun onDetachedFromWindow() {
        // Detach runs in the reverse order of attach: the root hears it first, then super.
        root.onDetachedFromWindow()
        super.onDetachedFromWindow()
    }

    protected fun finalize() {
        // Runs when the object is garbage collected, on the finalizer thread.
        root.onSurfaceDestroyed()
    }
}
