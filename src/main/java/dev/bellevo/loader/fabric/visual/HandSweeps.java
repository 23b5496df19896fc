/*
 * Forwards hand-pass calls to a single installed Handler. These cover the HUD projection size, the
 * hand field of view, the begin and end of each hand, the buffer collector for a pass, sweep
 * toggling and per-pass sweeps, and the final composite. fov falls back to 70f and collector falls
 * back to the base passed in. The remaining methods are void and return null from the lambda for
 * invoke. install throws while any subscriber is present.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_11659;
import net.minecraft.class_1268;

/** Hand-pass visual contract; only one handler may own it at a time. */
public final class HandSweeps {
	public interface Handler {
		void hudProjection(int w, int h, float fov);

		float fov();

		void beginHands(int packedLight, boolean studio);

		class_11659 collector(class_1268 pass, class_11659 base);

		void endHand();

		void sweeps(boolean sweeps);

		void sweep(class_1268 pass, MatrixTransform shoulder);

		void composite();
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

	public static void hudProjection(int w, int h, float fov) {
		listeners.invoke(handler -> {
			handler.hudProjection(w, h, fov);
			return null;
		}, null);
	}

	public static float fov() {
		// The fallback is 70f.
		return listeners.invoke(Handler::fov, 70f);
	}

	public static void beginHands(int packedLight, boolean studio) {
		listeners.invoke(handler -> {
			handler.beginHands(packedLight, studio);
			return null;
		}, null);
	}

	public static class_11659 collector(class_1268 pass, class_11659 base) {
		// The fallback is base, the collector the caller supplied.
		return listeners.invoke(handler -> handler.collector(pass, base), base);
	}

	public static void endHand() {
		listeners.invoke(handler -> {
			handler.endHand();
			return null;
		}, null);
	}

	public static void sweeps(boolean sweeps) {
		listeners.invoke(handler -> {
			handler.sweeps(sweeps);
			return null;
		}, null);
	}

	public static void sweep(class_1268 pass, MatrixTransform shoulder) {
		// Forwards the pass and the shoulder transform unchanged to the handler.
		listeners.invoke(handler -> {
			handler.sweep(pass, shoulder);
			return null;
		}, null);
	}

	public static void composite() {
		listeners.invoke(handler -> {
			handler.composite();
			return null;
		}, null);
	}
}
