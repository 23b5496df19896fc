/*
 * Each constant carries the fraction of the line width to shift by: 0 for LEFT, 0.5 for CENTER and
 * 1 for RIGHT, so a 100-pixel line centered shifts by 50.
 */
package dev.bellevo.font;

/** Horizontal alignment of a text line. */
public enum HorizontalAlign {
    /** The left edge of the line sits on the target. */
    LEFT(0),
    /** The line is centered on the target. */
    CENTER(0.5f),
    /** The right edge of the line sits on the target. */
    RIGHT(1);

    /** Shifting factor: {@code 0} aligns the left edge, {@code 1} the right edge. */
    public final float factor;

    HorizontalAlign(float factor) {
        this.factor = factor;
    }
}
