/*
 * Single-owner contract that asks an installed CloudHandler whether vanilla clouds should be
 * hidden, passing false as the channel default.
 */
package dev.bellevo.loader.fabric.visual;

public final class CloudContract {
    private static final VisualHooks.EventBus<CloudHandler> listeners = VisualHooks.EventBus.create();

    public static AutoCloseable install(CloudHandler handler) {
        // A second install throws while the channel still counts a subscriber.
        if (listeners.subscribers() != 0) {
            throw new IllegalStateException("Visual contract already owned");
        }
        return listeners.subscribe(0, handler);
    }

    public static boolean hideVanillaClouds() {
        return listeners.invoke(CloudHandler::hideVanillaClouds, false);
    }

    public interface CloudHandler {
        boolean hideVanillaClouds();
    }
}
