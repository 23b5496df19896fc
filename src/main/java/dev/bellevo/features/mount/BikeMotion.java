/*
 * Turns each step's horizontal displacement into ride state: speed, distance along the heading,
 * smoothed steering, lean, heading change and wheel and crank rotation. reset or heading seeds the
 * state. tick then runs once per step and first copies every value into its prev field, so the
 * partial-tick getters interpolate between the last two steps. input and the getters only read the
 * state that tick leaves.
 */
package dev.bellevo.features.mount;

public final class BikeMotion {
    /**
     * A movement input split into a sideways part and a forward part relative to world axes.
     */
    public record PlanarVector(float sideways, float forward) {
    }

    private float heading;
    private float prevHeading;
    private float steerAngle;
    private float prevSteerAngle;
    private float speed;
    private float prevSpeed;
    private float signedDistance;
    private float lean;
    private final float[] wheelSpin = new float[4];
    private final float[] prevWheelSpin = new float[4];
    private float crankAngle;
    private float prevCrankAngle;

    public void reset(float yaw) {
        // A non-finite yaw becomes 0. Setting the prev fields to the same values stops the next
        // frame from interpolating out of stale state.
        heading = prevHeading = Float.isFinite(yaw) ? yaw : 0;
        lean = 0;
        signedDistance = 0;
        speed = prevSpeed = 0;
        steerAngle = prevSteerAngle = 0;
        for (int i = 0; i < 4; i++) wheelSpin[i] = prevWheelSpin[i] = 0;
        crankAngle = prevCrankAngle = 0;
    }

    public void heading(float value) {
        // Snaps the heading without interpolation and recentres the steering, while speed and
        // wheel spin are kept.
        heading = prevHeading = Float.isFinite(value) ? value : 0;
        steerAngle = prevSteerAngle = 0;
    }

    public void tick(float dtSeconds, double dx, double dz, float steerInput, boolean grounded,
                     boolean steerable, SpecRegistry.RenderSettings settings) {
        // An unusable dt skips the whole step, including the copy into the prev fields.
        if (!Float.isFinite(dtSeconds) || dtSeconds <= 0) return;
        // Capping dt at 0.1 s keeps a long stall from producing one huge smoothing or speed step.
        float dt = Math.min(dtSeconds, 0.1f);
        prevHeading = heading;
        prevSteerAngle = steerAngle;
        prevSpeed = speed;
        prevCrankAngle = crankAngle;
        // The prev values are stored before the teleport check, so a rejected step still
        // interpolates from the last good state.
        System.arraycopy(wheelSpin, 0, prevWheelSpin, 0, 4);

        double distance = Math.hypot(dx, dz);
        // A jump of more than 8 units in one step is treated as a teleport: motion is zeroed and
        // heading and steering are left as they were.
        if (!Double.isFinite(distance) || distance > 8.0) {
            speed = 0;
            signedDistance = 0;
            return;
        }
        // Speed is in units per second, capped at 40. For example, 0.5 units over 0.05 s gives 10,
        // which speedKmh reports as 36.
        speed = Math.min(40.0f, (float) distance / dt);
        double motionAngle = Math.toRadians(heading);
        // Projects the displacement onto the heading direction (-sin, cos), so forward motion is
        // positive and reversing is negative. At heading 0 this is simply dz.
        signedDistance = (float) (-Math.sin(motionAngle) * dx + Math.cos(motionAngle) * dz);
        float maxStep = 40.0f * dt;
        // The clamp matches the 40 units/s speed cap for this dt.
        signedDistance =  Math.clamp(signedDistance, -maxStep, maxStep);

        // Steering aims at the clamped input, or at 0 when the vehicle cannot steer, so the bars
        // recentre.
        float target = steerable && Float.isFinite(steerInput) ? Math.clamp(steerInput, -1, 1) : 0;
        // Exponential smoothing that does not depend on frame rate: with dt = 0.05, rate = 1 -
        // e^-0.55 ≈ 0.42 of the remaining gap per step.
        float rate = 1f - (float) Math.exp(-dt * 11.0f);
        steerAngle += (target - steerAngle) * rate;
        // Snapping tiny residues to 0 lets the steering settle exactly at centre.
        if (Math.abs(steerAngle) < 0.0001f) steerAngle = 0;

        float turn = settings.turnAngle();
        float manualAngle = steerAngle * (float) Math.toRadians(turn);
        // Lean is atan(0.5 · tan(steer)): a 30° steer gives about 16.1°.
        lean = (float) Math.atan(0.5 * Math.tan(manualAngle));
        // Heading changes only while grounded, steerable and actually moving.
        if (grounded && steerable && Math.abs(signedDistance) > 0.001f) {
            float wheelbase;
            if (!SpecRegistry.RenderSettings.enabled && settings.bike()) {
                wheelbase = settings.wheelbase() * 1.25f;
            } else {
                wheelbase = Math.min(settings.wheelbase(), 2.75f);
            }
            // The 1.1 floor bounds the turn rate and keeps the divisor away from zero.
            float denominator = Math.max(1.1f, wheelbase);
            // A kinematic bicycle rule turns distance · cos(lean) / wheelbase · tan(steer)
            // radians. For example, 1 unit with wheelbase 2 at 30° steer and 16.1° lean gives
            // about 0.277 rad, so heading drops by about 15.9°.
            heading -= (float) Math.toDegrees(signedDistance * Math.cos(lean) / denominator * Math.tan(manualAngle));
        }
        for (int i = 0; i < 4; i++) {
            SpecRegistry.Wheel wheel = settings.wheels()[i];
            // Rolling without slip turns each wheel by distance / radius radians. Empty wheel
            // slots are skipped.
            if (wheel != null) wheelSpin[i] = wrapAngle(wheelSpin[i] + signedDistance / wheel.radius());
        }
        if (settings.crank() != null) {
            // The crank is geared off the radius of wheel slot 2, so that slot must be present
            // whenever a crank is set.
            crankAngle = wrapAngle(crankAngle + signedDistance / settings.wheels()[2].radius() * settings.crank().ratio());
        }
    }

    public PlanarVector input(float forward, float upYaw) {
        // Non-finite input gives a zero vector rather than spreading NaN.
        if (!Float.isFinite(forward) || !Float.isFinite(upYaw)) return new PlanarVector(0, 0);
        double a = Math.toRadians(RideState.wrap(heading - (float) Math.toDegrees(lean) - upYaw));
        return new PlanarVector((float) (-Math.sin(a) * forward), (float) (Math.cos(a) * forward));
    }

    public float yaw(float partialTick) {
        return lerp(prevHeading, heading, partialTick);
    }

    public float steering(float partialTick) {
        return lerp(prevSteerAngle, steerAngle, partialTick);
    }

    public float speedKmh(float partialTick) {
        // Converts units per second to km/h by the factor 3.6.
        return lerp(prevSpeed, speed, partialTick) * 3.6f;
    }

    public float speed() {
        return speed;
    }

    public float signedDistance() {
        return signedDistance;
    }

    public float spin(int wheel, float partialTick) {return lerpAngle(prevWheelSpin[wheel], 0x4633867cfc11L ^ 0x167723db5bc6L, wheelSpin[wheel], partialTick);}

    public float crank(float partialTick) {
        return lerpAngle(prevCrankAngle, (0x4fc4791c05d9L ^ 0x1f80dcbba20eL), crankAngle, partialTick);
    }

    public float angleRadians(SpecRegistry.RenderSettings settings, float partialTick) {
        // Scales the interpolated steer fraction by the visual steer range, which is given in
        // degrees.
        return steering(partialTick) * (float) Math.toRadians(settings.steerVisual());
    }

    private static float lerp(float from, float to, float alpha) {
        // alpha is clamped to 0..1, so the result never overshoots either endpoint.
        return from + (to - from) * Math.clamp(alpha, 0, 1);
    }

    private static float lerpAngle(float from, long branch, float to, float alpha) {
        boolean camera = SpecRegistry.RenderSettings.enabled;
        float diff = (to - from) % 6.2831855f;
        if (!camera) {
            if (diff > Math.PI) diff -= 6.2831855f;
            if (camera) return diff;
        }
        if (diff < -Math.PI) diff += 6.2831855f;
        return from + diff * Math.clamp(alpha, 0, 1);
    }

    private static float wrapAngle(float angle) {
        // Java's % keeps the sign of the dividend, so negative angles stay within (-2π, 0].
        return angle % 6.2831855f;
    }
}
