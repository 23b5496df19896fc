/*
 * Lets CameraHooks reposition the camera at the end of method_19321 of class_4184. Two injections
 * after the calls to method_19327 and method_19322 record the camera position at that moment as a
 * pivot. The TAIL injection takes that pivot and clears it. Only for the camera held by the
 * client's field_1773, it then asks CameraHooks.position for a pose built from the pivot, the
 * final position, the two angles and field_18714. A non-null pose replaces rotation and position
 * through the shadowed setters and can reset field_18719. While CameraHooks.passesWalls holds,
 * method_19318 keeps the full distance instead of clipping it against blocks.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.CameraHooks;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4184.class)
public abstract class FreelookCameraMixin {
    /**
     * Read twice per call: once as the pivot snapshot and once at TAIL as the final position
     * handed to CameraHooks.position.
     */
    @Shadow private class_243 field_18712;
    @Shadow private float field_18717;
    @Shadow private float field_18718;
    @Shadow private boolean field_18719;
    @Shadow @Final private Vector3f field_18714;
    @Shadow protected abstract void method_19325(float yaw, float pitch);
    @Shadow protected abstract void method_19327(double x, double y, double z);

    /**
     * Per-instance handoff between the injections within one method_19321 call; null means neither
     * setter call was reached in this call.
     */
    @Unique private class_243 bellevo$pivot;

    @Inject(method = "method_19321", at = {
            @At(value = "INVOKE", target = "Lnet/minecraft/class_4184;method_19327(DDD)V", shift = At.Shift.AFTER),
            @At(value = "INVOKE", target = "Lnet/minecraft/class_4184;method_19322(Lnet/minecraft/class_243;)V", shift = At.Shift.AFTER)
    })
    private void pivot(class_1937 level, class_1297 entity, boolean detached, boolean mirror, float partial, CallbackInfo callback) {
        // If both targets run, the later call overwrites the earlier snapshot, so the pivot is the
        // position right after the last of them.
        bellevo$pivot = field_18712;
    }

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void apply(class_1937 level, class_1297 entity, boolean detached, boolean mirror, float partial, CallbackInfo callback) {
        class_243 pivot = bellevo$pivot;
        // Cleared before any early return so a stale pivot never leaks into a later call.
        bellevo$pivot = null;
        // Skips any camera other than the one returned by method_19418 on the client's field_1773,
        // so other class_4184 instances keep their vanilla result.
        if (pivot == null || (Object) this != class_310.method_1551().field_1773.method_19418()) return;
        CameraHooks.CameraPose pose = CameraHooks.position(level, entity, pivot, field_18712, field_18718, field_18717, field_18714);
        if (pose == null) return;
        // Rotation is applied before position; method_19327 then receives the pose position's
        // three components directly.
        method_19325(pose.yaw(), pose.pitch());
        class_243 use = pose.position();
        method_19327(use.field_1352, use.field_1351, use.field_1350);
        // Only ever writes false, so a pose that does not ask to hide the body leaves field_18719
        // as method_19321 left it.
        if (pose.hideBody()) field_18719 = false;
    }

    @Inject(method = "method_19318", at = @At("HEAD"), cancellable = true)
    private void bellevo$passWalls(float distance, CallbackInfoReturnable<Float> callback) {
        if (CameraHooks.passesWalls()) callback.setReturnValue(distance);
    }
}
