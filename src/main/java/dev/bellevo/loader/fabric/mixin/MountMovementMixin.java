/*
 * Replaces the class_241 returned by class_746's method_67270 with the value
 * GameHooks.drivingInput derives from it.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.GameHooks;

import net.minecraft.class_241;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_746.class)
public abstract class MountMovementMixin {
    @Inject(method = "method_67270", at = @At("RETURN"), cancellable = true)
    private void bellevo$driveHeading(class_241 input, CallbackInfoReturnable<class_241> callback) {
        // Only the original return value reaches GameHooks, and its result always becomes the
        // method's return value.
        callback.setReturnValue(GameHooks.drivingInput(callback.getReturnValue()));
    }
}
