/*
 * Forwards game events to a single installed Handler. The events are block broken, block placed,
 * damage, entity event, death and chat. Every forwarder is void and wraps its call in a lambda
 * that returns null, because invoke expects a result. install throws while the channel has any
 * subscriber.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_1297;

/** Game-event visual contract; only one handler may own it at a time. */
public final class GameEvents {
	public interface Handler {
		void onBlockBroken();

		void onBlockPlaced();

		void onDamage(class_1297 entity, int damageTypeId);

		void onEntityEvent(class_1297 entity, byte event);

		void onDeath();

		void onChat();
	}

	private static final VisualHooks.EventBus<Handler> listeners = VisualHooks.EventBus.create();

	/**
	 * Throws IllegalStateException when any subscriber exists; otherwise returns the handle from
	 * subscribe.
	 */
	public static AutoCloseable install(Handler handler) {
		if (listeners.subscribers() != 0) {
			throw new IllegalStateException("Visual contract already owned");
		}
		return listeners.subscribe(0, handler);
	}

	public static void onBlockBroken() {
		listeners.invoke(handler -> {
			handler.onBlockBroken();
			return null;
		}, null);
	}

	public static void onBlockPlaced() {
		listeners.invoke(handler -> {
			handler.onBlockPlaced();
			return null;
		}, null);
	}

	public static void onDamage(class_1297 entity, int damageTypeId) {
		// The entity and the damage type id are forwarded unchanged.
		listeners.invoke(handler -> {
			handler.onDamage(entity, damageTypeId);
			return null;
		}, null);
	}

	public static void onEntityEvent(class_1297 entity, byte event) {
		// The event byte is forwarded as is, with no widening or range check here.
		listeners.invoke(handler -> {
			handler.onEntityEvent(entity, event);
			return null;
		}, null);
	}

	public static void onDeath() {
		listeners.invoke(handler -> {
			handler.onDeath();
			return null;
		}, null);
	}

	public static void onChat() {
		listeners.invoke(handler -> {
			handler.onChat();
			return null;
		}, null);
	}
}
