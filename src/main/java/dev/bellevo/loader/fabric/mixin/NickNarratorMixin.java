/*
 * Replaces the String argument of class_333.method_66522 at its head with
 * NickContract.plain(message), so the method body only ever sees the returned string.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.NickContract;

import net.minecraft.class_333;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/// Applies the nickname mask to narrated messages.
@Mixin(class_333.class)
public abstract class NickNarratorMixin {
    /**
     * No active() check is made here; every message passes through NickContract.plain.
     */
    @ModifyVariable(method = "method_66522", at = @At("HEAD"), argsOnly = true)
    private String bellevo$hideNames(String message) {
        return NickContract.plain(message);
    }
}
