/*
 * Static helpers for laying out and colouring name tags. They cover a distance- and FOV-based
 * scale clamped to [0.6, 1.5] and a colour adjustment that lifts dark colours to a minimum
 * perceived lightness before blending slightly toward the background. There is also a contrast
 * ratio built from relative luminance, union-find grouping of nearby positions, and short text for
 * counts and hearts. readable() chains hsl(), fromHsl() and lightness(), while contrast() goes
 * through luminance(). Several helpers also read TagPainter.flowState, and cluster() writes its
 * result into the caller's ids array.
 */
package dev.bellevo.features.nametags;

import dev.bellevo.gfx.Colors;

import java.util.Arrays;

public final class TagMath {

    public static final float BASE_FOV = 1.428148f;
    public static final float BASE_DISTANCE = 10.0f;
    public static final float MIN_SCALE = 0.6f;
    public static final float MAX_SCALE = 1.5f;
    public static final double CLUSTER_RADIUS = 1.25;
    public static final float MIN_LIGHTNESS = 0.46f;
    /**
     * Appended by hearts() for an odd number of half hearts; the static block builds it by XORing
     * characters with a 7-entry mask.
     */
    private static final String HALF_SUFFIX;

    /**
     * Lerp factor toward the background in readable(), so 12% of the background is mixed in.
     */
    private static final float BLEND = 0.12f;
    private static final float EPSILON = 0.000001f;
    private static final float ONE_SIXTH = 0.16666667f;
    private static final float ONE_THIRD = 0.33333334f;
    private static final float TWO_THIRDS = 0.6666667f;

    static {
        int[] mask = {113, 110, 41, 5, 25, 77, 47};
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] ^= mask[index % 7];
        }
        HALF_SUFFIX = new String(chars).intern();
    }

    private TagMath() {
    }

    /**
     * desired is clamped to [0,1] and distance floored at 0.05 to avoid dividing by zero. With fov
     * equal to BASE_FOV and desired 1, distance 20 gives 1+(0.5-1) = 0.5, clamped to 0.6, and
     * distance 5 gives 2, clamped to 1.5; desired 0 always gives 1.
     */
    public static float scale(float distance, float fov, float desired) {
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE,
                1.0f + ((fov / BASE_FOV * BASE_DISTANCE) / Math.max(0.05f, distance) - 1.0f) * clamp01(desired)));
    }

    public static int readable(int color, int background) {
        // The maths runs on an opaque copy, and the caller's alpha is restored at the end; colours
        // already at MIN_LIGHTNESS or above skip straight to the blend.
        int opaqueColor = color | 0xFF000000;
        if (lightness(opaqueColor) < MIN_LIGHTNESS) {
            float[] hsl = hsl(opaqueColor);
            // Saturation is cut by 10% before lightness is searched.
            float saturation = hsl[1] * 0.9f;
            float min = hsl[2];
            float max = 1.0f;
            // Binary search for the darkest lightness that is still readable
            for (int index = 0; index < 16; index++) {
                float test = (min + max) / 2.0f;
                if (lightness(fromHsl(hsl[0], saturation, test)) < MIN_LIGHTNESS) {
                    min = test;
                } else {
                    max = test;
                }
            }
            opaqueColor = fromHsl(hsl[0], saturation, max);
        }
        return (color & 0xFF000000)
                | (Colors.lerp(opaqueColor, background, BLEND) & 0x00FFFFFF);
    }

    /**
     * Returns {hue, saturation, lightness}, each in [0,1]. This lightness is (max+min)/2, unlike
     * the weighted luma in lightness(); greys have hue and saturation 0. Pure red gives {0, 1,
     * 0.5}.
     */
    static float[] hsl(int color) {
        float red = Colors.red(color) / 255f;
        float green = Colors.green(color) / 255f;
        float blue = Colors.blue(color) / 255f;
        float max = Math.max(red, Math.max(green, blue));
        float min = Math.min(red, Math.min(green, blue));
        float lightness = (max + min) / 2.0f;
        float hue = 0f;
        float saturation = 0f;
        float delta = max - min;
        if (delta > EPSILON) {
            saturation = lightness > 0.5f
                    ? delta / (2.0f - max - min)
                    : delta / (max + min);
            if (max == red) {
                // Adding 6 when green < blue keeps the red-sector hue non-negative before the
                // division by 6.
                hue = (green - blue) / delta + (green < blue ? 6 : 0);
            } else if (max == green) {
                hue = (blue - red) / delta + 2;
            } else {
                hue = (red - green) / delta + 4;
            }
            hue /= 6f;
        }
        return new float[]{hue, saturation, lightness};
    }

    /**
     * Greys put lightness on all three channels. Otherwise it uses the usual HSL q/p pair, taking
     * red, green and blue at hue offsets +1/3, 0 and -1/3.
     */
    static int fromHsl(float hue, float saturation, float lightness) {
        long key = 0x32196e0e90d6L ^ 0x6848d22bd4c5L;
        if (saturation <= EPSILON) {
            return Colors.argb(1f, lightness, lightness, lightness);
        }
        float q = lightness < 0.5f
                ? lightness * (1f + saturation)
                : lightness + saturation - lightness * saturation;
        float p = 2f * lightness - q;
        return Colors.argb(
                1f,
                hueChannel(p, q, key, hue + ONE_THIRD),
                hueChannel(p, q, key, hue),
                hueChannel(p, q, key, hue - ONE_THIRD)
        );
    }

    /**
     * With flowState 0 and a positive mode, t wraps into [0,1] by adding or subtracting 1. The
     * channel then rises from p below 1/6, is q up to 1/2, falls until 2/3 and is p after that.
     */
    private static float hueChannel(float p, float q, long mode, float input) {
        int state = TagPainter.flowState;
        float t = input;
        float bound = 0f;
        if (state == 0) {
            if (t < bound) {
                t = input + 1f;
            } else {
                bound = 1f;
                t = t > bound ? input - 1f : input;
            }
        } else {
            t = t > bound ? input - 1f : input;
        }
        float current = t;
        float limit = ONE_SIXTH;
        int check = state;
        if (mode > 0L) {
            if (check == 0) {
                if (current < limit) {
                    return p + (q - p) * 6.0f * t;
                }
                current = t;
                limit = 0.5f;
            }
            check = state;
        }
        if (check == 0) {
            if (current < limit) {
                return q;
            }
            current = t;
            if (state != 0) {
                return current;
            }
            limit = TWO_THIRDS;
        }
        return current < limit ? p + (q - p) * (TWO_THIRDS - t) * 6.0f : p;
    }

    /**
     * Perceived brightness in [0,1] from Rec. 601 weights on the encoded channels, ignoring alpha;
     * white gives 1.0 and pure red 0.299.
     */
    public static float lightness(int color) {
        return (Colors.red(color) * 0.299f
                + Colors.green(color) * 0.587f
                + Colors.blue(color) * 0.114f) / 255f;
    }

    public static float contrast(int first, int second) {
        long salt = 0x7f43b6e5ae9fL ^ 0x4948acbb1f3dL;
        float firstLum = luminance(salt, first);
        float secondLum = luminance(salt, second);
        // The larger luminance goes on top, so argument order doesn't matter and the ratio is at
        // least 1; luminances 1 and 0 give 1.05/0.05 = 21.
        return (Math.max(firstLum, secondLum) + 0.05f)
                / (Math.min(firstLum, secondLum) + 0.05f);
    }

    private static float luminance(long salt, int color) {
        long modeSalt = salt ^ 0xab5fc0500fbL;

        // Rec. 709 weights applied to the linearized channels.
        return 0.2126f * linearize(modeSalt, Colors.red(color))
                + 0.7152f * linearize(modeSalt, Colors.green(color))
                + 0.0722f * linearize(modeSalt, Colors.blue(color));
    }

    private static float linearize(long salt, int channel) {
        // With flowState 0 and salt at least 1, this is sRGB decoding: v at or below 0.04045
        // becomes v/12.92, anything above becomes ((v+0.055)/1.055)^2.4.
        int state = TagPainter.flowState;
        float value = channel / 255f;
        float base = value;
        if (state == 0) {
            float divisor = 0.04045f;
            if (salt >= 1L) {
                if (base <= divisor) {
                    return value / 12.92f;
                }
                base = value + 0.055f;
                divisor = 1.055f;
            }
            base /= divisor;
        }
        return (float) Math.pow(base, 2.4f);
    }

    /**
     * Two points join when their x/z distance is within radius and their y differs by at most 1.0,
     * and joins chain. ids receives labels from 0, numbered by each cluster's first point, and the
     * return value is the cluster count; all arrays need count entries. For x = 0, 1, 2 with y and
     * z equal and radius 1.25, ids becomes {0,0,0} and 1 is returned.
     */
    public static int cluster(double[] cx, double[] cy, double[] cz, int count, double radius, int[] ids) {
        long seed = 0x352af077bfc2L ^ 0x3684066f33f6L;

        int[] parent = new int[count];

        for (int index = 0; index < count; index++) {
            parent[index] = index;
        }

        double radiusSq = radius * radius;

        for (int index = 0; index < count; index++) {
            for (int next = index + 1; next < count; next++) {
                double dx = cx[index] - cx[next];
                // dy holds the z difference; the vertical check follows separately.
                double dy = cz[index] - cz[next];
                if (dx * dx + dy * dy <= radiusSq
                        && Math.abs(cy[index] - cy[next]) <= 1.0) {
                    int rootA = findRoot(seed, parent, index);
                    int rootB = findRoot(seed, parent, next);
                    // Attach the higher root under the lower one
                    if (rootA != rootB) {
                        parent[Math.max(rootA, rootB)] = Math.min(rootA, rootB);
                    }
                }
            }
        }
        int cluster = 0;
        int[] labelByRoot = new int[count];
        // -1 marks a root not yet given a label.
        Arrays.fill(labelByRoot, -1);
        for (int index = 0; index < count; index++) {
            int root = findRoot(seed, parent, index);
            if (labelByRoot[root] < 0) {
                labelByRoot[root] = cluster++;
            }
            ids[index] = labelByRoot[root];
        }
        return cluster;
    }

    // Union-find lookup with path halving
    private static int findRoot(long seed, int[] parent, int id) {
        int state = TagPainter.flowState;
        while (true) {
            int step;
            if (parent[id] != id) {
                // Pointing id at its grandparent shortens later lookups.
                parent[id] = parent[parent[id]];
                step = seed > 1L ? 0 : 1;
            } else {
                step = 2;
            }
            while (true) {
                if (step == 0) {
                    int next = parent[id];
                    if (state != 0) {
                        return next;
                    }
                    id = next;
                    step = 1;
                } else if (step == 1) {
                    if (state == 0) {
                        break;
                    }
                    step = 2;
                } else {
                    if (seed > 0L) {
                        return id;
                    }
                    step = 0;
                }
            }
        }
    }

    /**
     * Plain below 1000, one decimal in thousands below 10000 (a trailing .0 is dropped), whole
     * thousands above that, with no unit appended. 1234 gives "1.2", 2000 gives "2", 9960 rounds
     * to "10" and 15400 gives "15".
     */
    public static String count(int count) {
        if (count < 1000) {
            return Integer.toString(count);
        }
        if (count < 10000) {
            int rounded = Math.round(count / 100f);
            return rounded % 10 == 0 ? rounded / 10 + "" : rounded / 10 + "." + rounded % 10 + "";
        }
        return Math.round(count / 1000f) + "";
    }

    public static String hearts(float health) {
        long salt = 67907980486662L;
        // Health is rounded to whole half hearts, and negatives become 0. 7.4 gives 7, shown as
        // "3" plus HALF_SUFFIX; 8 gives "4".
        int halfHearts = Math.max(0, Math.round(health));
        return halfHearts % 2 == 0
                ? Integer.toString(halfHearts / 2)
                : halfHearts / 2 + HALF_SUFFIX;
    }

    public static float clamp01(float value) {
        // NaN fails the < test and Math.min returns NaN, so NaN passes through unchanged.
        return value < 0.0f ? 0.0f : Math.min(value, 1.0f);
    }
}
