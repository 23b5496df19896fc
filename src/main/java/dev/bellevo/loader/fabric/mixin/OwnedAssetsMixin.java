/*
 * Lets VisualAssets answer resource lookups on class_3294 before the normal search. When
 * VisualAssets.resource returns a present Optional, method_14486 returns that Optional directly.
 * In the same case, method_14489 returns a one-element list of its value.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.VisualAssets;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_3294;
import net.minecraft.class_3298;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3294.class)
public abstract class OwnedAssetsMixin {
	@Inject(method = "method_14486", at = @At("HEAD"), cancellable = true)
	private void owned(class_2960 resourceId, CallbackInfoReturnable<Optional<class_3298>> callback) {
		Optional<class_3298> value = VisualAssets.resource(resourceId);
		if (value.isPresent()) {
			callback.setReturnValue(value);
		}
	}

	/**
	 * An owned resource replaces the whole list, so no other matches are returned alongside it. An
	 * empty Optional lets the original lookup run.
	 */
	@Inject(method = "method_14489", at = @At("HEAD"), cancellable = true)
	private void stack(class_2960 resourceId, CallbackInfoReturnable<List<class_3298>> callback) {
		Optional<class_3298> value = VisualAssets.resource(resourceId);
		if (value.isPresent()) {
			callback.setReturnValue(List.of(value.get()));
		}
	}
}
