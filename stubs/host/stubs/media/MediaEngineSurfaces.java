/*
 * Stand-in for the part of the media engine (the native xcast library, which can't be had here)
 * that makes the codec surfaces: like its JNI code, it reaches the private constructors of
 * MediaCodecSurface (a decoder's output) and MediaCodecEncodeSurface (on an encoder's input
 * Surface) and hands the objects on.
 */
package stubs.media;

import android.view.Surface;

import com.tencent.xcast.MediaCodecEncodeSurface;
import com.tencent.xcast.MediaCodecSurface;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class MediaEngineSurfaces {
    private MediaEngineSurfaces() {
    }

    public static MediaCodecSurface newDecoderSurface(int width, int height) {
        return ReflectionHelpers.callConstructor(MediaCodecSurface.class,
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
    }

    public static MediaCodecEncodeSurface newEncoderSurface(Surface input) {
        return ReflectionHelpers.callConstructor(MediaCodecEncodeSurface.class, ClassParameter.from(Surface.class, input));
    }
}
