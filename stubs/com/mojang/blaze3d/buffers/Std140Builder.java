// Stand-in for Blaze3D's Std140Builder: writes values into a ByteBuffer with std140 alignment.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

import org.joml.Matrix4fc;

/**
 * Writes vectors and 4x4 matrices into the given buffer, padding each to a 16-byte boundary
 * counted from the position where the builder was made; get() flips the buffer for reading.
 */
public class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
        this.start = buffer.position();
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    public ByteBuffer get() {
        return buffer.flip();
    }

    private void align(int alignment) {
        int offset = buffer.position() - start;
        buffer.position(start + (offset + alignment - 1) / alignment * alignment);
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putIVec4(int x, int y, int z, int w) {
        align(16);
        buffer.putInt(x).putInt(y).putInt(z).putInt(w);
        return this;
    }

    public Std140Builder putMat4f(Matrix4fc matrix) {
        align(16);
        matrix.get(buffer);
        buffer.position(buffer.position() + 64);
        return this;
    }
}
