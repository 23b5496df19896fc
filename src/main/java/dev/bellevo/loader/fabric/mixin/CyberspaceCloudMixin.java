/*
 * Cancels method_62168 of class_9955 at its head whenever SkyHooks.hidesClouds returns true.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.SkyHooks;

import net.minecraft.class_9955;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_9955.class)
public abstract class CyberspaceCloudMixin {
    @Inject(method = "method_62168", at = @At("HEAD"), cancellable = true)
    private void bellevo$cyberspaceClouds(CallbackInfo ci) {
        // The check runs on every call, so the method resumes as soon as hidesClouds returns
        // false.
        if (SkyHooks.hidesClouds()) ci.cancel();
    }
}
