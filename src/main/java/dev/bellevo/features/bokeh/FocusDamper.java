package dev.bellevo.features.bokeh;

import java.util.Arrays;

/**
 * Pursues a target focus value on a critically damped spring, so a jump in the target is
 * approached smoothly.
 */
final class FocusDamper {

    /** Spring frequency at rate 1. */
    static final float STIFFNESS = 9f;
    /** Nearest depth used when converting to dioptres. */
    static final float MIN_DISTANCE = 0.3f;

    /** The pursued value, carried between frames. Negative marks a pursuit that has not started. */
    private float current = -1f;
    /** Its rate of change. */
    private float velocity;

    /**
     * Dioptres (1/m) for a depth. An infinite or NaN depth gives 0.
     */
    static float dioptre(float depth) {
        if (!(depth < Float.POSITIVE_INFINITY)) {
            return 0f;
        }
        return 1f / Math.max(depth, MIN_DISTANCE);
    }

    /**
     * Pursues the target on a critically damped spring, integrated in equal substeps of at most
     * 1/240 s.
     */
    float update(float target, float rate, float seconds) {
        if (current < 0f) {
            return snap(target);
        }
        float wn = STIFFNESS * Math.max(rate, 0.05f);
        int steps = Math.max(1, (int) Math.ceil(seconds * 240f));
        float h = seconds / steps;
        for (int i = 0; i < steps; i++) {
            float accel = wn * wn * (target - current) - 2f * wn * velocity;
            velocity += accel * h;
            current += velocity * h;
        }
        // The value never goes negative; a downward overshoot stops at zero.
        if (current < 0f) {
            current = 0f;
            velocity = Math.max(velocity, 0f);
        }
        return current;
    }

    /** Settles the damper instantly and returns the value. */
    float snap(float value) {
        current = Math.max(value, 0f);
        velocity = 0f;
        return current;
    }

    float value() {
        return Math.max(current, 0f);
    }

    /** The middle of the first five values; sorts them in place. */
    static float median(float[] votes) {
        Arrays.sort(votes, 0, 5);
        return votes[2];
    }
}
