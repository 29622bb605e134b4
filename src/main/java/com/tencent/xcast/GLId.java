package com.tencent.xcast;

public interface GLId {
    int generateTexture();

    void setTextureParameters(int id, int target, int unit);

    void glGenBuffers(int n, int[] buffers, int offset);

    void glDeleteTextures(int n, int[] textures, int offset);

    void glDeleteBuffers(int n, int[] buffers, int offset);
}
