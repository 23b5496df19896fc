/*
 * Keeps a short newest-first stack of notifications. push() replaces any toast with the same
 * title, puts the new toast in front and trims the stack to MAX. prune() removes expired toasts,
 * given the current time and a default duration. Renderers read the stack through toasts(), a
 * read-only view.
 */
package dev.bellevo.hud;

import dev.bellevo.gfx.GuiRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Short transient notifications drawn by the host. */
public final class Toasts {
    public static final int MAX = 4;
    /** Live stack, newest first. */
    static final List<Toast> TOASTS = new ArrayList<>();

    /**
     * life is the minimum number of seconds the toast was asked to stay; 0 means the default
     * duration applies.
     */
    public record Toast(String title, String message, String icon, boolean positive, float createdAt,
                 float life) {
        public Toast(String title, String message, String icon, boolean positive, float createdAt) {
            this(title, message, icon, positive, createdAt, 0.0F);
        }
        /**
         * Example: with life 5, lifetime(3) returns 5; with life 0 it returns 3.
         */
        public float lifetime(float duration) { return Math.max(duration, life); }
    }

    public static void clear() {
        TOASTS.clear();
    }

    private Toasts() {
    }

    public static void push(String title, String message, String icon, boolean positive) {
        push(title, message, icon, positive, 0.0F);
    }

    /** Pushes a toast that stays at least {@code seconds}; a toast with the same title is replaced. */
    public static void push(String title, String message, String icon, boolean positive, float seconds) {
        float now = GuiRenderer.get().time();
        TOASTS.removeIf(toast -> toast.title().equals(title));
        // The new toast goes in front, so the stack stays newest first, and the cap then drops
        // entries from the old end.
        TOASTS.addFirst(new Toast(title, message, icon, positive, now, seconds));
        while (TOASTS.size() > MAX) {
            // The oldest entry leaves the stack.
            TOASTS.removeLast();
        }
    }

    public static List<Toast> toasts() {
        return Collections.unmodifiableList(TOASTS);
    }

    /** Removes toasts whose lifetime, plus a short margin, is over. */
    public static void prune(float now, float lifetime) {
        // Example: a toast created at 10 with default 3 and life 0 is removed once now passes
        // 13.6.
        TOASTS.removeIf(toast -> now - toast.createdAt() > toast.lifetime(lifetime) + 0.6F);
    }
}
