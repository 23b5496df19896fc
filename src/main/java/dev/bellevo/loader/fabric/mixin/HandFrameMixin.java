/*
 * Hooks method_3188 of class_757 twice. At its head it advances HandVisuals once per call. Around
 * its method_71095 call it reports the projection width, height and field of view to HandSweeps,
 * then passes them on unchanged. GlassFrameMixin wraps the same method_71095 call, so both
 * HandSweeps and RenderContract see each request.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bellevo.loader.fabric.visual.HandSweeps;
import dev.bellevo.loader.fabric.visual.HandVisuals;

import net.minecraft.class_11279;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class HandFrameMixin {
    private static final String HUD_PROJECTION =
        "Lnet/minecraft/client/renderer/CachedPerspectiveProjectionMatrixBuffer;getBuffer(IIF)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;";

    @Inject(method = "method_3188", at = @At("HEAD"))
    private void bellevo$handFrame(class_9779 deltaTracker, CallbackInfo ci) {
        // Runs before the rest of method_3188's body, giving HandVisuals exactly one frame call
        // per method_3188 call.
        HandVisuals.frame();
    }

    @WrapOperation(method = "method_3188", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11279;method_71095(IIF)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"))
    private com.mojang.blaze3d.buffers.GpuBufferSlice bellevo$handProjection(
        class_11279 cache,
        int projectionWidth,
        int projectionHeight,
        float fov,
        Operation<com.mojang.blaze3d.buffers.GpuBufferSlice> original) {
        HandSweeps.hudProjection(projectionWidth, projectionHeight, fov);
        // The slice comes from original.call with the same arguments, so the cache lookup and its
        // result are untouched.
        return original.call(cache, projectionWidth, projectionHeight, fov);
    }
}
