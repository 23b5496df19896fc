/*
 * At the head of every method_3192 call, whatever the renderLevel flag, ArmBend.reset runs first
 * and AvatarModelVisuals.frame second. This gives both a per-frame starting point.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.bend.ArmBend;
import dev.bellevo.loader.fabric.visual.AvatarModelVisuals;

import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class Skins3DFrameMixin {
	@Inject(method = "method_3192", at = @At("HEAD"))
	private void bellevo$skins3dFrame(class_9779 deltaTracker, boolean renderLevel, CallbackInfo callback) {
		ArmBend.reset();
		AvatarModelVisuals.frame();
	}
}
