/*
 * Holds the input state that widgets read while they draw one frame. The caller runs begin first
 * each frame to store the painter, time, delta and mouse state, which also clears the mask, the
 * claimed target and the cursor. Widgets then test the cursor with inside, insideCircle or hover.
 * A successful hover, or a direct claim, overwrites both target and cursor, so the last widget
 * claimed under the cursor wins. After drawing, the caller reads cursor() and hoverTarget() for
 * the frame's result.
 */
package dev.bellevo.l.ui;

import dev.bellevo.gfx.GuiPainter;

import org.jspecify.annotations.Nullable;

/**
 * Per-frame interaction context: cursor position, press state, a mask that makes every hit test
 * fail, and the target hovered this frame together with the cursor it asked for.
 */
public final class UiContext {

    /** Cursor to apply at the end of the frame. */
    public enum CursorType {
        ARROW,
        /** A clickable button. */
        HAND,
        /** Editable text. */
        TEXT,
        /** A draggable scrubber. */
        MOVE
    }

    public GuiPainter canvas;
    public float time;
    public float dt;
    public float mouseX;
    public float mouseY;
    public boolean mouseDown;

    private boolean masked;
    private @Nullable Object hoverTarget;
    private CursorType cursor = CursorType.ARROW;

    /** Starts a new frame. Resets the mask and hover registry. */
    public void begin(GuiPainter canvas, float time, float dt, float mouseX, float mouseY,
            boolean mouseDown) {
        this.canvas = canvas;
        this.time = time;
        this.dt = dt;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.mouseDown = mouseDown;
        // Resetting these every frame means a widget that stops being drawn loses its hover on the
        // next frame, and the cursor falls back to ARROW.
        this.masked = false;
        this.hoverTarget = null;
        this.cursor = CursorType.ARROW;
    }

    /** While masked, every hit test fails. */
    public void mask(boolean masked) {
        this.masked = masked;
    }

    /** Whether hit tests are currently masked. */
    public boolean masked() {
        return masked;
    }

    /** Whether the cursor lies inside the given rectangle, honoring the mask. */
    public boolean inside(float x, float y, float width, float height) {
        // Left and top edges are inclusive, right and bottom exclusive, so rectangles sharing an
        // edge never both hit. For example, x 10 and width 20 covers 10 up to but not including
        // 30.
        return !masked
                && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** Whether the cursor lies inside the given circle, honoring the mask. */
    public boolean insideCircle(float cx, float cy, float radius) {
        float dx = mouseX - cx;
        float dy = mouseY - cy;
        // Compares squared distances, so no square root is needed, and a point exactly on the rim
        // counts as inside.
        return !masked && dx * dx + dy * dy <= radius * radius;
    }

    /**
     * Tests a target and, when hit, claims it for this frame so a widget can react to
     * {@link #hoverTarget()} and the cursor can take the target's shape.
     */
    public boolean hover(Object target, float x, float y, float width, float height, CursorType cursor) {
        if (inside(x, y, width, height)) {
            claim(target, cursor);
            return true;
        }
        return false;
    }

    /** Claims a target directly, for widgets whose hit area is a circle or otherwise custom. */
    public void claim(Object target, CursorType cursor) {
        // Checks neither the mask nor the position, so the caller must already have done its own
        // hit test. A later claim in the same frame replaces this one.
        this.hoverTarget = target;
        this.cursor = cursor;
    }

    /** The target claimed last this frame, if any. */
    public @Nullable Object hoverTarget() {
        return hoverTarget;
    }

    /** The cursor the hovered target asked for this frame. */
    public CursorType cursor() {
        return cursor;
    }
}
