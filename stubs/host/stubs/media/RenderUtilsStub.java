/*
 * Stand-in for the native side of com.tencent.xcast.RenderUtils (the xcast library, which can't be
 * had here): the formats supported are those GLES20Canvas has a program for, with the planes that
 * program samples (1 for formats 0-2, 2 for 9, 10 and 24, 3 for 6, 8, 21 and 23); the stand-in has
 * no hardware buffers.
 */
package stubs.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.tencent.xcast.RenderUtils", isInAndroidSdk = false)
public class RenderUtilsStub {
    @Implementation
    protected static boolean nativeFormatSupported(int format) {
        return nativeFormatPlaneCount(format) > 0;
    }

    @Implementation
    protected static int nativeFormatPlaneCount(int format) {
        switch (format) {
            case 0: case 1: case 2:
                return 1;
            case 9: case 10: case 24:
                return 2;
            case 6: case 8: case 21: case 23:
                return 3;
            default:
                return 0;
        }
    }

    @Implementation
    protected static boolean nativeHardwareBufferAvailable() {
        return false;
    }
}
