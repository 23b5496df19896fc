/*
 * Holds up to 256 vertices in parallel per-attribute arrays and up to 48 slices, each a contiguous
 * run of those vertices with a kind, a flip flag and a line width. Callers clear, then for each
 * slice call begin, add vertices with point and call end; only end commits a slice, and it rolls
 * vertexTotal back for slices it drops. A failed begin leaves no open slice, so point calls are
 * ignored until a later begin succeeds.
 */
package dev.bellevo.features.halo;

import java.io.UnsupportedEncodingException;

// Vertex storage for halo geometry, grouped into slices.
final class HaloGeometry {
    static final int KEY_A;
    static final int KEY_B;

    static final int KIND_BODY = 0;
    static final int KIND_HEAD = 1;

    /**
     * Parallel vertex arrays indexed by vertex number; only the first vertexTotal entries are
     * live.
     */
    final float[] xs = new float[256];
    final float[] ys = new float[256];
    final float[] zs = new float[256];
    final float[] us = new float[256];
    final float[] vs = new float[256];
    final float[] red = new float[256];
    final float[] green = new float[256];
    final float[] blue = new float[256];
    final float[] alpha = new float[256];
    final int[] lightSky = new int[256];
    final int[] lightBlock = new int[256];
    int vertexTotal;

    /**
     * Per-slice arrays; slice s covers vertices vertexStart[s] up to vertexStart[s] +
     * vertexCount[s].
     */
    final int[] vertexStart = new int[48];
    final int[] vertexCount = new int[48];
    final int[] kinds = new int[48];
    final boolean[] flipped = new boolean[48];
    final float[] lineWidth = new float[48];
    int sliceCount;

    /**
     * Index of the open slice, or -1 when none is open.
     */
    private int current = -1;

    // Decodes the key pair from the constant table.
    static {
        long omega = 37434447618968L;
        long[] keys = new long[2];
        int n = 0;
        String text = "";
        int length = "".length();
        int offset = 0;
        try {
            do {
                byte[] bytes = text.substring(offset, offset + 8).getBytes("");
                keys[n++] = (((long) (bytes[0] & 0xFF) << 56) | ((long) (bytes[1] & 0xFF) << 48) | ((long) (bytes[2] & 0xFF) << 40) | ((long) (bytes[3] & 0xFF) << 32) | ((long) (bytes[4] & 0xFF) << 24) | ((long) (bytes[5] & 0xFF) << 16) | ((long) (bytes[6] & 0xFF) << 8) | (long) (bytes[7] & 0xFF)) ^ omega;
                offset += 8;
            } while (offset < length);
        } catch (UnsupportedEncodingException e) {
            throw new ExceptionInInitializerError(e);
        }
        KEY_A = (int) keys[0];
        KEY_B = (int) keys[1];
    }

    /**
     * Only the counters are reset; old array contents stay until later points overwrite them.
     */
    void clear() {
        vertexTotal = 0;
        sliceCount = 0;
        current = -1;
    }

    /**
     * Opens slot sliceCount without counting it yet and returns false when either table is full;
     * calling begin again before end reuses the same slot.
     */
    boolean begin(int kind, boolean flip, float width) {
        if (sliceCount >= 48 || vertexTotal >= 256) {
            current = -1;
            return false;
        }
        current = sliceCount;
        vertexStart[current] = vertexTotal;
        vertexCount[current] = 0;
        kinds[current] = kind;
        flipped[current] = flip;
        lineWidth[current] = width;
        return true;
    }

    void end() {
        int slice = current;
        current = -1;
        if (slice < 0) return;
        // Empty slices and single-point body slices are dropped.
        if (vertexCount[slice] == 0 || (kinds[slice] == KIND_BODY && vertexCount[slice] < 2)) {
            // Rewinding vertexTotal discards the slice's points; e.g. a body slice with one point
            // is removed, while a head slice with one point is kept.
            vertexTotal = vertexStart[slice];
            return;
        }
        // Committing sets sliceCount to one past the open slot rather than incrementing it.
        sliceCount = slice + 1;
    }

    void point(float x, float y, float z, float u, float v, float r, float g, float b, float a, int sky, int block) {
        // Points past the 256 limit are dropped without notice, so a slice begun near the limit
        // can hold fewer points than were written.
        if (current < 0 || vertexTotal >= 256) return;
        int i = vertexTotal++;
        xs[i] = x;
        ys[i] = y;
        zs[i] = z;
        us[i] = u;
        vs[i] = v;
        red[i] = r;
        green[i] = g;
        blue[i] = b;
        alpha[i] = a;
        lightSky[i] = sky;
        lightBlock[i] = block;
        vertexCount[current]++;
    }
}
