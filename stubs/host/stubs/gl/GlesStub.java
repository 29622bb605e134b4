/*
 * Stand-in for the device's GLES 2.0 driver (android.opengl.GLES20), which can't be had here;
 * Robolectric hosts it in place of its own partial fake. It hands out and deletes texture, buffer,
 * shader and program names (a program only while a context is current), links every program, and
 * records each glDrawArrays with the state it used (program, matrices, colour, bound textures,
 * viewport, scissor and blend func). No pixel is drawn.
 */
package stubs.gl;

import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(GLES20.class)
public class GlesStub {
    /** One glDrawArrays call and the state it ran with. */
    public static class Draw {
        public int mode;
        public int count;
        public int program;
        public float[] matrix;
        public float[] textureMatrix;
        public float[] color;
        public int texture;
        public int[] viewport;
        public int[] scissor;
        /** The source and destination blend factors, or null with blending off. */
        public int[] blend;

        /** Where the unit square lands, in pixels from the top-left of the viewport. */
        public RectF pixelRect() {
            float[] a = project(0, 0);
            float[] b = project(1, 1);
            RectF rect = new RectF(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
            rect.set(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
            return rect;
        }

        private float[] project(float x, float y) {
            float ndcX = matrix[0] * x + matrix[4] * y + matrix[12];
            float ndcY = matrix[1] * x + matrix[5] * y + matrix[13];
            return new float[]{(ndcX + 1) / 2 * viewport[2], (1 - ndcY) / 2 * viewport[3]};
        }
    }

    private static int nextName = 1;
    private static final Set<Integer> textures = new HashSet<>();
    private static final Set<Integer> buffers = new HashSet<>();
    private static final List<Integer> deletedTextures = new ArrayList<>();
    private static final Map<Integer, String> uniforms = new HashMap<>();
    private static final Map<String, float[]> uniformValues = new HashMap<>();
    private static final Map<Integer, Integer> boundTextures = new HashMap<>();
    private static final List<Draw> draws = new ArrayList<>();
    private static int program;
    private static int activeUnit = GLES20.GL_TEXTURE0;
    private static int[] viewport = new int[4];
    private static int[] scissorBox = new int[4];
    private static boolean scissor;
    private static boolean blend;
    private static int[] blendFunc = {GLES20.GL_ONE, GLES20.GL_ZERO};

    private static void generate(Set<Integer> names, int n, int[] out, int offset) {
        for (int i = 0; i < n; i++) {
            out[offset + i] = nextName++;
            names.add(out[offset + i]);
        }
    }

    @Implementation
    protected static synchronized void glGenTextures(int n, int[] out, int offset) {
        generate(textures, n, out, offset);
    }

    @Implementation
    protected static synchronized void glDeleteTextures(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            textures.remove(names[offset + i]);
            deletedTextures.add(names[offset + i]);
        }
    }

    @Implementation
    protected static synchronized void glGenBuffers(int n, int[] out, int offset) {
        generate(buffers, n, out, offset);
    }

    @Implementation
    protected static synchronized void glDeleteBuffers(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            buffers.remove(names[offset + i]);
        }
    }

    @Implementation
    protected static synchronized int glCreateShader(int type) {
        return nextName++;
    }

    @Implementation
    protected static synchronized int glCreateProgram() {
        // Like a driver, GL makes nothing without a context current on the calling thread.
        return EGL14.eglGetCurrentContext().equals(EGL14.EGL_NO_CONTEXT) ? 0 : nextName++;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        // Every pname answers GL_TRUE whatever the program, so any link status reads as success,
        // where GLES answers per pname, such as a length for GL_INFO_LOG_LENGTH.
        params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        // Likewise, every shader reads as compiled.
        params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static synchronized int glGetUniformLocation(int program, String name) {
        // Each call takes a new location from the shared counter, even for the same name, and an
        // unknown name never gives -1 as it does in GLES.
        int location = nextName++;
        uniforms.put(location, name);
        return location;
    }

    @Implementation
    protected static synchronized int glGetAttribLocation(int program, String name) {
        return nextName++;
    }

    @Implementation
    protected static synchronized void glUseProgram(int name) {
        program = name;
    }

    @Implementation
    protected static synchronized void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        float[] matrix = new float[16];
        System.arraycopy(value, offset, matrix, 0, 16);
        // Values are kept by uniform name across all programs, only the first of count matrices is
        // kept, and transpose is ignored, where GLES keeps values per program.
        uniformValues.put(uniforms.get(location), matrix);
    }

    @Implementation
    protected static synchronized void glUniform4fv(int location, int count, float[] value, int offset) {
        float[] vector = new float[4];
        System.arraycopy(value, offset, vector, 0, 4);
        uniformValues.put(uniforms.get(location), vector);
    }

    @Implementation
    protected static synchronized void glActiveTexture(int unit) {
        activeUnit = unit;
    }

    @Implementation
    protected static synchronized void glBindTexture(int target, int name) {
        // The target is ignored, so binds to different targets on one unit overwrite each other,
        // unlike GLES.
        boundTextures.put(activeUnit, name);
    }

    @Implementation
    protected static synchronized void glViewport(int x, int y, int width, int height) {
        viewport = new int[]{x, y, width, height};
    }

    @Implementation
    protected static synchronized void glScissor(int x, int y, int width, int height) {
        scissorBox = new int[]{x, y, width, height};
    }

    @Implementation
    protected static synchronized void glEnable(int cap) {
        if (cap == GLES20.GL_SCISSOR_TEST) {
            scissor = true;
        }
        if (cap == GLES20.GL_BLEND) {
            blend = true;
        }
    }

    @Implementation
    protected static synchronized void glDisable(int cap) {
        if (cap == GLES20.GL_SCISSOR_TEST) {
            scissor = false;
        }
        if (cap == GLES20.GL_BLEND) {
            blend = false;
        }
    }

    @Implementation
    protected static synchronized void glBlendFunc(int sfactor, int dfactor) {
        blendFunc = new int[]{sfactor, dfactor};
    }

    @Implementation
    protected static synchronized void glDrawArrays(int mode, int first, int count) {
        // Nothing is drawn, and first is not recorded.
        Draw draw = new Draw();
        draw.mode = mode;
        draw.count = count;
        draw.program = program;
        draw.matrix = uniformValues.get("uMatrix");
        draw.textureMatrix = uniformValues.get("uTextureMatrix");
        draw.color = uniformValues.get("uColor");
        Integer texture = boundTextures.get(GLES20.GL_TEXTURE0);
        draw.texture = texture == null ? 0 : texture;
        draw.viewport = viewport.clone();
        draw.scissor = scissor ? scissorBox.clone() : null;
        draw.blend = blend ? blendFunc.clone() : null;
        draws.add(draw);
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_VENDOR ? "stand-in" : "GLES 2.0 stand-in";
    }

    // What a test can see of the device.

    public static synchronized List<Draw> draws() {
        return new ArrayList<>(draws);
    }

    public static synchronized void clearDraws() {
        draws.clear();
    }

    public static synchronized boolean isTexture(int name) {
        return textures.contains(name);
    }

    public static synchronized int liveBuffers() {
        return buffers.size();
    }

    /** Every name glDeleteTextures was given, in order, repeats included. */
    public static synchronized List<Integer> deletedTextures() {
        return new ArrayList<>(deletedTextures);
    }
}
