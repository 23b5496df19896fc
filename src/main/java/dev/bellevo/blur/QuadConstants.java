/*
 * Holds the kind ids and appearance flag bits that callers pass to QuadBuffer.shared, which writes
 * them as floats into the params x and w components of every vertex of a quad.
 */
package dev.bellevo.blur;

/**
 * Quad kind ids and flag bits written into a quad's params.
 */
public final class QuadConstants {

    // quad kinds
    public static final int RECT = 0;
    public static final int SHADOW = 1;
    public static final int ARC = 2;
    public static final int IMAGE = 3;
    public static final int TEXT = 4;
    public static final int GLASS = 5;

    // appearance flags
    public static final int FLAG_STRAIGHT_ALPHA = 1 << 0;
    public static final int FLAG_ROUND_CAPS = 1 << 1;
    public static final int FLAG_CONIC = 1 << 2;
    public static final int FLAG_RADIAL = 1 << 3;
    public static final int FLAG_ADDITIVE = 1 << 4;
    public static final int FLAG_GRADIENT_BORDER = 1 << 5;
    public static final int FLAG_SHEEN = 1 << 6;
    public static final int FLAG_LOGO = 1 << 7;

    private QuadConstants() {
    }
}
