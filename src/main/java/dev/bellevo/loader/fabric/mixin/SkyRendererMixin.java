/*
 * After method_74926 has filled the class_12076 state, VisualHooks.extract sees the level and the
 * state. field_63097 is then overwritten with what TickVisuals.nature returns for it under the
 * "sky" key.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.TickVisuals;
import dev.bellevo.loader.fabric.visual.VisualHooks;

import net.minecraft.class_12076;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_9975;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_9975.class)
public abstract class SkyRendererMixin {
	/**
	 * extract runs before the field rewrite, so it reads field_63097 as the original method set
	 * it, not the nature-adjusted value.
	 */
	@Inject(method = "method_74926", at = @At("RETURN"))
	private void bellevo$extract(class_638 level, float frameTime, class_4184 camera,
			class_12076 state, CallbackInfo callback) {
		VisualHooks.extract(level, state);
		state.field_63097 = TickVisuals.nature(state.field_63097, "sky");
	}
}
