/*
 * The six halo designs. radius widens the gap between the head and the ring, in head units on top
 * of the base gap, for designs that reach further out; tilt leans the ring forward, in degrees.
 */
package dev.bellevo.features.halo;

enum HaloDesign {
    CORE(0.0F, 0.0F),
    SPOKES(0.35F, 0.0F),
    PETALS(0.5F, 0.0F),
    SWIRL(0.25F, 6.0F),
    DUAL_RING(0.6F, 0.0F),
    TRIAD(0.45F, -6.0F);

    /** Never set, so it reads 0; HaloPose and HaloBounds branch on it. */
    static int flowState;

    final float radius;
    final float tilt;

    HaloDesign(float radius, float tilt) {
        this.radius = radius;
        this.tilt = tilt;
    }
}
