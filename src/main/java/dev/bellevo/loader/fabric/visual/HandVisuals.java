/*
 * Forwards first-person hand rendering queries and commands to a single installed Handler. Queries
 * that return a value pass a neutral fallback to invoke. For flags this is false, except
 * cooldownDip and emptyHandShown, which fall back to true. Sway and equip values fall back to the
 * value the caller passed in. Void commands wrap the handler call in a lambda that returns null.
 * install rejects a handler while the channel has any subscriber.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_746;

import org.joml.Matrix4f;

/** First-person-hand visual contract; only one handler may own it at a time. */
public final class HandVisuals {
	public interface Handler {
		boolean active();

		boolean swingsOwned();

		double clock();

		void frame();

		void onSwing(class_1268 hand, int sourceTicks);

		boolean swingingWithin(class_1268 hand, float seconds);

		class_1268 lastSwung();

		float swingSeconds(class_1268 hand);

		void beginHands(class_4587 matrices, float partialTick, class_746 player);

		float swayPitch(float snapshot);

		float swayYaw(float snapshot);

		void place(class_4587 matrices, class_1268 hand, int arm);

		Matrix4f placement(class_1268 hand, int arm, float lowered, Matrix4f out);

		float equip(class_1268 hand, float vanilla);

		boolean instantSwitch();

		boolean cooldownDip();

		boolean emptyHandShown();

		boolean swingItem(class_4587 matrices, class_1268 hand, int arm);

		void armPose(class_4587 matrices, class_1268 hand, int arm, float equip);

		class_1799 preview(class_1268 hand);

		float studioLowered(class_1799 item);

		void traceLowered(float lowered);
	}

	/**
	 * One channel for all forwarders here; install keeps it to a single subscriber.
	 */
	private static final VisualHooks.EventBus<Handler> listeners = VisualHooks.EventBus.create();

	/**
	 * Throws IllegalStateException when any subscriber already exists; otherwise returns the
	 * subscription handle from subscribe.
	 */
	public static AutoCloseable install(Handler handler) {
		if (listeners.subscribers() != 0) {
			throw new IllegalStateException("Visual contract already owned");
		}
		return listeners.subscribe(0, handler);
	}

	public static boolean active() {
		// The flag forwarders active and swingsOwned both fall back to false.
		return listeners.invoke(Handler::active, false);
	}

	public static boolean swingsOwned() {
		return listeners.invoke(Handler::swingsOwned, false);
	}

	public static double clock() {
		// The fallback clock value is 0d.
		return listeners.invoke(Handler::clock, 0d);
	}

	public static void frame() {
		listeners.invoke(handler -> {
			handler.frame();
			return null;
		}, null);
	}

	public static void onSwing(class_1268 hand, int ticks) {
		listeners.invoke(handler -> {
			handler.onSwing(hand, ticks);
			return null;
		}, null);
	}

	public static boolean swingingWithin(class_1268 hand, float seconds) {
		return listeners.invoke(handler -> handler.swingingWithin(hand, seconds), false);
	}

	public static class_1268 lastSwung() {
		// The fallback is null, so callers must handle having no last-swung hand.
		return listeners.invoke(Handler::lastSwung, null);
	}

	public static float swingSeconds(class_1268 hand) {
		// The fallback is 0f seconds.
		return listeners.invoke(handler -> handler.swingSeconds(hand), 0f);
	}

	public static void beginHands(class_4587 matrices, float partialTick, class_746 player) {
		listeners.invoke(handler -> {
			handler.beginHands(matrices, partialTick, player);
			return null;
		}, null);
	}

	public static float swayPitch(float snapshot) {
		// The fallback is the snapshot argument unchanged, and the same holds for swayYaw below.
		return listeners.invoke(handler -> handler.swayPitch(snapshot), snapshot);
	}

	public static float swayYaw(float snapshot) {
		return listeners.invoke(handler -> handler.swayYaw(snapshot), snapshot);
	}

	public static void place(class_4587 matrices, class_1268 hand, int arm) {
		listeners.invoke(handler -> {
			handler.place(matrices, hand, arm);
			return null;
		}, null);
	}

	public static Matrix4f placement(class_1268 hand, int arm, float lowered, Matrix4f out) {
		// Java evaluates out.identity() before invoke runs, and JOML's identity() resets out in
		// place and returns it. So out is always reset to identity first, even when a handler then
		// writes its own placement into it. The fallback result is that same identity-reset
		// instance.
		return listeners.invoke(handler -> handler.placement(hand, arm, lowered, out), out.identity());
	}

	public static float equip(class_1268 hand, float vanillaSmooth) {
		// The fallback is vanillaSmooth, so the caller's own equip value passes through unchanged.
		return listeners.invoke(handler -> handler.equip(hand, vanillaSmooth), vanillaSmooth);
	}

	public static boolean instantSwitch() {
		return listeners.invoke(Handler::instantSwitch, false);
	}

	public static boolean cooldownDip() {
		// Falls back to true, unlike the other boolean forwarders. emptyHandShown below does the
		// same.
		return listeners.invoke(Handler::cooldownDip, true);
	}

	public static boolean emptyHandShown() {
		return listeners.invoke(Handler::emptyHandShown, true);
	}

	public static boolean swingItem(class_4587 matrices, class_1268 hand, int arm) {
		// The fallback is false.
		return listeners.invoke(handler -> handler.swingItem(matrices, hand, arm), false);
	}

	public static void armPose(class_4587 matrices, class_1268 hand, int arm, float equip) {
		listeners.invoke(handler -> {
			handler.armPose(matrices, hand, arm, equip);
			return null;
		}, null);
	}

	public static class_1799 preview(class_1268 hand) {
		// The fallback is null; callers must handle a missing preview stack.
		return listeners.invoke(handler -> handler.preview(hand), null);
	}

	public static float studioLowered(class_1799 item) {
		// The fallback is 0f.
		return listeners.invoke(handler -> handler.studioLowered(item), 0f);
	}

	public static void traceLowered(float lowered) {
		listeners.invoke(handler -> {
			handler.traceLowered(lowered);
			return null;
		}, null);
	}
}
