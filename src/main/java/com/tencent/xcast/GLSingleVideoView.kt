/*
 * A GL texture view that hosts a single GLVideoView inside a fixed GLView content pane. Every
 * instance is registered in a static weak map, so the companion onPause and onResume reach every
 * view still alive, and entries drop out once a view is garbage collected. The video component
 * sits in the pane only while viewId is non-empty. Window attach and detach, including temporary
 * detach, clear the pane and set it again.
 */
package com.tencent.xcast

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import java.util.WeakHashMap

class GLSingleVideoView: GLTextureView {
    companion object {
        const val TAG = "GLSingleVideoView"
        /**
         * Used as a weak set, where the keys are views and the values are ignored.
         */
        private val sViews = WeakHashMap<GLSingleVideoView, Any?>()

        fun onPause() {
            if (GLThread.LOG_PAUSE_RESUME) {
                Log.d(TAG, "onPause.count.${sViews.keys.size}")
            }
            for (view in sViews.keys) {
                view.onPause()
            }
        }

        fun onResume() {
            if (GLThread.LOG_PAUSE_RESUME) {
                Log.d(TAG, "onResume.count.${sViews.keys.size}")
            }
            for (view in sViews.keys) {
                view.onResume()
            }
        }
    }

    val videoView = GLVideoView()
    private val contentView = GLView()

    var viewId: String
        get() = videoView.viewId
        set(value) {
            if (GLRootImpl.LOG_ATTACH_DETACH) {
                Log.d(TAG, "setViewId.${hashCode()}.old.${videoView.viewId}.new.$value")
            }
            // Setting the same id again does nothing. A changed id removes the component first,
            // and an empty id leaves it out of the pane.
            if (value != videoView.viewId) {
                contentView.removeComponent(videoView)
                videoView.viewId = value
                if (value != "") {
                    contentView.addComponent(videoView)
                }
            }
        }

    var videoViewEvent: GLVideoView.VideoViewEvent?
        get() = videoView.videoViewEvent
        set(value) {
            videoView.videoViewEvent = value
        }

    constructor(context: Context): super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initialize()
    }

    private fun initialize() {
        // Registers this view for the companion pause and resume fan-out.
        sViews[this] = null
        val layoutParams = videoView.layoutParams
        // The video component fills its parent pane.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        setContentPane(contentView)
    }

    /**
     * Turns a size into right and bottom edges, so (10,20,100,50) gives bounds (10,20,110,70).
     */
    fun setVideoViewBounds(x: Int, y: Int, width: Int, height: Int) {
        videoView.setViewBounds(x, y, x + width, y + height);
    }

    override fun onAttachedToWindow() {
        if (GLRootImpl.LOG_ATTACH_DETACH) {
            Log.d(TAG, "onAttachedToWindow.${hashCode()}")
        }
        super.onAttachedToWindow()
        // Reattached here because detach sets the pane to null.
        setContentPane(contentView)
    }

    override fun onDetachedFromWindow() {
        if (GLRootImpl.LOG_ATTACH_DETACH) {
            Log.d(TAG, "onDetachedFromWindow.${hashCode()}")
        }
        // The pane is cleared before the superclass handles the detach.
        setContentPane(null)
        super.onDetachedFromWindow()
    }

    override fun onStartTemporaryDetach() {
        if (GLRootImpl.LOG_ATTACH_DETACH) {
            Log.d(TAG, "onStartTemporaryDetach.${hashCode()}")
        }
        setContentPane(null)
        super.onStartTemporaryDetach()
    }

    override fun onFinishTemporaryDetach() {
        if (GLRootImpl.LOG_ATTACH_DETACH) {
            Log.d(TAG, "onFinishTemporaryDetach.${hashCode()}")
        }
        super.onFinishTemporaryDetach()
        // A temporary detach ends without onAttachedToWindow, so the pane is reattached here.
        setContentPane(contentView)
    }
}
