/*
 * Turns a false result of class_922's method_4055 into true when EntityVisuals.showOwn accepts the
 * entity; a true result is never changed.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.EntityVisuals;

import net.minecraft.class_1309;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_922.class)
public abstract class NameTagOwnMixin {
    @Inject(method =
            "method_4055(Lnet/minecraft/class_1309;D)Z", at = @At("RETURN"), cancellable = true)
    private void bellevo$ownTag(class_1309 entity, double distanceSq,
                               CallbackInfoReturnable<Boolean> callback) {
        // getReturnValueZ reads the primitive boolean. Because && short-circuits, showOwn is
        // consulted only when the original said false.
        if (!callback.getReturnValueZ() && EntityVisuals.showOwn(entity)) {
            callback.setReturnValue(true);
        }
    }
}
