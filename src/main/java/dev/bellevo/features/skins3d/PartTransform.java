/*
 * Holds the pose of a body model as public angle, offset and scale fields, and blends, copies or
 * mirrors it in place. Each mutator returns this so calls chain, for example a.set(b).lerp(c, t).
 * Lerp treats the body and each limb as a pitch/yaw/roll triple: it turns both triples into
 * quaternions, slerps between them and reads Euler angles back, while offsets, scale and head
 * values blend linearly. All instances share static scratch quaternions and a vector, so lerp
 * calls must not run on several threads at once.
 */
package dev.bellevo.features.skins3d;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Per-part 3D transform (angles, offsets, scale) that can be lerped and mirrored. */
public final class PartTransform {

    public float bodyPitch, bodyYaw, bodyRoll;
    public float rightArmPitch, rightArmYaw, rightArmRoll;
    public float leftArmPitch, leftArmYaw, leftArmRoll;
    public float rightLegPitch, rightLegYaw, rightLegRoll;
    public float leftLegPitch, leftLegYaw, leftLegRoll;

    public float rightArmX, leftArmX, rightArmY, leftArmY;
    public float bodyX, bodyZ;
    public float rightLegX, leftLegX;
    public float scale;

    public float headZ;
    public float headYaw;
    public float headRoll;
    public float headPitch;

    public float bodyOffsetY;

    /**
     * Resets every field to 0, including scale, so a zeroed transform has scale 0 rather than 1.
     */
    public PartTransform zero() {
        bodyPitch = bodyYaw = bodyRoll = 0;
        rightArmPitch = rightArmYaw = rightArmRoll = 0;
        leftArmPitch = leftArmYaw = leftArmRoll = 0;
        rightLegPitch = rightLegYaw = rightLegRoll = 0;
        leftLegPitch = leftLegYaw = leftLegRoll = 0;
        rightArmX = leftArmX = 0;
        rightArmY = leftArmY = 0;
        bodyX = bodyZ = 0;
        rightLegX = leftLegX = 0;
        scale = 0;
        headZ = 0;
        headYaw = headRoll = headPitch = 0;
        bodyOffsetY = 0;
        return this;
    }

    /**
     * Copies every field from other, and lerp relies on it for t >= 1. A new field must be added
     * here as well, or it will not reach the target at the end of a blend.
     */
    public PartTransform set(PartTransform other) {
        bodyPitch = other.bodyPitch;
        bodyYaw = other.bodyYaw;
        bodyRoll = other.bodyRoll;

        rightArmPitch = other.rightArmPitch;
        rightArmYaw = other.rightArmYaw;
        rightArmRoll = other.rightArmRoll;

        leftArmPitch = other.leftArmPitch;
        leftArmYaw = other.leftArmYaw;
        leftArmRoll = other.leftArmRoll;

        rightLegPitch = other.rightLegPitch;
        rightLegYaw = other.rightLegYaw;
        rightLegRoll = other.rightLegRoll;

        leftLegPitch = other.leftLegPitch;
        leftLegYaw = other.leftLegYaw;
        leftLegRoll = other.leftLegRoll;

        rightArmX = other.rightArmX;
        leftArmX = other.leftArmX;

        rightArmY = other.rightArmY;
        leftArmY = other.leftArmY;

        bodyX = other.bodyX;
        bodyZ = other.bodyZ;

        rightLegX = other.rightLegX;
        leftLegX = other.leftLegX;

        scale = other.scale;

        headZ = other.headZ;
        headYaw = other.headYaw;
        headRoll = other.headRoll;
        headPitch = other.headPitch;

        bodyOffsetY = other.bodyOffsetY;
        return this;
    }

    /**
     * Scratch values shared by all instances. interpolateAngles writes its result into tmpEuler,
     * and lerp reads it right after each call, before the next call overwrites it.
     */
    private static final Quaternionf tmpQuatA = new Quaternionf();
    private static final Quaternionf tmpQuatB = new Quaternionf();
    private static final org.joml.Vector3f tmpEuler = new org.joml.Vector3f();

    /**
     * Moves this toward other by fraction t and leaves other unchanged. A t at or below 0 leaves
     * this as it is, and a t at or above 1 copies other exactly. Linear fields use a + (b - a) *
     * t, so scale 1 toward 2 at t = 0.25 gives 1.25.
     */
    public PartTransform lerp(PartTransform other, float t) {
        long seed = 0x433cc6589570L ^ 0x265b67baa497L;
        if (t <= 0f) return this;
        if (t >= 1f) return set(other);

        // Each call leaves its blended angles in tmpEuler, so the three reads must follow it
        // before the next limb is handled.
        interpolateAngles(bodyPitch, bodyYaw, bodyRoll, other.bodyPitch, other.bodyYaw, seed, other.bodyRoll, t);
        bodyPitch = tmpEuler.x;
        bodyYaw = tmpEuler.y;
        bodyRoll = tmpEuler.z;

        interpolateAngles(rightArmPitch, rightArmYaw, rightArmRoll, other.rightArmPitch, other.rightArmYaw, seed, other.rightArmRoll, t);
        rightArmPitch = tmpEuler.x;
        rightArmYaw = tmpEuler.y;
        rightArmRoll = tmpEuler.z;

        interpolateAngles(leftArmPitch, leftArmYaw, leftArmRoll, other.leftArmPitch, other.leftArmYaw, seed, other.leftArmRoll, t);
        leftArmPitch = tmpEuler.x;
        leftArmYaw = tmpEuler.y;
        leftArmRoll = tmpEuler.z;

        interpolateAngles(rightLegPitch, rightLegYaw, rightLegRoll, other.rightLegPitch, other.rightLegYaw, seed, other.rightLegRoll, t);
        rightLegPitch = tmpEuler.x;
        rightLegYaw = tmpEuler.y;
        rightLegRoll = tmpEuler.z;

        interpolateAngles(leftLegPitch, leftLegYaw, leftLegRoll, other.leftLegPitch, other.leftLegYaw, seed, other.leftLegRoll, t);
        leftLegPitch = tmpEuler.x;
        leftLegYaw = tmpEuler.y;
        leftLegRoll = tmpEuler.z;

        scale += (other.scale - scale) * t;
        rightArmX += (other.rightArmX - rightArmX) * t;
        leftArmX += (other.leftArmX - leftArmX) * t;
        rightArmY += (other.rightArmY - rightArmY) * t;
        leftArmY += (other.leftArmY - leftArmY) * t;
        bodyX += (other.bodyX - bodyX) * t;
        bodyZ += (other.bodyZ - bodyZ) * t;
        rightLegX += (other.rightLegX - rightLegX) * t;
        leftLegX += (other.leftLegX - leftLegX) * t;
        headZ += (other.headZ - headZ) * t;
        headYaw += (other.headYaw - headYaw) * t;
        // wrap the difference into [-PI, PI] so the roll takes the short way round
        headRoll += (float) Math.IEEEremainder(other.headRoll - headRoll, 6.283185307179586) * t;
        headPitch += (other.headPitch - headPitch) * t;
        bodyOffsetY += (other.bodyOffsetY - bodyOffsetY) * t;
        return this;
    }

    /**
     * Writes the blended triple into tmpEuler as x = pitch, y = yaw, z = roll. Rotations are built
     * with rotationZYX and read back with getEulerAnglesZYX in the same order. The output can
     * therefore differ in sign or range from the inputs while still describing the same rotation.
     */
    private static void interpolateAngles(float x1, float y1, float z1, float x2, float y2, long seed, float z2, float t) {
        boolean useEulerInterpolation = SkinPreset.flowGuard == 0;
        // keep the current angles when both rotations are equal, otherwise slerp
        float checkX1 = x1, checkX2 = useEulerInterpolation ? x2 : y2;
        // With the flag set, this compares pitch, then yaw, then roll, moving on only while the
        // pair just compared is equal. sameDirection ends up true only when all three pairs match
        // exactly.
        if (useEulerInterpolation && checkX1 == checkX2) {
            checkX1 = y1;
            checkX2 = y2;
        }
        if (useEulerInterpolation && checkX1 == checkX2) {
            checkX1 = z1;
            checkX2 = z2;
        }
        boolean sameDirection = checkX1 == checkX2;

        boolean shouldUseQuat = useEulerInterpolation && !sameDirection;
        if (shouldUseQuat) {
            tmpQuatA.rotationZYX(z1, y1, x1);
            tmpQuatB.rotationZYX(z2, y2, x2);
            tmpQuatA.slerp(tmpQuatB, t).getEulerAnglesZYX(tmpEuler);
        } else if (sameDirection) {
            // Identical start and end need no slerp, and this branch keeps the caller's exact
            // angle values rather than a version round-tripped through a quaternion.
            tmpEuler.set(x1, y1, z1);
        } else {
            tmpQuatA.rotationZYX(z1, y1, x1);
            tmpQuatB.rotationZYX(z2, y2, x2);
            tmpQuatA.slerp(tmpQuatB, t).getEulerAnglesZYX(tmpEuler);
        }
    }

    /**
     * Swaps the left and right arm and leg angles, keeping pitch and negating yaw and roll. Arm
     * offsets are swapped without a sign change, leg X offsets are negated in place, and body yaw,
     * roll and Z are negated. Every step undoes itself, so calling mirror twice restores the
     * original pose.
     */
    public PartTransform mirror() {
        float p, y, r;
        p = rightArmPitch;
        y = rightArmYaw;
        r = rightArmRoll;
        rightArmPitch = leftArmPitch;
        rightArmYaw = -leftArmYaw;
        rightArmRoll = -leftArmRoll;
        leftArmPitch = p;
        leftArmYaw = -y;
        leftArmRoll = -r;

        p = rightLegPitch;
        y = rightLegYaw;
        r = rightLegRoll;
        rightLegPitch = leftLegPitch;
        rightLegYaw = -leftLegYaw;
        rightLegRoll = -leftLegRoll;
        leftLegPitch = p;
        leftLegYaw = -y;
        leftLegRoll = -r;

        float rx = rightArmX;
        rightArmX = leftArmX;
        leftArmX = rx;

        float ry = rightArmY;
        rightArmY = leftArmY;
        leftArmY = ry;

        bodyYaw = -bodyYaw;
        bodyRoll = -bodyRoll;
        bodyZ = -bodyZ;
        rightLegX = -rightLegX;
        leftLegX = -leftLegX;

        headZ = -headZ;
        headRoll = -headRoll;
        headYaw = -headYaw;
        return this;
    }
}
