package com.tencent.xcast

import android.graphics.Matrix
import android.view.View

/**
 * The host of a GLView tree: its render thread, its layout requests and its rotation.
 */
interface GLRoot {
    val view: View
    var compensation: Int
    val compensationMatrix: Matrix
    var displayRotation: Int

    fun requestRender()
    fun requestLayoutContentPane()
    fun lockRenderThread()
    fun unlockRenderThread()
    fun setContentPane(view: GLView?)
    fun freeze()
    fun unfreeze()
}
