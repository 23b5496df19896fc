/*
 * Lets OverlayVisuals draw an entity's flame in place of class_11685's method_73005, using the
 * same pose, buffers, render state and rotation the original receives.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.OverlayVisuals;

import net.minecraft.class_10017;
import net.minecraft.class_11685;
import net.minecraft.class_11697;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_11685.class)
public abstract class LowFireFlameMixin {
    @Inject(method = "method_73005",
            at = @At("HEAD"), cancellable = true)
    private void bellevo$paletteFlame(class_4587.class_4665 pose, class_4597 buffers, class_10017 state,
                                     Quaternionf rotation, class_11697 atlas, CallbackInfo ci) {
        // A true result means OverlayVisuals has already drawn the flame, so the original body is
        // skipped; on false the normal flame is drawn as usual.
        if (OverlayVisuals.renderEntityFlame(pose, buffers, state, rotation)) ci.cancel();
    }
}
