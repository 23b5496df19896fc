package dev.bellevo.features.afterglow;

import net.minecraft.class_3532;

/** Deterministic hash-based value noise used by Afterglow. */
final class NoiseUtil {

    static final float FAINT_WEIGHT = 0.12f;

    /** Spatial frequency of the noise fed to the field. */
    private static final float NOISE_FREQUENCY = 3.1f;
    static final float FIELD_WEIGHT = 0.30f;

    private NoiseUtil() {}

    /** Integer hash of three lattice coords + seed. */
    static int hash(int x, int y, int z, int seed) {
        int h = x * 0x8DA6B343 + y * 0xD8163841 + z * 0xCB1AB31F + seed * 0x9E3779B9;
        h = (h ^ (h >>> 16)) * 0x7FEB352D;
        h = (h ^ (h >>> 15)) * 0x846CA68B;
        return h ^ (h >>> 16);
    }

    /** Hash to a deterministic float in [0,1]. */
    static float random(int x, int y, int z, int seed) {
        return (hash(x, y, z, seed) >>> 8) / 16777215f;
    }

    /** Value noise: a smoothstepped trilinear blend of hashed lattice corners. */
    static float noise(float x, float y, float z, int seed) {
        int x0 = class_3532.method_15375(x), y0 = class_3532.method_15375(y), z0 = class_3532.method_15375(z);
        float fx = x - x0, fy = y - y0, fz = z - z0;
        float sx = fx * fx * (3f - 2f * fx);
        float sy = fy * fy * (3f - 2f * fy);
        float sz = fz * fz * (3f - 2f * fz);

        float c00 = class_3532.method_16439(sx, random(x0, y0, z0, seed),
                random(x0 + 1, y0, z0, seed));
        float c10 = class_3532.method_16439(sx, random(x0, y0 + 1, z0, seed),
                random(x0 + 1, y0 + 1, z0, seed));
        float c01 = class_3532.method_16439(sx, random(x0, y0, z0 + 1, seed),
                random(x0 + 1, y0, z0 + 1, seed));
        float c11 = class_3532.method_16439(sx, random(x0, y0 + 1, z0 + 1, seed),
                random(x0 + 1, y0 + 1, z0 + 1, seed));
        return class_3532.method_16439(sz, class_3532.method_16439(sy, c00, c10),
                class_3532.method_16439(sy, c01, c11));
    }

    /**
     * The emission field in [0,1]: a height falloff above {@code height} over
     * {@code clap} (at least 0.1), blended with noise.
     */
    static float field(float lx, float ly, float lz, float height, float clap, int seedField) {
        float faint = noise(lx * 3.1f, ly * 3.1f, lz * 3.1f, seedField);
        float hn = 0.7f * (1f - Math.clamp((ly - height) / Math.max(clap, 0.1f), 0f, 1f));
        return Math.clamp(hn + 0.3f * faint, 0f, 1f);
    }

    /** Transform a world offset into body space (undo yaw, then pitch), writing
     *  the result to {@code out}. */
    static void toBody(float wx, float wy, float wz, float yaw, float pitch, float[] out) {
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        float x1 = wx * cy - wz * sy;
        float z1 = wx * sy + wz * cy;
        float cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
        out[0] = x1 * cp + wy * sp;
        out[1] = -x1 * sp + wy * cp;
        out[2] = z1;
    }
}
