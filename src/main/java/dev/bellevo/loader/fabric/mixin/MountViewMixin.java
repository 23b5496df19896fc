/*
 * Suppresses parts of class_757's rendering while GameHooks.cockpit() is true: method_3186 is
 * cancelled outright, and in method_3172 the call to class_759's method_22976 is skipped. When
 * cockpit() is false, both run normally.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bellevo.loader.fabric.visual.GameHooks;

import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class MountViewMixin {
    @Inject(method = "method_3186",
            at = @At("HEAD"), cancellable = true)
    private void bellevo$seatedView(class_4587 poses, float frame, CallbackInfo callback) {
        // Cancelling at HEAD skips all of method_3186 for as long as cockpit() holds.
        if (GameHooks.cockpit()) callback.cancel();
    }

    /**
     * WrapOperation drops only this one call and lets the rest of method_3172 run, which
     * cancelling the whole method would not allow.
     */
    @WrapOperation(method = "method_3172", at = @At(value =
            "INVOKE", target =
            "Lnet/minecraft/class_759;method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_746;I)V"))
    private void bellevo$seatedHands(class_759 renderer, float frame, class_4587 poses, class_11659 collector,
                                    class_746 player, int light, Operation<Void> original) {
        // When it does run, the call is forwarded with its arguments unchanged.
        if (!GameHooks.cockpit()) original.call(renderer, frame, poses, collector, player, light);
    }
}
