/*
 * Stand-in for the native side of com.tencent.xcast.NativeTexture (the xcast library, which can't
 * be had here): a texture holding the last frame delivered to it (MediaEngine), or nothing.
 * nativeMarkDirty and nativeDrawDone have nothing to do here: the frame's GL textures come ready
 * from the decoder.
 */
package stubs.media;

import com.tencent.avlab.sdk.XcastVariant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.tencent.xcast.NativeTexture", isInAndroidSdk = false)
public class NativeTextureStub extends NativeObjectStub {
    private static final MediaEngine.Texture NONE = new MediaEngine.Texture();

    private MediaEngine.Texture texture() {
        Object state = state();
        return state instanceof MediaEngine.Texture ? (MediaEngine.Texture) state : NONE;
    }

    private MediaEngine.Frame frame() {
        return texture().frame;
    }

    @Implementation
    protected void nativeInit() {
        attach(new MediaEngine.Texture());
    }

    /** A texture can be drawn once it holds a frame. */
    @Implementation
    protected boolean nativeDrawPrepare() {
        MediaEngine.Frame frame = frame();
        return frame.textureIds.length > 0 && frame.width > 0 && frame.height > 0;
    }

    @Implementation
    protected void nativeRecycle() {
        texture().frame = MediaEngine.Frame.EMPTY;
    }

    @Implementation
    protected int nativeGetTarget() {
        return texture().target;
    }

    @Implementation
    protected int nativeGetTexCount() {
        return frame().textureIds.length;
    }

    @Implementation
    protected int nativeGetTexId(int i) {
        int[] ids = frame().textureIds;
        return i < ids.length ? ids[i] : 0;
    }

    @Implementation
    protected int nativeGetFormat() {
        return frame().format;
    }

    @Implementation
    protected int nativeGetPaddingXY(boolean isX) {
        return isX ? frame().paddingX : frame().paddingY;
    }

    @Implementation
    protected int nativeGetSize(boolean isWidth) {
        return isWidth ? frame().width : frame().height;
    }

    @Implementation
    protected int nativeGetTextureSize(boolean isWidth) {
        return isWidth ? frame().textureWidth : frame().textureHeight;
    }

    @Implementation
    protected int nativeGetRotateDegree() {
        return frame().rotation;
    }

    /** Puts a frame (keys as in MediaEngine.Frame) in this texture. */
    @Implementation
    protected boolean update(XcastVariant variant) {
        MediaEngine.Texture texture = texture();
        if (texture == NONE) {
            return false;
        }
        texture.frame = new MediaEngine.Frame(variant);
        return true;
    }
}
