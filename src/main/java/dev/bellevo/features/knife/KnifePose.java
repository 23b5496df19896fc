package dev.bellevo.features.knife;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Knife pose stored as a flat array of blendable values. */
public final class KnifePose {
    public static final int SLOT_X = 0;
    public static final int SLOT_Y = 1;
    public static final int SLOT_Z;
    public static final int SLOT_YAW;
    public static final int SLOT_PITCH;
    public static final int SLOT_ROLL;
    public static final int SLOT_LEFT;
    public static final int SLOT_AUX;
    public static final int SLOT_COUNT;

   /** Pose values: position (0-2), rotation angles in degrees (3-5), left value (6). */
   public final float[] values = new float[8];

    // The remaining slot constants are decoded from packed 8-byte blocks at class load.
    static {
        try {
            long key = 48951413368753L;
            long[] decoded = new long[7];
            int count = 0;
            for (String source : new String[]{"", ""}) {
                int length = source.length();
                int offset = 0;
                do {
                    byte[] bytes = source.substring(offset, offset + 8).getBytes("");
                    offset += 8;
                    long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                            | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                            | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                    decoded[count++] = packed ^ key;
                } while (offset < length);
            }
            SLOT_YAW = (int) decoded[6];
            SLOT_ROLL = (int) decoded[5];
            SLOT_COUNT = (int) decoded[0];
            SLOT_Z = (int) decoded[2];
            SLOT_AUX = (int) decoded[4];
            SLOT_PITCH = (int) decoded[1];
            SLOT_LEFT = (int) decoded[3];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public KnifePose() { values[6] = 1f; }

    public KnifePose set(KnifePose p) { System.arraycopy(p.values, 0, values, 0, 8); return this; }

    public KnifePose set(float[] a) { System.arraycopy(a, 0, values, 0, 8); return this; }

    public float x() { return values[0]; }

    public float y() { return values[1]; }

    public float z() { return values[2]; }

    public float left() { return Math.clamp(values[6], 0f, 1f); }

    /** Blends this pose toward another by factor t. */
    public KnifePose lerp(KnifePose to, float t) {
        for (int i = 0; i < values.length; i++) values[i] += (to.values[i] - values[i]) * t;
        return this;
    }

    /** Add another pose scaled by w. */
    public KnifePose add(KnifePose p, float w) {
        for (int i = 0; i < values.length; i++) values[i] += p.values[i] * w;
        return this;
    }

    public Vector3f position(Vector3f dest) {
        return dest.set(values[0], values[1], values[2]);
    }

    /** Rotation from the angles in slots 3-5 (degrees). */
    public Quaternionf rotation(Quaternionf dest) {
        return rotation(values[3], values[4], values[5], dest);
    }

    public static Quaternionf rotation(float yaw, float tilt, float roll, Quaternionf dest) {
        // Z rotation by yaw first, then X by the negated tilt, then Y by roll.
        return dest.rotationZ(rad(yaw)).rotateX(rad(-tilt)).rotateY(rad(roll));
    }

    /** Writes the yaw, pitch and roll of a rotation into out[3..5], keeping yaw and roll close to the previous values. */
    public static void angles(Quaternionf q, float prevYaw, float prevRoll, float[] out) {
        Vector3f up = q.transform(new Vector3f(0, 1, 0));
        float pitch = (float) Math.toDegrees(Math.asin(Math.clamp(-up.z, -1f, 1f)));
        float yaw = Math.abs(up.x) + Math.abs(up.y) < 1e-4f
                ? prevYaw
                : (float) Math.toDegrees(Math.atan2(-up.x, up.y));
        // Remove yaw and pitch; the rotation left over is the roll.
        Quaternionf level = rotation(yaw, pitch, 0, new Quaternionf()).invert();
        Vector3f flat = level.mul(q, new Quaternionf()).transform(new Vector3f(1, 0, 0));
        float roll = (float) Math.toDegrees(Math.atan2(-flat.z, flat.x));

        out[3] = yaw + 360f * Math.round((prevYaw - yaw) / 360f);
        out[4] = pitch;
        out[5] = roll + 360f * Math.round((prevRoll - roll) / 360f);
    }

    static float rad(float degress){
        return degress * 3.1415927F / 180f;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
