/*
 * Feeds WorldHooks the per-frame view state at the start of method_22710: the camera, the frustum
 * and projection matrices, and the chunk fog slice. RadianceLevelMixin hooks the head of the same
 * method, so both run each frame. Their relative order comes from mixin application, not from this
 * code. When the method returns, WorldHooks.render draws over the finished level.
 */
package dev.bellevo.loader.fabric.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.bellevo.loader.fabric.visual.WorldHooks;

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
public abstract class RippleLevelMixin {
	/**
	 * Unlike the Radiance head hook, this one also passes the camera and chunkFog. The raster
	 * projection matrix, clear colour and flags are not used.
	 */
	@Inject(method = "method_22710", at = @At("HEAD"))
	private void bellevo$rippleFrame(class_9922 blockBreaking, class_9779 deltaTracker,
			boolean renderWorldIcons, class_4184 camera, Matrix4f frustumMatrix,
			Matrix4f projectionMatrix, Matrix4f rasterProjectionMatrix, GpuBufferSlice chunkFog,
			Vector4f clearColor, boolean renderMainTarget, CallbackInfo callback) {
		WorldHooks.beginFrame(camera, frustumMatrix, projectionMatrix, chunkFog);
	}

	@Inject(method = "method_22710", at = @At("RETURN"))
	private void bellevo$rippleRender(CallbackInfo callback) {
		WorldHooks.render();
	}
}
