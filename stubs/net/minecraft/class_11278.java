// Stand-in for Minecraft's class_11278 (intermediary name, a cached orthographic projection buffer): hands out a plain uniform slice.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

public class class_11278 {
    private final GpuBuffer buffer = new GpuBuffer(64);

    public class_11278(String label, float near, float far, boolean invertY) {
    }

    /** The projection for a size. */
    public GpuBufferSlice method_71092(float width, float height) {
        return buffer.slice();
    }
}
