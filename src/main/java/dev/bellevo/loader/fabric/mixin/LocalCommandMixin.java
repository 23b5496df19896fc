/*
 * Hands each command string that reaches class_634's method_45730 to ChatCommands before the game
 * handles it, and drops the command when ChatCommands claims it.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.ChatCommands;

import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class LocalCommandMixin {
    @Inject(method = "method_45730", at = @At("HEAD"), cancellable = true)
    private void bellevo$localCommand(String command, CallbackInfo callback) {
        // Cancelling at HEAD skips the whole original body, so an intercepted command goes no
        // further.
        if (ChatCommands.intercept(command)) callback.cancel();
    }
}
