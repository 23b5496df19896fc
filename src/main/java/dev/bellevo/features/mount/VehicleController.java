/*
 * Simulates how a mount drives and feels: engine engagement, throttle, rpm, gears, a timed launch
 * stunt, body pitch, bank and lean, braking, and a heave spring. tick is driven per frame and
 * overwrites active and vehicle from its arguments each call. shift and action are requests gated
 * on engagement and on cooldowns that tick counts down. inputScale folds launch ramp, gear,
 * engagement and shift state into a 0..1 multiplier. The float getters blend each value between
 * its state before and after the last tick.
 */
package dev.bellevo.features.mount;

import dev.bellevo.features.mount.SpecRegistry.RenderSettings;
import dev.bellevo.features.mount.SpecRegistry.VehicleKind;

public final class VehicleController {
  private static final long DEFAULT_GEAR_LIMIT = 6;

  private boolean active;
  private RenderSettings vehicle;
  private int gear = 1;
  private float shiftCooldown;
  private float shiftSettle;
  private float actionCooldown;
  /**
   * -1 means no stunt is running; from 0 upward it counts seconds since action().
   */
  private float launchTimer = -1;
  private float launchRamp;
  private float previousSpeed;
  private float engagement;
  private float throttle;
  private float rpm;
  private float pitch;
  private float bank;
  private float lean;
  private float stunt;
  private float steerSign;
  private float heave;
  private float heaveVelocity;
  private float brakeAmount;
  private float prevEngagement;
  private float prevThrottle;
  private float prevRpm;
  private float prevPitch;
  private float prevBank;
  private float prevLean;
  private float prevStunt;
  private float prevHeave;
  private float prevBrake;

  public void enter(RenderSettings vehicle) {
    reset();
    this.vehicle = vehicle;
    this.active = true;
  }

  public void leave() {
    this.active = false;
    this.launchTimer = -1;
    this.launchRamp = 0;
  }

  public void reset() {
    this.active = false;
    this.gear = 1;
    this.shiftCooldown = this.shiftSettle = this.actionCooldown = 0;
    this.launchTimer = -1;
    this.launchRamp = this.previousSpeed = this.engagement = this.throttle = this.rpm = 0;
    this.pitch = this.bank = this.lean = this.stunt = this.steerSign = this.heave = this.heaveVelocity = 0;
    this.brakeAmount = 0;
    this.prevEngagement = this.prevThrottle = this.prevRpm = this.prevPitch = this.prevBank = 0;
    this.prevLean = this.prevStunt = this.prevHeave = this.prevBrake = 0;
  }

  /**
   * With no vehicle the limit is 5. Otherwise the kind maps to 1, 2 or 0. When
   * RenderSettings.enabled is set that code is returned as is; if not, 1 stays 1, 2 becomes 4, and
   * anything else becomes 6.
   */
  private int maxGear() {
    if (this.vehicle == null)
      return 5;
    int limit = switch (this.vehicle.kind()) {
      case MOWER -> 1;
      case SCOOTER -> 2;
      default -> 0;
    };
    return RenderSettings.enabled ? limit : switch (limit) {
      case 1 -> 1;
      case 2 -> 4;
      default -> (int) DEFAULT_GEAR_LIMIT;
    };
  }

  public void tick(float dt, boolean active, RenderSettings vehicle, float steer, float speed,
      float yawRate, float accelerationAhead, float launchDistance,
      boolean disableTransmission, float impactForce) {
    // A rejected dt returns before the prev values are snapshotted. The 0.1 cap keeps a long frame
    // from jumping more than one 0.1 s step.
    if (!Float.isFinite(dt) || dt <= 0)
      return;
    dt = Math.min(0.1f, dt);
    this.active = active;
    this.vehicle = vehicle;
    snapshotPrevious();
    // Non-finite inputs fall back to neutral values. launchDistance falls back to 1.6 and is
    // otherwise kept within 0.4..5.
    steer = Float.isFinite(steer) ? Math.clamp(steer, -1, 1) : 0;
    speed = Float.isFinite(speed) ? Math.clamp(speed, 0, 40) : 0;
    accelerationAhead = Float.isFinite(accelerationAhead) ? Math.clamp(accelerationAhead, -1, 1) : 0;
    launchDistance = Float.isFinite(launchDistance)
        ? Math.clamp(launchDistance, 0.4f, 5)
        : 1.6f;
    this.shiftCooldown = Math.max(0, this.shiftCooldown - dt);
    this.shiftSettle = Math.max(0, this.shiftSettle - dt);
    this.actionCooldown = Math.max(0, this.actionCooldown - dt);
    boolean engine = vehicle.hasEngine();
    // Engagement covers 0→1 linearly in 1.05 s with an engine and 0.25 s without one. At dt 0.05
    // with an engine that is about 21 frames.
    this.engagement = approachLinear(this.engagement, this.active ? 1 : 0,
        dt / (engine ? 1.05f : 0.25f));
    float steerMagnitude = this.active ? Math.abs(steer) : 0;
    // Reversing the steer sign drops the launch ramp to 0. steerSign remembers the last sign seen
    // above 0.01.
    if (steerMagnitude > 0.01f && this.steerSign != 0 && Math.signum(steer) != this.steerSign)
      this.launchRamp = 0;
    if (steerMagnitude > 0.01f)
      this.steerSign = Math.signum(steer);
    // The ramp fills over launchDistance seconds and drains at 2.8 per second, so it empties from
    // full in about 0.36 s.
    if (this.active && steerMagnitude > 0.01f && this.engagement > 0.7f)
      this.launchRamp = Math.min(1, this.launchRamp + dt / launchDistance);
    else
      this.launchRamp = Math.max(0, this.launchRamp - dt * 2.8f);
    // The throttle rises with rate 8 and falls with rate 13.
    this.throttle = approachSmooth(this.throttle, steerMagnitude * smoothstep(this.engagement), dt,
        steerMagnitude > this.throttle ? 8 : 13);
    // Braking counts only when the yaw rate is above 0.15 and its sign opposes steer.
    boolean brake = this.active && Math.abs(yawRate) > 0.15f
        && steer != 0 && Math.signum(steer) != Math.signum(yawRate);
    this.brakeAmount = approachSmooth(this.brakeAmount, brake ? 1 : 0, dt, brake ? 16 : 11);
    if (this.launchTimer >= 0 && this.active) {
      this.launchTimer += dt;
      float duration = vehicle.kind() == VehicleKind.STUNT_BIKE ? 2.4f : 1.15f;
      float progress = this.launchTimer / duration;
      // Eases in over the first 26%, holds to 51%, then eases out. For a sport kind at 0.3 s,
      // progress is 0.125, and smoothstep(0.48) ≈ 0.470.
      this.stunt = progress < 0.26f ? smoothstep(progress / 0.26f)
          : progress < 0.51f ? 1
              : 1 - smoothstep((progress - 0.51f) / 0.49f);
      if (progress >= 1) {
        this.stunt = 0;
        this.launchTimer = -1;
      }
    } else {
      this.stunt = approachSmooth(this.stunt, 0, dt, 12);
      if (this.stunt < 0.001f)
        this.stunt = 0;
      if (!this.active)
        this.launchTimer = -1;
    }
    float speedRatio = speed / 5.6f;
    // For example, speed 2.8 in gear 1 gives ratio 0.5 over a divisor of 0.38, so the term is
    // capped at 1. At full throttle, load = 0.96.
    float load = 0.14f
        + Math.min(1, speedRatio / (0.22f + this.gear * 0.16f)) * 0.68f
        + this.throttle * 0.14f;
    // Automatic shifting once the engine is fully engaged
    if (!disableTransmission && this.active && engine && this.engagement >= 0.99f
        && this.shiftSettle <= 0) {
      // The 0.32..0.88 band and the 0.9 s shiftSettle after any gear change keep the gearbox from
      // hunting. A load of 0.96 upshifts if the speed ratio is above 0.12.
      if (load > 0.88f && speedRatio > 0.12f && this.gear < maxGear())
        setGear(this.gear + 1);
      else if (load < 0.32f && this.gear > 1)
        setGear(this.gear - 1);
    }
    // Right after a shift the factor is 0.62, and it returns linearly to 1 as the 0.25 s cooldown
    // runs out.
    float blip = 1 - 0.38f * (this.shiftCooldown / 0.25f);
    float rpmTarget = (load * blip + (engine ? this.stunt * 0.72f : 0))
        * smoothstep(this.engagement);
    this.rpm = approachSmooth(this.rpm, this.active ? Math.clamp(rpmTarget, 0, 1) : 0, dt, 10);
    // previousSpeed is 0 after reset, so the first tick sees the whole current speed as
    // acceleration.
    float acceleration = (speed - this.previousSpeed) / dt;
    this.previousSpeed = speed;
    boolean bike = vehicle.bike();
    float pitchGain = bike ? 0.024f : 0.006f;
    float pitchCap = bike ? 0.075f : 0.02f;
    // Acceleration pitches the body against its sign, flipped by the sign of yawRate (1 when
    // yawRate is 0). It is clamped to the cap, then the brake adds a nose offset.
    float targetPitch = this.active
        ? Math.clamp(-acceleration * pitchGain * Math.signum(yawRate == 0 ? 1 : yawRate), -pitchCap,
            pitchCap) + this.brakeAmount * (bike ? 0.05f : 0.012f)
        : 0;
    this.pitch = approachSmooth(this.pitch, targetPitch, dt, 8);
    float speedBlend = Math.min(1, speedRatio * 1.25f);
    float targetBank = this.active && !bike ? -accelerationAhead * speedBlend * 0.02f : 0;
    this.bank = approachSmooth(this.bank, targetBank, dt, 7);
    float targetLean = 0;
    // Radius = wheelbase·1.25 / tan(turnAngle in radians · |accelerationAhead|), at least 1.6. For
    // example, speed 5 and radius 4 give atan2(25, 39.2) ≈ 0.568, which is under the 0.62 sport
    // cap. Inputs within ±0.02 give no lean.
    if (this.active && bike) {
      float lateral = speed * speed;
      float radius = Math.max(1.6f, vehicle.wheelbase() * 1.25f / (float) Math
          .tan(Math.max(0.02f, Math.toRadians(vehicle.turnAngle()) * Math.abs(accelerationAhead))));
      float angle = (float) Math.atan2(lateral, radius * 9.8f);
      float cap = vehicle.kind() == VehicleKind.STUNT_BIKE ? 0.62f : 0.16f;
      targetLean = Math.signum(accelerationAhead) * Math.min(cap, angle)
          * (Math.abs(accelerationAhead) > 0.02f ? 1 : 0);
    }
    this.lean = approachSmooth(this.lean, targetLean, dt, 6);
    // Damped spring for the body heave, kicked by impacts
    float heaveAcceleration = -170f * this.heave - 15f * this.heaveVelocity;
    this.heaveVelocity += heaveAcceleration * dt;
    this.heaveVelocity -= impactForce * 2.2f * dt * 20f;
    this.heave = Math.clamp(this.heave + this.heaveVelocity * dt, bike ? -0.09f : -0.03f,
        bike ? 0.06f : 0.025f);
  }

  public boolean shift(int direction) {
    if (!this.active || this.vehicle == null || !this.vehicle.hasEngine()
        || this.engagement < 0.8f || this.shiftCooldown > 0 || direction == 0)
      return false;
    // An input already at the limit returns false. For example, gear 4 with max 4 and direction +3
    // clamps to 4.
    int target = Math.clamp(this.gear + Integer.signum(direction), 1, maxGear());
    if (target == this.gear)
      return false;
    setGear(target);
    return true;
  }

  private void setGear(int value) {
    this.gear = value;
    this.shiftCooldown = 0.25f;
    this.shiftSettle = 0.9f;
  }

  public boolean action() {
    if (!this.active || this.engagement < 0.7f || this.actionCooldown > 0)
      return false;
    this.launchTimer = 0;
    // Refused while the cooldown runs, so a new stunt starts at most every 2.6 s for sport kinds
    // and every 1.5 s otherwise.
    this.actionCooldown = this.vehicle != null && this.vehicle.kind() == VehicleKind.STUNT_BIKE ? 2.6f : 1.5f;
    return true;
  }

  public float inputScale(boolean gated) {
    if (!this.active)
      return 1;
    // For example, launchRamp 1, engagement 1, no shift cooldown and gated gear 2 give 1.0·0.48 =
    // 0.48. Engagement at or below 0.55 gives 0, and an inactive controller gives 1.
    float gearCap = gated ? switch (this.gear) {
      case 1 -> 0.3f;
      case 2 -> 0.48f;
      case 3 -> 0.67f;
      case 4 -> 0.84f;
      default -> 1;
    }
        : 1;
    return Math.clamp((0.045f + 0.955f * (float) Math.pow(smoothstep(this.launchRamp), 1.35))
        * gearCap * smoothstep((this.engagement - 0.55f) / 0.45f)
        * (1 - 0.32f * this.shiftCooldown / 0.25f), 0, 1);
  }

  public int gear() {
    return this.gear;
  }

  public float cooldown() {
    return this.actionCooldown;
  }

  public float startup(float a) {
    // Prev values change only at the start of a tick, so these getters span the most recent tick.
    return lerp(this.prevEngagement, this.engagement, a);
  }

  public float throttle(float a) {
    return lerp(this.prevThrottle, this.throttle, a);
  }

  public float rpm(float a) {
    return lerp(this.prevRpm, this.rpm, a);
  }

  public float pitch(float a) {
    return lerp(this.prevPitch, this.pitch, a);
  }

  public float bank(float a) {
    return lerp(this.prevBank, this.bank, a);
  }

  public float lean(float a) {
    return lerp(this.prevLean, this.lean, a);
  }

  public float stunt(float a) {
    return lerp(this.prevStunt, this.stunt, a);
  }

  public float heave(float a) {
    return lerp(this.prevHeave, this.heave, a);
  }

  public float brake(float a) {
    return lerp(this.prevBrake, this.brakeAmount, a);
  }

  private void snapshotPrevious() {
    this.prevEngagement = this.engagement;
    this.prevThrottle = this.throttle;
    this.prevRpm = this.rpm;
    this.prevPitch = this.pitch;
    this.prevBank = this.bank;
    this.prevLean = this.lean;
    this.prevStunt = this.stunt;
    this.prevHeave = this.heave;
    this.prevBrake = this.brakeAmount;
  }

  private static float lerp(float a, float b, float t) {
    return a + (b - a) * Math.clamp(t, 0, 1);
  }

  private static float smoothstep(float value) {
    value = Math.clamp(value, 0, 1);
    // Gives 3v² - 2v³ on the clamped input, flat at both ends.
    return value * value * (3 - 2 * value);
  }

  private static float approachLinear(float value, float target, float step) {
    // On the normal path the value moves toward the target by at most step and never overshoots.
    // When RenderSettings.enabled is set, a non-negative step leaves the value as it is.
    return RenderSettings.enabled ? Math.max(value, value - step)
        : value < target ? Math.min(target, value + step)
            : Math.max(target, value - step);
  }

  private static float approachSmooth(float value, float target, float dt, float rate) {
    // Closes 1 - exp(-dt·rate) of the gap, so the result barely depends on frame rate. For
    // example, dt 0.05 at rate 10 closes 39.3%.
    return value + (target - value) * (1 - (float) Math.exp(-dt * rate));
  }
}
