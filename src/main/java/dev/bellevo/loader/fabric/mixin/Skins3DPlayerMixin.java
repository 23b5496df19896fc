/*
 * Passes the class_8685 returned by method_52814 to AvatarModelVisuals.wear, together with the
 * class_742 itself.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.AvatarModelVisuals;

import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_742.class)
public abstract class Skins3DPlayerMixin {
	/**
	 * The result is replaced only when wear returns a different reference. Returning the same
	 * object leaves the original result in place.
	 */
	@Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
	private void bellevo$wear(CallbackInfoReturnable<class_8685> callback) {
		class_8685 skin = callback.getReturnValue();
		class_8685 worn = AvatarModelVisuals.wear(
				(class_742) (Object) this, skin);
		if (worn != skin) {
			callback.setReturnValue(worn);
		}
	}
}
