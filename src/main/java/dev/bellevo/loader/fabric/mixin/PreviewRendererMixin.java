/*
 * Adjusts three methods of class_757 while CameraContract.active is true. The float result of
 * method_3196 is replaced by CameraContract.fov applied to that result, but only when the world
 * flag is set. method_3198 and method_3186 are cancelled at HEAD, so their bodies never run on the
 * class_4587 pose stack.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.CameraContract;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
public abstract class PreviewRendererMixin {
    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void bellevo$previewLens(class_4184 camera, float partialTick, boolean world,
                                    CallbackInfoReturnable<Float> cir) {
        // The check sits at RETURN so that fov receives the value the method computed; for
        // example, a computed 70.0f becomes fov(70.0f). Calls with world false keep their original
        // value.
        if (world && CameraContract.active()) {
            cir.setReturnValue(CameraContract.fov(cir.getReturnValueF()));
        }
    }

    @Inject(method = "method_3198", at = @At("HEAD"), cancellable = true)
    private void bellevo$previewSteadyHurt(class_4587 poses, float partialTick, CallbackInfo ci) {
        // Both cancellations depend only on active(), so they stop and resume together with the
        // preview.
        if (CameraContract.active()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_3186", at = @At("HEAD"), cancellable = true)
    private void bellevo$previewSteadyBob(class_4587 poses, float partialTick, CallbackInfo ci) {
        if (CameraContract.active()) {
            ci.cancel();
        }
    }
}
