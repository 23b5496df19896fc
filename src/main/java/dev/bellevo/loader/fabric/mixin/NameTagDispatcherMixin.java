/*
 * After class_898's method_72977 builds a class_10017 render state for an entity, passes the
 * entity and that state first to PlayerDisplayHooks.decorate and then to EntityVisuals.extract.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.EntityVisuals;
import dev.bellevo.loader.fabric.visual.PlayerDisplayHooks;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_898.class)
public abstract class NameTagDispatcherMixin {
    @Inject(method =
            "method_72977", at = @At("RETURN"))
    private void bellevo$nameTag(class_1297 entity, float partialTick,
                                CallbackInfoReturnable<class_10017> callback) {
        // Both calls get the same state object. Because decorate runs first, anything it writes is
        // already in place when extract receives the state.
        PlayerDisplayHooks.decorate(entity, callback.getReturnValue());
        EntityVisuals.extract(entity, callback.getReturnValue());
    }
}
