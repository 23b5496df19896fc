/*
 * Connects class_761 rendering to VisualHooks. After method_74923 returns, frame.field_63083 goes
 * to extractOutline. At the head of method_62210, renderOutline decides from solidOutlines and
 * frame.field_63082.field_63078 whether the original method is cancelled.
 */
package dev.bellevo.loader.fabric.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.bellevo.loader.fabric.visual.VisualHooks;

import net.minecraft.class_11658;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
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
public abstract class OutlineRenderMixin {
	@Inject(method = "method_22710", at = @At("HEAD"))
	private void bellevo$outlineFrame(
		class_9922 atlasManager,
		class_9779 renderTickCounter,
		boolean resetStillness,
		class_4184 camera,
		Matrix4f viewMatrix,
		Matrix4f matrix4f,
		Matrix4f projectionMatrix,
		GpuBufferSlice fogBuffer,
		Vector4f fogColor,
		boolean spectator,
		CallbackInfo callback
	) {
	}

	/**
	 * Runs at each normal return of method_74923, so extractOutline sees frame after that method's
	 * own work on it.
	 */
	@Inject(method = "method_74923", at = @At("RETURN"))
	private void bellevo$extractOutline(class_4184 camera, class_11658 frame, CallbackInfo callback) {
		VisualHooks.extractOutline(frame.field_63083);
	}

	@Inject(method = "method_62210", at = @At("HEAD"), cancellable = true)
	private void bellevo$outline(
		class_4597.class_4598 buffers,
		class_4587 poseStack,
		boolean solidOutlines,
		class_11658 frame,
		CallbackInfo callback
	) {
		// A true result cancels method_62210 entirely, so none of its body runs; false lets it run
		// as usual.
		if (VisualHooks.renderOutline(solidOutlines, frame.field_63082.field_63078)) {
			callback.cancel();
		}
	}
}
