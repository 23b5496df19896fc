/*
 * Forwards the closed-cabin query for a render state to a single installed CabinHandler. It uses
 * the same exclusive install check as the other hook classes, and the query passes false as
 * invoke's second argument.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_10055;

/**
 * Render-state side of cabin ownership.
 */
public final class CabinHooks {
    private static final VisualHooks.EventBus<CabinHandler> listeners =
            VisualHooks.EventBus.create();

    public static AutoCloseable install(CabinHandler handler) {
        if (listeners.subscribers() != 0) {
            throw new IllegalStateException("Visual contract already owned");
        }
        return listeners.subscribe(0, handler);
    }

    public static boolean inClosedCabin(class_10055 state) {
        return listeners.invoke(handler -> handler.inClosedCabin(state), false);
    }

    public interface CabinHandler {
        boolean inClosedCabin(class_10055 state);
    }
}
