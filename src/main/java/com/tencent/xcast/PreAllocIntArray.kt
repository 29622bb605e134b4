/*
 * A growable int list backed by a plain array that starts with 8 slots. That array is exposed
 * directly as internalArray, and only its first size entries are valid.
 */
package com.tencent.xcast

/**
 * 预分配的int数组，预分配8个位置来初始化
 */
class PreAllocIntArray {
    var internalArray: IntArray = IntArray(INIT_CAPACITY)
        private set
    val size: Int get() = _size
    private var _size: Int = 0
    fun add(value: Int) {
        if (internalArray.size == _size) {
            //扩展数组
            val newArray = IntArray(_size + _size)  //2倍扩容
            System.arraycopy(internalArray, 0, newArray, 0, _size)
            internalArray = newArray
        }
        internalArray[_size++] = value
    }

    /**
     * There is no emptiness check, so callers must call this only when size is above zero. The
     * popped value stays in the array.
     */
    fun removeLast(): Int {
        _size -= 1
        return internalArray[_size]
    }

    fun clear() {
        _size = 0
        // Resetting to 8 slots keeps the capacity above zero, so doubling in add always grows the
        // array: 8, 16, 32 and so on.
        if (internalArray.size != INIT_CAPACITY) {
            internalArray = IntArray(INIT_CAPACITY)
        }
    }

    companion object {
        private const val INIT_CAPACITY = 8

    }
}
