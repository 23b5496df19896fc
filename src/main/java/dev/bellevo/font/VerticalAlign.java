/*
 * Named choices only; no placement logic is attached to them here.
 */
package dev.bellevo.font;

/** Vertical alignment of a text line. */
public enum VerticalAlign {
    TOP,
    MIDDLE,
    BASELINE,
    BOTTOM
}
