/*
 * Brackets each run of method_22710 with WorldVisuals calls. At entry, beginFrame receives the
 * frustum and projection matrices; at return, endLevel closes the pass. Because RETURN injections
 * fire only on normal returns, an exception thrown inside the method skips endLevel.
 */
package dev.bellevo.loader.fabric.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.bellevo.loader.fabric.visual.WorldVisuals;

import net.minecraft.class_4184;
import net.minecraft.class_761;
import net.minecraft.class_9779;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class RadianceLevelMixin {
	/**
	 * Only the frustum and projection matrices are forwarded. The remaining parameters are
	 * declared only so the handler matches the target's signature.
	 */
	@Inject(method = "method_22710", at = @At("HEAD"))
	private void bellevo$radianceFrame(class_9922 blockBreaking, class_9779 deltaTracker,
			boolean renderWorldIcons, class_4184 camera, Matrix4f frustumMatrix,
			Matrix4f projectionMatrix, Matrix4f rasterProjectionMatrix, GpuBufferSlice chunkFog,
			Vector4f clearColor, boolean renderMainTarget, CallbackInfo callback) {
		WorldVisuals.beginFrame(frustumMatrix, projectionMatrix);
	}

	@Inject(method = "method_22710", at = @At("RETURN"))
	private void bellevo$radianceLevelDone(class_9922 blockBreaking, class_9779 deltaTracker,
			boolean renderWorldIcons, class_4184 camera, Matrix4f frustumMatrix,
			Matrix4f projectionMatrix, Matrix4f rasterProjectionMatrix, GpuBufferSlice chunkFog,
			Vector4f clearColor, boolean renderMainTarget, CallbackInfo callback) {
		WorldVisuals.endLevel();
	}
}
