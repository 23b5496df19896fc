/*
 * Calls GameHooks.playerTick with the class_746 instance at the start of each method_5773 call,
 * before that method's own body runs.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.modules.GameHooks;

import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_746.class)
public abstract class GameplayPlayerMixin {
    @Inject(method = "method_5773", at = @At("HEAD"))
    private void bellevo$tick(CallbackInfo callback) {
        GameHooks.playerTick((class_746) (Object) this);
    }
}
