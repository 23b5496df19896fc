// Stand-in for Blaze3D's GpuBuffer: a buffer of the size it was made with; it holds no data.
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_UNIFORM = 128;

    private final long size;

    public GpuBuffer(long size) {
        this.size = size;
    }

    public long size() {
        return size;
    }

    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    @Override
    public void close() {
    }
}
