/*
 * At the head of class_10151.method_68496, asks ShaderCatalog.shader for source text by name and
 * ShaderType. Any non-null string is returned in place of the original lookup; null lets the
 * original run.
 */
package dev.bellevo.loader.fabric.mixin;

import com.mojang.blaze3d.shaders.ShaderType;

import dev.bellevo.loader.fabric.visual.ShaderCatalog;

import net.minecraft.class_10151;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_10151.class)
public abstract class OwnedShaderMixin {
	@Inject(method = "method_68496", at = @At("HEAD"), cancellable = true)
	private void bellevo$owned(class_2960 name, ShaderType type, CallbackInfoReturnable<String> callback) {
		String source = ShaderCatalog.shader(name, type);
		if (source != null) {
			callback.setReturnValue(source);
		}
	}
}
