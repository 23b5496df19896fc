/*
 * Stores one pose as ten parallel channel arrays over seven segments, indexed by segment:
 * position, rotation, scale and weight. A new buffer has a neutral scale. rest seeds positions
 * from a table, set copies another buffer in place, and finite screens out bad values. Skin
 * motions scale and offset segment 0 of a buffer in finish.
 */
package dev.bellevo.features.skins3d;

import java.util.Arrays;

/** Mutable snapshot of seven animation segments. */
public final class PoseBuffer {
    public static final int KEY_C;
    public static final int KEY_F;
    public static final int KEY_A;
    public static final int KEY_E;
    public static final int KEY_B;
    public static final int KEY_D;

    static {
        try {
            long keySeed = 129060567281014L;
            long[] keys = new long[6];
            int keyIndex = 0;
            String data = "";
            int length = "".length();
            int offset = 0;
            boolean secondPart = false;
            // each 8-byte chunk of the two key strings is one key, xor'ed with the seed
            while (true) {
                int start = offset;
                offset += 8;
                byte[] bytes = data.substring(start, offset).getBytes("");
                // Big-endian packing: byte 0 lands in the top eight bits and byte 7 in the lowest.
                keys[keyIndex++] = ((bytes[0] & 0xFFL) << 56 | (bytes[1] & 0xFFL) << 48
                        | (bytes[2] & 0xFFL) << 40 | (bytes[3] & 0xFFL) << 32
                        | (bytes[4] & 0xFFL) << 24 | (bytes[5] & 0xFFL) << 16
                        | (bytes[6] & 0xFFL) << 8 | bytes[7] & 0xFFL) ^ keySeed;
                // Once the first string is used up the loop moves to the second, and it stops when
                // that one is also used up.
                if (offset >= length) {
                    if (secondPart) {
                        break;
                    }
                    data = "";
                    length = "".length();
                    offset = 0;
                    secondPart = true;
                }
            }
            // Only the low 32 bits of each long survive the int cast.
            KEY_D = (int) keys[3];
            KEY_C = (int) keys[2];
            KEY_A = (int) keys[1];
            KEY_F = (int) keys[5];
            KEY_B = (int) keys[0];
            KEY_E = (int) keys[4];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static final int MODE_ZERO = 0;
    public static final int MODE_ONE = 1;
    public final float[] posX = new float[7];
    public final float[] posY = new float[7];
    public final float[] posZ = new float[7];
    public final float[] angleX = new float[7];
    public final float[] angleY = new float[7];
    public final float[] angleZ = new float[7];
    public final float[] scaleX = new float[7];
    public final float[] scaleY = new float[7];
    public final float[] scaleZ = new float[7];
    public final float[] weight = new float[7];

    /**
     * Scales start at 1 so untouched segments keep their size; every other channel stays at Java's
     * default 0.
     */
    public PoseBuffer() {
        Arrays.fill(scaleX, 1.0f);
        Arrays.fill(scaleY, 1.0f);
        Arrays.fill(scaleZ, 1.0f);
    }

    /**
     * Copies columns 0 to 2 of rows 0 to 5 into the positions of segments 0 to 5, and segment 6
     * keeps position zero. data must have six rows of at least three values each.
     */
    public static PoseBuffer rest(float[][] data) {
        PoseBuffer buf = new PoseBuffer();
        for (int i = MODE_ZERO; i < 6; i++) {
            buf.posX[i] = data[i][0];
            buf.posY[i] = data[i][1];
            buf.posZ[i] = data[i][2];
        }
        return buf;
    }

    public PoseBuffer set(PoseBuffer other) {
        System.arraycopy(other.posX, 0, posX, 0, 7);
        System.arraycopy(other.posY, 0, posY, 0, 7);
        System.arraycopy(other.posZ, 0, posZ, 0, 7);
        System.arraycopy(other.angleX, 0, angleX, 0, 7);
        System.arraycopy(other.angleY, 0, angleY, 0, 7);
        System.arraycopy(other.angleZ, 0, angleZ, 0, 7);
        System.arraycopy(other.scaleX, 0, scaleX, 0, 7);
        System.arraycopy(other.scaleY, 0, scaleY, 0, 7);
        System.arraycopy(other.scaleZ, 0, scaleZ, 0, 7);
        System.arraycopy(other.weight, 0, weight, 0, 7);
        return this;
    }

    /**
     * A sum is NaN or infinite whenever any summand is, so one check per segment covers all ten
     * channels. A finite sum that overflows also yields false.
     */
    public boolean finite() {
        for (int i = MODE_ZERO; i < 7; i++) {
            float sum = posX[i] + posY[i] + posZ[i] + angleX[i] + angleY[i] + angleZ[i]
                    + scaleX[i] + scaleY[i] + scaleZ[i] + weight[i];
            if (!Float.isFinite(sum)) return false;
        }
        return true;
    }

    /** Throws any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
