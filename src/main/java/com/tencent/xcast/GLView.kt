/*
 * Keeps a tree of views that draw themselves on a GLCanvas and are tied to a GLRoot held only
 * through a weak reference. Changes to the child list take GLRootImpl's update lock and then the
 * root's render-thread lock, and release both in reverse order in finally blocks. Layout runs in a
 * set order: requestLayout marks the chain up to the root, measure and onMeasure size the tree,
 * and layout and onLayout place each child at its current left/top. A DOWN touch picks one child
 * as motionTarget, and later events in the same gesture go to that child until UP or CANCEL.
 */
package com.tencent.xcast

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

@SuppressLint("NewApi")
open class GLView : NativeObject() {
    /**
     * The live rectangle in the parent's coordinates; bounds hands out this same object, so
     * changing it moves the view.
     */
    private val _bounds = Rect()
    private var _glRoot = WeakReference<GLRoot?>(null)

    protected var parent: GLView? = null
    var layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        protected set
    private var components: ArrayList<GLView>? = null
    /**
     * The child that took the current gesture's DOWN; it gets every later event of that gesture
     * without a bounds check.
     */
    private var motionTarget: GLView? = null
    /**
     * Bit set of the FLAG_ constants, changed only through the compare-and-set loops below.
     */
    private val viewFlags = AtomicInteger(0)
    var measuredWidth: Int = 0
        protected set
    var measuredHeight: Int = 0
        protected set
    /**
     * -1 can never equal a measured size, so it forces the next measure() to run; requestLayout
     * resets both fields to it.
     */
    private var lastWidthSpec = -1
    private var lastHeightSpec = -1
    var backgroundColor: Int = 0
    var viewId: String = "video-render"

    /**
     * Atomic OR: it retries when another thread changed the flags between the read and the
     * compare-and-set, so no bit is lost.
     */
    private fun setFlag(flag: Int) {
        while (true) {
            val flags = viewFlags.get()
            val newFlags = (flags or flag)
            if (viewFlags.compareAndSet(flags, newFlags))
                return
        }
    }

    /**
     * Atomic AND-NOT, with the same retry loop as setFlag.
     */
    private fun clearFlag(flag: Int) {
        while (true) {
            val flags = viewFlags.get()
            val newFlags = flags and flag.inv()
            if (viewFlags.compareAndSet(flags, newFlags))
                return
        }
    }

    /**
     * Detaches a child but does not take it out of the list; callers do that. It acquires the same
     * locks again while its callers already hold them.
     */
    private fun removeOneComponent(component: GLView) {
        GLRootImpl.lockUpdate(true)
        val root = _glRoot.get()
        root?.lockRenderThread()

        try {
            // A gesture held by the removed child is closed with a CANCEL at (0,0).
            // dispatchTouchEvent forwards it to motionTarget and clears that field, so no stale
            // target is left.
            if (motionTarget === component) {
                val timestamp = SystemClock.uptimeMillis()
                val event = MotionEvent.obtain(
                    timestamp,
                    timestamp,
                    MotionEvent.ACTION_CANCEL,
                    0f,
                    0f,
                    0
                )
                dispatchTouchEvent(event)
                event.recycle()
            }

            component.onDetachFromRoot()
            component.parent = null
        } finally {
            root?.unlockRenderThread()
            GLRootImpl.lockUpdate(false)
        }
    }

    @SuppressLint("DefaultLocale")
    private fun setBounds(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        Log.d(TAG, String.format(Locale.getDefault(), "render.setBounds.%h.l.%d.t.%d.r.%d.b.%d", this, left, top, right, bottom))
        val sizeChanged =
            (right - left) != (_bounds.right - _bounds.left) || (bottom - top) != (_bounds.bottom - _bounds.top)

        _bounds.set(left, top, right, bottom)
        return sizeChanged
    }

    val glRoot: GLRoot?
        get() {
            return _glRoot.get()
        }

    var visibility: Int
        get() {
            val flags = viewFlags.get()
            // INVISIBLE has the same value as the FLAG_INVISIBLE bit.
            return if ((flags and INVISIBLE) == 0) VISIBLE else INVISIBLE
        }
        set(visibility) {
            if (visibility == this.visibility) return
            // Any value other than VISIBLE counts as invisible.
            if (visibility == VISIBLE) {
                clearFlag(FLAG_INVISIBLE)
            } else {
                setFlag(FLAG_INVISIBLE)
            }
            // Children that are themselves invisible are not notified, and a redraw is asked of
            // the root.
            onVisibilityChanged(visibility)
            invalidate()
        }

    val componentCount: Int
        get() {
            return if (components == null) 0 else components!!.size
        }

    val width: Int
        get() {
            return _bounds.right - _bounds.left
        }

    val height: Int
        get() {
            return _bounds.bottom - _bounds.top
        }

    val bounds: Rect
        get() {
            return _bounds
        }

    fun attachToRoot(root: GLRoot) {
        // Only a top-level view without a root may be attached. Kotlin assert is checked only when
        // JVM assertions are enabled.
        assert(parent == null && glRoot == null)
        onAttachToRoot(root)
    }

    fun detachFromRoot() {
        assert(parent == null && glRoot != null)
        onDetachFromRoot()
    }

    fun getComponent(index: Int): GLView {
        if (components == null)
            // With no list yet, any index throws. With a list, an index out of range throws
            // ArrayList's IndexOutOfBoundsException.
            throw ArrayIndexOutOfBoundsException(index)
        return components!![index]
    }

    fun addComponent(component: GLView) {
        // A view can have only one parent, so it must be removed from its old parent first.
        if (component.parent !== null) {
            throw IllegalStateException()
        }

        if (components == null) {
            components = ArrayList<GLView>()
        }

        GLRootImpl.lockUpdate(true)
        val root = _glRoot.get()
        root?.lockRenderThread()

        try {
            components!!.add(component)
            component.parent = this
            // Attach happens only when this view is already attached; otherwise the child gets the
            // root later through onAttachToRoot's recursion.
            if (root != null) {
                component.onAttachToRoot(root)
            }
            requestLayout()
        } finally {
            root?.unlockRenderThread()
            GLRootImpl.lockUpdate(false)
        }
    }

    fun removeComponent(component: GLView): Boolean {
        GLRootImpl.lockUpdate(true)
        val root: GLRoot? = _glRoot.get()
        root?.lockRenderThread()

        try {
            if (components == null) {
                return false
            }

            // requestLayout runs on both branches, even when the child was not in the list.
            if (components!!.remove(component)) {
                removeOneComponent(component)
                requestLayout()
                return true
            } else {
                requestLayout()
                return false
            }
        } finally {
            root?.unlockRenderThread()
            GLRootImpl.lockUpdate(false)
        }
    }

    fun removeAllComponents() {
        GLRootImpl.lockUpdate(true)
        val root = _glRoot.get()
        root?.lockRenderThread()

        try {
            if (components == null) {
                return
            }

            // The indexed loop works because removeOneComponent leaves the list untouched; the
            // list is cleared only afterwards.
            for (i in 0 until components!!.size) {
                removeOneComponent(components!![i])
            }
            components!!.clear()
            requestLayout()
        } finally {
            root?.unlockRenderThread()
            GLRootImpl.lockUpdate(false)
        }
    }

    /**
     * x and y are in the parent's coordinates. Returns null when the point is outside this view.
     * For example, with this view's left at 100 and top at 50, the point (130,70) is passed to the
     * children as (30,20).
     */
    fun componentsHitTest(x: Int, y: Int): GLView? {
        var ret: GLView?
        if (!_bounds.contains(x, y)) {
            return null
        }

        val root = _glRoot.get()
        root?.lockRenderThread()

        try {
            if (components == null)
                return this

            // Children are searched top-most first, with the point moved into this view's
            // coordinates. The deepest view containing the point wins, and this view is returned
            // when no child claims it.
            for (i in components!!.indices.reversed()) {
                ret = components!![i].componentsHitTest(x - _bounds.left, y - _bounds.top)
                if (ret != null) {
                    requestLayout()
                    return ret
                }
            }

            ret = this
            requestLayout()
            return ret
        } finally {
            root?.unlockRenderThread()
        }
    }

    /**
     * Swaps v with the last, top-most child. For [A,B,C], switchWithFront(A) gives [C,B,A], so the
     * old front child takes v's slot.
     */
    fun switchWithFront(v: GLView) {
        val root = _glRoot.get()
        root?.lockRenderThread()

        try {
            if (components == null)
                return
            if (components!!.size < 2) return
            val pos = components!!.indexOf(v)
            if (pos < 0) return
            val temp: GLView = components!![components!!.size - 1]
            components!![components!!.size - 1] = components!![pos]
            components!![pos] = temp
            requestLayout()
        } finally {
            root?.unlockRenderThread()
        }
    }

    /**
     * Swaps v with the first, bottom-most child; the old back child moves to v's former index.
     */
    fun switchWithBack(v: GLView) {
        val root = _glRoot.get()
        root?.lockRenderThread()

        try {
            if (components == null)
                return
            if (components!!.size < 2) return
            val pos = components!!.indexOf(v)
            if (pos < 0) return
            val temp: GLView = components!![0]
            components!![0] = components!![pos]
            components!![pos] = temp
            requestLayout()
        } finally {
            root?.unlockRenderThread()
        }
    }

    /**
     * Unlike switchWithFront, this keeps the order of the others: for [A,B,C], bringToFront(A)
     * gives [B,C,A].
     */
    fun bringToFront(component: GLView) {
        val root = _glRoot.get()
        root?.lockRenderThread()

        try {
            if (components == null)
                return
            if (components!!.size < 2) return
            if (components!!.indexOf(component) < 0) return

            components!!.remove(component)
            components!!.add(component)
            requestLayout()
        } finally {
            root?.unlockRenderThread()
        }
    }

    /**
     * Moves the child to index 0 and shifts the rest up by one. For [A,B,C], bringToBack(C) gives
     * [C,A,B].
     */
    fun bringToBack(component: GLView) {
        val root = _glRoot.get()
        root?.lockRenderThread()

        try {
            if (components == null)
                return
            if (components!!.size < 2) return
            if (components!!.indexOf(component) < 0) return

            components!!.remove(component)
            components!!.add(0, component)
            requestLayout()
        } finally {
            root?.unlockRenderThread()
        }
    }

    /**
     * Moves the view and keeps its width. For example, left=10 and right=110 become 50 and 150
     * after setLeft(50). No relayout is requested.
     */
    fun setLeft(left: Int) {
        val width = width
        _bounds.left = left
        _bounds.right = left + width
    }

    fun setTop(top: Int) {
        val height = height
        _bounds.top = top
        _bounds.bottom = top + height
    }

    fun invalidate() {
        val root = _glRoot.get()
        root?.requestRender()
    }

    /**
     * Marks the whole chain up to the top view, then asks the root to lay out its content pane.
     * Clearing the cached sizes makes the next measure() run even when the sizes are the same.
     */
    @SuppressLint("DefaultLocale")
    fun requestLayout() {
        setFlag(FLAG_LAYOUT_REQUESTED)
        lastHeightSpec = -1
        lastWidthSpec = -1

        Log.d(TAG, String.format(Locale.getDefault(), "render.requestLayout.start.%h.w.%d.h.%d", this, measuredWidth, measuredHeight))
        val parent = parent
        if (parent != null) {
            parent.requestLayout()
        } else {
            val root = _glRoot.get()
            root?.requestLayoutContentPane()
        }

        Log.d(TAG, String.format(Locale.getDefault(), "render.requestLayout.end.%h.w.%d.h.%d", this, measuredWidth, measuredHeight))
    }

    /**
     * Children draw in list order, so the last one ends up on top. The canvas is saved and
     * restored around them.
     */
    open fun render(canvas: GLCanvas) {
        renderBackground(canvas)

        canvas.save()

        for (i in 0 until componentCount) {
            renderChild(canvas, getComponent(i))
        }

        canvas.restore()
    }

    protected open fun renderBackground(canvas: GLCanvas) {
        val width = width
        val height = height
        val color = backgroundColor

        // A colour of 0 means no background fill.
        if (color != 0) {
            canvas.fillRect(0f, 0f, width.toFloat(), height.toFloat(), color)
        }
    }

    protected open fun renderChild(canvas: GLCanvas, component: GLView?) {
        if (component!!.visibility != VISIBLE)
            return

        val bounds: Rect = component.bounds
        val xOffset = bounds.left
        val yOffset = bounds.top

        // Drawing happens in the child's own coordinates. Undoing the shift afterwards keeps the
        // canvas right for the next sibling.
        canvas.translate(xOffset.toFloat(), yOffset.toFloat())
        component.render(canvas)
        canvas.translate(-xOffset.toFloat(), -yOffset.toFloat())
    }

    protected open fun onTouch(event: MotionEvent): Boolean {
        return false
    }

    /**
     * Moves the event into the child's coordinates and moves it back on both outcomes, so the
     * caller's event ends up unchanged. The bounds check uses the parent's coordinates.
     */
    protected open fun dispatchTouchEvent(
        event: MotionEvent, x: Int, y: Int,
        component: GLView, checkBounds: Boolean
    ): Boolean {
        val rect: Rect = component.bounds
        val left = rect.left
        val top = rect.top
        if (checkBounds && !rect.contains(x, y))
            return false
        event.offsetLocation((-left).toFloat(), (-top).toFloat())
        return if (component.dispatchTouchEvent(event)) {
            event.offsetLocation(left.toFloat(), top.toFloat())
            true
        } else {
            event.offsetLocation(left.toFloat(), top.toFloat())
            false
        }
    }

    fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val x: Int = event.x.toInt()
        val y: Int = event.y.toInt()
        var action = event.action
        var cancelEvent: MotionEvent? = null

        val target = motionTarget
        if (target != null) {
            // Every later event of the gesture is counted as handled, whatever the target returns.
            if (action != MotionEvent.ACTION_DOWN) {
                dispatchTouchEvent(event, x, y, target, false)
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    motionTarget = null
                }
                return true
            } else {
                // A new DOWN while a gesture is still open first sends a cancel copy to the old
                // target.
                cancelEvent = MotionEvent.obtain(event)
                cancelEvent.action = MotionEvent.ACTION_CANCEL
                dispatchTouchEvent(cancelEvent, x, y, target, false)
                cancelEvent.recycle()
                motionTarget = null
            }
        }

        if (action == MotionEvent.ACTION_DOWN) {
            // Children are searched top-most first, and only visible ones. The first that takes
            // the DOWN becomes motionTarget.
            for (i in componentCount - 1 downTo 0) {
                val child = getComponent(i)
                if (child.visibility == VISIBLE
                    && dispatchTouchEvent(event, x, y, child, true)
                ) {
                    motionTarget = child
                    return true
                }
            }
        }
        // This view's own onTouch gets the event when no child took it, or when it is not a DOWN
        // and no target is set.
        return onTouch(event)
    }

    @SuppressLint("DefaultLocale")
    fun layout(left: Int, top: Int, right: Int, bottom: Int) {
        Log.d(TAG, String.format(Locale.getDefault(), "render.layout.%h.l.%d.t.%d.r.%d.b.%d", this, left, top, right, bottom))
        val sizeChanged = setBounds(left, top, right, bottom)
        // This is the only place the layout-requested flag is cleared, so measure() keeps
        // re-measuring until layout runs.
        clearFlag(FLAG_LAYOUT_REQUESTED)
        onLayout(sizeChanged, left, top, right, bottom)
    }

    @SuppressLint("DefaultLocale")
    internal fun measure(widthSpec: Int, heightSpec: Int) {
        // Only the size part of each spec is kept. The mode is dropped both from caching and from
        // what onMeasure receives.
        val specWidth = View.MeasureSpec.getSize(widthSpec)
        val specHeight = View.MeasureSpec.getSize(heightSpec)

        // Skip re-measuring when the size is unchanged and no layout was requested
        if (specWidth == lastWidthSpec
            && specHeight == lastHeightSpec
            && (viewFlags.get() and FLAG_LAYOUT_REQUESTED) == 0
        ) {
            Log.d(TAG, String.format(Locale.getDefault(), "render.measure.%h.widthSpec.%d.heightSpec.%d.return", this, specWidth, specHeight))
            return
        }

        Log.d(TAG, String.format(Locale.getDefault(), "render.measure.start.%h.widthSpec.%d.heightSpec.%d.w.%d.h.%d", this, specWidth, specHeight, measuredWidth, measuredHeight))
        lastWidthSpec = specWidth
        lastHeightSpec = specHeight
        // Cleared so the check after onMeasure can prove that the override called setMeasuredSize.
        clearFlag(FLAG_SET_MEASURED_SIZE)

        onMeasure(specWidth, specHeight)

        Log.d(TAG, String.format(Locale.getDefault(), "render.measure.end.%h.widthSpec.%d.heightSpec.%d.w.%d.h.%d", this, specWidth, specHeight, measuredWidth, measuredHeight))
        if ((viewFlags.get() and FLAG_SET_MEASURED_SIZE) == 0) {
            throw IllegalStateException("${javaClass.name} should call setMeasuredSize() in onMeasure()")
        }
    }

    /**
     * Each child is measured with this view's spec sizes, and the largest width and height are
     * taken. A positive layout size wins. WRAP_CONTENT takes the largest child. Any other value
     * (≤0) takes the spec size. For example, with children 100 and 150 wide and a spec of 720, the
     * result is 150 under WRAP_CONTENT and 720 under MATCH_PARENT.
     */
    protected open fun onMeasure(widthSpec: Int, heightSpec: Int) {
        var measuredWidth = 0
        var measuredHeight = 0
        var width = 0
        var height = 0
        for (i in 0 until componentCount) {
            val component = getComponent(i)
            component.measure(widthSpec, heightSpec)
            measuredWidth = if (component.measuredWidth > measuredWidth) component.measuredWidth else measuredWidth
            measuredHeight = if (component.measuredHeight > measuredHeight) component.measuredHeight else measuredHeight
        }

        width = layoutParams.width
        if (width <= 0) width = if (width == ViewGroup.LayoutParams.WRAP_CONTENT) measuredWidth else widthSpec
        height = layoutParams.height
        if (height <= 0) height = if (height == ViewGroup.LayoutParams.WRAP_CONTENT) measuredHeight else heightSpec
        setMeasuredSize(width, height)
    }

    protected fun setMeasuredSize(measuredWidth: Int, measuredHeight: Int) {
        setFlag(FLAG_SET_MEASURED_SIZE)
        this.measuredWidth = measuredWidth
        this.measuredHeight = measuredHeight
    }

    protected open fun onLayout(
        sizeChanged: Boolean, left: Int,
        top: Int, right: Int, bottom: Int
    ) {
        // Children keep the left/top they already have (set through setLeft/setTop) and take their
        // measured size.
        for (i in 0 until componentCount) {
            val component = getComponent(i)
            val rect: Rect = component.bounds
            val left = rect.left
            val top = rect.top
            component.layout(left, top, left + component.measuredWidth, top + component.measuredHeight)
        }
    }

    protected open fun onVisibilityChanged(visibility: Int) {
        for (i in 0 until componentCount) {
            val child = getComponent(i)
            if (child.visibility == VISIBLE) child.onVisibilityChanged(visibility)
        }
    }

    /**
     * The weak reference is set before recursing, so children are attached top-down.
     */
    protected open fun onAttachToRoot(root: GLRoot) {
        _glRoot = WeakReference(root)

        for (i in 0 until componentCount) {
            getComponent(i).onAttachToRoot(root)
        }
    }

    /**
     * Children are detached first, and this view drops its root last.
     */
    protected open fun onDetachFromRoot() {
        for (i in 0 until componentCount) {
            getComponent(i).onDetachFromRoot()
        }
        _glRoot = WeakReference(null)
    }

    companion object {
        private const val TAG = "GLView"
        const val VISIBLE = 0
        /**
         * INVISIBLE equals the FLAG_INVISIBLE bit.
         */
        const val INVISIBLE = 1
        private const val FLAG_INVISIBLE = 1
        private const val FLAG_SET_MEASURED_SIZE = 2
        private const val FLAG_LAYOUT_REQUESTED = 4
    }
}
