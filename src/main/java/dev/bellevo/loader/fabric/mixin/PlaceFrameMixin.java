/*
 * Drives BlockContract from class_761. beginFrame runs at the head of method_22710. submit
 * receives method_62208's pose stack, frame and class_11661 at that method's tail.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.BlockContract;

import net.minecraft.class_11658;
import net.minecraft.class_11661;
import net.minecraft.class_4587;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class PlaceFrameMixin {
	@Inject(method = "method_22710", at = @At("HEAD"))
	private void bellevo$placeFrame(CallbackInfo callback) {
		BlockContract.beginFrame();
	}

	/**
	 * TAIL targets only the last return, so submit runs after method_62208's own work, and an
	 * earlier return in that method skips it.
	 */
	@Inject(method = "method_62208", at = @At("TAIL"))
	private void bellevo$placeSubmit(
		class_4587 poseStack, class_11658 frame, class_11661 submitNodeStorage, CallbackInfo callback
	) {
		BlockContract.submit(poseStack, frame, submitNodeStorage);
	}
}
