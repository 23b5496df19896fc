/*
 * Reports landings and footsteps of class_1297 to VisualHooks before the original runs. method_5623
 * counts as a landing when it is told the entity is on the ground with a fall distance above zero,
 * which is read before method_5623 resets it; each method_5712 call is one step.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.VisualHooks;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1297.class)
public abstract class EntityLandMixin {
    @Shadow public double field_6017;

    @Inject(method = "method_5623", at = @At("HEAD"))
    private void bellevo$land(double heightDifference, boolean onGround, class_2680 state, class_2338 landedPosition, CallbackInfo ci) {
        if (onGround && field_6017 > 0.0D) VisualHooks.land((class_1297) (Object) this, field_6017);
    }

    @Inject(method = "method_5712", at = @At("HEAD"))
    private void bellevo$step(class_2338 pos, class_2680 state, CallbackInfo ci) {
        VisualHooks.step((class_1297) (Object) this);
    }
}
