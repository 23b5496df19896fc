/*
 * install has no owner check, unlike most contracts here, so several handlers can subscribe at
 * level 0; render forwards the mouse coordinates through the channel's invoke.
 */
package dev.bellevo.loader.fabric.visual;

public final class DrawContract {
    @FunctionalInterface
    public interface DrawHandler {
        void render(int mouseX, int mouseY);
    }

    private final static VisualHooks.EventBus<DrawHandler> draws = VisualHooks.EventBus.create();

    private DrawContract() {}

    public static AutoCloseable install(DrawHandler draw) {
        return draws.subscribe(0, draw);
    }

    public static void render(int mouseX, int mouseY) {
        draws.invoke(draw -> {
            draw.render(mouseX, mouseY);
            return null;
        }, null);
    }
}
