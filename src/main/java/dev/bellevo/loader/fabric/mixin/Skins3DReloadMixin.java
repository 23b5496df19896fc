/*
 * Attaches to the future that method_25931 returns, so that once it completes,
 * AvatarModelVisuals.reloaded is queued through execute on class_310.method_1551().
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.AvatarModelVisuals;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1060;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1060.class)
public abstract class Skins3DReloadMixin {
	@Inject(method = "method_25931", at = @At("RETURN"))
	private void bellevo$reload(CallbackInfoReturnable<CompletableFuture<Void>> callback) {
		// thenRun fires only when the future completes normally, so an exceptional completion
		// skips reloaded. The returned future itself is not replaced.
		callback.getReturnValue().thenRun(() -> class_310.method_1551().execute(AvatarModelVisuals::reloaded));
	}
}
