/*
 * Notifies WorldHooks.onAttack with the target at the start of every method_2918 call, before the
 * original body runs.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.WorldHooks;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_636.class)
public abstract class RippleAttackMixin {
	/**
	 * The player argument is ignored and only the target is forwarded. The original call is never
	 * cancelled.
	 */
	@Inject(method = "method_2918", at = @At("HEAD"))
	private void bellevo$rippleAttack(class_1657 player, class_1297 target, CallbackInfo callback) {
		WorldHooks.onAttack(target);
	}
}
