/*
 * Stand-in for the native side of com.tencent.xcast.NativeObject (the xcast library, which can't
 * be had here): nativeRelease frees the engine state behind the object's native_ handle.
 */
package stubs.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.tencent.xcast.NativeObject", isInAndroidSdk = false)
public class NativeObjectStub {
    @RealObject
    protected Object real;

    protected Object state() {
        return MediaEngine.get(MediaEngine.handleOf(real));
    }

    /** Ties the object to new engine state, freeing what it held before. */
    protected void attach(Object state) {
        nativeRelease();
        ReflectionHelpers.setField(real, "native_", MediaEngine.attach(state));
    }

    @Implementation
    protected void nativeRelease() {
        MediaEngine.free(MediaEngine.handleOf(real));
        ReflectionHelpers.setField(real, "native_", 0L);
    }
}
