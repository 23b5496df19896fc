// Stand-in for Blaze3D's CommandEncoder: accepts every command and does nothing; passes and queries are plain objects.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import net.minecraft.class_1011;

public interface CommandEncoder {
    /**
     * This stub hands back a pass that draws nothing, whereas the game's encoder refuses to open a
     * new pass while another is still open.
     */
    default RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, OptionalInt clearColor) {
        return new RenderPass() {};
    }

    default RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, OptionalInt clearColor,
                                        GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass() {};
    }

    default void clearColorTexture(GpuTexture texture, int color) {
    }

    default void clearColorAndDepthTextures(GpuTexture color, int clearColor, GpuTexture depth, double clearDepth) {
    }

    default void clearColorAndDepthTextures(GpuTexture color, int clearColor, GpuTexture depth, double clearDepth,
                                            int x, int y, int width, int height) {
    }

    /**
     * This stub drops the bytes, whereas a real encoder uploads them into the slice's range of the
     * GPU buffer.
     */
    default void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
    }

    default void writeToTexture(GpuTexture texture, class_1011 image) {
    }

    default void writeToTexture(GpuTexture texture, class_1011 image, int mipLevel, int depthOrLayer, int x, int y,
                                int width, int height, int sourceX, int sourceY) {
    }

    default void writeToTexture(GpuTexture texture, ByteBuffer data, class_1011.class_1012 format, int mipLevel,
                                int depthOrLayer, int x, int y, int width, int height) {
    }

    default void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int x, int y,
                                      int sourceX, int sourceY, int width, int height) {
    }

    default GpuQuery timerQueryBegin() {
        return new GpuQuery() {};
    }

    default void timerQueryEnd(GpuQuery query) {
    }
}
