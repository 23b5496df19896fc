/*
 * Forwards overlay and entity-flame rendering calls to a single installed Handler. The boolean
 * methods fall back to false and vanillaDrop falls back to 0f. render wraps its void call in a
 * lambda that returns null. install throws once any subscriber is present.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_10017;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.joml.Quaternionf;

/** Overlay and entity-flame visual contract; only one handler may own it at a time. */
public final class OverlayVisuals {
	public interface Handler {
		boolean replacesOverlay();

		float vanillaDrop();

		void render(boolean sleeping);

		boolean renderEntityFlame(class_4587.class_4665 pose, class_4597 buffers, class_10017 state,
				Quaternionf rotation);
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

	public static boolean replacesOverlay() {
		// The fallback is false.
		return listeners.invoke(Handler::replacesOverlay, false);
	}

	public static float vanillaDrop() {
		return listeners.invoke(Handler::vanillaDrop, 0f);
	}

	public static void render(boolean sleeping) {
		listeners.invoke(handler -> {
			handler.render(sleeping);
			return null;
		}, null);
	}

	public static boolean renderEntityFlame(class_4587.class_4665 pose, class_4597 bufferSource,
			class_10017 renderState, Quaternionf boardOrientation) {
		// All four arguments pass through unchanged to the handler. The fallback is false.
		return listeners.invoke(
			handler -> handler.renderEntityFlame(pose, bufferSource, renderState, boardOrientation),
			false
		);
	}
}
