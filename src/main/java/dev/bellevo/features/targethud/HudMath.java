/*
 * Computes the target HUD's distance-based scale, color adjustments, point clustering and short
 * text for counts and hearts. readable uses hsl and fromHsl to raise a dark accent to a fixed
 * perceived lightness, and contrast compares colors by relative luminance. cluster is a union-find
 * whose parent array is shared with fnd. Several helpers branch on TargetHud.flowState and a
 * passed key; their comments trace the path taken when flowState is 0.
 */
package dev.bellevo.features.targethud;

import java.util.Arrays;

import dev.bellevo.gfx.Colors;

public final class HudMath {
    /**
     * scale divides anchorDistance by SCALE_DIVISOR and multiplies by SCALE_NUMERATOR; MIN_SCALE
     * and MAX_SCALE equal the literal bounds scale clamps to.
     */
    public static final float SCALE_DIVISOR = 1.428148F;
    public static final float SCALE_NUMERATOR = 10.0F;
    public static final float MIN_SCALE = 0.6F;
    public static final float MAX_SCALE = 1.5F;
    public static final double ALPHA_EPSILON = 1.25D;
    /**
     * Equals the literal threshold used in readable.
     */
    public static final float READABLE_LIGHTNESS = 0.46F;
    private static final String HALF_HEART_SUFFIX;

    private HudMath() {
    }

    public static float scale(float distance, float anchorDistance, float mode) {
        // mode blends from no scaling (0) to full inverse-distance scaling (1). With mode 1 and
        // anchorDistance 1.428148, a distance of 10 gives 1.0, 5 gives 2.0 clamped to 1.5, and 20
        // gives 0.5 raised to 0.6. Distances below 0.05 count as 0.05, which avoids dividing by
        // zero.
        float anchored = 1.0F + (anchorDistance / SCALE_DIVISOR * SCALE_NUMERATOR / Math.max(0.05F, distance) - 1.0F) * clamp01(mode);
        return Math.max(0.6F, Math.min(1.5F, anchored));
    }

    public static int readable(int accent, int text) {
        // Alpha is forced to opaque so the lightness test and blending work on RGB alone.
        int color = accent | -16777216;
        if (lightness(color) < 0.46F) {
            float[] hsl = hsl(color);
            float saturation = hsl[1] * 0.9F;
            float low = hsl[2];
            float high = 1.0F;

            // Sixteen steps of bisection on HSL lightness, between the color's own lightness and
            // 1, with saturation reduced by 10%, find the lowest lightness whose perceived
            // lightness reaches 0.46.
            for (int i = 0; i < 16; i++) {
                float middle = (low + high) / 2.0F;
                if (lightness(fromHsl(hsl[0], saturation, middle)) < 0.46F) {
                    low = middle;
                } else {
                    high = middle;
                }
            }

            // high is the value taken because it only moves to midpoints that passed the test, and
            // its start of 1.0 is white, which passes.
            color = fromHsl(hsl[0], saturation, high);
        }

        // RGB comes from Colors.lerp(color, text, 0.12F), and alpha comes from the original
        // accent.
        return accent & -16777216 | Colors.lerp(color, text, 0.12F) & 16777215;
    }

    /**
     * Standard RGB to HSL conversion, with all three results in 0..1. Pure red gives {0, 1, 0.5};
     * pure blue gives hue (1 - 0)/1 + 4 = 5, divided by 6, which is 0.833.
     */
    static float[] hsl(int color) {
        float red = Colors.red(color) / 255.0F;
        float green = Colors.green(color) / 255.0F;
        float blue = Colors.blue(color) / 255.0F;
        float max = Math.max(red, Math.max(green, blue));
        float min = Math.min(red, Math.min(green, blue));
        float lightness = (max + min) / 2.0F;
        float hue = 0.0F;
        float saturation = 0.0F;
        float delta = max - min;
        // Grays have no hue, so hue and saturation stay 0.
        if (delta > 1.0E-6F) {
            saturation = lightness > 0.5F ? delta / (2.0F - max - min) : delta / (max + min);
            if (max == red) {
                // Adding 6 when green is below blue keeps the red sector's hue from going
                // negative.
                hue = (green - blue) / delta + (green < blue ? 6 : 0);
            } else if (max == green) {
                hue = (blue - red) / delta + 2.0F;
            } else {
                hue = (red - green) / delta + 4.0F;
            }

            hue /= 6.0F;
        }

        return new float[]{hue, saturation, lightness};
    }

    static int fromHsl(float hue, float saturation, float lightness) {
        long k = 0x275766309e85L ^ 0xa244ec08450L;
        // A saturation near zero yields a gray at the given lightness.
        if (saturation <= 1.0E-6F) {
            return Colors.argb(1.0F, lightness, lightness, lightness);
        } else {
            float q = lightness < 0.5F ? lightness * (1.0F + saturation) : lightness + saturation - lightness * saturation;
            float p = 2.0F * lightness - q;
            // Red, green and blue sample the hue at t + 1/3, t and t - 1/3. Red (hue 0, saturation
            // 1, lightness 0.5) gives q 1 and p 0, so the channels are q, p and p, which is 1, 0,
            // 0.
            return Colors.argb(1.0F, hueChannel(p, q, hue + 0.33333334F, k), hueChannel(p, q, hue, k), hueChannel(p, q, hue - 0.33333334F, k));
        }
    }

    // Hue-to-channel step of the HSL to RGB conversion.
    private static float hueChannel(float p, float q, float t, long nullEncryptor) {
        // With flowState 0 and a key above 1, this follows the usual hue-to-channel steps: t is
        // wrapped into 0..1, then the result rises from p below 1/6, stays at q below 1/2, falls
        // back toward p below 2/3, and is p after that. In the red example, green has t 0 and
        // returns p, while blue wraps -1/3 to 2/3 and returns p.
        int flag = TargetHud.flowState;
        float wrapped = t;

        wrap: {
            if (nullEncryptor >= 1L && flag == 0) {
                if (nullEncryptor <= 1L) {
                    break wrap;
                }

                if (wrapped < 0.0F) {
                    wrapped = t + 1.0F;
                    break wrap;
                }
            }

            if (flag == 0) {
                if (nullEncryptor >= 0L) {
                    wrapped = wrapped > 1.0F ? t - 1.0F : t;
                } else {
                    wrapped -= 1.0F;
                }
            }
        }

        if (flag == 0) {
            if (nullEncryptor <= 1L) {
                return wrapped + 0.16666667F;
            }

            if (wrapped < 0.16666667F) {
                return p + (q - p) * 6.0F * wrapped;
            }
        }

        float limit = 0.5F;
        if (flag == 0) {
            if (wrapped < 0.5F) {
                return q;
            }

            limit = 0.6666667F;
        }

        return wrapped < limit ? p + (q - p) * (0.6666667F - wrapped) * 6.0F : p;
    }

    public static float lightness(int color) {
        // Rec. 601 luma weights sum to 1, so white gives 1.0 and black 0.0.
        return (0.299F * Colors.red(color) + 0.587F * Colors.green(color) + 0.114F * Colors.blue(color)) / 255.0F;
    }

    public static float contrast(int to, int from) {
        long key = 0x87f33acfa63L ^ 0xb3143d75524L;
        float low = relativeLuminance(to, key);
        float high = relativeLuminance(from, key);
        // The ratio does not depend on argument order and runs from 1 to 21; black against white
        // gives 1.05 / 0.05 = 21.
        return (Math.max(low, high) + 0.05F) / (Math.min(low, high) + 0.05F);
    }

    private static float relativeLuminance(int color, long nullEncryptor) {
        long k = nullEncryptor ^ 0x44e52553242cL;
        // Weights for the sRGB relative luminance of linearized channels.
        return 0.2126F * linearizeChannel(k, Colors.red(color)) + 0.7152F * linearizeChannel(k, Colors.green(color)) + 0.0722F * linearizeChannel(k, Colors.blue(color));
    }

    private static float linearizeChannel(long nullEncryptor, int value) {
        int flag = TargetHud.flowState;
        float channel = value / 255.0F;
        float linear = channel;
        // With flowState 0 and a key above 1, this is sRGB linearization: channels at or below
        // 0.04045 are divided by 12.92, and larger ones become ((c + 0.055) / 1.055) raised to the
        // power 2.4.
        if (flag == 0) {
            float divisor = 0.04045F;
            if (nullEncryptor > 1L) {
                if (linear <= divisor) {
                    return channel / 12.92F;
                }

                linear = channel + 0.055F;
                divisor = 1.055F;
            }

            linear /= divisor;
        }

        return (float) Math.pow(linear, 2.4000000953674316D);
    }

    // Groups points whose horizontal distance is within radius and whose heights differ by at most 1.
    public static int cluster(double[] xs, double[] ys, double[] zs, int limit, double radius, int[] groupOut) {
        long k = 0x6fd644e68d09L ^ 0x3c1564e4d599L;
        // Only the first limit entries of each array are read, so every input array and groupOut
        // must hold at least limit entries. A limit of 0 returns 0.
        int[] parent = new int[limit];

        for (int i = 0; i < limit; i++) {
            parent[i] = i;
        }

        // Comparing squared distances avoids a square root for each of the n(n-1)/2 pairs.
        double distance = radius * radius;

        for (int i = 0; i < limit - 1; i++) {
            for (int j = i + 1; j < limit; j++) {
                double dx = xs[i] - xs[j];
                double dz = zs[i] - zs[j];
                if (dx * dx + dz * dz <= distance && Math.abs(ys[i] - ys[j]) <= 1.0D) {
                    int root = fnd(k, parent, i);
                    int otherRoot = fnd(k, parent, j);
                    if (root != otherRoot) {
                        // The larger root is linked under the smaller, so each set's root is its
                        // lowest index.
                        parent[Math.max(root, otherRoot)] = Math.min(root, otherRoot);
                    }
                }
            }
        }

        int groups = 0;
        int[] map = new int[limit];
        Arrays.fill(map, -1);

        // Group ids are dense and follow the order of each group's first member: if points 0 and 2
        // are close and point 1 is far, groupOut becomes {0, 1, 0} and the result is 2.
        for (int i = 0; i < limit; i++) {
            int root = fnd(k, parent, i);
            if (map[root] < 0) {
                map[root] = groups++;
            }

            groupOut[i] = map[root];
        }

        return groups;
    }

    private static int fnd(long nullEncryptor, int[] parent, int index) {
        int flag = TargetHud.flowState;
        while (parent[index] != index) {
            // Path halving: each visited node is pointed at its grandparent. When flowState is not
            // 0, the method returns after a single step.
            parent[index] = parent[parent[index]];
            if (flag != 0) {
                return parent[index];
            }

            index = parent[index];
        }

        return index;
    }

    /**
     * 999 gives "999". From 1000 to 9999 the value is rounded to one decimal of thousands: 1234
     * gives "1.2", 2000 gives "2" and 9960 gives "10". From 10000 up it is rounded to whole
     * thousands, so 15400 gives "15". No unit is appended.
     */
    public static String count(int count) {
        if (count < 1000) {
            return Integer.toString(count);
        } else if (count < 10000) {
            int tenths = Math.round(count / 100.0F);
            return tenths % 10 == 0 ? tenths / 10 + "" : tenths / 10 + "." + tenths % 10 + "";
        } else {
            return Math.round(count / 1000.0F) + "";
        }
    }

    public static String hearts(float hearts) {
        long k = 100826229888897L;
        // The value is rounded to a count of halves, and negatives become 0. 8 gives "4"; 7.4
        // rounds to 7, which gives "3" followed by HALF_HEART_SUFFIX.
        int halves = Math.max(0, Math.round(hearts));
        return halves % 2 == 0 ? Integer.toString(halves / 2) : halves / 2 + HALF_HEART_SUFFIX;
    }

    public static float clamp01(float value) {
        // NaN passes through unchanged, because both comparisons are false for it.
        return value < 0.0F ? 0.0F : Math.min(value, 1.0F);
    }

    // Decodes HALF_HEART_SUFFIX with a key that cycles every seven characters.
    static {
        char[] var1 = "".toCharArray();
        int length = var1.length;
        int index = 0;

        do {
            int key = switch (index % 7) {
                case 0 -> 22;
                case 1 -> 111;
                case 2 -> 106;
                case 3 -> 84;
                case 4 -> 41;
                case 5 -> 100;
                default -> 45;
            };
            var1[index] = (char) (var1[index] ^ key);
            index++;
        } while (index < length);

        HALF_HEART_SUFFIX = new String(var1).intern();
    }
}
