/*
 * Forwards dissolve-effect calls to a single installed Handler. These cover frame setup, adding a
 * render pass to the frame graph, per-entity extraction and submit checks, wrapping the buffer
 * collector and shadow pieces, submitting ghosts, and damage notice. The boolean queries fall back
 * to false. collector and shadow fall back to the exact object the caller passed, so callers
 * receive either a handler result or their own input. Void forwarders return null from the lambda
 * because invoke expects a result. install throws once any subscriber is present.
 */
package dev.bellevo.loader.fabric.visual;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.util.List;

import net.minecraft.class_10017;
import net.minecraft.class_11658;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_898;
import net.minecraft.class_9909;
import net.minecraft.class_9960;

/** Dissolve-effect visual contract; only one handler may own it at a time. */
public final class DissolveVisuals {
	public interface Handler {
		void beginFrame();

		void addPass(class_9909 frameGraph, class_9960 targets, GpuBufferSlice fog);

		void extract(class_1297 entity, class_10017 state);

		boolean beginSubmit(class_10017 state, double entityX, double entityY, double entityZ);

		boolean dissolving(class_10017 state);

		class_11659 collector(class_10017 state, class_11659 wrapped);

		List<class_10017.class_11680> shadow(class_10017 state, List<class_10017.class_11680> pieces);

		void submitGhosts(class_898 dispatcher, class_11658 level, class_4587 poseStack,
			class_11659 bufferSource);

		boolean hidesPoof(class_1309 entity);

		void onDamage(class_1297 entity, int damageTypeId);
	}

	private static final VisualHooks.EventBus<Handler> listeners = VisualHooks.EventBus.create();

	/**
	 * Throws IllegalStateException if the channel already has a subscriber; otherwise returns the
	 * handle from subscribe.
	 */
	public static AutoCloseable install(Handler handler) {
		if (listeners.subscribers() != 0) {
			throw new IllegalStateException("Visual contract already owned");
		}
		return listeners.subscribe(0, handler);
	}

	public static void beginFrame() {
		listeners.invoke(handler -> {
			handler.beginFrame();
			return null;
		}, null);
	}

	public static void addPass(class_9909 frameGraph, class_9960 mainTargets, GpuBufferSlice fog) {
		listeners.invoke(handler -> {
			handler.addPass(frameGraph, mainTargets, fog);
			return null;
		}, null);
	}

	public static void extract(class_1297 entity, class_10017 state) {
		listeners.invoke(handler -> {
			handler.extract(entity, state);
			return null;
		}, null);
	}

	public static boolean beginSubmit(class_10017 state, double entityX, double entityY, double entityZ) {
		// The three coordinates go to the handler unchanged. The fallback is false.
		return listeners.invoke(handler -> handler.beginSubmit(state, entityX, entityY, entityZ), false);
	}

	public static boolean dissolving(class_10017 state) {
		// The fallback is false.
		return listeners.invoke(handler -> handler.dissolving(state), false);
	}

	public static class_11659 collector(class_10017 state, class_11659 bufferSource) {
		// The fallback is bufferSource itself, not a copy or null.
		return listeners.invoke(handler -> handler.collector(state, bufferSource), bufferSource);
	}

	public static List<class_10017.class_11680> shadow(
		class_10017 state,
		List<class_10017.class_11680> pieces
	) {
		// The fallback is the same pieces list instance, so the caller's own list comes back when
		// the handler's result is not used.
		return listeners.invoke(handler -> handler.shadow(state, pieces), pieces);
	}

	public static void submitGhosts(
		class_898 dispatcher,
		class_11658 level,
		class_4587 poseStack,
		class_11659 bufferSource
	) {
		// Forwards the dispatcher, level, pose stack and buffer source unchanged to the handler's
		// submitGhosts.
		listeners.invoke(handler -> {
			handler.submitGhosts(dispatcher, level, poseStack, bufferSource);
			return null;
		}, null);
	}

	public static boolean hidesPoof(class_1309 entity) {
		// The fallback is false.
		return listeners.invoke(handler -> handler.hidesPoof(entity), false);
	}

	public static void onDamage(class_1297 entity, int damageTypeId) {
		listeners.invoke(handler -> {
			handler.onDamage(entity, damageTypeId);
			return null;
		}, null);
	}
}
