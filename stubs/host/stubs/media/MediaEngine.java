/*
 * Stand-in for the device-side media engine of the native xcast library, which can't be had here:
 * the state its JNI side keeps for the render library. Each NativeObject gets a handle in its
 * native_ field; a NativeTexture's handle leads to the frame it holds, and a GLVideoView's handle
 * to its binding of a source to its texture (GLVideoView.nativeInit). The caller that plays the
 * decoder delivers a frame description to a source with deliverFrame; the engine puts it in each
 * bound texture and asks the view to draw again, under the update lock that
 * GLRootImpl.nativeLockUpdate takes while the view tree changes.
 */
package stubs.media;

import android.opengl.GLES20;

import com.tencent.avlab.sdk.XcastVariant;
import com.tencent.xcast.GLVideoView;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class MediaEngine {
    /** A frame in a texture; an empty one has no size and no planes. */
    static final class Frame {
        static final Frame EMPTY = new Frame(new XcastVariant());

        final int width;
        final int height;
        final int textureWidth;
        final int textureHeight;
        final int paddingX;
        final int paddingY;
        final int format;
        final int rotation;
        final int[] textureIds;

        /**
         * Keys: width, height, texture_width and texture_height (default: width and height),
         * padding_x, padding_y, format, rotation (default 0), textures (int[] of GL texture names).
         */
        Frame(XcastVariant v) {
            width = intOf(v, "width", 0);
            height = intOf(v, "height", 0);
            textureWidth = intOf(v, "texture_width", width);
            textureHeight = intOf(v, "texture_height", height);
            paddingX = intOf(v, "padding_x", 0);
            paddingY = intOf(v, "padding_y", 0);
            format = intOf(v, "format", 0);
            rotation = intOf(v, "rotation", 0);
            int[] ids = (int[]) v.get("textures");
            textureIds = ids == null ? new int[0] : ids.clone();
        }

        private static int intOf(XcastVariant v, String key, int fallback) {
            Object value = v.get(key);
            return value == null ? fallback : ((Number) value).intValue();
        }
    }

    /** A native texture; the engine's textures are 2D textures. */
    static final class Texture {
        final int target = GLES20.GL_TEXTURE_2D;
        volatile Frame frame = Frame.EMPTY;
    }

    /** What GLVideoView.nativeInit binds: a source's frames go to the view's texture. */
    static final class Binding {
        final GLVideoView view;
        final String source;
        final Texture texture;

        Binding(GLVideoView view, String source, Texture texture) {
            this.view = view;
            this.source = source;
            this.texture = texture;
        }
    }

    static final ReentrantLock updateLock = new ReentrantLock();
    private static final Map<Long, Object> objects = new HashMap<>();
    private static long nextHandle = 1;

    static synchronized long attach(Object state) {
        long handle = nextHandle++;
        objects.put(handle, state);
        return handle;
    }

    static synchronized Object get(long handle) {
        return objects.get(handle);
    }

    static synchronized void free(long handle) {
        objects.remove(handle);
    }

    static long handleOf(Object nativeObject) {
        return ReflectionHelpers.getField(nativeObject, "native_");
    }

    private static synchronized List<Binding> bindingsOf(String source) {
        List<Binding> found = new ArrayList<>();
        for (Object state : objects.values()) {
            if (state instanceof Binding && ((Binding) state).source.equals(source)) {
                found.add((Binding) state);
            }
        }
        return found;
    }

    /**
     * Puts the frame in the bound textures and has each view draw again; a view whose image size
     * changed is laid out again first. Returns how many views the frame reached.
     */
    static int deliver(List<Binding> bindings, XcastVariant frame) {
        Frame next = new Frame(frame);
        List<GLVideoView> resized = new ArrayList<>();
        updateLock.lock();
        try {
            for (Binding binding : bindings) {
                Frame last = binding.texture.frame;
                binding.texture.frame = next;
                if (last.width != next.width || last.height != next.height) {
                    resized.add(binding.view);
                }
            }
        } finally {
            updateLock.unlock();
        }
        for (Binding binding : bindings) {
            if (resized.contains(binding.view)) {
                binding.view.requestLayout();
            } else {
                binding.view.invalidate();
            }
        }
        return bindings.size();
    }

    /** The decoder's side: delivers a frame (keys as in Frame) to every view bound to the source. */
    public static int deliverFrame(String source, XcastVariant frame) {
        return deliver(bindingsOf(source), frame);
    }
}
