/*
 * Tells InteractionHooks.onAttack about each call to class_636's method_2918, passing the
 * class_1657 and the class_1297 target before the original runs. The hook cannot cancel, so the
 * original always proceeds afterwards.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.InteractionHooks;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_636.class)
public abstract class KnifeAttackMixin {
    @Inject(method = "method_2918", at = @At("HEAD"))
    private void bellevo$knifeHit(class_1657 player, class_1297 target, CallbackInfo ci) {
        InteractionHooks.onAttack(player, target);
    }
}
