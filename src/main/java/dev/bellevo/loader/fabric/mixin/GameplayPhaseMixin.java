/*
 * Runs per-tick bookkeeping at the head of method_1574 and input handling at the head of
 * method_1508 of class_310, each in a fixed order.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.modules.IdleMotion;
import dev.bellevo.loader.fabric.modules.ItemUseGuard;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class GameplayPhaseMixin {
    @Inject(method = "method_1574", at = @At("HEAD"))
    private void bellevo$startTick(CallbackInfo callback) {
        class_310 client = (class_310) (Object) this;
        // Per tick, IdleMotion observes, ItemUseGuard drains, and then
        // GameHooks.clientTickStart runs, so GameHooks sees the state the first two leave.
        IdleMotion.observe(client);
        ItemUseGuard.drain(client);
        GameHooks.clientTickStart(client);
    }

    @Inject(method = "method_1508", at = @At("HEAD"))
    private void bellevo$input(CallbackInfo callback) {
        class_310 client = (class_310) (Object) this;
        // IdleMotion.input runs before GameHooks.inputPhase. Being at HEAD, both run before
        // the INVOKE-point hooks that GameplayInteractionMixin places later inside the same
        // method.
        IdleMotion.input(client);
        GameHooks.inputPhase(client);
    }
}
