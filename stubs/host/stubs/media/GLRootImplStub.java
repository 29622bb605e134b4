/*
 * Stand-in for the native side of com.tencent.xcast.GLRootImpl (the xcast library, which can't be
 * had here): nativeLockUpdate holds the engine's frame updates (MediaEngine) while the view tree
 * changes.
 */
package stubs.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.tencent.xcast.GLRootImpl", isInAndroidSdk = false)
public class GLRootImplStub {
    @Implementation
    protected static void nativeLockUpdate(boolean lock) {
        if (lock) {
            MediaEngine.updateLock.lock();
        } else {
            MediaEngine.updateLock.unlock();
        }
    }
}
