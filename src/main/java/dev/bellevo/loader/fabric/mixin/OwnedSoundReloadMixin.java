/*
 * Calls SoundCatalog.reload each time this class_1144.method_18182 overload returns, so the reload
 * follows that method's own work.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.SoundCatalog;

import net.minecraft.class_1144;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1144.class)
public abstract class OwnedSoundReloadMixin {
	/**
	 * The full descriptor selects the overload taking class_4009, class_3300 and class_3695. The
	 * handler declares only the CallbackInfo, leaving those parameters out.
	 */
	@Inject(method = "method_18182(Lnet/minecraft/class_1144$class_4009;Lnet/minecraft/class_3300;Lnet/minecraft/class_3695;)V", at = @At("RETURN"))
	private void admittedSounds(CallbackInfo callback) {
		SoundCatalog.reload();
	}
}
