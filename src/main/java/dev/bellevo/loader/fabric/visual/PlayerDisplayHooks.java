/*
 * Routes player name, tab-list and decoration queries to a single installed handler through a
 * channel made with VisualHooks.EventBus.create, so its row counts toward
 * VisualHooks.subscribers(). Each static method forwards to the handler and returns its result;
 * with no handler, or after a reported failure, it returns the input text or the given fallback
 * unchanged.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_640;

/** Player display hook; at most one handler may be installed. */
public final class PlayerDisplayHooks {
	public interface PlayerDisplayListener {
		class_2561 prefix(); boolean any(); class_2561 withRoles(class_2561 display, String name);
		class_2561 own(class_2561 display); void decorate(class_1297 entity, class_10017 state);
		class_2561 name(class_1297 entity, class_2561 name);
		class_2561 tab(class_640 info, class_2561 name);
	}
	private static final VisualHooks.EventBus<PlayerDisplayListener> listeners = VisualHooks.EventBus.create();
	public static AutoCloseable install(PlayerDisplayListener handler) {
		// subscribers() runs the owner-thread check first, and a second install throws until the
		// first handle is closed.
		if (listeners.subscribers() != 0) throw new IllegalStateException("Visual contract already owned");
		return listeners.subscribe(0, handler);
	}
	public static class_2561 prefix() { return listeners.invoke(PlayerDisplayListener::prefix, class_2561.method_43473()); }
	public static boolean any() { return listeners.invoke(PlayerDisplayListener::any, false); }
	public static class_2561 withRoles(class_2561 display, String name) { return listeners.invoke(l -> l.withRoles(display, name), display); }
	public static class_2561 own(class_2561 display) { return listeners.invoke(l -> l.own(display), display); }
	public static void decorate(class_1297 entity, class_10017 state) { listeners.invoke(l -> { l.decorate(entity, state); return null; }, null); }
	public static class_2561 name(class_1297 entity, class_2561 name) { return listeners.invoke(l -> l.name(entity, name), name); }
	public static class_2561 tab(class_640 info, class_2561 name) { return listeners.invoke(l -> l.tab(info, name), name); }
}
