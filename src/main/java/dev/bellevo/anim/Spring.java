/*
 * A damped spring with unit mass that pulls a value toward a target. update advances it by a frame
 * delta in fixed small steps, so stiff springs stay stable at long frames, and puts it exactly on
 * the target once both the distance and the velocity are negligible. Callers scale the delta by a
 * MotionPreset channel, which is how motion speed and reduced motion reach every spring.
 */
package dev.bellevo.anim;

/** A value that springs toward its target. */
public final class Spring {
    /** Longest integration step, in seconds. */
    private static final float STEP = 1f / 240f;
    private static final float REST = 1e-3f;

    private final float stiffness;
    private final float damping;
    private float value;
    private float target;
    private float velocity;

    public Spring(float value, float stiffness, float damping) {
        this.value = value;
        this.target = value;
        this.stiffness = stiffness;
        this.damping = damping;
    }

    /** Critically damped and unhurried: fades and hovers. */
    public static Spring smooth(float value) {
        return new Spring(value, 200, 28);
    }

    /** Critically damped and quick: toggles, selection and layout. */
    public static Spring snappy(float value) {
        return new Spring(value, 420, 41);
    }

    /** Under-damped, so it overshoots and rings before resting. */
    public static Spring bouncy(float value) {
        return new Spring(value, 300, 14);
    }

    public Spring target(float target) {
        this.target = target;
        return this;
    }

    public float target() {
        return target;
    }

    public float value() {
        return value;
    }

    /** Advances the spring by {@code dt} seconds and returns the new value. */
    public float update(float dt) {
        int steps = (int) Math.ceil(dt / STEP);
        float h = dt / Math.max(1, steps);
        for (int i = 0; i < steps; i++) {
            velocity += (stiffness * (target - value) - damping * velocity) * h;
            value += velocity * h;
        }
        if (settled()) {
            value = target;
            velocity = 0;
        }
        return value;
    }

    /** Jumps to {@code value} and rests there. */
    public Spring snap(float value) {
        this.value = value;
        this.target = value;
        this.velocity = 0;
        return this;
    }

    /** Adds {@code velocity} (units per second), a kick the spring then carries back to rest. */
    public Spring impulse(float velocity) {
        this.velocity += velocity;
        return this;
    }

    public boolean settled() {
        return Math.abs(target - value) < REST && Math.abs(velocity) < REST;
    }
}
