/*
 * Lets WorldVisuals supply a replacement vertex buffer for method_73477, chosen from the shadowed
 * field_61740 and the requested class_1921.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.WorldVisuals;

import net.minecraft.class_1921;
import net.minecraft.class_4588;
import net.minecraft.class_4618;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4618.class)
public abstract class RadianceOutlineMixin {
	@Shadow
	private int field_61740;

	/**
	 * A null from maskBuffer means no replacement, and the original method continues. Any non-null
	 * buffer is returned directly, and the original body never runs.
	 */
	@Inject(method = "method_73477", at = @At("HEAD"), cancellable = true)
	private void bellevo$radianceMask(class_1921 type, CallbackInfoReturnable<class_4588> callback) {
		class_4588 buffer = WorldVisuals.maskBuffer(this.field_61740, type);
		if (buffer != null) {
			callback.setReturnValue(buffer);
		}
	}
}
