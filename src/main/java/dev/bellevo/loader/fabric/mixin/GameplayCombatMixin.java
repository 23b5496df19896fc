/*
 * Hooks four methods of class_636 at their heads. method_2897 can be cancelled by
 * GameHooks.sustainUse for the local class_746 player. method_2918 reports every player and target
 * first to IdleMotion and then to GameHooks.actualAttack. method_2906 tells IdleMotion
 * about clicks made by the local player. method_2919 reports the stack used to GameHooks.itemUse.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.modules.IdleMotion;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1713;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_636.class)
public abstract class GameplayCombatMixin {
    @Inject(method = "method_2897", at = @At("HEAD"), cancellable = true)
    private void bellevo$sustain(class_1657 player, CallbackInfo callback) {
        // Only class_746 players are offered to sustainUse; any other player always continues into
        // the method.
        if (player instanceof class_746 local && GameHooks.sustainUse(local)) callback.cancel();
    }

    @Inject(method = "method_2918", at = @At("HEAD"))
    private void bellevo$attacked(class_1657 player, class_1297 target, CallbackInfo callback) {
        // Runs before the method body on every call, with IdleMotion told before GameHooks.
        IdleMotion.attacked(player, target);
        GameHooks.actualAttack(player, target);
    }

    @Inject(method = "method_2906", at = @At("HEAD"))
    private void bellevo$inventory(int syncId, int slot, int button, class_1713 action, class_1657 player, CallbackInfo callback) {
        // Slot, button and action are not passed on; only the fact that the local player clicked
        // is recorded.
        if (player instanceof class_746 local) IdleMotion.clicked(local);
    }

    @Inject(method = "method_2919", at = @At("HEAD"))
    private void bellevo$use(class_1657 player, class_1268 hand, CallbackInfoReturnable<class_1269> callback) {
        // At the head the hand still holds the stack, even the last one that the use takes.
        GameHooks.itemUse(player.method_5998(hand));
    }
}
