/*
 * Static helpers for colours packed as 0xAARRGGBB ints: channel access, packing from bytes or
 * 0..1 floats, replacing or scaling alpha, per-channel blending, lightening and darkening, and the
 * byte order that vertex colours are written in. Float inputs are clamped to 0..1.
 */
package dev.bellevo.gfx;

/** ARGB colour helpers. */
public final class Colors {

    private Colors() {
    }

    public static int alpha(int argb) {
        return argb >>> 24;
    }

    public static int red(int argb) {
        return argb >> 16 & 0xFF;
    }

    public static int green(int argb) {
        return argb >> 8 & 0xFF;
    }

    public static int blue(int argb) {
        return argb & 0xFF;
    }

    /** Packs four 0..255 channels. */
    public static int argb(int a, int r, int g, int b) {
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
    }

    /** Packs four 0..1 channels. */
    public static int argb(float a, float r, float g, float b) {
        return argb(unit(a), unit(r), unit(g), unit(b));
    }

    /** The colour with its alpha replaced by {@code a} (0..1). */
    public static int withAlpha(int argb, float a) {
        return unit(a) << 24 | argb & 0xFFFFFF;
    }

    /** The colour with its own alpha multiplied by {@code k}. */
    public static int fade(int argb, float k) {
        return withAlpha(argb, alpha(argb) / 255f * k);
    }

    /** Per-channel blend, alpha included; {@code t} is clamped, so 0 gives from and 1 gives to. */
    public static int lerp(int from, int to, float t) {
        t = Math.clamp(t, 0f, 1f);
        return argb(mix(alpha(from), alpha(to), t), mix(red(from), red(to), t),
                mix(green(from), green(to), t), mix(blue(from), blue(to), t));
    }

    /** Moves the colour toward white by {@code amount}, or toward black when it is negative; alpha stays. */
    public static int shade(int argb, float amount) {
        return lerp(argb, amount < 0 ? argb & 0xFF000000 : argb | 0xFFFFFF, Math.abs(amount));
    }

    /** Swaps red and blue: written little-endian, the int gives the R, G, B, A bytes a vertex colour wants. */
    public static int toAbgr(int argb) {
        return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
    }

    private static int mix(int a, int b, float t) {
        return Math.round(a + (b - a) * t);
    }

    private static int unit(float v) {
        return Math.round(Math.clamp(v, 0f, 1f) * 255f);
    }
}
