/*
 * The feather atlas's cells, as WingGeometry names them: the four feather tracts, the marginal
 * coverts and the two membrane panels of the alternate designs. u and v map a point of a cell,
 * 0 to 1 across and from root to tip, into the atlas WingTextures paints, where the cells stand
 * side by side in one row of eight.
 */
package dev.bellevo.features.wings;

final class AnimationContext {
    private AnimationContext() {
    }

    enum Cell {
        COVERT,
        PRIMARY,
        SECONDARY,
        TERTIARY,
        MARGINAL,
        ALT_LARGE,
        ALT_SMALL;

        /** A texel's worth of inset on each side keeps a cell from bleeding into its neighbour. */
        float u(float local) {
            return (ordinal() + 0.03F + local * 0.94F) / 8F;
        }

        float v(float local) {
            return 0.01F + local * 0.98F;
        }
    }
}
