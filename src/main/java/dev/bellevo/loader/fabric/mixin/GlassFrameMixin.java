/*
 * Wraps the method_71095 call inside method_3188 of class_757 so that RenderContract.hudProjection
 * receives the width, height and field of view of each projection buffer request. The returned
 * slice always comes from the original call, unchanged. HandFrameMixin wraps the same call, so
 * both observers see each request.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bellevo.loader.fabric.visual.RenderContract;

import net.minecraft.class_11279;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Priority 800 sits below the default of 1000. This changes where this mixin is applied relative
 * to other class_757 mixins that wrap the same call.
 */
@Mixin(value = class_757.class, priority = 800)
public abstract class GlassFrameMixin {
    private static final String RENDER_LEVEL =
        "Lnet/minecraft/client/renderer/LevelRenderer;renderLevel(Lcom/mojang/blaze3d/resource/GraphicsResourceAllocator;Lnet/minecraft/client/DeltaTracker;ZLnet/minecraft/client/Camera;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lorg/joml/Vector4f;Z)V";

    private static final String HUD_PROJECTION =
        "Lnet/minecraft/client/renderer/CachedPerspectiveProjectionMatrixBuffer;getBuffer(IIF)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;";

    @WrapOperation(method = "method_3188", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11279;method_71095(IIF)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"))
    private com.mojang.blaze3d.buffers.GpuBufferSlice bellevo$glassHudProjection(
        class_11279 cache,
        int projectionWidth,
        int projectionHeight,
        float fov,
        Operation<com.mojang.blaze3d.buffers.GpuBufferSlice> original) {
        // The values are reported before original.call, so RenderContract already holds them when
        // the buffer is fetched. The arguments passed on are exactly the ones received.
        RenderContract.hudProjection(projectionWidth, projectionHeight, fov);
        return original.call(cache, projectionWidth, projectionHeight, fov);
    }

}
