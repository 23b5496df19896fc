/*
 * Easing curves that map progress 0..1 to eased progress 0..1. The named curves are fixed; bezier
 * builds a CSS-style cubic-bezier curve whose x is solved by bisection, and smoothstep is the
 * Hermite step between two edges.
 */
package dev.bellevo.anim;

/** An easing curve. */
@FunctionalInterface
public interface Easing {
    /** The standard ease for most moves: quick start, long gentle landing. */
    Easing STANDARD = bezier(0.4f, 0f, 0.2f, 1f);
    /** A stronger deceleration for entrances and page changes. */
    Easing EMPHASIZED = bezier(0.05f, 0.7f, 0.1f, 1f);
    Easing SMOOTHSTEP = t -> t * t * (3f - 2f * t);
    Easing SINE_IN_OUT = t -> (float) (0.5 - Math.cos(Math.PI * t) / 2);
    Easing CUBIC_OUT = t -> 1f - (1f - t) * (1f - t) * (1f - t);
    Easing CUBIC_IN_OUT = t -> t < 0.5f ? 4f * t * t * t : 1f - (2f - 2f * t) * (2f - 2f * t) * (2f - 2f * t) / 2f;

    float apply(float t);

    /** The cubic-bezier curve through (0,0), (x1,y1), (x2,y2), (1,1); x1 and x2 lie in 0..1. */
    static Easing bezier(float x1, float y1, float x2, float y2) {
        return t -> {
            float x = Math.clamp(t, 0f, 1f);
            // x(s) rises monotonically for control x in 0..1, so halving finds s to within 2^-20.
            float lo = 0f, hi = 1f, s = x;
            for (int i = 0; i < 20; i++) {
                s = (lo + hi) / 2f;
                if (cubic(s, x1, x2) < x) lo = s;
                else hi = s;
            }
            return cubic(s, y1, y2);
        };
    }

    /** 0 below {@code edge0}, 1 above {@code edge1}, and a smooth S between them. */
    static float smoothstep(float edge0, float edge1, float x) {
        return SMOOTHSTEP.apply(Math.clamp((x - edge0) / (edge1 - edge0), 0f, 1f));
    }

    private static float cubic(float s, float p1, float p2) {
        float r = 1f - s;
        return 3f * r * r * s * p1 + 3f * r * s * s * p2 + s * s * s;
    }
}
