/*
 * Holds three independent channels with no ownership check, so each can take any number of
 * subscribers. Paint draws model parts and returns a boolean, extract receives avatar render
 * state, and world receives the world render context. It also keeps the current equipment assets
 * in one static field, which the setter and the getter share. Each channel has two overloads: one
 * subscribes a handler and returns its handle, the other invokes the subscribers with the call's
 * arguments.
 */
package dev.bellevo.loader.fabric.visual;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_10055;
import net.minecraft.class_10201;
import net.minecraft.class_11890;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

/** Model-part paint, avatar extraction and world-render hooks, plus the current equipment assets. */
public final class PaintVisuals {
	@FunctionalInterface
	public interface PaintHandler {
		/**
		 * Draws a model part with the given pose, output buffer, light, overlay and color, and
		 * reports a boolean result.
		 */
		boolean draw(class_630 part, class_4587.class_4665 pose, class_4588 out, int light, int overlay, int color);
	}

	private static final VisualHooks.EventBus<PaintHandler> paint = VisualHooks.EventBus.create();
	private static final VisualHooks.EventBus<BiConsumer<class_11890, class_10055>> extract = VisualHooks.EventBus.create();
	private static final VisualHooks.EventBus<Consumer<WorldRenderContext>> world = VisualHooks.EventBus.create();
	/**
	 * Shared static state with no synchronization. It stays null until equipment(assets) is
	 * called, and a later call replaces the earlier value.
	 */
	private static class_10201 equipment;

	private PaintVisuals() {
	}

	public static void equipment(class_10201 assets) {
		equipment = assets;
	}

	public static class_10201 equipment() {
		return equipment;
	}

	/**
	 * Subscribes without any ownership check; returns the handle from subscribe.
	 */
	public static AutoCloseable paint(PaintHandler handler) {
		return paint.subscribe(0, handler);
	}

	public static AutoCloseable extract(BiConsumer<class_11890, class_10055> handler) {
		return extract.subscribe(0, handler);
	}

	public static AutoCloseable world(Consumer<WorldRenderContext> handler) {
		return world.subscribe(0, handler);
	}

	public static boolean paint(class_630 part, class_4587.class_4665 pose, class_4588 out, int light, int overlay, int argb) {
		// The argb argument arrives in the handler's color parameter. The fallback is false.
		return paint.invoke(handler -> handler.draw(part, pose, out, light, overlay, argb), false);
	}

	public static void extract(class_11890 avatar, class_10055 state) {
		// Passes the avatar and state to each BiConsumer through the extract channel, with a null
		// result.
		extract.invoke(handler -> {
			handler.accept(avatar, state);
			return null;
		}, null);
	}

	public static void world(WorldRenderContext context) {
		// Passes the context to each Consumer through the world channel, with a null result.
		world.invoke(handler -> {
			handler.accept(context);
			return null;
		}, null);
	}
}
