/*
 * Smooths a mount's ride height, pitch, roll, a landing pulse and per-wheel suspension travel, and
 * serves them for rendering. Each tick is treated as 0.05 seconds. tick casts a ray down under
 * each of up to four wheels and averages the hits into front, rear, left and right ground heights.
 * It then eases the stored values toward targets built from those heights. Every tick first copies
 * the current values into the prev fields, so the accessors blend between the last two ticks by a
 * fraction clamped to 0..1. reset clears everything, and the next tick then starts height at the
 * given ground instead of easing toward it.
 */
package dev.bellevo.features.mount;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import dev.bellevo.features.mount.SpecRegistry.RenderSettings;
import dev.bellevo.features.mount.SpecRegistry.Wheel;

public final class Suspension {
  private static final float TRAVEL_MIN = 0.06f;
  private static final float TRAVEL_MAX = 0.03f;
  private static final float HEIGHT_RATE = 12f;
  private static final float ANGLE_RATE = 11f;

  /**
   * Slots 0..3 follow settings.wheels(). The code pairs 0 and 1 as front, 2 and 3 as rear, 0 and 2
   * as left, and 1 and 3 as right.
   */
  private final float[] prevTravelOffsets = new float[4];
  private final float[] travelOffsets = new float[4];
  private float prevHeight;
  private float height;
  private float prevPitchAngle;
  private float pitchAngle;
  private float prevRollAngle;
  private float rollAngle;
  private boolean initialized;
  /**
   * Set on every airborne tick and cleared on the first grounded tick, which also fires the
   * landing pulse.
   */
  private boolean airborneFlag;
  private float prevLandingValue;
  private float landingValue;

  public void reset() {
    this.initialized = false;
    this.airborneFlag = false;
    this.prevHeight = this.height = this.prevPitchAngle = this.pitchAngle = 0f;
    this.prevRollAngle = this.rollAngle = this.prevLandingValue = this.landingValue = 0f;
    for (int i = 0; i < 4; i++)
      this.prevTravelOffsets[i] = this.travelOffsets[i] = 0f;
  }

  public void tick(class_310 client, RenderSettings settings, class_243 origin, float bodyYaw,
      double sourceGroundY, boolean fallProtection) {
    // Taken before any update, so the accessors interpolate from last tick's state to this tick's
    // state.
    this.prevHeight = this.height;
    this.prevPitchAngle = this.pitchAngle;
    this.prevRollAngle = this.rollAngle;
    this.prevLandingValue = this.landingValue;
    System.arraycopy(this.travelOffsets, 0, this.prevTravelOffsets, 0, 4);
    float dt = 0.05f;
    // Without this, the first tick after reset would ease height up from 0 toward the ground.
    if (!this.initialized)
      this.prevHeight = this.height = (float) sourceGroundY;
    this.initialized = true;
    double yawRad = Math.toRadians(bodyYaw);
    // center().x is applied along the yaw direction and center().z across it. At bodyYaw 90,
    // forward is (0,1), so a center of (1,0) lands at origin z + 1.
    double forwardX = Math.cos(yawRad), forwardZ = Math.sin(yawRad);
    float[] wheelGround = new float[4];
    boolean[] hit = new boolean[4];
    float total = 0;
    int hitCount = 0;
    // Cast a ray down from above each wheel to find the ground under it
    for (int i = 0; i < 4; i++) {
      Wheel wheel = settings.wheels()[i];
      if (wheel == null)
        continue;
      double worldX = origin.field_1352 + forwardX * wheel.center().x - forwardZ * wheel.center().z;
      double worldZ = origin.field_1350 + forwardZ * wheel.center().x + forwardX * wheel.center().z;
      // The ray runs from 1.15 above the source ground to 2.25 below it, so ground farther away
      // than that counts as a miss.
      class_243 start = new class_243(worldX, sourceGroundY + 1.15, worldZ);
      class_3965 hitResult = client.field_1687.method_17742(new class_3959(
          start,
          start.method_1031(0, -3.4, 0),
          class_3959.class_3960.field_17558,
          class_3959.class_242.field_1348,
          client.field_1724));
      if (hitResult.method_17783() != class_239.class_240.field_1332)
        continue;
      wheelGround[i] = (float) hitResult.method_17784().field_1351;
      hit[i] = true;
      total += wheelGround[i];
      hitCount++;
    }
    boolean airborne = hitCount == 0;
    // Missed wheels borrow the mean of the hits. For example, hits at 64.0 and 64.5 give 64.25 to
    // the other two wheels. With no hits at all they take the source ground.
    float fallback = airborne ? (float) sourceGroundY : total / hitCount;
    for (int i = 0; i < 4; i++)
      if (!hit[i])
        wheelGround[i] = fallback;
    // An empty slot 1 means a two-slot layout: slots 0 and 2 give front and rear, and both sides
    // use the fallback, so roll stays 0.
    boolean vehicle = settings.wheels()[1] != null;
    float frontHeight = vehicle ? (wheelGround[0] + wheelGround[1]) / 2f : wheelGround[0];
    float rearHeight = vehicle ? (wheelGround[2] + wheelGround[3]) / 2f : wheelGround[2];
    float leftHeight = vehicle ? (wheelGround[0] + wheelGround[2]) / 2f : fallback;
    float rightHeight = vehicle ? (wheelGround[1] + wheelGround[3]) / 2f : fallback;
    float bodyGround = (frontHeight + rearHeight) / 2f;
    // With fallProtection on, a drop is also treated as airborne. For example, source ground 70
    // and body ground 67 give a 3-block gap, which is more than 2.4.
    airborne = airborne || (fallProtection && sourceGroundY - bodyGround > 2.4);
    float targetHeight = airborne ? (float) sourceGroundY : bodyGround;
    if (airborne) {
      this.height = targetHeight;
      this.airborneFlag = true;
    } else {
      // Closes 1 - exp(-0.6), about 45%, of the gap per tick. It snaps once within 0.002 so the
      // value settles exactly on the target.
      this.height += (targetHeight - this.height) * (1 - (float) Math.exp(-dt * HEIGHT_RATE));
      if (Math.abs(targetHeight - this.height) < 0.002f)
        this.height = targetHeight;
      if (this.airborneFlag) {
        this.landingValue = 1;
        this.airborneFlag = false;
      }
    }
    // The pulse is set to 1 on landing and decays by dt/0.34, about 0.147, per tick, including the
    // landing tick itself. It reads 0.853 that tick and reaches 0 after 7 ticks.
    this.landingValue = Math.max(0, this.landingValue - dt / 0.34f);
    // For example, front 0.5 above rear on a wheelbase of 2 gives atan2(0.5, 2) ≈ 0.245 rad, which
    // is inside the ±0.3 clamp.
    float targetPitch = airborne ? 0 : (float) Math.atan2(frontHeight - rearHeight, settings.wheelbase());
    float targetRoll = !airborne && vehicle
        ? (float) Math.atan2(leftHeight - rightHeight, Math.max(0.5f, settings.track()))
        : 0;
    targetPitch = Math.clamp(targetPitch, -0.3f, 0.3f);
    targetRoll = Math.clamp(targetRoll, -0.22f, 0.22f);
    // Closes about 42% of the angle gap per tick.
    float angleBlend = 1 - (float) Math.exp(-dt * ANGLE_RATE);
    this.pitchAngle += (targetPitch - this.pitchAngle) * angleBlend;
    this.rollAngle += (targetRoll - this.rollAngle) * angleBlend;
    for (int i = 0; i < 4; i++) {
      Wheel wheel = settings.wheels()[i];
      if (wheel == null)
        continue;
      // wheelAnchor is where the tilted body plane meets this wheel. It is the body ground shifted
      // by half the front-rear and left-right differences, scaled by the wheel's offset over half
      // the wheelbase or track. Travel is the wheel's own ground minus this anchor, clamped to
      // -0.06..0.03. It is -0.06 while airborne and is eased by about 73% per tick.
      float wheelAnchor = bodyGround
          + (frontHeight - rearHeight) / 2f * (wheel.center().z / Math.max(0.5f, settings.wheelbase() / 2f))
          + (leftHeight - rightHeight) / 2f
              * (vehicle ? wheel.center().x / Math.max(0.3f, settings.track() / 2f) : 0);
      float groundTravel = airborne ? -TRAVEL_MIN
          : Math.clamp(wheelGround[i] - wheelAnchor, -TRAVEL_MIN, TRAVEL_MAX);
      this.travelOffsets[i] += (groundTravel - this.travelOffsets[i])
          * (1 - (float) Math.exp(-dt * 26));
    }
  }

  /**
   * Like pitch, roll, travel and landing, y returns prev at 0 and the latest tick at 1.
   */
  public float y(float a) {
    return this.prevHeight + (this.height - this.prevHeight) * Math.clamp(a, 0, 1);
  }

  public float pitch(float a) {
    return this.prevPitchAngle + (this.pitchAngle - this.prevPitchAngle) * Math.clamp(a, 0, 1);
  }

  public float roll(float a) {
    return this.prevRollAngle + (this.rollAngle - this.prevRollAngle) * Math.clamp(a, 0, 1);
  }

  public float travel(int wheelIndex, float a) {
    return this.prevTravelOffsets[wheelIndex]
        + (this.travelOffsets[wheelIndex] - this.prevTravelOffsets[wheelIndex])
            * Math.clamp(a, 0, 1);
  }

  public float landing(float a) {
    return this.prevLandingValue + (this.landingValue - this.prevLandingValue) * Math.clamp(a, 0, 1);
  }

  public boolean airborne() {
    // This reads the stored flag, which stays true until the first grounded tick.
    return this.airborneFlag;
  }

  public boolean ready() {
    return this.initialized;
  }
}
