/*
 * Single-owner contract that lets one OverlayHandler replace the rendering of a class_425 overlay.
 * takesOver reports whether the handler claims the overlay, and render forwards graphics, mouse
 * position, partial tick and fade state, returning false when nothing answers. The two are
 * separate calls, so a handler sees each on its own.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_332;
import net.minecraft.class_425;

public final class OverlayContract {
    private static final VisualHooks.EventBus<OverlayHandler> listeners = VisualHooks.EventBus.create();

    public static AutoCloseable install(OverlayHandler handler) {
        // A second install fails while the channel still counts a subscriber.
        if (listeners.subscribers() != 0) {
            throw new IllegalStateException("Visual contract already owned");
        }
        return listeners.subscribe(0, handler);
    }

    public static boolean takesOver() {
        return listeners.invoke(OverlayHandler::takesOver, false);
    }

    public static boolean render(
            class_425 overlay,
            class_332 graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            boolean fadeIn,
            long fadeOutStart,
            float progress
    ) {
        // fadeIn, fadeOutStart and progress are forwarded unchanged; interpreting them, for
        // example comparing fadeOutStart with a clock, is left to the handler.
        return listeners.invoke(
                handler -> handler.render(
                        overlay,
                        graphics,
                        mouseX,
                        mouseY,
                        partialTick,
                        fadeIn,
                        fadeOutStart,
                        progress
                ),
                false
        );
    }

    public interface OverlayHandler {
        boolean takesOver();

        boolean render(
                class_425 overlay,
                class_332 graphics,
                int mouseX,
                int mouseY,
                float partialTick,
                boolean fadeIn,
                long fadeOutStart,
                float progress
        );
    }
}
