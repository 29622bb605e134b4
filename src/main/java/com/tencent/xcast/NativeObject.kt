package com.tencent.xcast

abstract class NativeObject {
    private external fun nativeRelease()

    // Field name is read by the native side
    private var native_: Long = 0
    protected fun getNative(): Long {
        return native_
    }

    protected fun setNative(native: Long) {
        this.native_ = native
    }

    /**
     * Overrides must call super to reach nativeRelease.
     */
    open fun release() {
        nativeRelease()
    }
}
