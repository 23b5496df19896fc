// Stand-in for Blaze3D's GpuDevice: a device that draws nothing; its factories return plain objects of the sizes they were given.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.util.OptionalDouble;
import java.util.function.Supplier;

import net.minecraft.class_12137;

public interface GpuDevice {
    default CommandEncoder createCommandEncoder() {
        return new CommandEncoder() {};
    }

    default class_12137 createSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, int maxAnisotropy,
                                      OptionalDouble maxLod) {
        return new class_12137();
    }

    default GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height,
                                     int depthOrLayers, int mipLevels) {
        // This stub ignores the usage, format and layer count, whereas the game allocates storage
        // of that format on the GPU.
        return new GpuTexture(width, height, mipLevels);
    }

    default GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture, 0);
    }

    default GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        return new GpuTextureView(texture, baseMipLevel);
    }

    default GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(size);
    }

    default CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return new CompiledRenderPipeline() {};
    }

    default String getBackendName() {
        return "none";
    }

    default String getVersion() {
        return "";
    }

    default String getRenderer() {
        return "";
    }

    default int getMaxTextureSize() {
        return 16384;
    }

    /**
     * This stub always returns 256, whereas the real device reports its driver's uniform offset
     * alignment, which can differ.
     */
    default int getUniformOffsetAlignment() {
        return 256;
    }

    default int getMaxSupportedAnisotropy() {
        return 1;
    }
}
