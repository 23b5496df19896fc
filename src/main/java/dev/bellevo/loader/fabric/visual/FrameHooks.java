/*
 * Forwards a once-per-frame call to a single installed Handler, and install throws while any
 * subscriber exists.
 */
package dev.bellevo.loader.fabric.visual;

/** Once-per-frame visual hook; only one handler may own it at a time. */
public final class FrameHooks {
	public interface Handler {
		void frame();
	}

	private static final VisualHooks.EventBus<Handler> listeners = VisualHooks.EventBus.create();

	/**
	 * Throws IllegalStateException when a subscriber exists; otherwise returns the handle from
	 * subscribe.
	 */
	public static AutoCloseable install(Handler handler) {
		if (listeners.subscribers() != 0) {
			throw new IllegalStateException("Visual contract already owned");
		}
		return listeners.subscribe(0, handler);
	}

	public static void frame() {
		listeners.invoke(handler -> {
			handler.frame();
			return null;
		}, null);
	}
}
