/*
 * Offers a single installed Handler the chance to render a hand and its item. The player, hand,
 * item, swing and equip progress, matrix stack, collector, light and renderer all pass unchanged
 * through a shared event bus.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_898;

public final class HandContract {
    private static final VisualHooks.EventBus<Handler> listeners = VisualHooks.EventBus.create();

    public static AutoCloseable install(Handler listener) {
        if (listeners.subscribers() != 0) throw new IllegalStateException("Visual contract already owned");
        return listeners.subscribe(0, listener);
    }

    public static boolean render(class_742 player, class_1268 hand, class_1799 item, float swingProgress, 
        float equipProgress, class_4587 matrices, class_11659 collector, int light, class_898 renderer) {
        // The caller receives the handler's boolean, with false passed as invoke's fallback;
        // install allows only one subscriber at a time.
        return listeners.invoke(listener -> listener.render(player, hand, item, swingProgress, equipProgress, matrices, 
            collector, light, renderer), false);
    }

    public interface Handler {
        boolean render(class_742 player, class_1268 hand, class_1799 item, float swingProgress, float equipProgress, 
            class_4587 matrices, class_11659 collector, int light, class_898 renderer);
    }
}
