/*
 * Simulates a ring floating at a head pose, one rendered frame at a time. update advances the
 * clock and fades presence in or out. It decays the pulse and flourish timers, smooths horizontal
 * camera velocity, and steps two damped springs: a 2D sway offset and a 3D up direction. place
 * then turns the smoothed up direction and the pose facing into a tilted orthonormal frame and
 * writes position and style into the renderer's Basis and Style. Call update before place each
 * frame, since place reads smoothedUp, phase, presence, pulse, flourish and lingerTime from it.
 */
package dev.bellevo.features.halo;

import org.joml.Vector3f;

final class HaloPhysics {
    /**
     * Distance along the ring axis per unit of framePulse in place, added before the design radius
     * term.
     */
    static final float ringSpread = 4.0f;
    /**
     * Degrees; place rotates the ring axis by this around the tilted axis, and leanBack replaces
     * it with no easing.
     */
    private static final float defaultLeanAngle = 9.0f;
    private float leanAngle = defaultLeanAngle;
    /**
     * Seconds for a full fade: presence goes from 0 to 1 in 1 s while attached, and from 1 to 0 in
     * 0.55 s when detached.
     */
    private static final float FADE_IN_TIME = 1.0f;
    private static final float fadeOutTime = 0.55f;
    private float elapsed;
    /**
     * Negative means the clock runs; otherwise update pins elapsed to this value.
     */
    private float frozenTime = -1.0f;
    private float presence;
    private float pulse;
    /**
     * Decays to zero over 1.1 s; while above zero it speeds up phase.
     */
    private float flourish;
    private float phase;
    private final Vector3f smoothedUp = new Vector3f(0.0f, 1.0f, 0.0f);
    private final Vector3f smoothedUpVelocity = new Vector3f();
    private final Vector3f targetUp = new Vector3f();
    private boolean initialized;
    private float swayX;
    private float swayY;
    private float swayVelX;
    private float swayVelY;
    /**
     * Previous pose.sneaking, so a trigger kicks the sway only on its rising edge.
     */
    private boolean wasTriggered;
    private int flickCount;
    private float lingerTime;
    private double lastX;
    private double lastY;
    private double lastZ;
    private boolean hasLastPosition;
    private float velocityX;
    private float velocityZ;
    /**
     * Reused scratch vectors; anchor is overwritten by both computeTargetUp and place, so neither
     * may count on it holding an earlier value.
     */
    private final Vector3f anchor = new Vector3f();
    private final Vector3f tmpCross = new Vector3f();
    private final Vector3f tmpForward = new Vector3f();

    float time() {
        return elapsed;
    }

    float presence() {
        return presence;
    }

    boolean visible() {
        return presence > 0.0f;
    }

    /** Ticks and animates the ring simulation for one rendered frame. */
    void update(float delta, boolean attached, HaloPose pose, double cameraX, double cameraY, double cameraZ, float tickFraction, boolean swayEnabled) {
        // A stalled frame advances at most 0.1 s, and a negative delta counts as zero.
        delta = Math.clamp(delta, 0.0f, 0.1f);
        elapsed = frozenTime >= 0.0f ? frozenTime : elapsed + delta;
        // While the pose is leaving, neither fade branch runs, so presence holds its value until
        // lingerTime passes 1.8 s.
        boolean swinging = pose != null && pose.invisible;
        float oldPresence = presence;
        if (attached && !swinging) {
            presence = Math.min(1.0f, presence + delta / FADE_IN_TIME);
        } else if (!swinging) {
            presence = Math.max(0.0f, presence - delta / fadeOutTime);
        }
        // Fires only on the frame presence first reaches 1; pulse then decays over 0.9 s.
        if (oldPresence < 1.0f && presence >= 1.0f) {
            pulse = 1.0f;
        }
        pulse = Math.max(0.0f, pulse - delta / 0.9f);
        flourish = Math.max(0.0f, flourish - delta / 1.1f);
        // The base rate is 0.10 per second; right after flourish() it is 0.10 + 5 = 5.10.
        phase += delta * (0.10f + 5.0f * flourish * flourish);

        if (swinging) {
            lingerTime += delta;
            if (lingerTime > 1.8f) presence = 0.0f;
        } else {
            lingerTime = 0.0f;
        }

        // With no pose, the next pose snaps smoothedUp to its target and restarts velocity
        // tracking; sway state is kept.
        if (pose == null) {
            initialized = false;
            hasLastPosition = false;
            return;
        }

        trackVelocity(delta, cameraX, cameraY, cameraZ);

        // Direction alternates +1, -1 by flickCount before the increment, and the Y kick flips
        // sign whenever the new count is a multiple of 3. First trigger: count 0 gives +2 on X,
        // then count 1 gives +1.4 on Y. Third trigger: count 2 gives +2 on X, then count 3 gives
        // -1.4 on Y.
        if (pose.sneaking && !wasTriggered) {
            float direction = (flickCount++ & 1) == 0 ? 1.0f : -1.0f;
            swayVelX += 2.0f * direction;
            swayVelY += 1.4f * (flickCount % 3 == 0 ? -direction : direction);
        }
        wasTriggered = pose.sneaking;
        // Sub-steps of at most 1/120 s keep both springs stable; a 0.1 s frame gives about 12
        // steps.
        int swaySteps = Math.max(1, (int) Math.ceil(delta / (1.0f / 120.0f)));
        float swayDelta = delta / swaySteps;
        float naturalFrequency = 16.3f;
        float swayDamping = 0.18f;
        // Underdamped oscillator with ω 16.3 rad/s (about 2.6 Hz) and ζ 0.18. Velocity is updated
        // before position, so position uses the new velocity.
        for (int i = 0; i < swaySteps; i++) {
            swayVelX += (-naturalFrequency * naturalFrequency * swayX - 2.0f * swayDamping * naturalFrequency * swayVelX) * swayDelta;
            swayVelY += (-naturalFrequency * naturalFrequency * swayY - 2.0f * swayDamping * naturalFrequency * swayVelY) * swayDelta;
            swayX += swayVelX * swayDelta;
            swayY += swayVelY * swayDelta;
        }

        computeTargetUp(pose, tickFraction, swayEnabled);
        // The first frame with a pose snaps to the target with zero velocity instead of springing
        // from +Y.
        if (!initialized) {
            smoothedUp.set(targetUp);
            smoothedUpVelocity.zero();
            initialized = true;
            return;
        }

        // The up spring is slower and more damped than the sway spring: ω 11, ζ 0.55.
        float stiffness = 11.0f;
        float damping = 0.55f;
        for (int i = 0; i < swaySteps; i++) {
            float ax = stiffness * stiffness * (targetUp.x - smoothedUp.x) - 2.0f * damping * stiffness * smoothedUpVelocity.x;
            float ay = stiffness * stiffness * (targetUp.y - smoothedUp.y) - 2.0f * damping * stiffness * smoothedUpVelocity.y;
            float az = stiffness * stiffness * (targetUp.z - smoothedUp.z) - 2.0f * damping * stiffness * smoothedUpVelocity.z;
            smoothedUpVelocity.add(ax * swayDelta, ay * swayDelta, az * swayDelta);
            smoothedUp.add(smoothedUpVelocity.x * swayDelta,
                    smoothedUpVelocity.y * swayDelta,
                    smoothedUpVelocity.z * swayDelta);
        }
        // Guards against normalizing a near-zero vector.
        if (smoothedUp.lengthSquared() < 0.000001f) smoothedUp.set(targetUp);
        smoothedUp.normalize();
    }

    private void computeTargetUp(HaloPose pose, float tickFraction, boolean swayEnabled) {
        float baseX = 0.0f;
        float baseY = 1.0f;
        float baseZ = 0.0f;
        // The base up is world +Y unless the pose is leaning or rolling.
        if (pose.walking || pose.riding) {
            baseX = pose.downX;
            baseY = pose.downY;
            baseZ = pose.downZ;
        }
        // Blends from base toward head up by tickFraction; steadied or braced poses use 35%, so a
        // tickFraction of 1 gives a weight of 0.35.
        float designStrength = pose.moving || pose.sleeping ? 0.35f : 1.0f;
        float designWeight = tickFraction * designStrength;
        targetUp.set(baseX + (pose.upX - baseX) * designWeight, baseY + (pose.upY - baseY) * designWeight, baseZ + (pose.upZ - baseZ) * designWeight);
        // If the blend cancels out, for example head up opposite base, fall back to base.
        if (targetUp.lengthSquared() < 0.0001f) targetUp.set(baseX, baseY, baseZ);
        targetUp.normalize();

        anchor.set(pose.forwardX, pose.forwardY, pose.forwardZ);
        // Removes the up component from facing, leaving a forward vector; this modifies anchor in
        // place.
        Vector3f forward = anchor.sub(targetUp.x * anchor.dot(targetUp), targetUp.y * anchor.dot(targetUp), targetUp.z * anchor.dot(targetUp));
        if (forward.lengthSquared() < 0.0001f) forward.set(1.0f, 0.0f, 0.0f);
        forward.normalize();
        // The cross product is written into tmpCross, so targetUp is unchanged.
        Vector3f side = targetUp.cross(forward, tmpCross).normalize();
        float speed = (float) Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
        // Speed 2 gives a shift of 0.07; the shift caps at 0.14 from speed 4.
        float rearShift = Math.min(speed * 0.035f, 0.14f);
        // Points against horizontal travel, so the ring trails movement.
        float movementX = speed > 0.001f ? -velocityX / speed : 0.0f;
        float movementY = speed > 0.001f ? -velocityZ / speed : 0.0f;
        float breathX = swayEnabled ? 0.022f * (float) Math.sin(elapsed * 0.83f) : 0.0f;
        float breathY = swayEnabled ? 0.018f * (float) Math.sin(elapsed * 0.61f + 1.7f) : 0.0f;
        float totalX = swayX + breathX;
        float totalY = swayY + breathY;
        // Offsets are added to the unit targetUp and then renormalized, so they act as a small
        // tilt.
        targetUp.add(forward.x * totalX + side.x * totalY + movementX * rearShift,
                forward.y * totalX + side.y * totalY,
                forward.z * totalX + side.z * totalY + movementY * rearShift).normalize();
    }

    private void trackVelocity(float delta, double cameraX, double cameraY, double cameraZ) {
        // On the first sample or a zero delta there is no valid difference, so record the position
        // and zero the velocity.
        if (!hasLastPosition || delta <= 0.0f) {
            hasLastPosition = true;
            lastX = cameraX;
            lastY = cameraY;
            lastZ = cameraZ;
            velocityX = 0.0f;
            velocityZ = 0.0f;
            return;
        }

        double dx = cameraX - lastX;
        double dz = cameraZ - lastZ;
        lastX = cameraX;
        lastY = cameraY;
        lastZ = cameraZ;
        // A jump of more than two blocks counts as a teleport, not movement
        if (dx * dx + dz * dz > 4.0) {
            velocityX = 0.0f;
            velocityZ = 0.0f;
            return;
        }
        // Frame-rate-independent exponential smoothing; delta 1/60 gives amount ≈ 0.095.
        float amount = 1.0f - (float) Math.exp(-delta * 6.0f);
        velocityX += ((float) (dx / delta) - velocityX) * amount;
        velocityZ += ((float) (dz / delta) - velocityZ) * amount;
    }

    /** Places the ring relative to the pose and fills in its render basis and style. */
    float place(HaloPose pose, HaloDesign design, float frameScale, float framePulse, boolean breathing, HaloRenderer.Basis basis, HaloRenderer.Style style) {
        // The ring axis starts along the smoothed up direction.
        Vector3f forward = tmpForward.set(smoothedUp);
        Vector3f side = anchor.set(pose.forwardX, pose.forwardY, pose.forwardZ);
        side.sub(forward.x * side.dot(forward), forward.y * side.dot(forward), forward.z * side.dot(forward));
        // When facing is parallel to the axis, use world X, or world Y if the axis is near X, and
        // project it again.
        if (side.lengthSquared() < 0.0001f) {
            side.set(Math.abs(forward.x) < 0.9f ? 1.0f : 0.0f, Math.abs(forward.x) < 0.9f ? 0.0f : 1.0f, 0.0f);
            side.sub(forward.x * side.dot(forward), forward.y * side.dot(forward), forward.z * side.dot(forward));
        }
        side.normalize();
        // Third axis of the frame, perpendicular to both forward and side.
        Vector3f tilted = forward.cross(side, tmpCross).normalize();
        float radians = (float) Math.toRadians(leanAngle);
        float cosine = (float) Math.cos(radians);
        float sine = (float) Math.sin(radians);
        // Rotates forward and side by leanAngle around tilted; both use the old values, which is
        // why nextX, nextY and nextZ are held until side is set.
        float nextX = forward.x * cosine - side.x * sine;
        float nextY = forward.y * cosine - side.y * sine;
        float nextZ = forward.z * cosine - side.z * sine;
        side.set(side.x * cosine + forward.x * sine, side.y * cosine + forward.y * sine, side.z * cosine + forward.z * sine);
        forward.set(nextX, nextY, nextZ);
        // The design tilt rotates forward toward tilted around side.
        if (design.tilt != 0.0f) {
            radians = (float) Math.toRadians(design.tilt);
            cosine = (float) Math.cos(radians);
            sine = (float) Math.sin(radians);
            nextX = forward.x * cosine + tilted.x * sine;
            nextY = forward.y * cosine + tilted.y * sine;
            nextZ = forward.z * cosine + tilted.z * sine;
            tilted.set(tilted.x * cosine - forward.x * sine, tilted.y * cosine - forward.y * sine, tilted.z * cosine - forward.z * sine);
            forward.set(nextX, nextY, nextZ);
        }
        // Width 5 gives 5.6/5.2 ≈ 1.077; results are clamped to the range 1 to 1.45.
        style.brightness = frameScale * Math.clamp((pose.extent * 1.12f) / 5.2f, 1.0f, 1.45f);
        // Ranges from 0 to 0.55.
        float wave = breathing ? 0.45f * (0.5f + 0.5f * (float) Math.sin(elapsed * 1.55f))
                + 0.10f * (0.5f + 0.5f * (float) Math.sin(elapsed * 2.90f + 1.3f)) : 0.0f;
        // framePulse 1, radius 0.5, brightness 1, no breathing: 4 + 1 × 1 + 0 = 5.
        float reach = ringSpread * framePulse + (0.5f + design.radius) * style.brightness + wave;
        float distance = pose.reach(forward.x, forward.y, forward.z) + reach * pose.scale;
        float centerX = pose.originX + forward.x * distance;
        float centerY = pose.originY + forward.y * distance;
        float centerZ = pose.originZ + forward.z * distance;
        float finalOpacity = 1.0f;
        // Ease-out rise of up to 15 × scale over 1.6 s; lingerTime 0.8 gives lift 0.5, so 0.75 ×
        // 15 = 11.25 × scale.
        if (lingerTime > 0.0f) {
            float lift = Math.min(1.0f, lingerTime / 1.6f);
            centerY += (1.0f - (1.0f - lift) * (1.0f - lift)) * 15.0f * pose.scale;
            finalOpacity = 1.0f - HaloRenderer.smooth(0.7f, 1.7f, lingerTime);
        }

        basis.originX = centerX;
        basis.originY = centerY;
        basis.originZ = centerZ;
        basis.basis(side.x, side.y, side.z, forward.x, forward.y, forward.z, tilted.x, tilted.y, tilted.z);
        basis.scale = pose.scale;
        basis.phase = phase;
        style.drift = elapsed;
        style.density = presence;
        style.spin = pulse;
        style.ripple = flourish;
        // Always 1 unless the pose is lingering.
        return finalOpacity;
    }

    void leanBack(float targetAngle) {
        leanAngle = targetAngle;
    }

    void flourish() {
        flourish = 1.0f;
    }

    /**
     * Same kick on both axes as the first flick in update, but not counted in flickCount.
     */
    void shiver() {
        swayVelX += 2.0f;
        swayVelY -= 1.4f;
    }

    /**
     * The next attached update fades in again and fires pulse on reaching 1.
     */
    void appear() {
        presence = 0.0f;
    }

    /** Pins the animation clock to the given time; a negative value lets it run again. */
    void freeze(float keyElapsed) {
        frozenTime = keyElapsed;
        if (keyElapsed >= 0.0f) elapsed = keyElapsed;
    }
}
