/*
 * Skips method_1753 of class_329 entirely while CameraContract.active is true, by cancelling at
 * HEAD before the body uses the class_332 argument. When CameraContract is inactive, the method
 * runs as usual.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.CameraContract;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class PreviewGuiMixin {
    @Inject(method = "method_1753", at = @At("HEAD"), cancellable = true)
    private void bellevo$previewClear(class_332 graphics, class_9779 delta, CallbackInfo ci) {
        if (CameraContract.active()) {
            ci.cancel();
        }
    }
}
