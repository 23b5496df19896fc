/*
 * Captures where the halo sits for one frame, either from a live player model (measure) or from a
 * given matrix and box (picture). Both fill the origin, eight box corners, the up and forward axes
 * and an average horizontal scale through applyPose; measure then reads the motion flags from the
 * state, while picture clears them. Only measure writes the seven-slot bounds that describe
 * reports together with HaloBounds.flags, so describe after picture shows the last measured box.
 * reach then measures how far the stored corners extend from the origin along an axis.
 */
package dev.bellevo.features.halo;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import net.minecraft.class_10055;
import net.minecraft.class_4587;
import net.minecraft.class_591;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class HaloPose {
    float originX;
    float originY;
    float originZ;

    /**
     * Eight corners, three floats each, in pose space.
     */
    final float[] corners = new float[24];

    float upX;
    float upY = 1f;
    float upZ;
    float forwardX;
    float forwardY;
    float forwardZ = 1f;
    float downX;
    float downY = 1f;
    float downZ;

    float scale = 0.0625f;
    float extent = 4.5f;

    boolean sneaking;
    boolean riding;
    boolean walking;
    boolean invisible;
    boolean moving;
    boolean sleeping;

    /**
     * Same seven-slot layout as HaloBounds: min X, Y, Z, max X, Y, Z, extent.
     */
    private final float[] bounds = new float[7];

    private final Matrix4f pose = new Matrix4f();
    private final Vector3f scratch = new Vector3f();

    void measure(class_4587 poseStack, class_591 model, class_10055 state) {
        long omega = 0x1612f8eeeb5aL ^ 0x68cf1152080dL;
        int key0 = (int) (omega >>> 32);
        int key1 = (int) (omega << 32 >>> 40);
        int key2 = (int) (omega << 56 >>> 56);
        // The down axis is read from the caller's pose before the model's part transforms are
        // applied.
        poseStack.method_23760().method_23761().transformDirection(scratch.set(0f, -1f, 0f)).normalize();
        downX = scratch.x;
        downY = scratch.y;
        downZ = scratch.z;
        // Push and pop around the part transforms leave the caller's stack as it was; the matrix
        // is copied out before the pop.
        poseStack.method_22903();
        model.method_63512().method_22703(poseStack);
        model.field_3398.method_22703(poseStack);
        pose.set(poseStack.method_23760().method_23761());
        poseStack.method_22909();

        HaloBounds.bounds(model, state, bounds);
        // Bounds are scaled by 1/16 before the captured matrix is applied.
        applyPose(pose, key0, key1, bounds, (byte) key2, 1.0f / 16.0f);
        sneaking = state.field_53455;
        riding = state.field_53411;
        // walking needs its state value above 0.5, moving needs its value above 0.
        walking = state.field_53403 > 0.5f;
        invisible = state.field_53460;
        moving = state.field_53449 > 0f;
        sleeping = false;
    }

    void picture(Matrix4f matrix, float[] box) {
        long omega = 0x22e93dce783fL ^ 0x5c34d4729b68L;
        int key0 = (int) (omega >>> 32);
        int key1 = (int) (omega << 32 >>> 40);
        int key2 = (int) (omega << 56 >>> 56);
        // A preview uses a fixed +Y down axis instead of one taken from a pose.
        downX = 0f;
        downY = 1f;
        downZ = 0f;
        applyPose(matrix, key0, key1, box, (byte) key2, 1.0f);
        sleeping = false;
        moving = false;
        invisible = false;
        walking = false;
        riding = false;
        sneaking = false;
    }

    // Transforms the box corners into pose space and records the pose axes and
    // the average horizontal scale.
    private void applyPose(Matrix4f matrix, int key0, int key1, float[] box, byte response, float scaler) {
        long omega = (long) key0 << 32 | (long) key1 << 40 >>> 32 | (long) response << 56 >>> 56;
        // The origin is box point (0, -4, 0) scaled; e.g. with scaler 1/16 it is the transform of
        // (0, -0.25, 0), the middle of a -8..0 head.
        matrix.transformPosition(scratch.set(0f, -4f * scaler, 0f));
        originX = scratch.x;
        int flow = HaloDesign.flowState;
        originY = scratch.y;
        originZ = scratch.z;
        float radialScale = scaler;
        axes:
        {
            for (int i = 0; i < decode(11748, 0x78fbde71809cda29L ^ omega); i++) {
                if (flow != 0) {
                    break axes;
                }
                // When the key tests pass, bits 0, 1 and 2 of i pick min or max on X, Y and Z;
                // e.g. i = 5 (binary 101) gives maxX, minY, maxZ.
                int xIndex = key0 >= 0 ? ((i & 1) == 0 ? 0 : 3) : (i == 0 ? 0 : 3);
                int yIndex = key1 > 0 ? ((i & 2) == 0 ? 1 : 4) : (i == 0 ? 1 : 4);
                int zIndex = key1 >= 0 ? ((i & 4) == 0 ? 2 : 5) : (i == 0 ? 2 : 5);
                matrix.transformPosition(scratch.set(box[xIndex] * scaler, box[yIndex] * scaler, box[zIndex] * scaler));
                corners[i * 3] = scratch.x;
                corners[i * 3 + 1] = scratch.y;
                corners[i * 3 + 2] = scratch.z;
            }
            // A negative response skips the axes and zeroes radialScale, so scale then rests on
            // the Z step alone.
            if (response < 0) {
                radialScale = 0f;
                break axes;
            }
            // Entity model space has Y pointing down, so -Y maps to up; -Z is taken as forward.
            matrix.transformDirection(scratch.set(0f, -1f, 0f)).normalize();
            upX = scratch.x;
            upY = scratch.y;
            upZ = scratch.z;
            matrix.transformDirection(scratch.set(0f, 0f, -1f)).normalize();
            forwardX = scratch.x;
            forwardY = scratch.y;
            forwardZ = scratch.z;
        }
        float radialA = matrix.transformDirection(scratch.set(radialScale, 0f, 0f)).length();
        float radialB = matrix.transformDirection(scratch.set(0f, 0f, scaler)).length();
        // scale averages the transformed lengths of one X step and one Z step; e.g. lengths 0.06
        // and 0.07 give 0.065.
        scale = (radialA + radialB) * 0.5f;
        extent = box[decode(6098, 0x4f532067e696601eL ^ omega)];
    }

    private static final String DESCRIBE_FORMAT;

    /**
     * Reports flags in binary, then min and max paired per axis as X, Y, Z, then the extent.
     */
    String describe() {
        long omega = 48415435292954L;
        float[] values = bounds;
        return String.format(Locale.ROOT, DESCRIBE_FORMAT, Integer.toBinaryString(HaloBounds.flags), values[0], values[3], values[1], values[4], values[2], values[5], values[6]);
    }

    /**
     * Largest projection of any corner offset onto the axis, never below 0; e.g. with axis (0, 1,
     * 0) and offsets from -0.3 to 0.2 on Y it returns 0.2. The axis is not normalized, so its
     * length scales the result.
     */
    float reach(float axisX, float axisY, float axisZ) {
        float value = 0f;
        for (int i = 0; i < 8; i++) {
            value = Math.max(value, (corners[i * 3] - originX) * axisX
                    + (corners[i * 3 + 1] - originY) * axisY
                    + (corners[i * 3 + 2] - originZ) * axisZ);
        }
        return value;
    }

    private static final long[] KEYS;
    private static final Integer[] CACHE;

    /**
     * Values are cached per index, so a later call whose omega differs but which lands on the same
     * index gets the first cached value back.
     */
    private static int decode(int value, long omega) {
        int index = value ^ (int) (omega & 0x7fffL) ^ 0x149b;
        if (CACHE[index] == null) {
            CACHE[index] = (int) (KEYS[index] ^ omega);
        }
        return CACHE[index];
    }

    // Decodes the describe format and the constant table used by decode.
    static {
        char[] chars = "".toCharArray();
        int i = 0;
        do {
            int slot = i % 7;
            chars[i] = (char) (chars[i] ^ (slot == 0 ? 47 : slot == 1 ? 85 : slot == 2 ? 18 : slot == 3 ? 57 : slot == 4 ? 94 : slot == 5 ? 83 : 125));
            i++;
        } while (i < chars.length);
        DESCRIBE_FORMAT = new String(chars).intern();
        long omega = 122437251204283L;
        long[] keys = new long[2];
        int n = 0;
        String text = "";
        int l = "".length();
        int offset = 0;
        try {
            do {
                byte[] bytes = text.substring(offset, offset + 8).getBytes("");
                keys[n++] = (((long) (bytes[0] & 0xFF) << 56) | ((long) (bytes[1] & 0xFF) << 48) | ((long) (bytes[2] & 0xFF) << 40) | ((long) (bytes[3] & 0xFF) << 32) | ((long) (bytes[4] & 0xFF) << 24) | ((long) (bytes[5] & 0xFF) << 16) | ((long) (bytes[6] & 0xFF) << 8) | (long) (bytes[7] & 0xFF)) ^ omega;
                offset += 8;
            } while (offset < l);
        } catch (UnsupportedEncodingException e) {
            throw new ExceptionInInitializerError(e);
        }
        KEYS = keys;
        CACHE = new Integer[2];
    }
}
