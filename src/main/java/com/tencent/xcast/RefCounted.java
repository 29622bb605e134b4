/*
 * Declares retain and release for objects shared by counting references.
 */
package com.tencent.xcast;

public interface RefCounted {
    public int retain();

    public int release();
}
