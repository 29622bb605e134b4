package com.tencent.xcast

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.FloatBuffer

/**
 * Draws in pixel coordinates with the origin at the top-left, under a save/restore stack of
 * matrices and clips. GL objects are deleted later, on the render thread.
 */
interface GLCanvas {
    val id: GLId

    fun setSize(width: Int, height: Int)
    fun clearBuffer()
    fun clearBuffer(argb: FloatArray)
    fun translate(x: Float, y: Float, z: Float)
    fun translate(x: Float, y: Float)
    fun scale(sx: Float, sy: Float, sz: Float)
    fun rotate(angle: Float, x: Float, y: Float, z: Float)
    fun clip(left: Float, top: Float, right: Float, bottom: Float)
    fun save()
    fun save(flags: Int)
    fun restore()
    fun drawLine(x1: Float, y1: Float, x2: Float, y2: Float, paint: GLPaint)
    fun fillRect(x: Float, y: Float, width: Float, height: Float, color: Int)
    fun drawTexture(texture: BasicTexture, x: Int, y: Int, width: Int, height: Int)
    fun unloadTexture(texture: BasicTexture): Boolean
    fun deleteTexture(id: Int)
    fun deleteBuffer(bufferId: Int)
    fun deleteRecycledResources()
    fun dumpStatisticsAndClear()
    fun setTextureParameters(texture: BasicTexture)
    fun initializeTextureSize(texture: BasicTexture, format: Int, type: Int)
    fun initializeTexture(texture: BasicTexture, bitmap: Bitmap)
    fun texSubImage2D(texture: BasicTexture, xOffset: Int, yOffset: Int, bitmap: Bitmap, format: Int, type: Int)
    fun uploadBuffer(buffer: FloatBuffer): Int
    fun uploadBuffer(buffer: ByteBuffer): Int
    fun recoverFromLightCycle()
    fun release()
}
