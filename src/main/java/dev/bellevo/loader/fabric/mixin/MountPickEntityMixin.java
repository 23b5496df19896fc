/*
 * Overrides the class_243 results of four class_1297 methods, but only for the entity that is the
 * client's own field_1724 and only when GameHooks.applies accepts it. For method_5828 and
 * method_75117 the original is skipped and GameHooks.view supplies the result. For method_5836 and
 * method_33571 the original runs first, and GameHooks.eye adjusts its result.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.GameHooks;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class MountPickEntityMixin {
    /**
     * With no client instance, or when method_18854 is false, no entity counts as local, so every
     * hook below leaves results untouched. The entity match compares references, not equality.
     */
    private static boolean bellevo$localClient(class_1297 self) {
        class_310 client = class_310.method_1551();
        return client != null && client.method_18854() && self == client.field_1724;
    }

    /**
     * Setting a return value at HEAD cancels the original. When either check fails nothing is set,
     * and the original runs unchanged.
     */
    @Inject(method = "method_5828", at = @At("HEAD"), cancellable = true) private void bellevo$driverView(float frame, CallbackInfoReturnable<class_243> callback) {
        class_1297 self = (class_1297) (Object) this;
        if (bellevo$localClient(self) && GameHooks.applies(self)) {
            callback.setReturnValue(GameHooks.view(self));
        }
    }

    /**
     * Uses the same rule as the hook above, for the method that takes no frame argument; both
     * return GameHooks.view for the local entity.
     */
    @Inject(method = "method_75117", at = @At("HEAD"), cancellable = true) private void bellevo$driverHeadView(CallbackInfoReturnable<class_243> callback) {
        class_1297 self = (class_1297) (Object) this;
        if (bellevo$localClient(self) && GameHooks.applies(self)) {
            callback.setReturnValue(GameHooks.view(self));
        }
    }

    /**
     * Runs at RETURN, so GameHooks.eye starts from the position the original method computed.
     */
    @Inject(method = "method_5836(F)Lnet/minecraft/class_243;", at = @At("RETURN"), cancellable = true)
    private void bellevo$driverEye(float frame, CallbackInfoReturnable<class_243> callback) {
        class_1297 self = (class_1297) (Object) this;
        if (bellevo$localClient(self) && GameHooks.applies(self)) {
            callback.setReturnValue(GameHooks.eye(self, callback.getReturnValue()));
        }
    }

    /**
     * Uses the same adjustment as the frame-based eye hook, applied to the variant that takes no
     * arguments.
     */
    @Inject(method = "method_33571()Lnet/minecraft/class_243;", at = @At("RETURN"), cancellable = true)
    private void bellevo$driverEyeNow(CallbackInfoReturnable<class_243> callback) {
        class_1297 self = (class_1297) (Object) this;
        if (bellevo$localClient(self) && GameHooks.applies(self)) {
            callback.setReturnValue(GameHooks.eye(self, callback.getReturnValue()));
        }
    }
}
