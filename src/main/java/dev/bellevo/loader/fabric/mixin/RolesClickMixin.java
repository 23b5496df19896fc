/*
 * Offers every class_2558 handled by the static method_71999 to RoleCommands.click first. When
 * click returns true, the original handler is cancelled. The minecraft and origin arguments are
 * not passed on, so RoleCommands sees only the event.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.RoleCommands;

import net.minecraft.class_2558;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
public abstract class RolesClickMixin {
	@Inject(method = "method_71999", at = @At("HEAD"), cancellable = true)
	private static void bellevo$roles(class_2558 event, class_310 minecraft, class_437 origin,
			CallbackInfo callback) {
		if (RoleCommands.click(event)) {
			callback.cancel();
		}
	}
}
