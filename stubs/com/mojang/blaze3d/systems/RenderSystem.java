// Stand-in for Blaze3D's RenderSystem: hands out the device that draws nothing; state calls are accepted and do nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.class_10366;
import net.minecraft.class_12137;

import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice() {};
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);

    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static Matrix4fc getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static class_5590 getSequentialBuffer(VertexFormat.class_5596 mode) {
        // This stub makes a new object on each call, whereas the game hands out one shared index
        // buffer for each draw mode.
        return new class_5590();
    }

    /**
     * This stub keeps no projection, whereas the game stores it for later draws to use.
     */
    public static void setProjectionMatrix(GpuBufferSlice projection, class_10366 type) {
    }

    public static void backupProjectionMatrix() {
    }

    public static void restoreProjectionMatrix() {
    }

    public static void setShaderFog(GpuBufferSlice fog) {
    }

    public static void bindDefaultUniforms(RenderPass pass) {
    }

    public static void enableScissorForRenderTypeDraws(int x, int y, int width, int height) {
    }

    public static void disableScissorForRenderTypeDraws() {
    }

    /** Shared sequential index buffer (intermediary name). */
    public static final class class_5590 {
        public GpuBuffer method_68274(int indexCount) {
            return new GpuBuffer(indexCount * 4L);
        }

        public VertexFormat.class_5595 method_31924() {
            return VertexFormat.class_5595.field_27373;
        }
    }

    /** The client's sampler cache (its class is not named by the mod): one sampler per filter. */
    public static final class SamplerCache {
        private final class_12137[] samplers = {new class_12137(), new class_12137()};

        public class_12137 method_75294(FilterMode filter) {
            return samplers[filter.ordinal()];
        }

        public class_12137 method_76520(FilterMode filter, boolean mipmaps) {
            return samplers[filter.ordinal()];
        }
    }

    /** The client's per-draw uniform writer (its class is not named by the mod). */
    public static final class DynamicUniforms {
        public GpuBufferSlice method_71106(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset,
                                           Matrix4fc textureMatrix) {
            // This stub writes none of the arguments and returns a fresh 160-byte buffer, whereas
            // the game writes them into a shared buffer and returns a slice of it.
            return new GpuBuffer(160).slice();
        }
    }
}
