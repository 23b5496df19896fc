/*
 * Adds SkinLayers state to class_591 and runs AvatarModelVisuals after method_62110. Both flags
 * start false until the one-argument bellevo$body marks the model and records slim. After the
 * original method_62110 finishes with a class_10055, shape is applied and then pose.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.AvatarModelVisuals;
import dev.bellevo.model.SkinLayers;

import net.minecraft.class_10055;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_591.class)
public abstract class Skins3DModelMixin implements SkinLayers {
	@Unique
	private boolean bellevo$body;
	@Unique
	private boolean bellevo$slim;

	@Override
	public boolean bellevo$body() {
		return this.bellevo$body;
	}

	@Override
	public boolean bellevo$slim() {
		return this.bellevo$slim;
	}

	/**
	 * Marking is one-way. Nothing here clears bellevo$body once it is true, and a later call only
	 * overwrites slim.
	 */
	@Override
	public void bellevo$body(boolean slim) {
		this.bellevo$body = true;
		this.bellevo$slim = slim;
	}

	/**
	 * TAIL makes these run after the original logic of method_62110, so shape and pose work on the
	 * model as that method left it. Shape always comes before pose.
	 */
	@Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("TAIL"))
	private void bellevo$voxels(class_10055 state, CallbackInfo callback) {
		class_591 model = (class_591) (Object) this;
		AvatarModelVisuals.shape(model, state);
		AvatarModelVisuals.pose(model, state);
	}
}
