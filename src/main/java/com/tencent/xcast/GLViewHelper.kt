/*
 * Hosts a set of video child views inside a GL surface and exposes a global debug switch. create
 * builds a GLSurfaceView, makes this object its content pane and attaches it to a caller's
 * FrameLayout. pause and resume forward to that surface view, and destroy tears everything down.
 * Child GLVideoView components are keyed by a source string, so adding, finding and removing them
 * all go through the same linear scan over the components. debugFlags is a bit mask whose setter
 * copies each bit into static logging switches on other rendering classes.
 */
package com.tencent.xcast

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.FrameLayout

open class GLViewHelper : GLView() {
    companion object {
        /**
         * Bit values for debugFlags, combined with or; for example DEBUG_FPS or DEBUG_RENDERING is
         * 0x81.
         */
        const val DEBUG_FPS = 1
        const val DEBUG_INVALIDATE = 1 shl 1
        const val DEBUG_DRAWING_STAT = 1 shl 2
        const val DEBUG_PROFILE_SLOW_ONLY = 1 shl 3
        const val DEBUG_CANVAS = 1 shl 4
        const val DEBUG_SURFACE = 1 shl 5
        const val DEBUG_THREADS = 1 shl 6
        const val DEBUG_RENDERING = 1 shl 7
        const val DEBUG_VIEW_ATTACH = 1 shl 8
        const val DEBUG_PAUSE_RESUME = 1 shl 9
        const val DEBUG_TEXTURE_CREATE = 1 shl 10
        const val DEBUG_EGL_CREATE = 1 shl 11

        @JvmStatic
        var debugFlags: Int = 0
            set(value) {
                field = value
                GLRootImpl.DEBUG_FPS = (value and DEBUG_FPS) != 0
                GLStateHolder.DEBUG_INVALIDATE = (value and DEBUG_INVALIDATE) != 0
                GLRootImpl.DEBUG_DRAWING_STAT = (value and DEBUG_DRAWING_STAT) != 0
                GLRootImpl.DEBUG_PROFILE_SLOW_ONLY = (value and DEBUG_PROFILE_SLOW_ONLY) != 0
                GLRootImpl.LOG_ATTACH_DETACH = (value and DEBUG_VIEW_ATTACH) != 0
                GLES20Canvas.DEBUG_LOG = (value and DEBUG_CANVAS) != 0
                EGLCore.LOG_EGL = (value and DEBUG_EGL_CREATE) != 0
                NativeTexture.LOG_TEXTURE_CREATE = (value and DEBUG_TEXTURE_CREATE) != 0
                GLThread.LOG_PAUSE_RESUME = (value and DEBUG_PAUSE_RESUME) != 0
                GLThread.LOG_SURFACE = (value and DEBUG_SURFACE) != 0
                GLThread.LOG_THREADS = (value and DEBUG_THREADS) != 0
                GLThread.LOG_RENDERER = (value and DEBUG_RENDERING) != 0
                // Per-frame render logging has no bit of its own and follows DEBUG_RENDERING.
                GLThread.LOG_RENDERER_DRAW_FRAME = GLThread.LOG_RENDERER
            }
    }

    init {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    protected open var rootViewParent: FrameLayout? = null
    protected open var rootView: GLSurfaceView? = null

    @Suppress("UNUSED")
    fun create(view: FrameLayout): Boolean {
        val context: Context = view.context
        backgroundColor = Color.BLACK
        // Each call builds a new surface view and replaces the stored references, so create should
        // be paired with destroy.
        rootView = GLSurfaceView(context)
        rootView!!.setContentPane(this)
        rootViewParent = view
        rootViewParent!!.addView(
            rootView!!,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        return true
    }

    @Suppress("UNUSED")
    fun destroy() {
        // Children are removed before the surface view is detached. Afterwards both references are
        // null, so pause and resume return null instead of forwarding.
        removeAllView()
        rootViewParent?.removeView(rootView)
        rootView = null
        rootViewParent = null
    }

    @Suppress("UNUSED")
    fun pause(): Unit? {
        return rootView?.onPause()
    }

    @Suppress("UNUSED")
    fun resume(): Unit? {
        return rootView?.onResume()
    }

    @Suppress("UNUSED")
    fun addViewWithSource(src: String): GLVideoView {
        // Adding a source that is already present returns the existing view rather than creating a
        // second one.
        val old = getViewWithSource(src)
        if (old != null) {
            return old
        }
        val newView = GLVideoView()
        newView.viewId = src
        addComponent(newView)
        return newView
    }

    @Suppress("UNUSED")
    open fun removeViewWithSource(src: String) {
        val old = getViewWithSource(src)
        if (old != null) {
            removeComponent(old)
        }
    }

    fun removeAllView() {
        removeAllComponents()
    }

    @Suppress("UNUSED")
    fun getViewWithSource(src: String): GLVideoView? {
        val childCount = componentCount
        // Only GLVideoView children are compared. TextUtils.equals lets a null viewId be compared
        // without throwing, and the first match in index order wins.
        for (i in 0 until childCount) {
            val childView = getComponent(i)
            if (childView is GLVideoView) {
                if (TextUtils.equals(childView.viewId, src)) {
                    return childView
                }
            }
        }
        return null
    }
}
