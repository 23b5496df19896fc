/*
 * The wing designs in menu order. A feather shades from the root colour near the body to the tip
 * colour at the wing's edge; designs with a glow colour also light their feathers, pulsing
 * slowly, strongest toward the tips. alternate designs are built from the two membrane panels
 * instead of feathers, and glowUsesTexture lights them through the feather texture itself.
 */
package dev.bellevo.features.wings;

import dev.bellevo.gfx.Colors;

enum WingDesign {
    ANGEL(false, false, 0xFFFFFFFF, 0xFFE4DEFF, 0),
    RAVEN(false, false, 0xFF1A1824, 0xFF3B4170, 0),
    PHOENIX(false, false, 0xFFFFC45C, 0xFFFF3B2F, 0xFFFF8A3D),
    FAIRY(true, true, 0xFFC4F4FF, 0xFFF6B8FF, 0xFFE9DCFF);

    final boolean alternate;
    final boolean glowUsesTexture;
    private final int root;
    private final int tip;
    /** 0 for a design without glow. */
    private final int glow;

    WingDesign(boolean alternate, boolean glowUsesTexture, int root, int tip, int glow) {
        this.alternate = alternate;
        this.glowUsesTexture = glowUsesTexture;
        this.root = root;
        this.tip = tip;
        this.glow = glow;
    }

    /** The colour of a feather point: out is how far out its section sits, around how far along it is. */
    int feather(int row, float out, float around, float seed, float time, int roll) {
        return Colors.lerp(root, tip, Math.clamp(out * 0.7F + around * 0.3F + (seed - 0.5F) * 0.12F, 0F, 1F));
    }

    /** The glow of the same point, scaled by light; alpha 0 when the design does not glow. */
    int light(int row, float out, float around, float seed, float time, int roll, float light) {
        if (glow == 0) return 0;
        float pulse = 0.7F + 0.3F * (float) Math.sin(time * 2.4F + seed * 6.2831855F);
        return Colors.withAlpha(glow, Math.clamp(light * pulse * (0.3F + 0.7F * around), 0F, 1F));
    }
}
