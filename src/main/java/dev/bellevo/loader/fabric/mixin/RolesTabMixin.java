/*
 * Lets PlayerDisplayHooks.tab rewrite the class_2561 that method_1918 returns for a class_640
 * entry.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.PlayerDisplayHooks;

import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_355.class)
public abstract class RolesTabMixin {
	/**
	 * The result is replaced only when tab returns a different object. The comparison is by
	 * reference, so an equal but newly built component still replaces the original.
	 */
	@Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
	private void bellevo$roles(class_640 info, CallbackInfoReturnable<class_2561> callback) {
		class_2561 name = callback.getReturnValue();
		class_2561 shown = PlayerDisplayHooks.tab(info, name);
		if (shown != name) {
			callback.setReturnValue(shown);
		}
	}
}
