/*
 * Holds the geometry shared by the profile charts. A series is densified by smooth or thinned by
 * simplify, then painted as GuiPainter triangles: area draws the fill and ribbon the stroke on
 * top. The static scratch arrays are shared by every call and overwritten each time, so their
 * contents carry no meaning between calls. The small easing helpers turn linear animation progress
 * into eased values.
 */
package dev.bellevo.profile;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;

/**
 * Curve helpers for the profile charts: monotone cubic (Fritsch-Carlson) smoothing, ribbon
 * strokes, gradient area fills and Ramer-Douglas-Peucker simplification.
 */
final class Curves {
    /** Gradient ends of the chart lines and the glow colour. */
    static final int LINE_FROM = 0xFFB9A2FF;
    static final int LINE_TO = 0xFFF08CF7;
    static final int GLOW = 0xFFB51FF4;

    // Scratch buffers, grown on demand: tangents for smooth(), vertex normals for ribbon()
    private static float[] tangents = new float[64];
    /**
     * normalX and normalY always grow together and are indexed by point; normals fills them and
     * ribbon reads them straight after.
     */
    private static float[] normalX = new float[256];
    private static float[] normalY = new float[256];

    private Curves() {
    }

    /**
     * Densifies an ascending point series into a monotone Hermite curve. {@code samples} steps per
     * input segment; inputs with fewer than two points pass through unchanged. The output arrays
     * are caller-owned and must hold {@code (n - 1) * samples + 1} floats. Returns the count written.
     */
    static int smooth(float[] xs, float[] ys, int n, int samples, float[] outX, float[] outY) {
        // With zero points nothing is written and 0 is returned; with one point that point is
        // copied and 1 is returned.
        if (n <= 1) {
            if (n == 1) {
                outX[0] = xs[0];
                outY[0] = ys[0];
            }
            return n;
        }

        if (tangents.length < n) {
            // The buffer doubles past n so that slightly longer inputs do not reallocate. The old
            // contents are dropped, which is fine because every tangent below is recomputed.
            tangents = new float[n * 2];
        }

        float[] m = tangents;
        for (int i = 0; i < n; i++) {
            // xs must strictly ascend, because each slope divides by the x gap. The end points
            // have only one neighbour, so the missing side is marked with NaN and the one-sided
            // slope is used.
            float before = i > 0 ? (ys[i] - ys[i - 1]) / (xs[i] - xs[i - 1]) : Float.NaN;
            float after = i < n - 1 ? (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]) : Float.NaN;
            if (Float.isNaN(before)) {
                m[i] = after;
            } else if (Float.isNaN(after)) {
                m[i] = before;
            } else {
                // A sign change or a zero slope marks a local extreme, so the tangent becomes 0
                // there. For ys 0, 2, 1 at unit spacing, the slopes 2 and -1 give a tangent of 0;
                // slopes 1 and 3 would average to 2.
                m[i] = before * after <= 0 ? 0 : (before + after) / 2;
            }
        }

        // Fritsch-Carlson clamp: keeps each segment monotone, so flat stretches stay flat
        // instead of overshooting
        for (int i = 0; i < n - 1; i++) {
            float d = (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]);
            // A near-flat segment pins both of its end tangents to zero. This can overwrite a
            // tangent that the previous segment had just clamped.
            if (Math.abs(d) < 1.0E-6f) {
                m[i] = 0;
                m[i + 1] = 0;
                continue;
            }

            float alpha = m[i] / d;
            float beta = m[i + 1] / d;
            float sumSq = alpha * alpha + beta * beta;
            // Tangents are pulled back onto the circle of radius 3 in (alpha, beta) space. For d =
            // 1 and tangents 3 and 3, sumSq is 18, tau is about 0.707, and both tangents become
            // about 2.12.
            if (sumSq > 9) {
                float tau = 3 / (float) Math.sqrt(sumSq);
                m[i] = tau * alpha * d;
                m[i + 1] = tau * beta * d;
            }
        }

        // Each segment emits samples points for t in [0, 1), so shared joints appear once and the
        // last point is appended after the loop. With 14 points and 4 samples that makes 13 × 4 +
        // 1 = 53.
        int k = 0;
        for (int i = 0; i < n - 1; i++) {
            float h = xs[i + 1] - xs[i];
            for (int s = 0; s < samples; s++) {
                float t = (float) s / samples;
                float t2 = t * t;
                float t3 = t2 * t;
                float h00 = 2 * t3 - 3 * t2 + 1;
                float h10 = t3 - 2 * t2 + t;
                float h01 = -2 * t3 + 3 * t2;
                float h11 = t3 - t2;
                outX[k] = xs[i] + t * h;
                // This is the cubic Hermite basis. The tangents are slopes dy/dx while t is
                // normalised, so they are scaled by the segment width h.
                outY[k] = h00 * ys[i] + h10 * h * m[i] + h01 * ys[i + 1] + h11 * h * m[i + 1];
                k++;
            }
        }

        outX[k] = xs[n - 1];
        outY[k] = ys[n - 1];
        return k + 1;
    }

    /**
     * A stroked polyline drawn as triangle bands offset along the vertex normals, so joints are
     * gapless. Each side gets a feathered band that fades to transparent. The colour runs from
     * {@code colorFrom} to {@code colorTo} across {@code xFrom..xTo}.
     */
    static void ribbon(GuiPainter canvas, float[] xs, float[] ys, int n,
                       float width, float soft, int colorFrom, int colorTo, float xFrom, float xTo) {
        if (n < 2) {
            return;
        }

        // This must run before normalX and normalY are read, because it rewrites them for this
        // call's points.
        normals(xs, ys, n);
        float half = width / 2;
        // The floor keeps the colour fraction finite when xTo is not greater than xFrom.
        float fullRange = Math.max(0.001f, xTo - xFrom);
        for (int i = 0; i < n - 1; i++) {
            int j = i + 1;
            int a0 = Colors.lerp(colorFrom, colorTo, (xs[i] - xFrom) / fullRange);
            int a1 = Colors.lerp(colorFrom, colorTo, (xs[j] - xFrom) / fullRange);
            // Fully transparent copies for the outer side of the feathered edges
            int c0 = a0 & 0x00FF_FFFF;
            int c1 = a1 & 0x00FF_FFFF;
            float n0x = normalX[i];
            float n0y = normalY[i];
            float n1x = normalX[j];
            float n1y = normalY[j];

            // There are three bands across the line: a feather on the negative-normal side fading
            // in to opaque at -half, an opaque core, and a mirrored feather on the positive side.
            // With width 1.4 and soft 0.9, the offsets are -1.6 to -0.7, -0.7 to 0.7, and 0.7 to
            // 1.6.
            band(canvas, xs[i], ys[i], xs[j], ys[j], n0x, n0y, n1x, n1y,
                    -half - soft, -half, c0, a0, c1, a1);
            band(canvas, xs[i], ys[i], xs[j], ys[j], n0x, n0y, n1x, n1y,
                    -half, half, a0, a0, a1, a1);
            band(canvas, xs[i], ys[i], xs[j], ys[j], n0x, n0y, n1x, n1y,
                    half, half + soft, a0, c0, a1, c1);
        }
    }

    /** {@link #ribbon}, with the gradient position supplied per sample instead of per x. */
    static void ribbon(GuiPainter canvas, float[] xs, float[] ys, float[] ts, int n,
                       float width, float soft, int colorFrom, int colorTo) {
        if (n < 2) {
            return;
        }

        normals(xs, ys, n);
        float half = width / 2;
        for (int i = 0; i < n - 1; i++) {
            int j = i + 1;
            // ts supplies each sample's own gradient fraction, so colour can follow arc position
            // rather than x.
            int a0 = Colors.lerp(colorFrom, colorTo, ts[i]);
            int a1 = Colors.lerp(colorFrom, colorTo, ts[j]);
            int c0 = a0 & 0x00FF_FFFF;
            int c1 = a1 & 0x00FF_FFFF;
            float n0x = normalX[i];
            float n0y = normalY[i];
            float n1x = normalX[j];
            float n1y = normalY[j];

            band(canvas, xs[i], ys[i], xs[j], ys[j], n0x, n0y, n1x, n1y, -half - soft, -half, c0, a0, c1, a1);
            band(canvas, xs[i], ys[i], xs[j], ys[j], n0x, n0y, n1x, n1y, -half, half, a0, a0, a1, a1);
            band(canvas, xs[i], ys[i], xs[j], ys[j], n0x, n0y, n1x, n1y, half, half + soft, a0, c0, a1, c1);
        }
    }

    /**
     * Ramer-Douglas-Peucker over parallel arrays, in place. Endpoints and any point more than
     * {@code epsilon} px off the chord are kept. Returns the number of points kept.
     */
    static int simplify(float[] xs, float[] ys, float[] ts, int n, float epsilon) {
        if (n < 3) {
            return n;
        }

        // The endpoints are always kept, and every point chosen as a split is kept as well.
        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        // Explicit stack of (start, end) ranges instead of recursion
        int[] stack = new int[n * 2];
        // Pending ranges are disjoint sub-intervals of 0..n-1, so at most n - 1 are ever stacked,
        // at two ints each, which fits in n * 2.
        int top = 0;
        stack[top++] = 0;
        stack[top++] = n - 1;
        float epsilon2 = epsilon * epsilon;

        while (top > 0) {
            int end = stack[--top];
            int start = stack[--top];
            float x0 = xs[start];
            float y0 = ys[start];
            float dx = xs[end] - x0;
            float dy = ys[end] - y0;
            float lengthSq = dx * dx + dy * dy;
            // Starting from epsilon squared means only points strictly farther than epsilon win.
            // Comparing squared distances avoids a square root.
            float worst = epsilon2;
            int index = -1;
            for (int i = start + 1; i < end; i++) {
                float offset;
                // When start and end nearly coincide there is no chord direction, so the plain
                // squared distance to the start point is used.
                if (lengthSq < 1.0E-6f) {
                    float ex = xs[i] - x0;
                    float ey = ys[i] - y0;
                    offset = ex * ex + ey * ey;
                } else {
                    // The squared cross product over the squared chord length is the squared
                    // perpendicular distance. For the chord (0,0) to (10,0) and the point (5,3),
                    // cross is -30, and 900 / 100 = 9, which is a distance of 3.
                    float cross = (xs[i] - x0) * dy - (ys[i] - y0) * dx;
                    offset = cross * cross / lengthSq;
                }
                if (offset > worst) {
                    worst = offset;
                    index = i;
                }
            }

            // The farthest point splits the range, and both halves are searched again. A range
            // with no point beyond epsilon keeps none of its interior.
            if (index >= 0) {
                keep[index] = true;
                stack[top++] = start;
                stack[top++] = index;
                stack[top++] = index;
                stack[top++] = end;
            }
        }

        // Kept points move forward in order, with ts moving alongside. Because k never exceeds i,
        // no entry is overwritten before it is read.
        int k = 0;
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                xs[k] = xs[i];
                ys[k] = ys[i];
                ts[k] = ts[i];
                k++;
            }
        }
        return k;
    }

    /** Filled area under the curve down to {@code baseY}, vertically gradiented by value. */
    static void area(GuiPainter canvas, float[] xs, float[] ys, int n, float topY, float baseY,
                     int colorTop, int colorBottom) {
        // Colour is chosen by each point's y within topY..baseY, so a point at topY takes colorTop
        // and one at baseY takes colorBottom. The floor keeps the division finite.
        float span = Math.max(0.001f, baseY - topY);
        for (int i = 0; i < n - 1; i++) {
            int c0 = Colors.lerp(colorTop, colorBottom, (ys[i] - topY) / span);
            int c1 = Colors.lerp(colorTop, colorBottom, (ys[i + 1] - topY) / span);
            // Each segment is a quad down to baseY split into two triangles, with the base corners
            // always colorBottom.
            canvas.triangle(xs[i], ys[i], xs[i + 1], ys[i + 1], xs[i + 1], baseY, c0, c1, colorBottom);
            canvas.triangle(xs[i], ys[i], xs[i + 1], baseY, xs[i], baseY, c0, colorBottom, colorBottom);
        }
    }

    private static void band(GuiPainter canvas, float ax, float ay, float bx, float by,
                             float n0x, float n0y, float n1x, float n1y, float off0, float off1,
                             int c0a, int c0b, int c1a, int c1b) {
        // p0 and p1 are point a pushed along its own normal by off0 and off1, and p2 and p3 do the
        // same for b. The colours map c0a and c0b to a's two edges and c1a and c1b to b's.
        float p0x = ax + n0x * off0;
        float p0y = ay + n0y * off0;
        float p1x = ax + n0x * off1;
        float p1y = ay + n0y * off1;
        float p2x = bx + n1x * off0;
        float p2y = by + n1y * off0;
        float p3x = bx + n1x * off1;
        float p3y = by + n1y * off1;
        canvas.triangle(p0x, p0y, p2x, p2y, p3x, p3y, c0a, c1a, c1b);
        canvas.triangle(p0x, p0y, p3x, p3y, p1x, p1y, c0a, c1b, c0b);
    }

    private static void normals(float[] xs, float[] ys, int n) {
        if (normalX.length < n) {
            normalX = new float[n * 2];
            normalY = new float[n * 2];
        }

        for (int i = 0; i < n; i++) {
            // Central difference inside the series and one-sided at the two ends.
            int lo = Math.max(0, i - 1);
            int hi = Math.min(n - 1, i + 1);
            float dx = xs[hi] - xs[lo];
            float dy = ys[hi] - ys[lo];
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // A zero-length tangent inherits the previous normal, or (0, 1) for the first point,
            // so the band never collapses.
            if (length < 1.0E-5f) {
                normalX[i] = i > 0 ? normalX[i - 1] : 0;
                normalY[i] = i > 0 ? normalY[i - 1] : 1;
                continue;
            }

            // Unit perpendicular (-dy, dx) of the tangent
            normalX[i] = -dy / length;
            normalY[i] = dx / length;
        }
    }

    static float clamp01(float t) {
        return t < 0 ? 0 : Math.min(t, 1);
    }

    /** Hermite ease for progress that is already linear. */
    static float smoothstep(float t) {
        t = clamp01(t);
        // For example, 0.5 maps to 0.5 and 0.25 maps to 0.15625.
        return t * t * (3 - 2 * t);
    }

    static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    static double countUp(double value, float t) {
        t = clamp01(t);
        // Cubic ease-out
        return value * (1 - Math.pow(1 - t, 3));
    }
}
