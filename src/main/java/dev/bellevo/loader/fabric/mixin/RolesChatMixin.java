/*
 * Routes each string passed to method_45729 through RoleCommands.chat before the original runs. A
 * true result cancels the method, so the string goes no further than RoleCommands.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.RoleCommands;

import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class RolesChatMixin {
	@Inject(method = "method_45729", at = @At("HEAD"), cancellable = true)
	private void bellevo$roles(String message, CallbackInfo callback) {
		if (RoleCommands.chat(message)) {
			callback.cancel();
		}
	}
}
