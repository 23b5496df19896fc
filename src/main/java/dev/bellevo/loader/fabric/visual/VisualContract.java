/*
 * Routes screen, widget and list drawing hooks to a single installed Handler through one shared
 * event bus. install attaches that handler and returns the subscription handle from the bus. Every
 * other static method wraps one Handler call in a lambda and hands it to listeners.invoke together
 * with a fallback value. No state is kept here beyond the bus, so any pairing of begin with end or
 * of scissor with unscissor is up to the callers and the handler.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_350;
import net.minecraft.class_437;
import net.minecraft.class_8021;

public final class VisualContract {
    private static final VisualHooks.EventBus<Handler> listeners = VisualHooks.EventBus.create();

    public static AutoCloseable install(Handler handler) {
        // A second install throws IllegalStateException while the bus still counts any subscriber,
        // so this method never attaches two handlers at once.
        if (listeners.subscribers() != 0) throw new IllegalStateException("Visual contract already owned");
        return listeners.subscribe(0, handler);
    }

    public static boolean skins(class_437 screen) {
        // The caller receives whatever invoke yields from handler.skins, with false supplied as
        // the fallback; the boolean hooks below follow the same rule.
        return listeners.invoke(handler -> handler.skins(screen), false);
    }

    public static boolean active() {
        return listeners.invoke(Handler::active, false);
    }

    public static void begin(class_437 screen, class_332 graphics, int mx, int my) {
        // The lambda returns null only to fit the value-returning callback that invoke takes; the
        // null fallback and the null result are both ignored by this void forwarder.
        listeners.invoke(handler -> {
            handler.begin(screen, graphics, mx, my);
            return null;
        }, null);
    }

    public static void end(class_437 screen) {
        listeners.invoke(handler -> {
            handler.end(screen);
            return null;
        }, null);
    }

    public static void widgetBegin(class_339 widget, class_332 graphics) {
        listeners.invoke(handler -> {
            handler.widgetBegin(widget, graphics);
            return null;
        }, null);
    }

    public static void widgetEnd(class_339 widget, class_332 graphics) {
        listeners.invoke(handler -> {
            handler.widgetEnd(widget, graphics);
            return null;
        }, null);
    }

    public static void scissor(class_332 graphics, int x0, int y0, int x1, int y1) {
        listeners.invoke(handler -> {
            handler.scissor(graphics, x0, y0, x1, y1);
            return null;
        }, null);
    }

    public static void unscissor() {
        listeners.invoke(handler -> {
            handler.unscissor();
            return null;
        }, null);
    }

    public static boolean sprite(class_2960 id, int x, int y, int w, int h, int color) {
        // sprite, texture and fill forward their id, coordinates, size and colour unchanged;
        // nothing here clamps or validates them.
        return listeners.invoke(handler -> handler.sprite(id, x, y, w, h, color), false);
    }

    public static boolean texture(class_2960 id, int x, int y, int w, int h) {
        return listeners.invoke(handler -> handler.texture(id, x, y, w, h), false);
    }

    public static boolean fill(class_332 graphics, int x0, int y0, int x1, int y1, int color) {
        return listeners.invoke(handler -> handler.fill(graphics, x0, y0, x1, y1, color), false);
    }

    public static boolean label(class_339 widget, class_2561 message, int padding) {
        return listeners.invoke(handler -> handler.label(widget, message, padding), false);
    }

    public static boolean link(class_339 widget, class_2561 message) {
        return listeners.invoke(handler -> handler.link(widget, message), false);
    }

    public static boolean title(class_339 widget, class_2561 message) {
        return listeners.invoke(handler -> handler.title(widget, message), false);
    }

    public static boolean sliderLabel(class_339 widget, class_2561 message) {
        return listeners.invoke(handler -> handler.sliderLabel(widget, message), false);
    }

    public static boolean tabLabel(class_339 widget, class_2561 message, boolean selected) {
        // Unlike the other label hooks, the tab variant also forwards whether the tab is selected.
        return listeners.invoke(handler -> handler.tabLabel(widget, message, selected), false);
    }

    public static void listRow(class_350<?> list, class_8021 entry, boolean selected, boolean hovered) {
        // The list, the entry and both selected and hovered flags go to the handler, and no answer
        // comes back to the caller.
        listeners.invoke(handler -> {
            handler.listRow(list, entry, selected, hovered);
            return null;
        }, null);
    }

    public static boolean hidesSelection(class_350<?> list) {
        return listeners.invoke(handler -> handler.hidesSelection(list), false);
    }

    public static boolean click() {
        return listeners.invoke(Handler::click, false);
    }

    /**
     * Implemented by the single owner passed to install; each method receives exactly the
     * arguments of the static forwarder of the same name.
     */
    public interface Handler {
        boolean skins(class_437 screen);

        boolean active();

        void begin(class_437 screen, class_332 graphics, int mx, int my);

        void end(class_437 screen);

        void widgetBegin(class_339 widget, class_332 graphics);

        void widgetEnd(class_339 widget, class_332 graphics);

        void scissor(class_332 graphics, int x0, int y0, int x1, int y1);

        void unscissor();

        boolean sprite(class_2960 id, int x, int y, int w, int h, int color);

        boolean texture(class_2960 id, int x, int y, int w, int h);

        boolean fill(class_332 graphics, int x0, int y0, int x1, int y1, int color);

        boolean label(class_339 widget, class_2561 message, int padding);

        boolean link(class_339 widget, class_2561 message);

        boolean title(class_339 widget, class_2561 message);

        boolean sliderLabel(class_339 widget, class_2561 message);

        boolean tabLabel(class_339 widget, class_2561 message, boolean selected);

        void listRow(class_350<?> list, class_8021 entry, boolean selected, boolean hovered);

        boolean hidesSelection(class_350<?> list);

        boolean click();
    }
}
