package dev.bellevo.features.ripple;

/** The branch flag RippleMeshBuilder reads; nothing sets it, so it stays false. */
final class AnimMath {
    static boolean bypass;

    private AnimMath() {
    }
}
