/*
 * Brackets two class_636 methods with VisualHooks calls. method_2899 reports its class_2338 to
 * beforeBreak at its head, and to afterBreak with its boolean result at each return. method_2896
 * does the same for its class_3965 with beforeUse and afterUse, the latter also receiving the
 * class_1269 result. An after call follows its before call only when the method returns normally;
 * a thrown exception skips the RETURN hook.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.VisualHooks;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_2338;
import net.minecraft.class_3965;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_636.class)
public abstract class OutlineFeedbackMixin {
	@Inject(method = "method_2899", at = @At("HEAD"))
	private void bellevo$beforeBreak(class_2338 pos, CallbackInfoReturnable<Boolean> callback) {
		VisualHooks.beforeBreak(pos);
	}

	@Inject(method = "method_2899", at = @At("RETURN"))
	private void bellevo$afterBreak(class_2338 pos, CallbackInfoReturnable<Boolean> callback) {
		// getReturnValueZ reads the primitive boolean result without boxing. A RETURN injection
		// fires at every return statement in method_2899.
		VisualHooks.afterBreak(pos, callback.getReturnValueZ());
	}

	@Inject(method = "method_2896", at = @At("HEAD"))
	private void bellevo$beforeUse(
		class_746 player, class_1268 hand, class_3965 hitResult, CallbackInfoReturnable<class_1269> callback
	) {
		VisualHooks.beforeUse(hitResult);
	}

	@Inject(method = "method_2896", at = @At("RETURN"))
	private void bellevo$afterUse(
		class_746 player, class_1268 hand, class_3965 hitResult, CallbackInfoReturnable<class_1269> callback
	) {
		VisualHooks.afterUse(hitResult, callback.getReturnValue());
	}
}
