/*
 * Draws a native-backed video texture into a GLView, with overlay layers on top. Attaching to a
 * root creates a NativeTexture and hands it to native code under the update and render-thread
 * locks; detaching releases and recycles it under the same locks. On each frame, render clips to
 * the view (or to its overlap with clip), then renderContent mirrors, rotates about the centre and
 * draws the texture into drawRect. configureBounds recomputes drawRect only when image size or
 * rotation changes or layout has emptied it. Each ViewLayer positions itself relative to the
 * parent's drawRect, using the rotation it is given.
 */
package com.tencent.xcast

import android.graphics.Color
import android.graphics.Rect
import android.util.Log
import android.view.ViewGroup
import android.widget.ImageView
import com.tencent.avlab.sdk.XcastVariant

open class GLVideoView : GLView() {
    companion object {
        private const val TAG = "GLVideoView"
    }

    interface VideoViewEvent {
        fun onImageSizeChange(renderView: GLVideoView, width: Int, height: Int)
        fun onDrawBegin(renderView: GLVideoView)
        fun onDrawEnd(renderView: GLVideoView)
    }

    /**
     * Cannot be built from Kotlin outside this class; it holds one texture drawn at a position
     * scaled from native container coordinates into the parent's drawRect.
     */
    class ViewLayer private constructor(view: GLVideoView, texture: BasicTexture) : NativeObject() {
        private val _parent: GLVideoView
        private val _texture: BasicTexture?
        // Position and container size are written by native code.
        @Volatile
        private var _left: Double = 0.0
        @Volatile
        private var _top: Double = 0.0
        @Volatile
        private var _containerWidth: Int = 0
        @Volatile
        private var _containerHeight: Int = 0
        @Volatile
        private var _visible = false
        private val drawRect: Rect = Rect()

        init {
            _parent = view
            _texture = texture
        }

        /**
         * Worked example, no rotation: container 1280x720, parent drawRect (0,60,1080,667), _left
         * 640, texture width 320 gives left 0+640*1080/1280=540 and width 320*1080/1280=270.
         * Position uses Double math; size uses Int division, which truncates.
         */
        private fun calcPosition(rotation: Int) {
            val cw: Int = _containerWidth
            val ch: Int = _containerHeight
            // Until a positive container size is set, drawRect keeps its last value, which is
            // empty at first.
            if (cw <= 0 || ch <= 0)
                return

            // On quarter turns the parent's drawRect axes are swapped.
            val swapped: Boolean = rotation % 180 != 0
            val offsetLeft: Int = if (swapped) _parent.drawRect.top else _parent.drawRect.left
            val offsetTop: Int = if (swapped) _parent.drawRect.left else _parent.drawRect.top
            val containerWidth: Int = if (swapped) _parent.drawRect.height() else _parent.drawRect.width()
            val containerHeight: Int = if (swapped) _parent.drawRect.width() else _parent.drawRect.height()
            drawRect.left = offsetLeft + (_left * containerWidth / cw).toInt()
            drawRect.top = offsetTop + (_top * containerHeight / ch).toInt()
            drawRect.right = drawRect.left + _texture!!.getWidth() * containerWidth / cw
            drawRect.bottom = drawRect.top + _texture.getHeight() * containerHeight / ch
        }

        internal fun render(canvas: GLCanvas, rotation: Int): Unit {
            val texture = _texture
            if (texture != null && _visible) {
                // Any rotation but 0 turns the layer, negative ones too. It is turned back by 360
                // minus the rotation about the view centre.
                if (rotation != 0) {
                    canvas.save()
                    val halfVW = _parent.width / 2
                    val halfVH = _parent.height / 2
                    // The canvas arrives as renderContent left it, where on quarter turns the view
                    // centre sits at (halfVH, halfVW). So the halves are swapped to reach the
                    // centre, and after the rotation is undone the origin moves back by unswapped
                    // halves.
                    if (rotation % 180 == 0)
                        canvas.translate(halfVW.toFloat(), halfVH.toFloat())
                    else
                        canvas.translate(halfVH.toFloat(), halfVW.toFloat())
                    canvas.rotate((360 - rotation).toFloat(), 0f, 0f, 1f)
                    canvas.translate(-halfVW.toFloat(), -halfVH.toFloat())
                }
                calcPosition(rotation)
                texture.draw(canvas, drawRect.left, drawRect.top, drawRect.width(), drawRect.height())
                if (rotation != 0) {
                    // Pairs with the save above, which only happens for a non-zero rotation.
                    canvas.restore()
                }
            }
        }
    }

    private fun lockRoot() {
        val root = glRoot
        if (root != null)
            root.lockRenderThread()
    }

    private fun unlockRoot() {
        val root = glRoot
        if (root != null)
            root.unlockRenderThread()
    }

    /**
     * Called only from onAttachToRoot, while the render thread of any previous root is locked.
     */
    private external fun nativeInit(parentViewId: String, viewId: String, texture: BasicTexture)

    protected open var imageTexture: BasicTexture? = null
    protected open var layers: Array<ViewLayer>? = null
    protected val drawRect: Rect = Rect()
    private val _tempRect: Rect = Rect()
    /**
     * -1 never matches a real size or rotation, so the next configureBounds recomputes drawRect
     * and fires onImageSizeChange.
     */
    private var lastImageWidth: Int = -1
    private var lastImageHeight: Int = -1
    private var lastImageRotate: Int = -1
    private var _rotationDegree: Int = 0
    var mirrorHorizontal = false
    var videoViewEvent: VideoViewEvent? = null

    /**
     * Given in the same coordinates as bounds; when empty, the whole view is drawn.
     */
    val clip : Rect = Rect()

    init {
        viewId = ""
        backgroundColor = Color.BLACK
    }

    var rotationDegree: Int
        get() = _rotationDegree
        set(value) {
            // Kotlin % keeps the sign: 450 becomes 90, and -90 stays -90.
            val degree = value % 360
            if (_rotationDegree != degree) {
                _rotationDegree = degree
                if (visibility == VISIBLE) {
                    invalidate()
                }
            }
        }

    var scaleType : ImageView.ScaleType = ImageView.ScaleType.CENTER_INSIDE
        set(value) {
            if (value !== field) {
                field = value
                // Forces configureBounds to recompute, and it fires onImageSizeChange again with
                // the same size.
                lastImageWidth = -1
            }
        }

    fun setClip(rc: Rect) {
        clip.set(rc)
    }

    fun setViewBounds(left : Int, top : Int, right : Int, bottom : Int) {
        // Size and position change under the render-thread lock, so a frame drawn meanwhile does
        // not see half of the update.
        glRoot?.lockRenderThread()
        val params = layoutParams
        params.width = right - left
        params.height = bottom - top
        setLeft(left)
        setTop(top)
        requestLayout()
        glRoot?.unlockRenderThread()
    }

    override fun onAttachToRoot(root: GLRoot) {
        val oldRoot = glRoot
        // Attaching to the root already held does nothing, so the texture is not recreated.
        if (root == oldRoot) {
            if (GLRootImpl.LOG_ATTACH_DETACH) {
                Log.d(TAG, "render." + this.hashCode() + ".onAttachToRoot" + ".attached")
            }
            return
        }
        val parentViewId: String = parent?.viewId ?: "video-render"
        val texture = NativeTexture()

        // The old texture is replaced while updates and the old root's render thread are both
        // locked. The locks are released in reverse order, and super runs only afterwards.
        GLRootImpl.lockUpdate(true)
        oldRoot?.lockRenderThread()

        nativeInit(parentViewId, viewId, texture)

        val oldTexture = imageTexture
        if (oldTexture != null) {
            if (GLRootImpl.LOG_ATTACH_DETACH) {
                Log.d(TAG, "render." + this.hashCode() + ".onAttachToRoot.old." + "imageTexture." + oldTexture.hashCode())
            }
            oldTexture.recycle()
        }
        imageTexture = texture

        oldRoot?.unlockRenderThread()
        GLRootImpl.lockUpdate(false)

        super.onAttachToRoot(root)

        if (GLRootImpl.LOG_ATTACH_DETACH) {
            Log.d(TAG, "render." + this.hashCode() + ".onAttachToRoot" + ".success." + "tex." + imageTexture?.hashCode())
        }
    }

    override fun onDetachFromRoot() {
        // glRoot is read before super runs; the cleanup below happens only if the view had a root.
        val root = glRoot
        if (GLRootImpl.LOG_ATTACH_DETACH) {
            Log.d(TAG, "render." + this.hashCode() + ".onDetachFromRoot.start." + "tex." + imageTexture?.hashCode())
        }

        super.onDetachFromRoot()
        if (null != root) {
            GLRootImpl.lockUpdate(true)
            root.lockRenderThread()
            if (GLRootImpl.LOG_ATTACH_DETACH) {
                Log.d(TAG, "render." + this.hashCode() + ".onDetachFromRoot" + ".lock")
            }
            release()
            imageTexture?.recycle()
            imageTexture = null
            // Reset so the next attach recomputes bounds and reports the image size again.
            lastImageWidth = -1
            lastImageHeight = -1
            root.unlockRenderThread()
            GLRootImpl.lockUpdate(false)
        }
        if (GLRootImpl.LOG_ATTACH_DETACH)
            Log.d(TAG, "render." + this.hashCode() + ".onDetachFromRoot.end")
    }

    protected fun configureBounds() {
        // Requires imageTexture to be non-null; renderContent checks this before calling.
        val imageWidth = imageTexture!!.getWidth()
        val imageHeight = imageTexture!!.getHeight()
        // The sum can pass 360, for example 270+180=450; only % 180 and equality are tested, so it
        // is not reduced.
        val rotateDegree = imageTexture!!.getRotateDegree() + rotationDegree
        // A texture with no positive size leaves drawRect and the cached values untouched.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return
        }
        if (lastImageWidth != imageWidth || lastImageHeight != imageHeight ||
                lastImageRotate != rotateDegree || drawRect.isEmpty) {
            val vw = width
            val vh = height

            // For quarter turns the view is fitted with width and height swapped, since the image
            // will be drawn rotated.
            val swapped = rotateDegree % 180 != 0
            var realVW: Int
            var realVH: Int
            if (swapped) {
                realVW = vh
                realVH = vw
            } else {
                realVW = vw
                realVH = vh
            }
            var offsetLeft = 0
            var offsetTop = 0
            var w = realVW
            var h = realVH
            // Example, CENTER_INSIDE, view 1080x1920, image 640x480, no rotation:
            // 1920*640/480=2560 > 1080, so height becomes 1080*480/640=810 and top
            // (1920-810)/2=555. CENTER_CROP instead widens to 2560 with left -740. Any other scale
            // type stretches the image over the whole view.
            when (scaleType) {
                ImageView.ScaleType.CENTER_CROP -> {
                    if (realVH * imageWidth / imageHeight > realVW) {
                        realVW = realVH * imageWidth / imageHeight
                    } else {
                        realVH = realVW * imageHeight / imageWidth
                    }

                    offsetLeft = (w - realVW) / 2
                    offsetTop = (h - realVH) / 2
                }
                ImageView.ScaleType.CENTER_INSIDE -> {
                    if (realVH * imageWidth / imageHeight > realVW) {
                        realVH = realVW * imageHeight / imageWidth
                    } else {
                        realVW = realVH * imageWidth / imageHeight
                    }

                    offsetLeft = (w - realVW) / 2
                    offsetTop = (h - realVH) / 2
                }
                // The image keeps its own size, centred in the view.
                ImageView.ScaleType.CENTER -> {
                    realVW = imageWidth
                    realVH = imageHeight
                    offsetLeft = (w - imageWidth) / 2
                    offsetTop = (h - imageHeight) / 2
                }
                else -> {
                }
            }

            drawRect.left = offsetLeft
            drawRect.top = offsetTop
            drawRect.right = drawRect.left + realVW
            drawRect.bottom = drawRect.top + realVH
            lastImageRotate = rotateDegree
            // The size is reported as shown on screen, so quarter turns report height and width
            // swapped.
            if (lastImageWidth != imageWidth || lastImageHeight != imageHeight) {
                if (swapped) {
                    videoViewEvent?.onImageSizeChange(this, imageHeight, imageWidth)
                } else {
                    videoViewEvent?.onImageSizeChange(this, imageWidth, imageHeight)
                }
            }
            lastImageWidth = imageWidth
            lastImageHeight = imageHeight

            Log.i(TAG, "render.configureBounds." + this.hashCode() + ".viewW." + w + ".viewH." + h + ".w." + realVW + ".h." + realVH)
        }
    }

    protected open fun renderContent(canvas: GLCanvas) {
        if (imageTexture == null) {
            return
        }
        configureBounds()

        canvas.save()//--push--1

        // Rotating 180 degrees about the y axis flips x; the translate brings the flipped image
        // back into the view.
        if (mirrorHorizontal) {
            canvas.rotate(180f, 0f, 1f, 0f)
            canvas.translate(-width.toFloat(), 0f)
        }

        val totalRotation = imageTexture!!.getRotateDegree() + rotationDegree
        val halfVW = width / 2
        val halfVH = height / 2

        // The rotation is about the view centre. Shifting back by swapped halves on quarter turns
        // lines up the swapped-dimension drawRect that configureBounds computed.
        if (totalRotation != 0) {
            canvas.translate(halfVW.toFloat(), halfVH.toFloat())
            canvas.rotate(totalRotation.toFloat(), 0f, 0f, 1f)
            if (totalRotation % 180 == 0)
                canvas.translate(-halfVW.toFloat(), -halfVH.toFloat())
            else
                canvas.translate(-halfVH.toFloat(), -halfVW.toFloat())
        }

        // Keeps CENTER_CROP overflow, and the layers, inside the image area.
        canvas.clip(drawRect.left.toFloat(), drawRect.top.toFloat(), drawRect.right.toFloat(), drawRect.bottom.toFloat())

        imageTexture!!.draw(canvas, drawRect.left, drawRect.top, drawRect.width(), drawRect.height())

        val currentLayers = layers
        if (currentLayers != null) {
            for (layer in currentLayers) {
                // Layers draw in this same rotated and mirrored frame and get the total rotation
                // to undo.
                layer.render(canvas, totalRotation)
            }
        }
        canvas.restore()//--pop--1
    }

    override fun render(canvas: GLCanvas) {
        val event = videoViewEvent
        // Begin and end are reported even when the clip leaves nothing to draw.
        event?.onDrawBegin(this)
        canvas.save()
        // With a clip set, only its overlap with the view bounds is drawn, moved into the view's
        // own coordinates. No overlap draws nothing.
        var overlaps = true
        // Example: bounds (100,100,500,400) and clip (0,0,300,300) overlap in (100,100,300,300),
        // which becomes (0,0,200,200) in view coordinates.
        if (!clip.isEmpty()) {
            _tempRect.set(bounds)
            overlaps = _tempRect.intersect(clip)
            _tempRect.offset(-bounds.left, -bounds.top)
            canvas.clip(_tempRect.left.toFloat(), _tempRect.top.toFloat(), _tempRect.right.toFloat(), _tempRect.bottom.toFloat())
        } else {
            canvas.clip(0f, 0f, bounds.width().toFloat(), bounds.height().toFloat())
        }

        if (overlaps) {
            renderBackground(canvas)
            renderContent(canvas)
        }
        canvas.restore()
        event?.onDrawEnd(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // An empty drawRect makes the next configureBounds recompute for the new view size.
        drawRect.setEmpty()

        Log.d(TAG, "render.onLayout." + this.hashCode() + ".w." + width + ".h." + height)
    }

    override fun onMeasure(widthSpec : Int, heightSpec : Int) {
        super.onMeasure(widthSpec, heightSpec)

        var w = measuredWidth
        var h = measuredHeight

        // Each axis set to WRAP_CONTENT takes the texture's size on that axis; the other axis
        // keeps its measured size.
        if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT
                && imageTexture != null) {
            w = imageTexture!!.getWidth()
        }

        if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT
                && imageTexture != null) {
            h = imageTexture!!.getHeight()
        }

        Log.d(TAG, "render.onMeasure." + this.hashCode() + ".w." + w + ".h." + h)
        setMeasuredSize(w, h)
    }

    external fun update(xcast: XcastVariant)
}
