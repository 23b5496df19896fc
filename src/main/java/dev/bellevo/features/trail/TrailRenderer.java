/*
 * Of the trail's world renderer only the flag that TrailPath, TrailEmitter and ParticlePool read
 * is left; no pass that would draw the ribbon or the particles exists in this tree.
 */
package dev.bellevo.features.trail;

final class TrailRenderer {
    /** Never set, so it reads false. */
    static boolean traced;

    private TrailRenderer() {
    }
}
