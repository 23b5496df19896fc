/*
 * Makes method_3950 of class_898 return false for any entity that CameraContract.hides, without
 * running the normal check; other entities go through method_3950 unchanged.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.CameraContract;

import net.minecraft.class_1297;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_898.class)
public abstract class PreviewEntityMixin {
    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
    private void bellevo$previewInside(class_1297 entity, class_4604 frustum, double x, double y, double z,
                                      CallbackInfoReturnable<Boolean> cir) {
        if (CameraContract.hides(entity)) {
            // setReturnValue on a cancellable callback also cancels it, so the rest of method_3950
            // is skipped.
            cir.setReturnValue(false);
        }
    }
}
