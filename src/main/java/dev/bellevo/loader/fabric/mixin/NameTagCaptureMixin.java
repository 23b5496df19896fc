/*
 * Offers each name tag that class_897's method_3926 is about to submit to EntityVisuals.capture,
 * with the render state and the pose the tag would be drawn with. A true answer means the tag was
 * taken over, and the vanilla tag is not submitted.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.EntityVisuals;

import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_4587;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_897.class)
public abstract class NameTagCaptureMixin {
    @Inject(method = "method_3926", at = @At("HEAD"), cancellable = true)
    private void bellevo$captureTag(class_10017 state, class_4587 poseStack, class_11659 collector,
                                   class_12075 cameraState, CallbackInfo callback) {
        if (EntityVisuals.capture(state, poseStack)) callback.cancel();
    }
}
