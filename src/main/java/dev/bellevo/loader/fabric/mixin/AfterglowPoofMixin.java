/*
 * Lets DissolveVisuals cancel method_36549 for one living entity; cancelling at HEAD skips the
 * whole vanilla body.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.DissolveVisuals;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class AfterglowPoofMixin {
    @Inject(method = "method_36549", at = @At("HEAD"), cancellable = true)
    private void bellevo$noPoof(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a class_1309 at compile
        // time.
        if (DissolveVisuals.hidesPoof((class_1309) (Object) this)) ci.cancel();
    }
}
