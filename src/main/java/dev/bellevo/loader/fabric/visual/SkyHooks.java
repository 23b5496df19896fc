/*
 * Forwards a cloud-hiding query and a sky-state event to at most one SkyListener in a private
 * channel; install rejects a second listener while one is subscribed.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_12076;

public final class SkyHooks {
    private static final VisualHooks.EventBus<SkyListener> listeners = VisualHooks.EventBus.create();

    public static AutoCloseable install(SkyListener handler) {
        if (listeners.subscribers() != 0) {
            throw new IllegalStateException("Visual contract already owned");
        }
        return listeners.subscribe(0, handler);
    }

    public interface SkyListener {
        boolean hidesClouds();

        void sky(class_12076 state);
    }

    /**
     * false is what invoke receives as the second argument for this query.
     */
    public static boolean hidesClouds() {
        return listeners.invoke(SkyListener::hidesClouds, false);
    }

    public static void sky(class_12076 skyState) {
        listeners.invoke(handler -> {
            handler.sky(skyState);
            return null;
        }, null);
    }
}
