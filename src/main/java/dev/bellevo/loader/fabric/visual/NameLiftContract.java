/*
 * Single-owner contract that hands an avatar object and its class_10055 render state to the
 * installed NameLiftHandler.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_10055;

public final class NameLiftContract {
    private static final VisualHooks.EventBus<NameLiftHandler> listeners = VisualHooks.EventBus.create();

    public static AutoCloseable install(NameLiftHandler handler) {
        if (listeners.subscribers() != 0) {
            throw new IllegalStateException("Visual contract already owned");
        }
        return listeners.subscribe(0, handler);
    }

    public static void liftName(Object avatar, class_10055 state) {
        // The handler returns nothing, so the lambda returns null to fit the channel's
        // value-returning invoke, and null is also the default.
        listeners.invoke(handler -> {
            handler.liftName(avatar, state);
            return null;
        }, null);
    }

    public interface NameLiftHandler {
        void liftName(Object avatar, class_10055 state);
    }
}
