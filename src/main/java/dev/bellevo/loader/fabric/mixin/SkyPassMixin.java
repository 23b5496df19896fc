/*
 * Wraps the Runnable that method_62200 passes to method_61929 on class_9916, so the pass still
 * runs but executes a replacement body. Inside it, the fog slice captured from method_62200's own
 * arguments is set as shader fog first. VisualHooks.replaceSky then decides whether the original
 * sky body runs.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.bellevo.loader.fabric.visual.VisualHooks;

import net.minecraft.class_761;
import net.minecraft.class_9916;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_761.class)
public abstract class SkyPassMixin {
	/**
	 * When replaceSky returns true, neither the original runnable nor skyOverlay runs. Otherwise
	 * the original sky draws first and skyOverlay after it. The fog is set in both cases.
	 */
	@WrapOperation(method = "method_62200", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/class_9916;method_61929(Ljava/lang/Runnable;)V"))
	private void bellevo$skyPass(class_9916 pass, Runnable vanilla, Operation<Void> original,
			@Local(argsOnly = true) GpuBufferSlice fog) {
		original.call(pass, (Runnable) () -> {
			RenderSystem.setShaderFog(fog);
			if (!VisualHooks.replaceSky()) {
				vanilla.run();
				VisualHooks.skyOverlay();
			}
		});
	}
}
