/*
 * Replaces the class_238 box that class_897's method_62358 returns for an entity with the result
 * of GameHooks.bounds, which is given that entity and the original box.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.GameHooks;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_897.class)
public abstract class MountCullingMixin {
    @Inject(method = "method_62358(Lnet/minecraft/class_1297;)Lnet/minecraft/class_238;",
            at = @At("RETURN"), cancellable = true)
    private void bellevo$mountBounds(class_1297 entity, CallbackInfoReturnable<class_238> callback) {
        // The replacement is unconditional, so bounds has to return the original box for any
        // entity it does not change.
        callback.setReturnValue(GameHooks.bounds(entity, callback.getReturnValue()));
    }
}
