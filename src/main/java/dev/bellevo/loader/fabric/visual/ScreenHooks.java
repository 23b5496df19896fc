/*
 * Forwards title-screen drawing, mouse clicks, pointer mode and key checks to at most one
 * ScreenListener in a private channel. install rejects a second listener while one is subscribed,
 * and the queries give invoke false, the caller's mode or true as the second argument.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_2561;
import net.minecraft.class_442;

public final class ScreenHooks {
    private static final VisualHooks.EventBus<ScreenListener> listeners = VisualHooks.EventBus.create();

    public static AutoCloseable install(ScreenListener handler) {
        if (listeners.subscribers() != 0) {
            throw new IllegalStateException("Visual contract already owned");
        }
        return listeners.subscribe(0, handler);
    }

    public interface ScreenListener {
        void render(class_442 screen, class_2561 title);

        boolean mouseClicked(double mouseX, double mouseY, int button);

        int maskPointer(int mode);

        boolean allowKey(int key);
    }

    public static void render(class_442 screen, class_2561 title) {
        listeners.invoke(handler -> {
            handler.render(screen, title);
            return null;
        }, null);
    }

    public static boolean mouseClicked(double mouseX, double mouseY, int button) {
        return listeners.invoke(handler -> handler.mouseClicked(mouseX, mouseY, button), false);
    }

    public static int maskPointer(int mode) {
        return listeners.invoke(handler -> handler.maskPointer(mode), mode);
    }

    public static boolean allowKey(int key) {
        // Unlike the other boolean queries, this one gives invoke true as its second argument.
        return listeners.invoke(handler -> handler.allowKey(key), true);
    }
}
