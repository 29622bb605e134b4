package com.tencent.xcast;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds one reference from creation. retain and release return the count after the change.
 */
public class RefCountDelegate implements RefCounted {
    private final AtomicInteger mRefCount = new AtomicInteger(1);

    @Override
    public int retain() {
        return mRefCount.incrementAndGet();
    }

    @Override
    public int release() {
        return mRefCount.decrementAndGet();
    }
}
