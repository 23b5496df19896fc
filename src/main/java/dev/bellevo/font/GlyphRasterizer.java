/*
 * Builds a distance field for one glyph on the calling thread, using local buffers and the font
 * info passed in. rasterize scales the outline to EM × OVERSAMPLE pixels per em and draws its
 * coverage into a padded high-resolution buffer. It then seeds squared distances for the inside
 * and the outside and runs edt on each. Finally it downsamples the signed difference into bytes,
 * with the outline at 0.5. The two edt passes share scratch arrays sized to the longer side, so
 * one allocation serves both.
 */
package dev.bellevo.font;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.jspecify.annotations.Nullable;
import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Turns TrueType outlines into single-channel signed distance fields.
 *
 * <p>Each glyph is rasterized at {@link #OVERSAMPLE} times the field resolution; an outside and an
 * inside Euclidean distance transform (lower envelope of parabolas) are computed on that raster,
 * combined into {@code distOutside - distInside}, averaged down to the output grid and mapped so
 * the outline lies at 0.5.
 */
final class GlyphRasterizer {

    /** Field resolution in texels per em. */
    static final int EM = 64;
    /** SDF range in texels, spread around the glyph edge. */
    static final int SPREAD = 8;
    /** Supersampling factor: the outline is rasterized at {@code EM * OVERSAMPLE} then reduced. */
    static final int OVERSAMPLE = 4;

    /**
     * Squared distance given to seeds with no known edge; far above any distance that fits in a
     * glyph buffer.
     */
    private static final float INF = 1e20f;

    /**
     * A rasterized glyph: an 8-bit distance field plus its origin, in field texels, relative to
     * the pen position on the baseline.
     */
    record RasterizedGlyph(int width, int height, byte[] data, int originX, int originY) {
    }

    private GlyphRasterizer() {
    }

    /**
     * Rasterizes {@code glyphIndex}. Returns {@code null} for glyphs whose bitmap box is empty.
     */
    static @Nullable RasterizedGlyph rasterize(STBTTFontinfo info, int glyphIndex) {
        // Requests EM × OVERSAMPLE = 256 pixels per em for the high-resolution outline.
        float scale = STBTruetype.stbtt_ScaleForMappingEmToPixels(info, EM * (float) OVERSAMPLE);

        int x0, y0, x1, y1;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer ix0 = stack.mallocInt(1), iy0 = stack.mallocInt(1);
            IntBuffer ix1 = stack.mallocInt(1), iy1 = stack.mallocInt(1);
            STBTruetype.stbtt_GetGlyphBitmapBox(info, glyphIndex, scale, scale, ix0, iy0, ix1, iy1);
            x0 = ix0.get(0);
            y0 = iy0.get(0);
            x1 = ix1.get(0);
            y1 = iy1.get(0);
        }
        // An empty box, such as a space, returns null, and Font turns that into an EMPTY glyph.
        if (x1 <= x0 || y1 <= y0) return null;

        // output box with SPREAD texels of padding around the ink, and its high-res size
        int hx0 = Math.floorDiv(x0, OVERSAMPLE) - SPREAD;
        int hy0 = Math.floorDiv(y0, OVERSAMPLE) - SPREAD;
        int hx1 = -Math.floorDiv(-x1, OVERSAMPLE) + SPREAD;
        int hy1 = -Math.floorDiv(-y1, OVERSAMPLE) + SPREAD;
        int w = hx1 - hx0, h = hy1 - hy0;
        int hw = w * OVERSAMPLE, hh = h * OVERSAMPLE;

        // high-res coverage, padded so the transform has content on every side
        ByteBuffer coverage = MemoryUtil.memCalloc(hw * hh);
        float[] inside = new float[hw * hh];
        float[] outside = new float[hw * hh];
        try {
            // Offset of the ink's top-left corner inside the padded buffer, so the bitmap lands at
            // its true position relative to hx0 and hy0; the slice keeps the row stride hw.
            int offset = (y0 - hy0 * OVERSAMPLE) * hw + (x0 - hx0 * OVERSAMPLE);
            ByteBuffer target = MemoryUtil.memSlice(coverage, offset, hw * hh - offset);
            STBTruetype.stbtt_MakeGlyphBitmap(info, target, x1 - x0, y1 - y0, hw, scale, scale, glyphIndex);

            for (int i = 0; i < hw * hh; i++) {
                float a = (coverage.get(i) & 0xff) / 255f;
                // Seeds squared distances: an empty pixel is far from ink and at 0 from empty
                // space, a full pixel the reverse, and partial coverage places the edge at 0.5 - a
                // inside the pixel (a = 0.25 gives outside 0.0625 and inside 0).
                if (a <= 0) {
                    outside[i] = INF;
                    inside[i] = 0;
                } else if (a >= 1) {
                    outside[i] = 0;
                    inside[i] = INF;
                } else {
                    float d = 0.5f - a;
                    outside[i] = d > 0 ? d * d : 0;
                    inside[i] = d < 0 ? d * d : 0;
                }
            }
        } finally {
            MemoryUtil.memFree(coverage);
        }

        // 1D-by-1D Euclidean distance transform, measured in high-res texels
        int max = Math.max(hw, hh);
        // z needs length + 1 entries, because the right bound of each envelope segment is written
        // one slot past k.
        float[] f = new float[max];
        float[] z = new float[max + 1];
        int[] v = new int[max];
        // Each transform turns the seeds into squared distances to the nearest zero cell, in
        // high-resolution texels.
        edt(inside, hw, hh, f, v, z);
        edt(outside, hw, hh, f, v, z);

        // average the four high-res samples around the centre of each output texel
        byte[] data = new byte[w * h];
        // With pad 2, rows sy - 1 and sy and columns sx - 1 and sx are the four high-resolution
        // pixels nearest each output texel's centre.
        int pad = OVERSAMPLE / 2;
        for (int oy = 0; oy < h; oy++) {
            int sy = oy * OVERSAMPLE + pad;
            for (int ox = 0; ox < w; ox++) {
                int sx = ox * OVERSAMPLE + pad;
                float d = signed(outside, inside, (sy - 1) * hw + sx - 1)
                        + signed(outside, inside, (sy - 1) * hw + sx)
                        + signed(outside, inside, sy * hw + sx - 1)
                        + signed(outside, inside, sy * hw + sx);
                // Dividing by OVERSAMPLE converts high-resolution texels into output texels.
                d = d * 0.25f / OVERSAMPLE; // mean of the four samples, in output texels
                // Maps distance d to 0.5 - d / 16, so 8 texels outside gives 0 and 8 inside gives
                // 1 before clamping.
                float value = 0.5f - d / (2f * SPREAD);
                int byteValue = Math.round(Math.max(0, Math.min(1, value)) * 255f);
                data[oy * w + ox] = (byte) byteValue;
            }
        }
        return new RasterizedGlyph(w, h, data, hx0, hy0);
    }

    /** Signed distance at field index {@code i}: positive outside the outline, negative inside. */
    private static float signed(float[] outside, float[] inside, int i) {
        // sqrt turns the squared transform values back into distances.
        return (float) (Math.sqrt(outside[i]) - Math.sqrt(inside[i]));
    }

    /** 2D Euclidean distance transform: 1D pass per column, then per row. */
    private static void edt(float[] grid, int w, int h, float[] f, int[] v, float[] z) {
        // Columns first, then rows; the two separable passes give the full 2D squared distance.
        for (int x = 0; x < w; x++) edt1d(grid, x, w, h, f, v, z);
        for (int y = 0; y < h; y++) edt1d(grid, y * w, 1, w, f, v, z);
    }

    /** Lower envelope of parabolas for one line; transforms in place. */
    private static void edt1d(float[] grid, int offset, int stride, int length, float[] f, int[] v, float[] z) {
        v[0] = 0;
        z[0] = -INF;
        z[1] = INF;
        f[0] = grid[offset];
        int k = 0;
        // Builds the lower envelope: each new parabola q meets the rightmost kept parabola at s,
        // and while s is not to the right of that parabola's start, the older one is hidden and
        // popped.
        for (int q = 1; q < length; q++) {
            f[q] = grid[offset + q * stride];
            float q2 = q * (float) q;
            float s;
            do {
                int r = v[k];
                s = (f[q] - f[r] + q2 - r * (float) r) / (q - r) / 2f;
                if (s > z[k]) break;
                k--;
            } while (k > -1);
            k++;
            v[k] = q;
            z[k] = s;
            z[k + 1] = INF;
        }
        // Second sweep: for each q it advances to the envelope segment covering q and takes that
        // parabola's value f[r] + (q - r)².
        k = 0;
        for (int q = 0; q < length; q++) {
            while (z[k + 1] < q) k++;
            int r = v[k];
            float qr = q - r;
            grid[offset + q * stride] = f[r] + qr * qr;
        }
    }
}
