/*
 * Forwards avatar-model posing, arm, armor, skin and size calls to a single installed Handler.
 * Almost every method is void and wraps the handler call in a lambda that returns null. The
 * exception is wear, which returns a value and falls back to the live argument it was given.
 * hideArmor and size take the model as a plain Object, so no type checks happen here and the
 * handler receives it untyped. install throws while any subscriber exists.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_10055;
import net.minecraft.class_2960;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_8685;

/** Avatar-model visual contract; only one handler may own it at a time. */
public final class AvatarModelVisuals {
	public interface Handler {
		void pose(class_591 model, class_10055 state);

		void hand(class_591 model, class_2960 texture, class_630 arm);

		void handPose(class_630 arm);

		void hideArmor(Object model, class_10055 state);

		class_8685 wear(class_742 player, class_8685 snapshot);

		void size(Object model, class_10055 state);

		void shape(class_591 model, class_10055 state);

		void frame();

		void reloaded();
	}

	private static final VisualHooks.EventBus<Handler> listeners = VisualHooks.EventBus.create();

	/**
	 * Throws IllegalStateException when a subscriber is already present; otherwise returns the
	 * handle from subscribe.
	 */
	public static AutoCloseable install(Handler handler) {
		if (listeners.subscribers() != 0) {
			throw new IllegalStateException("Visual contract already owned");
		}
		return listeners.subscribe(0, handler);
	}

	public static void pose(class_591 model, class_10055 state) {
		listeners.invoke(handler -> {
			handler.pose(model, state);
			return null;
		}, null);
	}

	public static void hand(class_591 model, class_2960 texture, class_630 arm) {
		listeners.invoke(handler -> {
			handler.hand(model, texture, arm);
			return null;
		}, null);
	}

	public static void handPose(class_630 arm) {
		listeners.invoke(handler -> {
			handler.handPose(arm);
			return null;
		}, null);
	}

	/**
	 * The model parameter is typed Object and is forwarded as is; any cast happens in the handler.
	 */
	public static void hideArmor(Object player, class_10055 state) {
		listeners.invoke(handler -> {
			handler.hideArmor(player, state);
			return null;
		}, null);
	}

	public static class_8685 wear(class_742 player, class_8685 live) {
		// The fallback is live, the same instance the caller passed in.
		return listeners.invoke(handler -> handler.wear(player, live), live);
	}

	/**
	 * Like hideArmor, the model is forwarded untyped as Object.
	 */
	public static void size(Object player, class_10055 state) {
		listeners.invoke(handler -> {
			handler.size(player, state);
			return null;
		}, null);
	}

	public static void shape(class_591 model, class_10055 state) {
		listeners.invoke(handler -> {
			handler.shape(model, state);
			return null;
		}, null);
	}

	public static void frame() {
		listeners.invoke(handler -> {
			handler.frame();
			return null;
		}, null);
	}

	public static void reloaded() {
		listeners.invoke(handler -> {
			handler.reloaded();
			return null;
		}, null);
	}
}
