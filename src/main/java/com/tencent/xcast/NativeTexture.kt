/*
 * Exposes a texture that lives in native code through the BasicTexture interface. Every size,
 * padding, format, target and texture-id query is answered by a JNI call, so these values can
 * change whenever update pushes a new variant. The public constructor creates the native object,
 * while the private one can skip that step; when it does, release leaves the native handle alone.
 * Drawing goes through onBind, which records the canvas and asks native code to prepare, and
 * onUnbind, which tells native code that drawing is done. recycle frees the native side before the
 * base class recycle runs.
 */
package com.tencent.xcast

import android.util.Log
import com.tencent.avlab.sdk.Platform
import com.tencent.avlab.sdk.XcastVariant

internal class NativeTexture : BasicTexture {
    companion object {
        private const val TAG = "NativeTexture"

        internal var LOG_TEXTURE_CREATE = false
    }

    /**
     * True when this instance did not create its native object, in which case release does not
     * call the base release.
     */
    private val nativeFree: Boolean
    private external fun nativeInit()
    private external fun nativeDrawPrepare(): Boolean
    private external fun nativeDrawDone()
    private external fun nativeMarkDirty()
    private external fun nativeRecycle()
    private external fun nativeGetTarget(): Int
    private external fun nativeGetTexCount(): Int
    private external fun nativeGetTexId(i: Int): Int
    private external fun nativeGetFormat(): Int
    private external fun nativeGetBlendMode(): Int
    private external fun nativeGetPaddingXY(isX: Boolean): Int
    private external fun nativeGetSize(isWidth: Boolean): Int
    private external fun nativeGetTextureSize(isWidth: Boolean): Int
    private external fun nativeGetRotateDegree(): Int

    constructor() {
        nativeFree = false
        nativeInit()
        if (LOG_TEXTURE_CREATE) {
            Log.i(
                TAG, String.format(
                    "create.${hashCode()}.native.0x%x", getNative().toInt()
                )
            )
        }
    }

    private constructor(nativeFree: Boolean) {
        this.nativeFree = nativeFree
        if (!nativeFree) {
            nativeInit()
        }
        if (LOG_TEXTURE_CREATE) {
            Log.i(
                TAG, String.format(
                    "attach.${hashCode()}.native.0x%x", getNative().toInt()
                )
            )
        }
    }

    override fun isOpaque(): Boolean {
        return nativeGetFormat() == 6
    }

    override fun getTarget(): Int {
        return nativeGetTarget()
    }

    override fun getPaddingX(): Int {
        return nativeGetPaddingXY(true)
    }

    override fun getPaddingY(): Int {
        return nativeGetPaddingXY(false)
    }

    override fun getWidth(): Int {
        return nativeGetSize(true)
    }

    override fun getHeight(): Int {
        return nativeGetSize(false)
    }

    override fun getTextureWidth(): Int {
        return nativeGetTextureSize(true)
    }

    override fun getTextureHeight(): Int {
        return nativeGetTextureSize(false)
    }

    override fun getRotateDegree(): Int {
        return nativeGetRotateDegree()
    }

    override fun getFormat(): Int {
        return nativeGetFormat()
    }

    override fun getBlendMode(): Int {
        return nativeGetBlendMode()
    }

    override fun getAssociatedCanvas(): GLCanvas? {
        return super.getAssociatedCanvas()
    }

    override fun setAssociatedCanvas(associatedCanvas: GLCanvas?) {
        // The check uses reference comparison, so the native side is marked dirty only when a
        // different canvas, or null, replaces the current one.
        if (super.getAssociatedCanvas() !== associatedCanvas) {
            nativeMarkDirty()
        }
        super.setAssociatedCanvas(associatedCanvas)
    }

    override fun getTexCount(): Int {
        return nativeGetTexCount()
    }

    override fun getTexIdByIndex(i: Int): Int {
        return nativeGetTexId(i)
    }

    @Suppress("UNUSED")
    external fun update(variant: XcastVariant): Boolean

    override fun onBind(canvas: GLCanvas): Boolean {
        setAssociatedCanvas(canvas)
        // A missing native method counts as a failed prepare, so the texture stays unloaded
        // instead of throwing during drawing.
        val ret = try {
            nativeDrawPrepare()
        } catch (e: UnsatisfiedLinkError) {
            false
        }
        // The result is read back from the state just set, so it mirrors the prepare outcome.
        setState(if (ret) STATE_LOADED else STATE_UNLOADED)
        return isLoaded()
    }

    override fun onUnbind() {
        try {
            nativeDrawDone()
        } catch (e: UnsatisfiedLinkError) {
            Platform.logInfo(e.toString())
        }
    }

    override fun yield() {
        if (Platform.isDebugBuild) {
            Platform.logInfo("yield")
        }
    }

    override fun recycle() {
        if (Platform.isDebugBuild) {
            Platform.logInfo("recycle")
        }
        // Native resources are recycled and released before the base class recycle runs.
        nativeRecycle()
        release()
        super.recycle()
    }

    override fun release() {
        if (LOG_TEXTURE_CREATE) {
            Log.i(
                TAG, String.format(
                    "release.${hashCode()}.native.0x%x.nativeFree.$nativeFree", getNative().toInt()
                )
            )
        }
        // An attached instance, with nativeFree true, only logs here.
        if (!nativeFree) {
            super.release()
        }
    }
}
