/*
 * At the head of method_22710 on class_761, passes the camera, model-view matrix, basic projection
 * matrix and fog slice to RenderContract.beginFrame. This starts RenderContract's per-frame state
 * before the level body runs, and RenderContract.renderWorld runs once the level is drawn.
 * GameplayProjectionMixin hooks the same method head and forwards the same view values to
 * Projector and VisualHooks.
 */
package dev.bellevo.loader.fabric.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.bellevo.loader.fabric.visual.RenderContract;

import net.minecraft.class_4184;
import net.minecraft.class_761;
import net.minecraft.class_9779;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class GlassLevelMixin {
    @Inject(method = "method_22710", at = @At("HEAD"))
    private void bellevo$glassFrame(class_9922 allocator, class_9779 deltaTracker, boolean renderOutline,
                                   class_4184 camera, Matrix4f modelviewMatrix,
                                   Matrix4f basicProjectionMatrix,
                                   Matrix4f cullingProjection,
                                   GpuBufferSlice fog,
                                   Vector4f fogColor, boolean renderSky,
                                   CallbackInfo ci) {
        // The culling projection, fog colour and the outline and sky flags are received but not
        // forwarded.
        RenderContract.beginFrame(camera, modelviewMatrix, basicProjectionMatrix, fog);
    }

    @Inject(method = "method_22710", at = @At("RETURN"))
    private void bellevo$glassWorld(CallbackInfo ci) {
        RenderContract.renderWorld();
    }
}
