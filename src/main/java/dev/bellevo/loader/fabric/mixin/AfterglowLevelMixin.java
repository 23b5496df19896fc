/*
 * Hooks the level renderer at three points of a frame for DissolveVisuals. At the head of the
 * frame method, beginFrame runs before any entity of that frame is handled. After entities are
 * submitted, ghosts are submitted through the renderer's own entity dispatcher. At the end of the
 * frame-graph method, a pass is added using the renderer's field_53081 and the fog buffer.
 */
package dev.bellevo.loader.fabric.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.bellevo.loader.fabric.visual.DissolveVisuals;

import net.minecraft.class_11658;
import net.minecraft.class_11659;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_761;
import net.minecraft.class_898;
import net.minecraft.class_9779;
import net.minecraft.class_9909;
import net.minecraft.class_9922;
import net.minecraft.class_9960;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class AfterglowLevelMixin {
    /**
     * Shadowed so the hooks pass the renderer's own instances instead of creating new ones.
     */
    @Shadow
    @Final
    private class_898 field_4109;
    @Shadow
    @Final
    private class_9960 field_53081;

    @Inject(method = "method_22710", at = @At("HEAD"))
    private void bellevo$afterglowFrame(class_9922 spriteGetter, class_9779 deltaTracker, boolean renderBlockOutline, class_4184 camera, Matrix4f frustumMatrix, Matrix4f projectionMatrix, Matrix4f projectionMatrixForCulling, GpuBufferSlice fogBuffer, Vector4f fogColor, boolean renderSky, CallbackInfo ci) {
        DissolveVisuals.beginFrame();
    }

    /**
     * TAIL, so the ghosts go into the same collector after the vanilla submissions.
     */
    @Inject(method = "method_72916", at = @At("TAIL"))
    private void bellevo$afterglowGhosts(class_4587 poseStack, class_11658 renderState, class_11659 nodeCollector, CallbackInfo ci) {
        DissolveVisuals.submitGhosts(field_4109, renderState, poseStack, nodeCollector);
    }

    @Inject(method = "method_62201", at = @At("TAIL"))
    private void bellevo$afterglowLight(class_9909 frame, GpuBufferSlice fogBuffer, CallbackInfo ci) {
        DissolveVisuals.addPass(frame, field_53081, fogBuffer);
    }
}
