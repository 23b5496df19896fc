/*
 * Lets OverlayVisuals lower or replace the first-person burning overlay of class_4603. When
 * replacesOverlay holds, method_23070 draws nothing; otherwise its pose is pushed and moved down
 * by vanillaDrop for the whole call and popped when it returns. Once method_23067 has drawn the
 * screen effects, OverlayVisuals.render gets the same sleeping flag.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.bellevo.loader.fabric.visual.OverlayVisuals;

import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4603.class)
public abstract class LowFireOverlayMixin {
    @Inject(method = "method_23070", at = @At("HEAD"), cancellable = true)
    private static void bellevo$lowerFire(CallbackInfo ci, @Local(argsOnly = true) class_4587 pose) {
        if (OverlayVisuals.replacesOverlay()) {
            ci.cancel();
            return;
        }
        pose.method_22903();
        pose.method_46416(0f, -OverlayVisuals.vanillaDrop(), 0f);
    }

    @Inject(method = "method_23070", at = @At("RETURN"))
    private static void bellevo$lowerFireEnd(CallbackInfo ci, @Local(argsOnly = true) class_4587 pose) {
        pose.method_22909();
    }

    @Inject(method = "method_23067", at = @At("TAIL"))
    private void bellevo$fireOverlay(boolean sleeping, float partialTick, class_11659 collector, CallbackInfo ci) {
        OverlayVisuals.render(sleeping);
    }
}
