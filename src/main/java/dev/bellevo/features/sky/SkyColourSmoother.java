/*
 * Eases a sky colour toward a target in Oklch space and recolours other colours relative to a
 * palette's key colour. `follow` and `followPicture` take the palette and target from `SkyModule`
 * and pass a per-step progress fraction to `update`. `update` moves lightness, chroma, hue and the
 * blend weight toward the target. When any of them changed, `recompute` derives the shift
 * parameters, bumps `generation` and clears the colour cache. `carry` remaps single colours
 * through that cache with `adjustColour`, and `write` exports the same parameters as two vec4
 * values.
 */
package dev.bellevo.features.sky;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.util.Arrays;

public final class SkyColourSmoother {
    /**
     * Chroma below this counts as grey, whose hue is unstable, so hue is held or snapped rather
     * than rotated.
     */
    private static final float MIN_CHROMA = 0.02F;
    /**
     * Current smoothed Oklch lightness, chroma and hue (degrees) that trail the target.
     */
    private float lightness;
    private float chroma;
    private float hue;
    /**
     * False until the first update, which forces that call to jump straight to the target.
     */
    private boolean hasHue;
    /**
     * Weight between the original colour (0) and the fully adjusted colour (1).
     */
    private float blend;
    private float hueShift;
    private float chromaScale;
    private float lightnessShift;
    private float tint;
    private float spread;
    private float hueWeight;
    private int generation;
    private Palette palette;
    /**
     * Oklch of the palette key colour; refreshed only when a different `Palette` instance arrives.
     */
    private final float[] base = new float[3];

    private final float[] target = new float[3];
    /**
     * Direct-mapped cache of 64 slots, indexed by the top six bits of a hash; keys carry an extra
     * 0x01000000 marker bit.
     */
    private final int[] cacheKeys = new int[64];
    private final int[] cacheValues = new int[64];
    public static int flags;
    private static final long[] constants;
    private static final Integer[] constantCache;

    // Decodes the packed values read through constant(int, long).
    static {
        // Splits each string into 8-character chunks and builds each chunk into a big-endian long
        // XORed with `key`, across two passes. The second pass starts once the first string is
        // used up, and after it the array is published to `constants`. Any failure is rethrown
        // unchecked, so class initialisation fails.
        try {
            final long key = 36728599587490L;
            final long[] decoded = new long[6];
            int count = 0;
            String data = "";
            int length = "".length();
            int offset = 0;
            boolean lastPart = false;
            while (true) {
                final int start = offset;
                offset += 8;
                final byte[] bytes = data.substring(start, offset).getBytes("");
                decoded[count++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
                if (offset >= length) {
                    if (lastPart) {
                        constants = decoded;
                        constantCache = new Integer[6];
                        break;
                    }
                    data = "";
                    length = "".length();
                    offset = 0;
                    lastPart = true;
                }
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The preset picture resolves its palette from the module's selected preset name; other
     * pictures carry their own palette.
     */
    public void follow(final SkyModule module, final SkyPicture picture, final float progress) {
        final long key = 0x47924ce1da59L ^ 0x5120fd71b2baL;
        final SkyModule.Colours colours = module.colours.get(picture.ordinal());
        // A colour entry that is not marked original counts as authored and pushes the blend
        // toward 1.
        this.update(picture == SkyPicture.PRESET ? PalettePresets.byName(module.preset.get()).palette : picture.palette, !colours.original(), key, colours.colour(), progress);
    }

    public void followPicture(final SkyModule module, final SkyPicture picture, final float progress) {
        final long key = 0x608ffdbee255L ^ 0x763d4c2e8ab6L;
        final SkyModule.Colours colours = module.colours.get(picture.ordinal());
        // Same as `follow`, except the preset picture always uses the default preset palette.
        this.update(picture == SkyPicture.PRESET ? PalettePresets.DEFAULT.palette : picture.palette, !colours.original(), key, colours.colour(), progress);
    }

    /**
     * Each call moves the state a `progress` fraction of the remaining distance, so repeated calls
     * approach the target geometrically. For example, blend goes 0 → 0.25 → 0.4375 at progress
     * 0.25.
     */
    private void update(final Palette palette, final boolean authored, final long key, final int target, final float progress) {
        final long lchKey = key ^ 0x5b5d3ad086adL;
        boolean paletteChanged = false;
        if (palette != this.palette) {
            this.palette = palette;
            toLch(palette.key(), lchKey, this.base);
            paletteChanged = true;
        }
        // The target is converted on every call, because the same palette may come with a
        // different target colour.
        toLch(target, lchKey, this.target);

        final float previousLightness = this.lightness;
        final float previousChroma = this.chroma;
        final float previousHue = this.hue;
        final float previousBlend = this.blend;

        // A jump happens on the first call, at full progress, or when an authored colour starts
        // from a blend of near zero. In the last case no visible colour exists yet to animate
        // from.
        if (!this.hasHue || progress >= 1.0F || authored && this.blend <= 1.0E-3F) {
            // Jump straight to the target; keep the old hue while the target is nearly grey.
            this.lightness = this.target[0];
            this.chroma = this.target[1];
            if (this.target[1] >= MIN_CHROMA || !this.hasHue) {
                this.hue = this.target[2];
            }
            this.hasHue = true;
        } else if (authored) {
            this.lightness += (this.target[0] - this.lightness) * progress;
            this.chroma += (this.target[1] - this.chroma) * progress;
            if (this.target[1] >= MIN_CHROMA) {
                // Coming out of grey, the old hue means nothing, so the hue snaps instead of
                // rotating through unrelated hues.
                if (previousChroma < MIN_CHROMA) {
                    this.hue = this.target[2];
                } else {
                    // The signed delta takes the shorter way round. From 350° to 10° it is +20°,
                    // so at progress 0.5 the hue becomes 0°.
                    this.hue = wrapHue(this.hue + signedHueDelta(this.target[2] - this.hue) * progress);
                }
            }

            // Settle on the target once close enough.
            if (Math.abs(this.target[0] - this.lightness) < 1.0E-4F
                    && Math.abs(this.target[1] - this.chroma) < 1.0E-4F
                    && Math.abs(signedHueDelta(this.target[2] - this.hue)) < 0.05F) {
                this.lightness = this.target[0];
                this.chroma = this.target[1];
                if (this.target[1] >= MIN_CHROMA) {
                    this.hue = this.target[2];
                }
            }
        }

        final float targetBlend = authored ? 1.0F : 0.0F;
        // Snapping within 1e-4 lets the blend reach exactly 0 or 1, which `original()` and the
        // fast paths in `carry` and `adjustColour` rely on.
        if (progress >= 1.0F || Math.abs(targetBlend - this.blend) < 1.0E-4F) {
            this.blend = targetBlend;
        } else {
            this.blend += (targetBlend - this.blend) * progress;
        }

        // Comparing with the values saved before the update skips the recompute and the cache
        // flush once the state has settled.
        if (paletteChanged
                || previousLightness != this.lightness
                || previousChroma != this.chroma
                || previousHue != this.hue
                || previousBlend != this.blend) {
            this.recompute();
        }
    }

    private void recompute() {
        final Palette palette = this.palette;
        this.hueShift = signedHueDelta(this.hue - this.base[2]);
        // The scale is the current chroma relative to the base chroma, floored at 0.02, raised to
        // at least `floor()` once chroma passes about 0.03–0.08, and capped at `cap()`. For
        // example, a base of 0.1 with a current chroma of 0.15 gives 1.5, limited to 1.3 if the
        // cap is 1.3.
        this.chromaScale = Math.min(Math.max(this.chroma / Math.max(this.base[1], MIN_CHROMA), palette.floor() * smoothstep(0.03F, 0.08F, this.chroma)), palette.cap());
        this.lightnessShift = Math.clamp(this.lightness - this.base[0], -palette.darker(), palette.lighter());
        // Hue shifts up to 15° keep spread at 1; from 75° upward it reaches the palette's spread.
        this.spread = 1.0F - (1.0F - palette.spread()) * smoothstep(15.0F, 75.0F, Math.abs(this.hueShift));
        this.tint = this.chroma * palette.greys();
        // `hueWeight` peaks for hues between 80° and 105° and fades to 0 outside 50°–125°; 65°
        // gives 0.5.
        this.hueWeight = greyAtHue(this.hue);
        this.generation++;
        // Cached results depend on every field set above, so they are invalidated; zero keys never
        // match because stored keys carry the marker bit.
        Arrays.fill(this.cacheKeys, 0);
    }

    /**
     * Reports true once the blend has settled at 0, where `carry` returns colours unchanged.
     */
    public boolean original() {
        return this.blend <= 0.0F;
    }

    public int generation() {
        return this.generation;
    }

    /**
     * The order of the eight values fixes their slots in the two vec4 entries; hue angles are sent
     * in radians.
     */
    void write(final Std140Builder bindings) {
        bindings.putVec4((float) Math.toRadians(this.hueShift), this.chromaScale, this.lightnessShift, this.spread).putVec4(this.tint, this.blend, (float) Math.toRadians(this.base[2]), this.hueWeight);
    }

    /**
     * Alpha passes through untouched; only the RGB part is adjusted and cached.
     */
    public int carry(final int colour) {
        final long key = 0x6421d2be96c2L ^ 0x63a93ee52188L;
        if (this.blend <= 0.0F) {
            return colour;
        }

        final int rgb = colour & 0x00FFFFFF;
        // Small direct-mapped cache keyed by a multiplicative hash of the RGB value.
        final int slot = (rgb * 0x9E3779B1) >>> 26;

        // The marker bit lets black (rgb 0) be cached while cleared slots still miss.
        if (this.cacheKeys[slot] == (rgb | 0x01000000)) {
            return (colour & 0xFF000000) | this.cacheValues[slot];
        }

        // Hash collisions simply overwrite the slot, so the cache never grows.
        final int adjusted = adjustColour(rgb, key);
        this.cacheValues[slot] = adjusted;
        this.cacheKeys[slot] = rgb | 0x01000000;
        return (colour & 0xFF000000) | adjusted;
    }

    private int adjustColour(final int colour, final long key) {
        final double[] lab = toOklab(key ^ 0x331d241bab8fL, colour);
        final double chroma = Math.hypot(lab[1], lab[2]);
        final double baseHue = Math.toRadians(this.base[2]);
        // Near-grey inputs take the base hue, so they get no hue offset of their own.
        final double hue = chroma > 1.0E-5 ? Math.atan2(lab[2], lab[1]) : baseHue;
        final double smoothChroma = smoothstep(0.02F, 0.08F, (float) chroma);
        final double minScale = Math.min(this.chromaScale, 1.15);
        // Low-chroma inputs are scaled by at most 1.15, and inputs with chroma above 0.08 get the
        // full `chromaScale`, so faint greys are not over-saturated.
        final double targetChroma = minScale + (this.chromaScale - minScale) * smoothChroma;
        // The input's hue offset from the palette hue is kept but compressed by spread. Positive
        // offsets shrink by up to 75% more when `hueWeight` is high.
        double deltaHue = wrapRadians(hue - baseHue) * this.spread;
        if (deltaHue > 0.0) {
            deltaHue *= 1.0 - 0.75 * this.hueWeight;
        }
        final double shiftedHue = baseHue + Math.toRadians(this.hueShift);
        // The tint is strongest at mid lightness: it rises between L 0.12 and 0.6 and is cut by up
        // to 55% as L goes from 0.8 to 1.
        final double neutral = smoothstep(0.12F, 0.6F, (float) lab[0]) * (1.0 - 0.55 * smoothstep(0.8F, 1.0F, (float) lab[0]));
        final double a2 = Math.cos(shiftedHue + deltaHue) * chroma * targetChroma + Math.cos(shiftedHue) * this.tint * neutral;
        final double b2 = Math.sin(shiftedHue + deltaHue) * chroma * targetChroma + Math.sin(shiftedHue) * this.tint * neutral;
        // The lightness shift fades in between L 0.25 and 0.5, so dark colours keep their depth.
        final double smoothLight = Math.clamp(lab[0] + this.lightnessShift * smoothstep(0.25F, 0.5F, (float) lab[0]), 0.0, 1.0);
        final double outputChroma = Math.hypot(a2, b2);
        final double outputHue = outputChroma > 1.0E-5 ? Math.atan2(b2, a2) : shiftedHue;
        // Dark outputs whose hue falls in the `greyAtHue` band are turned back by up to 30°; the
        // pull fades out as lightness goes from 0.55 to 0.85.
        final double finalHue = outputHue - Math.toRadians(30.0) * greyAtHue((float) Math.toDegrees(outputHue)) * (1.0 - smoothstep(0.55F, 0.85F, (float) smoothLight));

        final int packed = gamutMapPacked(smoothLight, key ^ 0x2019ca5297fdL, outputChroma, finalHue);
        if (this.blend >= 1.0F) {
            return packed;
        }
        // Mix each channel between the original and the adjusted colour.
        int result = 0;
        // Each step mixes one channel. For example, an original 200 and adjusted 100 at blend 0.25
        // give 175.
        for (int shift = constant(23439, 0x6d651c53d262f89L ^ key); shift >= 0; shift -= 8) {
            final float start = colour >> shift & constant(10655, 0x1235776102575d98L ^ key);
            final int end = packed >> shift & constant(952, 0x63e1eb6751adf7baL ^ key);
            result |= Math.round(start + (end - start) * this.blend) << shift;
        }
        return result;
    }

    // Converts an sRGB colour to Oklch: lightness, chroma and hue in degrees.
    private static void toLch(final int colour, final long key, final float[] output) {
        final double[] lab = toOklab(key ^ 0x797a4300f28bL, colour);
        // `atan2` returns (-180°, 180°], so negative hues are moved into [0°, 360°).
        final double hue = Math.toDegrees(Math.atan2(lab[2], lab[1]));
        output[0] = (float) lab[0];
        output[1] = (float) Math.hypot(lab[1], lab[2]);
        output[2] = (float) (hue < 0.0 ? hue + 360.0 : hue);
    }

    private static double[] toOklab(final long key, final int colour) {
        final double r = srgbToLinear(colour >> constant(10728, 0x76b8687d4d79f666L ^ key) & constant(952, 0x63e1d87a75b65c35L ^ key));
        final double g = srgbToLinear(colour >> constant(5115, 0x4b1de281c6bf4c77L ^ key) & constant(952, 0x63e1d87a75b65c35L ^ key));
        final double b = srgbToLinear(colour & constant(952, 0x63e1d87a75b65c35L ^ key));
        // Linear RGB goes to LMS cone responses and their cube roots, then to Oklab L, a and b.
        final double l = Math.cbrt(((0.4122214708 * r) + (0.5363325363 * g)) + (0.0514459929 * b));
        final double m = Math.cbrt(((0.2119034982 * r) + (0.6806995451 * g)) + (0.1073969566 * b));
        final double s = Math.cbrt(((0.0883024619 * r) + (0.2817188376 * g)) + (0.6299787005 * b));
        final double l2 = ((0.2104542553 * l) + (0.793617785 * m)) - (0.0040720468 * s);
        final double a = ((1.9779984951 * l) - (2.428592205 * m)) + (0.4505937099 * s);
        final double b2 = ((0.0259040371 * l) + (0.7827717662 * m)) - (0.808675766 * s);

        return new double[]{l2, a, b2};
    }

    // Packs an Oklch colour to sRGB, reducing chroma by binary search until it fits the gamut.
    private static int gamutMapPacked(final double L, final long key, final double chroma, final double hue) {
        final double cosH = Math.cos(hue);
        final double sinH = Math.sin(hue);
        final double[] rgb = new double[3];
        // An in-gamut colour is packed as is; otherwise hue and lightness are kept and only chroma
        // shrinks.
        if (!linearRgbInGamut(L, chroma * cosH, chroma * sinH, rgb)) {
            double low = 0.0;
            double high = chroma;
            // The search keeps `low` in gamut and `high` out of it, halving the gap on each
            // iteration.
            for (int i = 0; i < constant(10728, 0x76b87b79a330ca14L ^ key); i++) {
                final double mid = (low + high) * 0.5;
                if (linearRgbInGamut(L, mid * cosH, mid * sinH, rgb)) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
            // Refills `rgb` from the last in-gamut chroma, because the loop's final probe may have
            // left an out-of-gamut result there.
            linearRgbInGamut(L, low * cosH, low * sinH, rgb);
        }
        return encodeChannel(rgb[0]) << constant(10728, 0x76b87b79a330ca14L ^ key)
                | encodeChannel(rgb[1]) << constant(11272, 0x1ed2c47821a4cff5L ^ key)
                | encodeChannel(rgb[2]);
    }

    /**
     * Converts Oklab back to linear RGB into `output` and reports whether every channel lies
     * within [0, 1] up to a 1e-4 tolerance. `encodeChannel` clamps away that small overshoot.
     */
    private static boolean linearRgbInGamut(final double L, final double ca, final double cb, final double[] output) {
        final double l = L + (0.3963377774 * ca) + (0.2158037573 * cb);
        final double m = L - (0.1055613458 * ca) - (0.0638541728 * cb);
        final double s = L - (0.0894841775 * ca) - (1.291485548 * cb);
        final double l3 = l * l * l;
        final double m3 = m * m * m;
        final double s3 = s * s * s;
        output[0] = 4.0767416621 * l3 - 3.3077115913 * m3 + 0.2309699292 * s3;
        output[1] = -1.2684380046 * l3 + 2.6097574011 * m3 - 0.3413193965 * s3;
        output[2] = -0.0041960863 * l3 - 0.7034186147 * m3 + 1.707614701 * s3;
        final double tolerance = 0.0001;
        return output[0] >= -tolerance && output[0] <= 1.0 + tolerance
                && output[1] >= -tolerance && output[1] <= 1.0 + tolerance
                && output[2] >= -tolerance && output[2] <= 1.0 + tolerance;
    }

    /**
     * Piecewise sRGB decode. For example, 128 gives 0.502, which becomes about 0.216 linear.
     */
    private static double srgbToLinear(final int channel) {
        final double value = channel / 255.0;
        if (value <= 0.04045) {
            return value / 12.92;
        }
        return Math.pow((value + 0.055) / 1.055, 2.4);
    }

    private static int encodeChannel(final double value) {
        final double clamped = Math.clamp(value, 0.0, 1.0);
        // Inverse of the decode (exponent 1/2.4), so about 0.216 encodes back to 128.
        final double encoded = clamped <= 0.0031308
                ? 12.92 * clamped
                : 1.055 * Math.pow(clamped, 0.4166666666666667) - 0.055;
        return (int) Math.round(Math.clamp(encoded, 0.0, 1.0) * 255.0);
    }

    private static float greyAtHue(float hue) {
        hue = wrapHue(hue);
        return smoothstep(50.0F, 80.0F, hue) * (1.0F - smoothstep(105.0F, 125.0F, hue));
    }

    private static float signedHueDelta(final float delta) {
        // Maps any difference into [-180°, 180°). For example, 340° becomes -20°.
        return ((delta % 360.0F) + 540.0F) % 360.0F - 180.0F;
    }

    private static float wrapHue(final float degrees) {
        // Maps any angle into [0°, 360°). For example, -30° becomes 330°.
        return ((degrees % 360.0F) + 360.0F) % 360.0F;
    }

    private static double wrapRadians(final double radians) {
        // Maps radians into [-π, π). For example, 4 becomes about -2.283.
        return radians - (Math.TAU * Math.floor((radians + Math.PI) / Math.TAU));
    }

    private static float smoothstep(final float edge0, final float edge1, final float value) {
        // Clamped Hermite ramp. A value halfway between the edges gives 0.5, for example 0.055
        // between 0.03 and 0.08.
        final float t = Math.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - (2.0F * t));
    }

    private static int constant(final int index, final long key) {
        // The slot must fall inside the six decoded entries; each is decoded once on first use and
        // then served from the cache.
        final int slot = index ^ (int) (key & 0x7fffL) ^ 0x4348;
        if (constantCache[slot] == null) {
            constantCache[slot] = (int) (constants[slot] ^ key);
        }
        return constantCache[slot];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * `key` is the palette's reference colour. The floats bound the recolouring: hue spread,
     * minimum and maximum chroma scale, grey tint strength, and how far lightness may move darker
     * or lighter.
     */
    public record Palette(int key, float spread, float floor, float cap, float greys, float darker, float lighter) {
    }
}
