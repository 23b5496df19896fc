/*
 * Skips the class_979 render method for a render state whenever ElytraStates reports that state's
 * elytra as hidden, cancelling the call at its head before anything is drawn.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.ElytraStates;

import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_979;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_979.class)
public abstract class WingsElytraMixin {
    @Inject(method = "method_17161(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10034;FF)V",
            at = @At("HEAD"), cancellable = true)
    private void bellevo$wingsInstead(class_4587 pose, class_11659 order, int packedLight,
                                     class_10034 state, float yRot, float xRot, CallbackInfo callback) {
        // The Object cast lets the pattern test compile against the declared class_10034 type;
        // states that are not class_10055 always render normally.
        if ((Object) state instanceof class_10055 avatar && ElytraStates.hidesElytra(avatar)) {
            callback.cancel();
        }
    }
}
