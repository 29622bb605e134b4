/*
 * Draws filled rectangles, lines and textures into the current OpenGL ES 2.0 framebuffer, and
 * keeps a canvas-style stack of model-view matrices and scissor clips. Every draw takes the same
 * path: pick and bind a program, point its position attribute into the shared unit-square vertex
 * buffer, and combine the current matrix with the orthographic projection so the unit shape is
 * stretched onto the target rectangle. Then it sets the scissor from the current clip, draws, and
 * turns the scissor off. save and restore push and pop matrix and clip levels held in flat arrays
 * indexed by _currentMatrixIndex and _currentClipIndex, and _saveFlags records which of the two
 * each save pushed. Texture and buffer deletions are queued under locks and only issued in
 * deleteRecycledResources, and setSize must run before drawing so the projection and viewport
 * exist.
 */
package com.tencent.xcast

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import com.tencent.avlab.sdk.Platform
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Locale

/**
 * Implements GLCanvas with GLES20 calls; each instance builds its own programs and box vertex
 * buffer, which release frees.
 */
class GLES20Canvas : GLCanvas {

    /**
     * Matrix stack stored flat, MATRIX_SIZE floats per level in the column-major layout
     * android.opengl.Matrix uses. It starts with room for INITIAL_RESTORE_STATE_SIZE levels and
     * doubles in save when full, which is why it is a var.
     */
    private var _matrices = FloatArray(INITIAL_RESTORE_STATE_SIZE * MATRIX_SIZE)
    /**
     * Clip stack, one Rect per save level, in pixels with a top-left origin; an empty Rect means
     * no scissor at that level. The constructor fills it with INITIAL_RESTORE_STATE_SIZE empty
     * rects and save grows it.
     */
    private val _clipRect = ArrayList<Rect>()
    /**
     * Flags of each save call, popped by restore to learn whether to drop a matrix level, a clip
     * level or both.
     */
    private val _saveFlags = PreAllocIntArray()
    /**
     * Float offset of the current matrix in _matrices; save and restore move it by MATRIX_SIZE, so
     * it is always a multiple of 16.
     */
    private var _currentMatrixIndex = 0
    private var _currentClipIndex = 0
    private var _width = 0
    private var _height = 0
    /**
     * Pixel-to-clip-space projection built by setSize; it stays all zeros until then, so draws
     * before setSize collapse to a zero matrix.
     */
    private val _projectionMatrix = FloatArray(MATRIX_SIZE)
    /**
     * One program per FRAGMENT_* constant, in PROGRAM_CREATORS order, so prepareTexture can index
     * it by those constants.
     */
    private val _texturesProgram: Array<GLES20Program>
    /**
     * Solid-colour program used by fillRect and drawLine; its handles are position, matrix and
     * colour.
     */
    private val _drawProgram: GLES20Program
    /**
     * GL buffer name holding BOX_COORDINATES; setPosition binds it for every draw and release
     * queues it for deletion.
     */
    private var _boxCoordinates = 0
    /**
     * Texture names waiting for deleteRecycledResources; every access holds this list's own
     * monitor.
     */
    private val _unboundTextures = PreAllocIntArray()
    /**
     * Buffer names waiting for deleteRecycledResources; every access holds this list's own
     * monitor.
     */
    private val _deleteBuffers = PreAllocIntArray()
    /**
     * Draw counters reported and zeroed by dumpStatisticsAndClear.
     */
    private var _countTextureRect = 0
    private var _countFillRect = 0
    private var _countDrawLine = 0
    /**
     * Room for two matrices: the first 16 floats hold an intermediate and the second 16 the
     * product, so Matrix.multiplyMM never writes over one of its own inputs.
     */
    private val _tempMatrix = FloatArray(MATRIX_SIZE * 2)
    /**
     * Returned by getColor and overwritten on each call, so the result must be used before the
     * next getColor.
     */
    private val _tempColor = FloatArray(4)
    private val _tempSourceRect = RectF()
    private val _tempTargetRect = RectF()
    /**
     * Texture-coordinate matrix set to identity once; setTextureMatrix later rewrites only the
     * scale and translation slots, so every other entry stays identity.
     */
    private val _tempTextureMatrix = FloatArray(MATRIX_SIZE)
    /**
     * Out-parameter that receives the new buffer name in uploadBuffer.
     */
    private val _tempIntArray = IntArray(1)

    override val id: GLES20IdImpl = GLES20IdImpl()

    /**
     * Makes GL calls, so a context must be current on this thread. The box buffer and every
     * program are created here, before any draw can use them.
     */
    constructor() {
        Matrix.setIdentityM(_tempTextureMatrix, 0)
        Matrix.setIdentityM(_matrices, _currentMatrixIndex)
        _boxCoordinates = uploadBuffer(createBuffer(BOX_COORDINATES))
        _drawProgram = DRAW_PROGRAM_CREATOR.assembleProgram()
        _texturesProgram = Array(PROGRAM_CREATORS.size) { index ->
            PROGRAM_CREATORS[index].assembleProgram()
        }
        // Premultiplied source-over: result = src + dst * (1 - srcAlpha), matching getColor, which
        // scales RGB by alpha. It only affects draws that enable GL_BLEND.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        checkError()
        // One empty clip per initial level, so _clipRect[_currentClipIndex] is valid at level 0
        // and the first saves need no allocation.
        for (i in 0 until INITIAL_RESTORE_STATE_SIZE) {
            _clipRect.add(Rect())
        }
        if (GLThread.LOG_SURFACE) {
            Log.i(TAG, String.format(Locale.getDefault(), "GLES20Canvas.%h.create", this))
        }
    }

    /**
     * Solid draw path shared by fillRect and drawLine: prepareDraw sets program and state, the
     * inner draw sets the matrix and issues the call, and the scissor is then turned off so it
     * does not reach later GL work.
     */
    private fun draw(program: Int, offset: Int, count: Int, x: Float, y: Float, width: Float, height: Float, color: Int, lineWidth: Float) {
        prepareDraw(offset, color, lineWidth)
        draw(_drawProgram.handles, program, count, x, y, width, height)
        clearClip()
    }

    /**
     * Sets up the solid-colour program: line width (only when positive, which only drawLine
     * passes), blending, colour uniform, vertex pointer at the given vertex offset, and scissor.
     */
    private fun prepareDraw(offset: Int, color: Int, lineWidth: Float) {
        GLES20.glUseProgram(_drawProgram.program)
        checkError()
        if (lineWidth > 0) {
            GLES20.glLineWidth(lineWidth)
            checkErrorDebug()
        }
        val color = getColor(color)
        // Blending is on only for translucent colours; with alpha 1 the premultiplied func gives
        // src + dst * 0 = src anyway, so opaque fills skip it.
        val usingBlending = color[3] < 1.0f
        enableBlending(usingBlending)
        if (usingBlending) {
            GLES20.glBlendColor(color[0], color[1], color[2], color[3])
            checkErrorDebug()
        }
        GLES20.glUniform4fv(_drawProgram.handles[HANDLE_INDEX_COLOR], 1, color, 0)
        setPosition(_drawProgram.handles, offset)
        checkError()
        setupClip()
    }

    /**
     * Unpacks an ARGB int into premultiplied floats. Example: 0x80FF0000 gives alpha 128/255 ≈
     * 0.502, red 1.0 * 0.502 ≈ 0.502, green and blue 0. ushr keeps the alpha shift free of sign
     * extension when the top bit is set.
     */
    private fun getColor(color: Int): FloatArray {
        val alpha = (color ushr 24 and 0xff) / 255.0f
        val red = (color ushr 16 and 0xff) / 255.0f * alpha
        val green = (color ushr 8 and 0xff) / 255.0f * alpha
        val blue = (color ushr 0 and 0xff) / 255.0f * alpha
        _tempColor[0] = red
        _tempColor[1] = green
        _tempColor[2] = blue
        _tempColor[3] = alpha
        return _tempColor
    }

    /**
     * GL_BLEND stays in the state set here for every later draw until the next call.
     */
    private fun enableBlending(enabled: Boolean) {
        if (enabled) {
            GLES20.glEnable(GLES20.GL_BLEND)
            checkErrorDebug()
        } else {
            GLES20.glDisable(GLES20.GL_BLEND)
            checkErrorDebug()
        }
    }

    /**
     * These calls change global GL state, and it stays changed for later draws. An unknown
     * blendMode leaves the previous equation and func in place. recoverFromLightCycle restores the
     * constructor's func. Source-over is the constructor's premultiplied func, so the fills after
     * it blend as before.
     */
    private fun setupBlendingParam(blendMode: Int) {
        // Per channel: NONE gives src; AND gives src * dst; XOR gives src * (1 - dst) + dst * (1 -
        // src), so src 1 over dst 1 gives 0 while src 1 over dst 0 gives 1.
        when (blendMode) {
            GLES20Canvas.BLENDMODE_SRCOVER -> {
                GLES20.glBlendEquation(GLES20.GL_FUNC_ADD)
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            }
            GLES20Canvas.BLENDMODE_NONE -> {
                GLES20.glBlendEquation(GLES20.GL_FUNC_ADD)
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO)
            }
            GLES20Canvas.BLENDMODE_XOR -> {
                GLES20.glBlendEquation(GLES20.GL_FUNC_ADD)
                GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR, GLES20.GL_ONE_MINUS_SRC_COLOR)
            }
            GLES20Canvas.BLENDMODE_AND -> {
                GLES20.glBlendEquation(GLES20.GL_FUNC_ADD)
                GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO)
            }
        }
    }

    /**
     * Maps the current clip to glScissor, whose origin is bottom-left while the clip's is
     * top-left. Example: height 1000 and clip (10, 200, 110, 300) give scissor x 10, y 700, size
     * 100 by 100. An empty clip disables the scissor test instead.
     */
    private fun setupClip() {
        val clip = _clipRect[_currentClipIndex]
        if (!clip.isEmpty) {
            val paramY = _height - clip.bottom
            GLES20.glScissor(clip.left, paramY, clip.width(), clip.height())
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        } else {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }
        checkError()
    }

    /**
     * Called after each draw, so a scissor set for one draw does not also cut later GL work such
     * as glClear.
     */
    private fun clearClip() {
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    }

    /**
     * Points the position attribute at the box buffer, starting offset vertices in. A vertex is
     * two floats, 8 bytes, so OFFSET_DRAW_LINE 4 starts at byte 32. The buffer is unbound
     * afterwards; the attribute keeps the buffer that was bound when the pointer was set.
     */
    private fun setPosition(drawList: IntArray, offset: Int) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _boxCoordinates)
        checkErrorDebug()
        GLES20.glVertexAttribPointer(drawList[HANDLE_INDEX_POSITION], COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, VERTEX_STRIDE, offset * VERTEX_STRIDE)
        checkError()
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        checkErrorDebug()
    }

    /**
     * The position array is enabled only for the duration of the draw call, so no attribute array
     * stays enabled between draws.
     */
    private fun draw(drawList: IntArray, program: Int, count: Int, x: Float, y: Float, width: Float, height: Float) {
        setMatrix(drawList, x, y, width, height)
        GLES20.glEnableVertexAttribArray(drawList[HANDLE_INDEX_POSITION])
        checkErrorDebug()
        GLES20.glDrawArrays(program, 0, count)
        checkError()
        GLES20.glDisableVertexAttribArray(drawList[HANDLE_INDEX_POSITION])
        checkErrorDebug()
    }

    /**
     * Uploads projection * current * translate(x, y) * scale(sx, sy) as uMatrix. The vertices lie
     * in the unit square, so the scale is the target size: a fill at (10, 20) sized 100 by 50 maps
     * vertex (1, 1) to pixel (110, 70) before projection.
     */
    private fun setMatrix(drawList: IntArray, x: Float, y: Float, sx: Float, sy: Float) {
        Matrix.translateM(_tempMatrix, 0, _matrices, _currentMatrixIndex, x, y, 0f)
        Matrix.scaleM(_tempMatrix, 0, sx, sy, 1f)
        Matrix.multiplyMM(_tempMatrix, MATRIX_SIZE, _projectionMatrix, 0, _tempMatrix, 0)
        GLES20.glUniformMatrix4fv(drawList[HANDLE_INDEX_MATRIX], 1, false, _tempMatrix, MATRIX_SIZE)
        checkError()
    }

    /**
     * Turns the normalized source rectangle into the texture matrix, then draws into target.
     */
    private fun drawTextureRect(texture: BasicTexture, source: RectF, target: RectF) {
        setTextureMatrix(source)
        drawTextureRect(texture, _tempTextureMatrix, target)
    }

    /**
     * The texture matrix maps a unit-square vertex (u, v) to (left + u * width, top + v * height);
     * source must already be in [0, 1], as convertCoordinate leaves it.
     */
    private fun setTextureMatrix(source: RectF) {
        _tempTextureMatrix[0] = source.width()
        _tempTextureMatrix[5] = source.height()
        _tempTextureMatrix[12] = source.left
        _tempTextureMatrix[13] = source.top
    }

    /**
     * Draws texture over target with the given texture matrix. If binding fails, nothing is drawn,
     * the counter does not move and onUnbind is not called.
     */
    private fun drawTextureRect(texture: BasicTexture, textureMatrix: FloatArray, target: RectF) {
        val drawList = prepareTexture(texture)
        if (drawList != null) {
            setPosition(drawList, OFFSET_FILL_RECT)
            GLES20.glUniformMatrix4fv(drawList[HANDLE_INDEX_TEX_MATRIX], 1, false, textureMatrix, 0)
            checkError()
            // Mirrors the target about its own horizontal centre line. Example: top 100, bottom
            // 300, centre 200; translate, flip and translate back map y to 400 - y, so 100 and 300
            // swap. The save/restore pair keeps the flip out of the caller's matrix.
            if (texture.isFlippedVertically) {
                save(SAVE_FLAG_MATRIX)
                translate(0f, target.centerY())
                scale(1.0f, -1.0f, 1.0f)
                translate(0f, -target.centerY())
            }
            draw(drawList, GLES20.GL_TRIANGLE_STRIP, COUNT_FILL_VERTEX, target.left, target.top, target.width(), target.height())
            if (texture.isFlippedVertically) {
                restore()
            }
            clearClip()
            texture.onUnbind()
            _countTextureRect++
        }
    }

    /**
     * Binds texture and selects its program, returning the program's handles, or null when onBind
     * fails. For GL_TEXTURE_2D the format picks the program and unknown formats fall back to the
     * ARGB one; any other target gets one of the external-OES programs.
     */
    private fun prepareTexture(texture: BasicTexture): IntArray? {
        if (!texture.onBind(this)) {
            Log.e(TAG, "bind.texture.failed!")
            return null
        }
        val target = texture.target
        var index = 0
        // Pick the fragment program for the texture's pixel format
        if (target == GLES20.GL_TEXTURE_2D) {
            index = when (texture.format) {
                0 -> FRAGMENT_ARGB32
                1 -> FRAGMENT_BGRA32
                2 -> FRAGMENT_ABGR32
                6, 8 -> FRAGMENT_I4XX
                21, 23 -> FRAGMENT_I4XXF
                9 -> FRAGMENT_NVXY
                24 -> FRAGMENT_NVXYF
                10 -> FRAGMENT_NVYX
                else -> FRAGMENT_ARGB32
            }
        } else {
            index = when (texture.format) {
                0 -> FRAGMENT_OES_ARGB32
                1 -> FRAGMENT_OES_BGRA32
                else -> FRAGMENT_OES_ABGR32
            }
        }
        val drawList = _texturesProgram[index].handles
        GLES20.glUseProgram(_texturesProgram[index].program)
        checkError()
        // Opaque textures draw with blending off; the others apply the texture's blendMode, which
        // also stays in force for later blended draws.
        val usingBlending = !texture.isOpaque
        enableBlending(usingBlending)
        if (usingBlending) {
            setupBlendingParam(texture.blendMode)
        }
        // Plane i goes to texture unit i and sampler uniform i. Handles from HANDLE_INDEX_SAMPLER0
        // on are samplers, so a 5-handle program takes 1 plane and a 7-handle one takes 3; more
        // planes than that throws.
        val count = texture.texCount
        if (count > 0) {
            if (count + HANDLE_INDEX_SAMPLER0 > drawList.size) {
                throw AssertionError("texture.count.$count.mismatch.target.$target.index.$index")
            }
            for (i in 0 until count) {
                val texId = texture.getTexIdByIndex(i)
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i)
                checkErrorDebug()
                GLES20.glBindTexture(target, texId)
                checkErrorDebug()
                GLES20.glUniform1i(drawList[HANDLE_INDEX_SAMPLER0 + i], i)
                checkError()
            }
        }
        // uAlpha is fixed at 1, so the shader's multiply leaves texels unchanged.
        GLES20.glUniform1f(drawList[HANDLE_INDEX_ALPHA], 1.0f)
        checkError()
        setupClip()
        return drawList
    }

    /**
     * Creates a GL array buffer and uploads buffer.capacity() * elemSize bytes; the 20 floats of
     * BOX_COORDINATES become 80 bytes. The new buffer stays bound to GL_ARRAY_BUFFER. The caller
     * owns the returned name and frees it through deleteBuffer.
     */
    private fun uploadBuffer(buffer: Buffer, elemSize: Int): Int {
        id.glGenBuffers(1, _tempIntArray, 0)
        checkErrorDebug()
        val bufferId = _tempIntArray[0]
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId)
        checkErrorDebug()
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity() * elemSize, buffer, GLES20.GL_STATIC_DRAW)
        checkError()
        return bufferId
    }

    /**
     * Must run before drawing. Resets only the current matrix level to identity and builds an
     * ortho projection with y pointing down: pixel (0, 0) maps to clip (-1, 1) and (width, height)
     * to (1, -1).
     */
    override fun setSize(width: Int, height: Int) {
        _width = width
        _height = height
        GLES20.glViewport(0, 0, _width, _height)
        checkError()
        Matrix.setIdentityM(_matrices, _currentMatrixIndex)
        Matrix.orthoM(_projectionMatrix, 0, 0f, width.toFloat(), height.toFloat(), 0f, -1f, 1f)
    }

    override fun clearBuffer() {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        checkErrorDebug()
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        checkError()
    }

    /**
     * argb holds alpha, red, green, blue in that order, so it is reordered into glClearColor's
     * red, green, blue, alpha.
     */
    override fun clearBuffer(argb: FloatArray) {
        GLES20.glClearColor(argb[1], argb[2], argb[3], argb[0])
        checkErrorDebug()
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        checkError()
    }

    /**
     * Post-multiplies the current level by a translation, so later draws move within the
     * already-transformed space.
     */
    override fun translate(x: Float, y: Float, z: Float) {
        Matrix.translateM(_matrices, _currentMatrixIndex, x, y, z)
    }

    /**
     * Same result as translate(x, y, 0), done in place: only column 3 changes, by column 0 times x
     * plus column 1 times y. On an identity matrix, translate(5, 7) just sets entries 12 and 13 to
     * 5 and 7.
     */
    override fun translate(x: Float, y: Float) {
        val matrixOffset = _currentMatrixIndex
        val matrix = _matrices
        matrix[matrixOffset + 12] += matrix[matrixOffset + 0] * x + matrix[matrixOffset + 4] * y
        matrix[matrixOffset + 13] += matrix[matrixOffset + 1] * x + matrix[matrixOffset + 5] * y
        matrix[matrixOffset + 14] += matrix[matrixOffset + 2] * x + matrix[matrixOffset + 6] * y
        matrix[matrixOffset + 15] += matrix[matrixOffset + 3] * x + matrix[matrixOffset + 7] * y
    }

    /**
     * Scales the current level in place; a negative factor mirrors, as drawTextureRect does with
     * -1 on y.
     */
    override fun scale(sx: Float, sy: Float, sz: Float) {
        Matrix.scaleM(_matrices, _currentMatrixIndex, sx, sy, sz)
    }

    /**
     * Angle is in degrees for Matrix.setRotateM. current * rotation is written to the second half
     * of _tempMatrix and copied back, because Matrix.multiplyMM must not write over an input. A
     * zero angle returns at once.
     */
    override fun rotate(angle: Float, x: Float, y: Float, z: Float) {
        if (angle == 0f) return
        Matrix.setRotateM(_tempMatrix, 0, angle, x, y, z)
        Matrix.multiplyMM(_tempMatrix, MATRIX_SIZE, _matrices, _currentMatrixIndex, _tempMatrix, 0)
        System.arraycopy(_tempMatrix, MATRIX_SIZE, _matrices, _currentMatrixIndex, MATRIX_SIZE)
    }

    /**
     * Intersects the current clip with a rectangle in the current drawing space. The corners go
     * through the current matrix only, not the projection, so the result is in top-left-origin
     * pixels, the space setupClip reads; w is 1 so translation applies. toInt truncates toward
     * zero.
     */
    override fun clip(left: Float, top: Float, right: Float, bottom: Float) {
        val temp = _tempMatrix
        var mixedLeft: Int = 0
        var mixedTop: Int = 0
        var mixedRight: Int = 0
        var mixedBottom: Int = 0
        temp[0] = left
        temp[1] = top
        temp[2] = 1.0f
        temp[3] = 1.0f
        Matrix.multiplyMV(temp, 4, _matrices, _currentMatrixIndex, temp, 0)
        mixedLeft = temp[4].toInt()
        mixedTop = temp[5].toInt()
        temp[0] = right
        temp[1] = bottom
        Matrix.multiplyMV(temp, 4, _matrices, _currentMatrixIndex, temp, 0)
        mixedRight = temp[4].toInt()
        mixedBottom = temp[5].toInt()
        // A negative scale or a rotation can swap corners; sorting keeps left <= right and top <=
        // bottom, as Rect.intersect expects.
        if (mixedTop > mixedBottom) {
            val t = mixedTop
            mixedTop = mixedBottom
            mixedBottom = t
        }
        if (mixedLeft > mixedRight) {
            val t = mixedLeft
            mixedLeft = mixedRight
            mixedRight = t
        }
        // An empty rect at this level counts as no clip yet, so the first clip is taken as given
        // and later ones narrow it. Rect.intersect leaves the rect unchanged when there is no
        // overlap, so that case is cleared here.
        val clip = _clipRect[_currentClipIndex]
        if (clip.isEmpty) {
            clip.set(mixedLeft, mixedTop, mixedRight, mixedBottom)
        } else {
            if (!clip.intersect(mixedLeft, mixedTop, mixedRight, mixedBottom)) {
                clip.setEmpty()
            }
        }
        if (DEBUG_LOG) {
            Log.d(TAG, String.format(Locale.getDefault(),
                    "clip.(%.0f,%.0f,%.0f,%.0f).to.(%d,%d,%d,%d).clip.(%d,%d,%d,%d)",
                    left, top, right, bottom,
                    mixedLeft, mixedTop, mixedRight, mixedBottom,
                    clip.left, clip.top, clip.right, clip.bottom))
        }
    }

    /**
     * SAVE_FLAG_ALL is -1, every bit set, so both flag tests in save pass.
     */
    override fun save() {
        save(SAVE_FLAG_ALL)
    }

    /**
     * Pushes a copy of the current matrix and/or clip so restore can undo later changes. With the
     * initial 128-float stack, saving at offset 112 moves to 128, which equals the size, so the
     * array doubles to 256 before the copy. The clip list grows by twice its size when the new
     * index reaches its end, so 8 rects become 24.
     */
    override fun save(flags: Int) {
        if (flags and SAVE_FLAG_MATRIX == SAVE_FLAG_MATRIX) {
            val previousIndex = _currentMatrixIndex
            _currentMatrixIndex += MATRIX_SIZE
            if (_matrices.size <= _currentMatrixIndex) {
                _matrices = _matrices.copyOf(_matrices.size * 2)
            }
            System.arraycopy(_matrices, previousIndex, _matrices, _currentMatrixIndex, MATRIX_SIZE)
        }
        if (flags and SAVE_FLAG_CLIP == SAVE_FLAG_CLIP) {
            val previousIndex = _currentClipIndex
            _currentClipIndex += 1
            if (_clipRect.size <= _currentClipIndex) {
                val count = _clipRect.size * 2
                for (i in 0 until count) {
                    _clipRect.add(Rect())
                }
            }
            _clipRect[_currentClipIndex].set(_clipRect[previousIndex])
        }
        // Recorded even when flags select neither level, so each save still pairs with exactly one
        // restore.
        _saveFlags.add(flags)
    }

    /**
     * Pops the last save's flags and steps back the indices it advanced. The popped levels keep
     * their data until the next save copies over them.
     */
    override fun restore() {
        val flags = _saveFlags.removeLast()
        if (flags and SAVE_FLAG_MATRIX == SAVE_FLAG_MATRIX) {
            _currentMatrixIndex -= MATRIX_SIZE
        }
        if (flags and SAVE_FLAG_CLIP == SAVE_FLAG_CLIP) {
            _currentClipIndex -= 1
        }
    }

    /**
     * Uses the line vertices (0, 0) and (1, 1) at OFFSET_DRAW_LINE, scaled by (x2 - x1, y2 - y1)
     * and moved to (x1, y1), so they land on the end points. Example: (10, 10) to (40, 30) scales
     * by 30 and 20 and maps (1, 1) to (40, 30).
     */
    override fun drawLine(x1: Float, y1: Float, x2: Float, y2: Float, paint: GLPaint) {
        draw(GLES20.GL_LINE_STRIP, OFFSET_DRAW_LINE, COUNT_LINE_VERTEX, x1, y1, x2 - x1, y2 - y1, paint.color, paint.lineWidth)
        _countDrawLine++
    }

    /**
     * The four fill vertices form the unit square as a triangle strip; a line width of 0 leaves
     * glLineWidth alone.
     */
    override fun fillRect(x: Float, y: Float, width: Float, height: Float, color: Int) {
        draw(GLES20.GL_TRIANGLE_STRIP, OFFSET_FILL_RECT, COUNT_FILL_VERTEX, x, y, width, height, color, 0f)
        _countFillRect++
    }

    /**
     * Non-positive sizes draw nothing. The source is the texture's padding and content size in
     * texels, normalized against the full texture size before drawing into the target pixels.
     */
    override fun drawTexture(texture: BasicTexture, x: Int, y: Int, width: Int, height: Int) {
        if (width <= 0 || height <= 0) {
            return
        }
        copyTextureCoordinates(texture, _tempSourceRect)
        _tempTargetRect.set(x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat())
        convertCoordinate(_tempSourceRect, texture)
        drawTextureRect(texture, _tempSourceRect, _tempTargetRect)
    }

    /**
     * Queues every nonzero plane name of a loaded texture for deleteRecycledResources and returns
     * whether it was loaded; an unloaded texture queues nothing, and no name is deleted here.
     */
    override fun unloadTexture(texture: BasicTexture): Boolean {
        val result = texture.isLoaded
        if (result) {
            synchronized(_unboundTextures) {
                val count = texture.texCount
                for (i in 0 until count) {
                    val id = texture.getTexIdByIndex(i)
                    if (id != 0) {
                        if (Platform.isDebugBuild) {
                            Platform.logInfo("unloadTexture.tex.$id")
                        }
                        _unboundTextures.add(id)
                    }
                }
            }
        }
        return result
    }

    /**
     * Queues the name as given; the deletion happens in deleteRecycledResources.
     */
    override fun deleteTexture(id: Int) {
        synchronized(_unboundTextures) {
            if (Platform.isDebugBuild) {
                Platform.logInfo("deleteTexture.tex.$id")
            }
            _unboundTextures.add(id)
        }
    }

    /**
     * Queues the name; it is freed in deleteRecycledResources.
     */
    override fun deleteBuffer(bufferId: Int) {
        synchronized(_deleteBuffers) {
            _deleteBuffers.add(bufferId)
        }
    }

    /**
     * Issues the queued deletions on the calling thread, which needs the GL context. Each queue is
     * drained under its own lock: only its first size entries of the backing array are passed to
     * id, then it is cleared so no name is passed twice.
     */
    override fun deleteRecycledResources() {
        synchronized(_unboundTextures) {
            if (_unboundTextures.size > 0) {
                id.glDeleteTextures(_unboundTextures.size, _unboundTextures.internalArray, 0)
                _unboundTextures.clear()
            }
        }
        synchronized(_deleteBuffers) {
            if (_deleteBuffers.size > 0) {
                id.glDeleteBuffers(_deleteBuffers.size, _deleteBuffers.internalArray, 0)
                _deleteBuffers.clear()
            }
        }
    }

    /**
     * Logs the three counters and zeroes them, so each dump covers the draws since the previous
     * one.
     */
    override fun dumpStatisticsAndClear() {
        val dump = "TEX_RECT:$_countTextureRect, FILL_RECT:$_countFillRect, LINE:$_countDrawLine"
        _countTextureRect = 0
        _countFillRect = 0
        _countDrawLine = 0
        Log.d(TAG, dump)
    }

    /**
     * Applies clamp-to-edge wrapping and linear filtering to every plane, binding each in turn on
     * whatever texture unit is active.
     */
    override fun setTextureParameters(texture: BasicTexture) {
        val count = texture.texCount
        if (count > 0) {
            val target = texture.target
            for (i in 0 until count) {
                GLES20.glBindTexture(target, texture.getTexIdByIndex(i))
                checkError()
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                checkErrorDebug()
            }
        }
    }

    /**
     * Allocates storage for each plane at the full textureWidth by textureHeight with no pixel
     * data; format is passed as both internal and pixel format, which GLES 2.0 requires to be
     * equal.
     */
    override fun initializeTextureSize(texture: BasicTexture, format: Int, type: Int) {
        val count = texture.texCount
        if (count > 0) {
            val target = texture.target
            for (i in 0 until count) {
                GLES20.glBindTexture(target, texture.getTexIdByIndex(i))
                checkError()
                GLES20.glTexImage2D(target, 0, format, texture.textureWidth, texture.textureHeight, 0, format, type, null)
            }
        }
    }

    /**
     * Uploads the same bitmap into every plane at level 0 and at the bitmap's own size.
     */
    override fun initializeTexture(texture: BasicTexture, bitmap: Bitmap) {
        val count = texture.texCount
        if (count > 0) {
            val target = texture.target
            for (i in 0 until count) {
                GLES20.glBindTexture(target, texture.getTexIdByIndex(i))
                checkError()
                GLUtils.texImage2D(target, 0, bitmap, 0)
            }
        }
    }

    /**
     * Replaces a region of every plane with the bitmap, placed at (xOffset, yOffset).
     */
    override fun texSubImage2D(texture: BasicTexture, xOffset: Int, yOffset: Int, bitmap: Bitmap, format: Int, type: Int) {
        val count = texture.texCount
        if (count > 0) {
            val target = texture.target
            for (i in 0 until count) {
                GLES20.glBindTexture(target, texture.getTexIdByIndex(i))
                checkError()
                GLUtils.texSubImage2D(target, 0, xOffset, yOffset, bitmap, format, type)
            }
        }
    }

    /**
     * 4 bytes per float, so the byte count covers the whole capacity.
     */
    override fun uploadBuffer(buffer: FloatBuffer): Int {
        return uploadBuffer(buffer, FLOAT_SIZE)
    }

    /**
     * A ByteBuffer's capacity is already in bytes.
     */
    override fun uploadBuffer(buffer: ByteBuffer): Int {
        return uploadBuffer(buffer, 1)
    }

    /**
     * Puts back the viewport from the last setSize, turns depth testing off and resets the blend
     * func to the constructor's premultiplied one; the matrix and clip stacks are left as they
     * are.
     */
    override fun recoverFromLightCycle() {
        GLES20.glViewport(0, 0, _width, _height)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        checkError()
    }

    /**
     * Unbinds, then frees: the pixel unpack buffer when PBOs are available, 2D textures on units 0
     * to 7 and the array buffer are unbound first. Then the box buffer is queued and flushed with
     * any pending deletions, and the programs are deleted, leaving their handles empty so the
     * canvas cannot draw afterwards.
     */
    @SuppressLint("InlinedApi")
    override fun release() {
        if (GLThread.LOG_SURFACE) {
            Log.i(TAG, String.format(Locale.getDefault(), "GLES20Canvas.%h.release", this))
        }
        if (EGLUtil.isPBOAvailable()) {
            GLES20.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, 0)
        }
        for (i in 0 until 8) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        deleteBuffer(_boxCoordinates)
        _boxCoordinates = 0
        deleteRecycledResources()
        GLES20.glUseProgram(0)
        _drawProgram.deleteProgram()
        for (program: GLES20Program in _texturesProgram) {
            program.deleteProgram()
        }
    }

    /**
     * A shader variable name whose location is looked up in a linked program; the subclasses
     * choose uniform or attribute lookup.
     */
    private abstract class ShaderParameter {
        protected val _name: String

        constructor(name: String) {
            _name = name
        }

        abstract fun loadHandle(program: Int): Int
    }

    private class UniformShaderParameter: ShaderParameter {

        constructor(name: String) : super(name)

        /**
         * GL returns -1 when the name is not an active uniform of the program.
         */
        override fun loadHandle(program: Int): Int {
            val location = GLES20.glGetUniformLocation(program, _name)
            checkError()
            return location
        }
    }

    private class AttributeShaderParameter: ShaderParameter {

        constructor(name: String): super(name)

        /**
         * GL returns -1 when the name is not an active attribute of the program.
         */
        override fun loadHandle(program: Int): Int {
            val location = GLES20.glGetAttribLocation(program, _name)
            checkError()
            return location
        }
    }

    /**
     * Compiles, links and resolves handles for one program; handles follows the order of
     * parameters, which the HANDLE_INDEX_* constants depend on.
     */
    private class GLES20Program {
        var program = 0
            private set

        var handles = IntArray(0)
            private set

        constructor(vertexShader: String, fragmentShader: String, parameters: Array<ShaderParameter>) {
            handles = IntArray(parameters.size)
            program = GLES20.glCreateProgram()
            checkErrorDebug()
            // glCreateProgram returns 0 on failure, and that case throws.
            if (program == 0) {
                throw RuntimeException("Cannot create GL program: " + GLES20.glGetError())
            }
            val vertexShaderHandle = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader)
            GLES20.glAttachShader(program, vertexShaderHandle)
            checkError()
            val fragmentShaderHandle = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
            GLES20.glAttachShader(program, fragmentShaderHandle)
            checkError()
            GLES20.glLinkProgram(program)
            checkError()
            // Shaders can be deleted once linked; GL keeps them alive while they are attached to
            // the program.
            GLES20.glDeleteShader(vertexShaderHandle)
            GLES20.glDeleteShader(fragmentShaderHandle)
            val linkStatus = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
            // On link failure the program is deleted and set to 0, and handles stays all zeros.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "Could not link program: ")
                val info = GLES20.glGetProgramInfoLog(program)
                Log.e(TAG, info)
                GLES20.glDeleteProgram(program)
                program = 0
            } else {
                for (i in 0 until parameters.size) {
                    handles[i] = parameters[i].loadHandle(program)
                }
            }
        }

        /**
         * Compile errors surface through the link status check in the constructor.
         */
        private fun loadShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            checkError()
            GLES20.glCompileShader(shader)
            checkError()
            return shader
        }

        /**
         * glDeleteProgram ignores 0, so this also works for a program whose link failed.
         */
        fun deleteProgram() {
            handles = IntArray(0)
            GLES20.glDeleteProgram(program)
            program = 0
        }
    }

    /**
     * Holds shader sources and parameters; each assembleProgram call builds a new program in the
     * current context, so every canvas gets its own programs from the shared creators.
     */
    private class GLES20ProgramCreator {
        val vertexShader: String
        val fragmentShader: String
        val params: Array<ShaderParameter>

        constructor(vertexShader: String, fragmentShader: String, params: Array<ShaderParameter>) {
            this.vertexShader = vertexShader
            this.fragmentShader = fragmentShader
            this.params = params
        }

        fun assembleProgram(): GLES20Program {
            return GLES20Program(vertexShader, fragmentShader, params)
        }
    }

    companion object {
        /**
         * Values compared with a texture's blendMode in setupBlendingParam.
         */
        const val BLENDMODE_SRCOVER = 0
        const val BLENDMODE_NONE = 2
        const val BLENDMODE_XOR = 9
        const val BLENDMODE_AND = 10

        private const val TAG = "GLES20Canvas"
        /**
         * Mutable at runtime; turns on checkErrorDebug and the clip log.
         */
        var DEBUG_LOG = false

        /**
         * Bit flags for save; -1 sets every bit, so it selects both matrix and clip.
         */
        private const val SAVE_FLAG_ALL = -1
        private const val SAVE_FLAG_MATRIX = 1
        private const val SAVE_FLAG_CLIP = 2
        /**
         * Starting number of levels for both the matrix and the clip stacks.
         */
        private const val INITIAL_RESTORE_STATE_SIZE = 8

        private const val FLOAT_SIZE = 4
        private const val COORDS_PER_VERTEX = 2
        /**
         * Bytes per vertex: two 4-byte floats make 8.
         */
        private const val VERTEX_STRIDE = COORDS_PER_VERTEX * FLOAT_SIZE
        private const val COUNT_FILL_VERTEX = 4
        private const val COUNT_LINE_VERTEX = 2

        private const val OFFSET_FILL_RECT = 0
        /**
         * Line vertices start right after the four fill vertices, at vertex 4.
         */
        private const val OFFSET_DRAW_LINE = OFFSET_FILL_RECT + COUNT_FILL_VERTEX
        /**
         * Unit-square positions: indices 0 to 3 are the fill strip (0,0), (1,0), (0,1), (1,1);
         * drawLine reads COUNT_LINE_VERTEX of them starting at index 4.
         */
        @JvmStatic private val BOX_COORDINATES = floatArrayOf( // Fill
            /* X, Y */
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,  // LineStrip
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
        )
        private const val POSITION_ATTRIBUTE = "aPosition"
        private const val COLOR_UNIFORM = "uColor"
        private const val MATRIX_UNIFORM = "uMatrix"
        private const val TEXTURE_MATRIX_UNIFORM = "uTextureMatrix"

        private const val TEXTURE_SAMPLER_UNIFORM0 = "uTextureSampler0"
        private const val TEXTURE_SAMPLER_UNIFORM1 = "uTextureSampler1"
        private const val TEXTURE_SAMPLER_UNIFORM2 = "uTextureSampler2"
        private const val ALPHA_UNIFORM = "uAlpha"
        private const val MATRIX_SIZE = 4 * 4
        /**
         * Solid program: positions go through uMatrix only, and every fragment takes uColor.
         */
        private val DRAW_VERTEX_SHADER = "uniform mat4 uMatrix;\n" + "attribute vec2 aPosition;\n" + "void main() {\n" + "  vec4 pos = vec4(aPosition, 0.0, 1.0);\n" + "  gl_Position = uMatrix * pos;\n" + "}\n"
        private val DRAW_FRAGMENT_SHADER = "precision mediump float;\n" + "uniform vec4 uColor;\n" + "void main() {\n" + "  gl_FragColor = uColor;\n" + "}\n"
        /**
         * The same unit-square position feeds uMatrix for placement and uTextureMatrix for the
         * texture coordinate, which is how setTextureMatrix picks the source region.
         */
        private val TEXTURE_VERTEX_SHADER = "uniform mat4 uMatrix;\n" + "uniform mat4 uTextureMatrix;\n" + "attribute vec2 aPosition;\n" + "varying vec2 vTextureCoord;\n" + "void main() {\n" + "  vec4 pos = vec4(aPosition, 0.0, 1.0);\n" + "  gl_Position = uMatrix * pos;\n" + "  vTextureCoord = (uTextureMatrix * pos).xy;\n" + "}\n"
        /**
         * Fragment templates take two %s arguments: a prefix line, empty or the OES extension
         * directive, and the sampler type. The swizzle on the texel reorders channels for the
         * named layout, and every output is multiplied by uAlpha.
         */
        private val ARGB_TEXTURE_FRAGMENT_SHADER = "%sprecision mediump float;\n" + "#define SamplerType %s\n" + "varying vec2 vTextureCoord;\n" + "uniform float uAlpha;\n" + "uniform SamplerType uTextureSampler0;\n" + "void main() {\n" + "  gl_FragColor = texture2D(uTextureSampler0, vTextureCoord).bgra;\n" + "  gl_FragColor *= uAlpha;\n" + "}\n"
        private val BGRA_TEXTURE_FRAGMENT_SHADER = "%sprecision mediump float;\n" + "#define SamplerType %s\n" + "varying vec2 vTextureCoord;\n" + "uniform float uAlpha;\n" + "uniform SamplerType uTextureSampler0;\n" + "void main() {\n" + "  gl_FragColor = texture2D(uTextureSampler0, vTextureCoord).gbar;\n" + "  gl_FragColor *= uAlpha;\n" + "}\n"
        private val ABGR_TEXTURE_FRAGMENT_SHADER = "%sprecision mediump float;\n" + "#define SamplerType %s\n" + "varying vec2 vTextureCoord;\n" + "uniform float uAlpha;\n" + "uniform SamplerType uTextureSampler0;\n" + "void main() {\n" + "  gl_FragColor = texture2D(uTextureSampler0, vTextureCoord);\n" + "  gl_FragColor *= uAlpha;\n" + "}\n"
        /**
         * Three-plane YUV: each plane is its own texture read from .x. Luma loses 16/255 and
         * chroma 128/255, then three dot products give RGB; the F variant below reads luma without
         * the offset and with a luma gain of 1.
         */
        private val YUV_I4XX_TEXTURE_FRAGMENT_SHADER = "%sprecision mediump float;\n" + "#define SamplerType %s\n" + "varying vec2 vTextureCoord;\n" + "uniform float uAlpha;\n" + "uniform SamplerType uTextureSampler0;\n" + "uniform SamplerType uTextureSampler1;\n" + "uniform SamplerType uTextureSampler2;\n" + "const vec3 matYUVRGB1 = vec3(1.164,  0.0,   1.596);\n" + "const vec3 matYUVRGB2 = vec3(1.164, -0.391, -0.813);\n" + "const vec3 matYUVRGB3 = vec3(1.164,  2.018,  0.0);\n" + "void main() {\n" + "  vec3 yuvData;\n" + "  vec3 rgbData;\n" + "  yuvData.x = texture2D(uTextureSampler0, vTextureCoord).x - 16.0 / 255.0;\n" + "  yuvData.y = texture2D(uTextureSampler1, vTextureCoord).x - 128.0 / 255.0;\n" + "  yuvData.z = texture2D(uTextureSampler2, vTextureCoord).x - 128.0 / 255.0;\n" + "  rgbData.x = dot(yuvData, matYUVRGB1);\n" + "  rgbData.y = dot(yuvData, matYUVRGB2);\n" + "  rgbData.z = dot(yuvData, matYUVRGB3);\n" + "  gl_FragColor = vec4(rgbData, 1.0) * uAlpha;\n" + "}\n"
        private val YUV_I4XXF_TEXTURE_FRAGMENT_SHADER = "%sprecision mediump float;\n" + "#define SamplerType %s\n" + "varying vec2 vTextureCoord;\n" + "uniform float uAlpha;\n" + "uniform SamplerType uTextureSampler0;\n" + "uniform SamplerType uTextureSampler1;\n" + "uniform SamplerType uTextureSampler2;\n" + "const vec3 matYUVRGB1 = vec3(1.0,  0.0,   1.402);\n" + "const vec3 matYUVRGB2 = vec3(1.0, -0.344, -0.714);\n" + "const vec3 matYUVRGB3 = vec3(1.0,  1.772,  0.0);\n" + "void main() {\n" + "  vec3 yuvData;\n" + "  vec3 rgbData;\n" + "  yuvData.x = texture2D(uTextureSampler0, vTextureCoord).x;\n" + "  yuvData.y = texture2D(uTextureSampler1, vTextureCoord).x - 128.0 / 255.0;\n" + "  yuvData.z = texture2D(uTextureSampler2, vTextureCoord).x - 128.0 / 255.0;\n" + "  rgbData.x = dot(yuvData, matYUVRGB1);\n" + "  rgbData.y = dot(yuvData, matYUVRGB2);\n" + "  rgbData.z = dot(yuvData, matYUVRGB3);\n" + "  gl_FragColor = vec4(rgbData, 1.0) * uAlpha;\n" + "}\n"
        /**
         * Two-plane YUV: the second texture holds both chroma samples in its red and alpha
         * channels; NVYX below reads them as .ar, swapping which goes to yuvData.y and which to
         * yuvData.z.
         */
        private val YUV_NVXY_TEXTURE_FRAGMENT_SHADER = "%sprecision mediump float;\n" + "#define SamplerType %s\n" + "varying vec2 vTextureCoord;\n" + "uniform float uAlpha;\n" + "uniform SamplerType uTextureSampler0;\n" + "uniform SamplerType uTextureSampler1;\n" + "const vec3 matYUVRGB1 = vec3(1.164,  0.0,   1.596);\n" + "const vec3 matYUVRGB2 = vec3(1.164, -0.391, -0.813);\n" + "const vec3 matYUVRGB3 = vec3(1.164,  2.018,  0.0);\n" + "void main() {\n" + "  vec3 yuvData;\n" + "  vec3 rgbData;\n" + "  yuvData.x = texture2D(uTextureSampler0, vTextureCoord).x - 16.0 / 255.0;\n" + "  yuvData.yz = texture2D(uTextureSampler1, vTextureCoord).ra - 128.0 / 255.0;\n" + "  rgbData.x = dot(yuvData, matYUVRGB1);\n" + "  rgbData.y = dot(yuvData, matYUVRGB2);\n" + "  rgbData.z = dot(yuvData, matYUVRGB3);\n" + "  gl_FragColor = vec4(rgbData, 1.0) * uAlpha;\n" + "}\n"
        private val YUV_NVXYF_TEXTURE_FRAGMENT_SHADER = "%sprecision mediump float;\n" + "#define SamplerType %s\n" + "varying vec2 vTextureCoord;\n" + "uniform float uAlpha;\n" + "uniform SamplerType uTextureSampler0;\n" + "uniform SamplerType uTextureSampler1;\n" + "const vec3 matYUVRGB1 = vec3(1.0,  0.0,   1.402);\n" + "const vec3 matYUVRGB2 = vec3(1.0, -0.344, -0.714);\n" + "const vec3 matYUVRGB3 = vec3(1.0,  1.772,  0.0);\n" + "void main() {\n" + "  vec3 yuvData;\n" + "  vec3 rgbData;\n" + "  yuvData.x = texture2D(uTextureSampler0, vTextureCoord).x;\n" + "  yuvData.yz = texture2D(uTextureSampler1, vTextureCoord).ra - 128.0 / 255.0;\n" + "  rgbData.x = dot(yuvData, matYUVRGB1);\n" + "  rgbData.y = dot(yuvData, matYUVRGB2);\n" + "  rgbData.z = dot(yuvData, matYUVRGB3);\n" + "  gl_FragColor = vec4(rgbData, 1.0) * uAlpha;\n" + "}\n"
        private val YUV_NVYX_TEXTURE_FRAGMENT_SHADER = "%sprecision mediump float;\n" + "#define SamplerType %s\n" + "varying vec2 vTextureCoord;\n" + "uniform float uAlpha;\n" + "uniform SamplerType uTextureSampler0;\n" + "uniform SamplerType uTextureSampler1;\n" + "const vec3 matYUVRGB1 = vec3(1.164,  0.0,   1.596);\n" + "const vec3 matYUVRGB2 = vec3(1.164, -0.391, -0.813);\n" + "const vec3 matYUVRGB3 = vec3(1.164,  2.018,  0.0);\n" + "void main() {\n" + "  vec3 yuvData;\n" + "  vec3 rgbData;\n" + "  yuvData.x = texture2D(uTextureSampler0, vTextureCoord).x - 16.0 / 255.0;\n" + "  yuvData.yz = texture2D(uTextureSampler1, vTextureCoord).ar - 128.0 / 255.0;\n" + "  rgbData.x = dot(yuvData, matYUVRGB1);\n" + "  rgbData.y = dot(yuvData, matYUVRGB2);\n" + "  rgbData.z = dot(yuvData, matYUVRGB3);\n" + "  gl_FragColor = vec4(rgbData, 1.0) * uAlpha;\n" + "}\n"
        /**
         * Prefix and sampler pairs for the templates' two %s slots: plain sampler2D for
         * GL_TEXTURE_2D, samplerExternalOES with its extension directive for the other target.
         */
        private const val TEX_PREFIX = ""
        private const val TEX_SAMPLER = "sampler2D"
        private const val OES_PREFIX = "#extension GL_OES_EGL_image_external : require\n"
        private const val OES_SAMPLER = "samplerExternalOES"
        /**
         * Positions in each program's handles array, matching its parameter order. COLOR and
         * TEX_MATRIX share 2 because they belong to different programs; samplers start at 4, after
         * alpha at 3.
         */
        private const val HANDLE_INDEX_POSITION = 0
        private const val HANDLE_INDEX_MATRIX = 1
        private const val HANDLE_INDEX_COLOR = 2
        private const val HANDLE_INDEX_TEX_MATRIX = 2
        private const val HANDLE_INDEX_SAMPLER0 = 4
        private const val HANDLE_INDEX_ALPHA = 3
        /**
         * Indices into PROGRAM_CREATORS and _texturesProgram; they must follow the array's order.
         */
        private const val FRAGMENT_ARGB32 = 0
        private const val FRAGMENT_BGRA32 = 1
        private const val FRAGMENT_I4XX = 2
        private const val FRAGMENT_I4XXF = 3
        private const val FRAGMENT_NVXY = 4
        private const val FRAGMENT_NVXYF = 5
        private const val FRAGMENT_NVYX = 6
        private const val FRAGMENT_ABGR32 = 7
        private const val FRAGMENT_OES_ARGB32 = 8
        private const val FRAGMENT_OES_BGRA32 = 9
        private const val FRAGMENT_OES_ABGR32 = 10

        /**
         * This parameter order gives the handles position 0, matrix 1 and colour 2.
         */
        private val DRAW_PROGRAM_CREATOR = GLES20ProgramCreator(DRAW_VERTEX_SHADER, DRAW_FRAGMENT_SHADER, arrayOf(
                AttributeShaderParameter(POSITION_ATTRIBUTE),
                UniformShaderParameter(MATRIX_UNIFORM),
                UniformShaderParameter(COLOR_UNIFORM)))

        /**
         * Order matches the FRAGMENT_* constants 0 to 10. Single-plane programs have 5 handles,
         * two-plane ones 6 and three-plane ones 7, which caps texCount in prepareTexture.
         */
        private val PROGRAM_CREATORS = arrayOf(
                GLES20ProgramCreator(TEXTURE_VERTEX_SHADER, String.format(ARGB_TEXTURE_FRAGMENT_SHADER,
                        TEX_PREFIX, TEX_SAMPLER), arrayOf(
                        AttributeShaderParameter(POSITION_ATTRIBUTE),
                        UniformShaderParameter(MATRIX_UNIFORM),
                        UniformShaderParameter(TEXTURE_MATRIX_UNIFORM),
                        UniformShaderParameter(ALPHA_UNIFORM),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM0))),
                GLES20ProgramCreator(TEXTURE_VERTEX_SHADER, String.format(BGRA_TEXTURE_FRAGMENT_SHADER,
                        TEX_PREFIX, TEX_SAMPLER), arrayOf(
                        AttributeShaderParameter(POSITION_ATTRIBUTE),
                        UniformShaderParameter(MATRIX_UNIFORM),
                        UniformShaderParameter(TEXTURE_MATRIX_UNIFORM),
                        UniformShaderParameter(ALPHA_UNIFORM),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM0))),
                GLES20ProgramCreator(TEXTURE_VERTEX_SHADER, String.format(YUV_I4XX_TEXTURE_FRAGMENT_SHADER,
                        TEX_PREFIX, TEX_SAMPLER), arrayOf(
                        AttributeShaderParameter(POSITION_ATTRIBUTE),
                        UniformShaderParameter(MATRIX_UNIFORM),
                        UniformShaderParameter(TEXTURE_MATRIX_UNIFORM),
                        UniformShaderParameter(ALPHA_UNIFORM),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM0),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM1),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM2))),
                GLES20ProgramCreator(TEXTURE_VERTEX_SHADER, String.format(YUV_I4XXF_TEXTURE_FRAGMENT_SHADER,
                        TEX_PREFIX, TEX_SAMPLER), arrayOf(
                        AttributeShaderParameter(POSITION_ATTRIBUTE),
                        UniformShaderParameter(MATRIX_UNIFORM),
                        UniformShaderParameter(TEXTURE_MATRIX_UNIFORM),
                        UniformShaderParameter(ALPHA_UNIFORM),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM0),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM1),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM2))),
                GLES20ProgramCreator(TEXTURE_VERTEX_SHADER, String.format(YUV_NVXY_TEXTURE_FRAGMENT_SHADER,
                        TEX_PREFIX, TEX_SAMPLER), arrayOf(
                        AttributeShaderParameter(POSITION_ATTRIBUTE),
                        UniformShaderParameter(MATRIX_UNIFORM),
                        UniformShaderParameter(TEXTURE_MATRIX_UNIFORM),
                        UniformShaderParameter(ALPHA_UNIFORM),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM0),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM1))),
                GLES20ProgramCreator(TEXTURE_VERTEX_SHADER, String.format(YUV_NVXYF_TEXTURE_FRAGMENT_SHADER,
                        TEX_PREFIX, TEX_SAMPLER), arrayOf(
                        AttributeShaderParameter(POSITION_ATTRIBUTE),
                        UniformShaderParameter(MATRIX_UNIFORM),
                        UniformShaderParameter(TEXTURE_MATRIX_UNIFORM),
                        UniformShaderParameter(ALPHA_UNIFORM),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM0),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM1))),
                GLES20ProgramCreator(TEXTURE_VERTEX_SHADER, String.format(YUV_NVYX_TEXTURE_FRAGMENT_SHADER,
                        TEX_PREFIX, TEX_SAMPLER), arrayOf(
                        AttributeShaderParameter(POSITION_ATTRIBUTE),
                        UniformShaderParameter(MATRIX_UNIFORM),
                        UniformShaderParameter(TEXTURE_MATRIX_UNIFORM),
                        UniformShaderParameter(ALPHA_UNIFORM),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM0),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM1))),
                GLES20ProgramCreator(TEXTURE_VERTEX_SHADER, String.format(ABGR_TEXTURE_FRAGMENT_SHADER,
                        TEX_PREFIX, TEX_SAMPLER), arrayOf(
                        AttributeShaderParameter(POSITION_ATTRIBUTE),
                        UniformShaderParameter(MATRIX_UNIFORM),
                        UniformShaderParameter(TEXTURE_MATRIX_UNIFORM),
                        UniformShaderParameter(ALPHA_UNIFORM),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM0))),
                GLES20ProgramCreator(TEXTURE_VERTEX_SHADER, String.format(ARGB_TEXTURE_FRAGMENT_SHADER,
                        OES_PREFIX, OES_SAMPLER), arrayOf(
                        AttributeShaderParameter(POSITION_ATTRIBUTE),
                        UniformShaderParameter(MATRIX_UNIFORM),
                        UniformShaderParameter(TEXTURE_MATRIX_UNIFORM),
                        UniformShaderParameter(ALPHA_UNIFORM),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM0))),
                GLES20ProgramCreator(TEXTURE_VERTEX_SHADER, String.format(BGRA_TEXTURE_FRAGMENT_SHADER,
                        OES_PREFIX, OES_SAMPLER), arrayOf(
                        AttributeShaderParameter(POSITION_ATTRIBUTE),
                        UniformShaderParameter(MATRIX_UNIFORM),
                        UniformShaderParameter(TEXTURE_MATRIX_UNIFORM),
                        UniformShaderParameter(ALPHA_UNIFORM),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM0))),
                GLES20ProgramCreator(TEXTURE_VERTEX_SHADER, String.format(ABGR_TEXTURE_FRAGMENT_SHADER,
                        OES_PREFIX, OES_SAMPLER), arrayOf(
                        AttributeShaderParameter(POSITION_ATTRIBUTE),
                        UniformShaderParameter(MATRIX_UNIFORM),
                        UniformShaderParameter(TEXTURE_MATRIX_UNIFORM),
                        UniformShaderParameter(ALPHA_UNIFORM),
                        UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM0)))
        )

        /**
         * Copies values into a direct, native-order FloatBuffer and rewinds it to position 0.
         */
        private fun createBuffer(values: FloatArray): FloatBuffer {
            val buffer = ByteBuffer.allocateDirect(values.size * FLOAT_SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer()
            buffer.put(values, 0, values.size).position(0)
            return buffer
        }

        /**
         * Source region in texels: the content starts at the padding and spans texture.width by
         * texture.height. Example: padding (2, 4) with size 100 by 50 gives (2, 4, 102, 54).
         */
        private fun copyTextureCoordinates(texture: BasicTexture, source: RectF) {
            val cropLeft = texture.paddingX
            val cropTop = texture.paddingY
            source.set(cropLeft.toFloat(), cropTop.toFloat(),
                    (cropLeft + texture.width).toFloat(), (cropTop + texture.height).toFloat())
        }

        /**
         * Example: content 100 wide in a 128-wide texture with no padding gives right 100, pulled
         * in to 99, then 99/128 ≈ 0.773, while left 0 stays 0. The pull is skipped when the span
         * is 1 texel or less, so the rect does not collapse.
         */
        private fun convertCoordinate(source: RectF, texture: BasicTexture) {
            val width = texture.textureWidth
            val height = texture.textureHeight

            //  When the texture is larger than the content, pull the far edges in by one texel.
            if (width > texture.width || height > texture.height) {
                var right = source.right
                if (right > source.left + 1f) right -= 1f
                source.right = right
                var bottom = source.bottom
                if (bottom > source.top + 1f) bottom -= 1f
                source.bottom = bottom
            }

            //  Convert the rectangle to [0, 1].
            source.left = source.left / width
            source.right = source.right / width
            source.top = source.top / height
            source.bottom = source.bottom / height
        }

        /**
         * Logs the pending GL error flag without throwing; glGetError returns one flag per call,
         * so others may remain set.
         */
        fun checkError() {
            val error = GLES20.glGetError()
            if (error != GLES20.GL_NO_ERROR) {
                Log.e(TAG, "GL error: $error")
            }
        }

        /**
         * Queries GL only when DEBUG_LOG is on, so per-draw paths skip glGetError otherwise.
         */
        fun checkErrorDebug() {
            if (DEBUG_LOG) {
                checkError()
            }
        }

        /**
         * Same as checkError, with a caller-supplied tag in the message.
         */
        fun checkError(prefix: String) {
            val error = GLES20.glGetError()
            if (error != GLES20.GL_NO_ERROR) {
                Log.e(TAG, "$prefix.GL.error.$error")
            }
        }
    }
}
