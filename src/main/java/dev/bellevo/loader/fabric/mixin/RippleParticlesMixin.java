/*
 * Gives WorldHooks a veto over the method_3061 overload that takes a class_1297 and a class_2394.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.WorldHooks;

import net.minecraft.class_1297;
import net.minecraft.class_2394;
import net.minecraft.class_702;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_702.class)
public abstract class RippleParticlesMixin {
	/**
	 * The full descriptor pins this one overload. When replacesParticles returns true, the call is
	 * cancelled and the original body is skipped; a false result leaves the call untouched.
	 */
	@Inject(method = "method_3061(Lnet/minecraft/class_1297;Lnet/minecraft/class_2394;)V",
			at = @At("HEAD"), cancellable = true)
	private void bellevo$rippleCrits(class_1297 target, class_2394 particle, CallbackInfo callback) {
		if (WorldHooks.replacesParticles(target, particle)) {
			callback.cancel();
		}
	}
}
