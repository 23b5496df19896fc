/*
 * Wraps three points in the mixin target's rendering to feed WorldVisuals and VisualHooks. In
 * method_3172 the hand draw is rerouted through a collector supplied by WorldVisuals, and a hand
 * mask is drawn straight after. In method_3188 the projection's width, height and fov are handed
 * to WorldVisuals before the buffer is fetched. Just before the method_23067 call, the hand
 * composite and then the world composite run.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.bellevo.loader.fabric.visual.VisualHooks;
import dev.bellevo.loader.fabric.visual.WorldVisuals;

import net.minecraft.class_11279;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_759;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class RadianceHandMixin {
	private static final String HANDS = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderHandsWithItems(FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/player/LocalPlayer;I)V";
	private static final String HUD_PROJECTION = "Lnet/minecraft/client/renderer/CachedPerspectiveProjectionMatrixBuffer;getBuffer(IIF)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;";
	private static final String SCREEN_EFFECTS = "Lnet/minecraft/client/renderer/ScreenEffectRenderer;renderScreenEffect(ZFLnet/minecraft/client/renderer/SubmitNodeCollector;)V";

	/**
	 * The original call still runs with every argument unchanged except the collector, which
	 * WorldVisuals.handCollector swaps out. The mask is drawn only after the hands have been
	 * submitted through that collector.
	 */
	@WrapOperation(method = "method_3172", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_759;method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_746;I)V"))
	private void bellevo$radianceHand(class_759 hands, float partialTick, class_4587 poseStack,
			class_11659 collector, class_746 player, int light, Operation<Void> original) {
		original.call(hands, partialTick, poseStack, WorldVisuals.handCollector(collector), player, light);
		WorldVisuals.drawHandMask();
	}

	/**
	 * Observes the projection parameters without altering them. WorldVisuals receives the same
	 * width, height and fov, and the original buffer slice is returned untouched.
	 */
	@WrapOperation(method = "method_3188", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11279;method_71095(IIF)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"))
	private GpuBufferSlice bellevo$radianceHudProjection(class_11279 buffer, int width, int height,
			float fov, Operation<GpuBufferSlice> original) {
		WorldVisuals.hudProjection(width, height, fov);
		return original.call(buffer, width, height, fov);
	}

	/**
	 * Fires at the method_23067 invocation inside method_3188, not at method end.
	 * VisualHooks.handComposite always runs before WorldVisuals.composite, so swapping these lines
	 * changes which pass is composited first.
	 */
	@Inject(method = "method_3188", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4603;method_23067(ZFLnet/minecraft/class_11659;)V"))
	private void bellevo$radianceLight(class_9779 deltaTracker, CallbackInfo ci) {
		VisualHooks.handComposite();
		WorldVisuals.composite();
	}
}
