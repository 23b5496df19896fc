/*
 * Marks two points in class_310's method_1536 for InteractionHooks: attackStarts at the head of
 * every call, and attackSwings just before each call to class_746's method_6104 inside it. On any
 * call that reaches method_6104, attackStarts therefore comes first. Neither hook alters the
 * boolean result.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.InteractionHooks;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public abstract class KnifeSwingMixin {
    @Inject(method = "method_1536", at = @At("HEAD"))
    private void bellevo$knifeAttackStarts(CallbackInfoReturnable<Boolean> cir) {
        InteractionHooks.attackStarts();
    }

    @Inject(method = "method_1536", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_6104(Lnet/minecraft/class_1268;)V"))
    private void bellevo$knifeAttackSwings(CallbackInfoReturnable<Boolean> cir) {
        InteractionHooks.attackSwings();
    }
}
