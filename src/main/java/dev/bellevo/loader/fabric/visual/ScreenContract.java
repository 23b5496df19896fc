/*
 * Single-owner contract that forwards screen background drawing, a per-frame drawn flag and a
 * plant action at GUI coordinates to one ScreenHandler. Each query passes false to the channel as
 * its default result, and install refuses a second owner while a subscriber is still registered.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_437;

public final class ScreenContract {
    private static final VisualHooks.EventBus<ScreenHandler> listeners = VisualHooks.EventBus.create();

    public static AutoCloseable install(ScreenHandler handler) {
        if (listeners.subscribers() != 0) {
            throw new IllegalStateException("Visual contract already owned");
        }
        return listeners.subscribe(0, handler);
    }

    public static boolean drawBackground(class_437 screen) {
        return listeners.invoke(handler -> handler.drawBackground(screen), false);
    }

    public static boolean drawnThisFrame() {
        return listeners.invoke(ScreenHandler::drawnThisFrame, false);
    }

    /**
     * The GUI-space doubles pass through unchanged; any conversion to other coordinates is up to
     * the handler.
     */
    public static boolean plant(double guiX, double guiY) {
        return listeners.invoke(handler -> handler.plant(guiX, guiY), false);
    }

    public interface ScreenHandler {
        boolean drawBackground(class_437 screen);

        boolean drawnThisFrame();

        boolean plant(double guiX, double guiY);
    }
}
