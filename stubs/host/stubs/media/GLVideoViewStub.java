/*
 * Stand-in for the native side of com.tencent.xcast.GLVideoView (the xcast library, which can't be
 * had here): nativeInit binds the view's source (its viewId) to its texture, and update delivers a
 * frame to this view alone. The binding is freed by nativeRelease (NativeObjectStub).
 */
package stubs.media;

import com.tencent.avlab.sdk.XcastVariant;
import com.tencent.xcast.BasicTexture;
import com.tencent.xcast.GLVideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;

@Implements(className = "com.tencent.xcast.GLVideoView", isInAndroidSdk = false)
public class GLVideoViewStub extends NativeObjectStub {
    @Implementation
    protected void nativeInit(String parentViewId, String viewId, BasicTexture texture) {
        Object state = MediaEngine.get(MediaEngine.handleOf(texture));
        if (state instanceof MediaEngine.Texture) {
            attach(new MediaEngine.Binding((GLVideoView) real, viewId, (MediaEngine.Texture) state));
        }
    }

    @Implementation
    protected void update(XcastVariant xcast) {
        Object state = state();
        if (state instanceof MediaEngine.Binding) {
            MediaEngine.deliver(Collections.singletonList((MediaEngine.Binding) state), xcast);
        }
    }
}
