/*
 * Asks native code about pixel-format support, plane counts and hardware-buffer availability, and
 * checks the platform level for post-on-animation support.
 */
package com.tencent.xcast

import android.os.Build
import android.util.Log

internal object RenderUtils {
    const val TAG = "RenderUtils"

    @JvmStatic
    private external fun nativeFormatSupported(format: Int): Boolean
    @JvmStatic
    private external fun nativeFormatPlaneCount(format: Int): Int
    @JvmStatic
    private external fun nativeHardwareBufferAvailable(): Boolean

    fun isFormatSupported(format: Int): Boolean {
        return try {
            nativeFormatSupported(format)
        } catch (error: UnsatisfiedLinkError) {
            Log.e(TAG, error.toString())
            false
        }
    }

    fun getFormatPlaneCount(format: Int): Int {
        return try {
            nativeFormatPlaneCount(format)
        } catch (error: UnsatisfiedLinkError) {
            Log.e(TAG, error.toString())
            0
        }
    }

    /**
     * Queried once on first access and then cached. Unlike the two wrappers above, this path does
     * not catch UnsatisfiedLinkError.
     */
    val HARDWARE_BUFFER_AVAILABLE: Boolean by lazy { nativeHardwareBufferAvailable() }

    /**
     * Evaluated when the object is first initialized, and true on API 16 and above.
     */
    val HAS_POST_ON_ANIMATION     = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
}
