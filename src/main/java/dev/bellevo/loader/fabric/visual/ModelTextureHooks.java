/*
 * Lets one installed handler decide whether a model render state is affected and replace its
 * texture, through a channel made with VisualHooks.EventBus.create. With no handler, or after a
 * reported failure, applies is false and texture returns the original.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_10042;
import net.minecraft.class_2960;
import net.minecraft.class_583;

/** Model texture hook; at most one handler may be installed. */
public final class ModelTextureHooks {
	public interface ModelTextureListener {
		boolean applies(class_10042 renderState);
		class_2960 texture(class_2960 original, class_10042 renderState, class_583<?> model);
		void clear();
	}
	private static final VisualHooks.EventBus<ModelTextureListener> listeners = VisualHooks.EventBus.create();
	public static AutoCloseable install(ModelTextureListener handler) {
		if (listeners.subscribers() != 0) throw new IllegalStateException("Visual contract already owned");
		return listeners.subscribe(0, handler);
	}
	public static boolean applies(class_10042 state) { return listeners.invoke(l -> l.applies(state), false); }
	public static class_2960 texture(class_2960 original, class_10042 state, class_583<?> model) {
		// The fallback is original, so without a handler or after a failure the given texture
		// comes back unchanged.
		return listeners.invoke(l -> l.texture(original, state, model), original);
	}
	public static void clear() { listeners.invoke(l -> { l.clear(); return null; }, null); }
}
