/*
 * Tweens the accent and logo colours toward the targets read from VisualManager and recolours a
 * fixed design palette to match. Each frame, frame(dt) advances two ColourTweens whose springs
 * move lightness, chroma and hue in OKLCH. Each tween keeps a HueTurn that describes how far its
 * colour sits from DESIGN. When the accent moves, the tint cache is emptied, generation is bumped
 * and Palette.follow re-tints every palette entry through tint, which applies the accent's
 * HueTurn.carry. The same turn is packed into a 32-byte std140 block for shaders, re-uploaded only
 * when generation changes, while the logo's turn is exposed by snapshot and by writeLogo.
 */
package dev.bellevo.theme;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.bellevo.anim.Spring;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * The accent hue, tweened, with the whole palette carried along by it in
 * OKLCH.
 */
public final class AccentTheme {

    /**
     * Reference colour: palette entries are returned as designed when the accent equals it, and
     * every turn is measured from its OKLCH coordinates.
     */
    public static final int DESIGN = 0xFFB48CFF;

    private static final double DESIGN_L, DESIGN_C, DESIGN_H;
    static {
        // This block must stay above the ACCENT and LOGO declarations, because their springs start
        // at DESIGN_L, DESIGN_C and DESIGN_H; created earlier, the springs would read zeros.
        double[] d = lch(DESIGN);
        DESIGN_L = d[0];
        DESIGN_C = d[1];
        DESIGN_H = d[2];
    }

    /**
     * Chroma below which a colour counts as grey, so its hue is ignored when choosing the hue
     * spring's goal.
     */
    private static final float GREY = 0.02F;

    /**
     * One colour, tweened in OKLCH so it travels around the hue wheel
     * instead of cutting through grey. {@link AccentTheme} keeps two of
     * these, one for the accent and one for the logo.
     */
    private static final class ColourTween {

        private final Spring lightSpring = new Spring((float) DESIGN_L, 120f, 22f);
        private final Spring chromaSpring = new Spring((float) DESIGN_C, 120f, 22f);
        private final Spring hueSpring = new Spring((float) DESIGN_H, 120f, 22f);

        /** The turn this tween's colour is moving the palette by. */
        final HueTurn turn = new HueTurn();

        /** The target last received. */
        int picked = DESIGN;
        /** The colour actually being shown. */
        int shown = DESIGN;

        /**
         * Set by a new target and cleared only when snap settles the springs; while false, frame
         * skips the spring updates entirely.
         */
        boolean moving;

        /**
         * Advance towards {@code target}; true while the colour is moving.
         * The caller owns what a change means: {@link AccentTheme#frame}
         * rebuilds the whole palette behind the accent's tween and only
         * bumps the logo generation behind the logo's.
         */
        boolean frame(int target, float dt) {
            if (target != picked) {
                picked = target;
                double[] t = lch(target);
                // A grey target has no hue of its own; go on from wherever
                // the hue had got to rather than turning for the sake of it.
                float goal = hueSpring.value();
                if (t[1] >= GREY) {
                    // Coming from grey, the goal is the target hue itself; otherwise the shortest
                    // signed difference is added, leaving the goal unwrapped. For example, hue 350
                    // heading to 10 gives wrap(-340) = 20 and a goal of 370, a 20-degree turn
                    // rather than 340.
                    goal = chromaSpring.value() < GREY ? (float) t[2] : goal + (float) wrap(t[2] - goal);
                    if (chromaSpring.value() < GREY) {
                        // While chroma is near zero the hue cannot be seen, so jumping it now
                        // avoids a visible sweep around the wheel as chroma grows.
                        hueSpring.snap((float) t[2]);
                    }
                }
                lightSpring.target((float) t[0]);
                chromaSpring.target((float) t[1]);
                hueSpring.target(goal);
                moving = true;
            }
            if (!moving) {
                return false;
            }
            lightSpring.update(dt);
            chromaSpring.update(dt);
            hueSpring.update(dt);
            // Lightness and chroma are small OKLab quantities, while hue is in degrees, hence the
            // looser 0.05 bound on hue.
            boolean arrived =
                    Math.abs(lightSpring.value() - lightSpring.target()) < 0.0005f
                    && Math.abs(chromaSpring.value() - chromaSpring.target()) < 0.0005f
                    && Math.abs(hueSpring.value() - hueSpring.target()) < 0.05f;
            if (arrived) {
                // Snapping to picked brings an unwrapped goal such as 370 back into 0..360 and
                // rebuilds the turn from the exact target. moving becomes false, but this call
                // still returns true so the caller handles the final change.
                snap(picked);
            } else {
                shown = fromLch(lightSpring.value(), chromaSpring.value(), hueSpring.value());
                // The turn follows the spring position rather than the target, so tinted colours
                // move in step with the shown colour.
                turn.toward(lightSpring.value(), chromaSpring.value(), hueSpring.value(), shown);
            }
            return true;
        }

        /** Set the colour outright, the turn with it. */
        void snap(int colour) {
            picked = colour;
            double[] t = lch(colour);
            lightSpring.snap((float) t[0]);
            chromaSpring.snap((float) t[1]);
            hueSpring.snap((float) t[2]);
            moving = false;
            shown = colour;
            // identity compares RGB with the design colour, so snapping to DESIGN makes tint hand
            // palette values back untouched.
            turn.toward(t[0], t[1], t[2], colour);
        }
    }

    private static boolean started;

    private static final ColourTween ACCENT = new ColourTween();
    private static final ColourTween LOGO = new ColourTween();

    /** Cleared, and {@link #generation} bumped, whenever the colour moves. */
    private static final int[] CACHE_KEYS = new int[2048];
    /**
     * Open-addressed cache for tint: a key holds an RGB with bit 24 set, and the value at the same
     * index holds its carried RGB. The length must stay a power of two for the probe mask.
     */
    private static final int[] CACHE_VALUES = new int[2048];
    /**
     * Starts at 0 and only increments; uniforms compares it with uniformsFor to decide whether to
     * re-upload.
     */
    private static int generation;
    /**
     * Bumped by frame when the logo tween moves and by snap; it is the logo's counterpart of
     * generation.
     */
    private static int logoGeneration;

    /** The accent's turn on the GPU, rewritten only when {@link #generation} moves. */
    private static @Nullable GpuBuffer uniforms;
    private static @Nullable ByteBuffer uniformsStaging;
    /**
     * Starts unequal to generation's initial 0, so the first uniforms call always writes.
     */
    private static int uniformsFor = Integer.MIN_VALUE;

    private AccentTheme() {
    }

    public static int accent() {
        return ACCENT.shown;
    }

    /** Changes whenever the colour does; consumers that baked it must redo it. */
    public static int generation() {
        return generation;
    }

    /**
     * Carry a colour along the accent's turn, keeping its alpha. Results are
     * cached by RGB until the colour moves.
     */
    public static int tint(int argb) {
        // With the accent at DESIGN every colour maps to itself, so neither hashing nor conversion
        // is needed.
        if (ACCENT.turn.identity) {
            return argb;
        }
        // Only RGB is converted and cached. The caller's alpha is put back on each return, so one
        // RGB at different alphas shares a single slot.
        int rgb = argb & 0xFFFFFF;
        // the extra bit marks a slot as taken, so 0 stays free
        int key = rgb | 0x1000000;
        int mask = CACHE_KEYS.length - 1;
        // multiplicative hash, linear probing over at most 8 slots
        int i = (rgb * 0x9E3779B1) >>> 21 & mask;
        // A matching key is a hit. An empty slot (0) ends the probe with a miss, which is
        // converted and stored there; slots are only emptied by frame and snap.
        for (int probe = 0; probe < 8; probe++, i = (i + 1) & mask) {
            if (CACHE_KEYS[i] == key) {
                return (argb & 0xFF000000) | CACHE_VALUES[i];
            }
            if (CACHE_KEYS[i] == 0) {
                int moved = ACCENT.turn.carry(rgb);
                CACHE_VALUES[i] = moved;
                CACHE_KEYS[i] = key;
                return (argb & 0xFF000000) | moved;
            }
        }
        // full: spend the conversion and leave the cache to the colours
        // already in it
        return (argb & 0xFF000000) | ACCENT.turn.carry(rgb);
    }

    /** Carry a colour along the logo's turn, keeping its alpha. Not cached. */
    public static int logoTint(int argb) {
        // Bypasses the cache, whose entries belong to the accent's turn; the logo's turn can
        // differ from it.
        return LOGO.turn.identity ? argb : (argb & 0xFF000000) | LOGO.turn.carry(argb & 0xFFFFFF);
    }

    /** Bumps when the logo's displayed colour moves. */
    static int logoGeneration() {
        return logoGeneration;
    }

    static boolean logoMoving() {
        return LOGO.moving;
    }

    /** Snapshot of the logo's colour turn for rendering. */
    static HueTurn logoTurn() {
        // Copied so a renderer's snapshot stays fixed while later frames rewrite the logo's turn.
        return LOGO.turn.copy();
    }

    /** Append the logo turn's std140 fields at {@code offset}. */
    public static void writeLogo(java.nio.ByteBuffer buffer, int offset) {
        // Writes 32 bytes in the same layout as uniforms.
        LOGO.turn.write(buffer, offset);
    }

    /**
     * The accent's current turn, laid out for the GPU: one block, std140.
     *
     * <p>Uploaded when the colour moves, not when a panel draws.
     */
    public static GpuBuffer uniforms() {
        if (uniforms == null) {
            // Created on first call: 32 bytes hold the two vec4s, and a native staging buffer of
            // the same size is reused for every upload.
            uniforms = RenderSystem.getDevice().createBuffer(() -> "Bellevo theme", 136, 32L);
            uniformsStaging = MemoryUtil.memAlloc(32);
        }
        // Re-uploads only when the accent's turn has changed since the last write, so many calls
        // in one frame share one upload.
        if (uniformsFor != generation) {
            uniformsFor = generation;
            ACCENT.turn.write(uniformsStaging.clear(), 0);
            // Position and limit are reset so exactly the 32 bytes packed from offset 0 are sent.
            RenderSystem.getDevice().createCommandEncoder()
                    .writeToBuffer(uniforms.slice(), uniformsStaging.position(0).limit(32));
        }
        return uniforms;
    }

    /**
     * The design colour itself becomes the shown accent exactly; any other
     * colour goes through {@link #tint}.
     */
    public static int follow(int designed) {
        // 0xB48CFF is DESIGN's RGB, so that entry returns the shown accent itself with the
        // designed alpha and matches accent() exactly.
        return (designed & 0xFFFFFF) == 0xB48CFF
                ? (designed & 0xFF000000) | (ACCENT.shown & 0xFFFFFF)
                : tint(designed);
    }

    /** Drive both tweens one step toward their targets. */
    public static void frame(float dt) {
        // The first call snaps instead of tweening, so startup shows the configured accent at once
        // rather than animating from DESIGN.
        if (!started) {
            snap();
            return;
        }
        // Alpha is forced opaque so the target compares equal to picked, which starts as the
        // opaque DESIGN.
        if (ACCENT.frame(VisualManager.accent() | 0xFF000000, dt)) {
            // Order matters: the cache holds colours carried along the old turn, so it must be
            // emptied before Palette.follow calls tint, or the palette would keep stale entries.
            Arrays.fill(CACHE_KEYS, 0);
            generation++;
            Palette.follow();
        }
        if (LOGO.frame(logoTarget(), dt)) {
            logoGeneration++;
        }
    }

    /** Set the palette to the accent resting, immediately. */
    public static void snap() {
        started = true;
        ACCENT.snap(VisualManager.accent() | 0xFF000000);
        LOGO.snap(logoTarget());
        // Same invalidation as frame, run unconditionally because both colours may have jumped.
        Arrays.fill(CACHE_KEYS, 0); generation++; logoGeneration++;
        Palette.follow();
    }

    /** The colour the logo settles on. */
    private static int logoTarget() {
        return VisualManager.logo();
    }

    /** How each palette colour turns when the accent moves away from the design colour. */
    static final class HueTurn {

        /**
         * True while the colour is exactly the design colour: the whole turn
         * is then the identity, and {@link #tint} hands palette entries back
         * untouched.
         */
        boolean identity = true;
        /**
         * These neutral values (scale 1, no turn, no shift, full spread) match identity = true
         * before the first toward call.
         */
        double chromaScale = 1, hueTurn, lightShift, spread = 1, yellowAccent;

        /**
         * The turn for the colour {@code colour}, at spring position
         * ({@code l}, {@code chroma}, {@code h}).
         */
        void toward(double l, double chroma, double h, int colour) {
            // Capped at 1.8 so a vivid accent cannot push palette chroma further; there is no
            // lower bound, so a grey accent scales chroma toward zero.
            chromaScale = Math.min(chroma / DESIGN_C, 1.8);
            // An accent that has gone grey has no hue left to hand the turn,
            // so a grey accent carries no hue turn.
            hueTurn = chroma < 1e-4 ? 0 : wrap(h - DESIGN_H);
            // Allows darkening by up to 0.12 but brightening by at most 0.06.
            lightShift = clamp(l - DESIGN_L, -0.12, 0.06);
            // Shrink the palette's own hue offsets for an accent far in hue
            // from the design colour.
            spread = 1 - 0.6 * smoothstep(15, 75, Math.abs(hueTurn));
            // Stored so carry can damp positive hue offsets while the accent itself is yellow.
            yellowAccent = yellow(h);
            // Decided by the exact RGB, not the spring values, so identity holds only once the
            // shown colour is DESIGN's RGB.
            identity = (colour & 0xFFFFFF) == 0xB48CFF;
        }

        /** A detached copy of the turn as it stands. */
        HueTurn copy() {
            HueTurn t = new HueTurn();
            t.identity = identity;
            t.chromaScale = chromaScale;
            t.hueTurn = hueTurn;
            t.lightShift = lightShift;
            t.spread = spread;
            t.yellowAccent = yellowAccent;
            return t;
        }

        /** Append the turn as the GPU reads it: two vec4s, std140, angles in radians. */
        void write(java.nio.ByteBuffer buffer, int offset) {
            Std140Builder.intoBuffer(buffer.position(offset))
                    .putVec4(
                            (float) Math.toRadians(hueTurn),
                            (float) chromaScale,
                            (float) lightShift,
                            (float) spread)
                    .putVec4(
                            (float) yellowAccent,
                            identity ? 1f : 0f,
                            (float) Math.toRadians(DESIGN_H),
                            0f);
        }

        /**
         * Maps a designed colour into the accent's palette. Its hue keeps its offset from
         * DESIGN_H, scaled by spread, and moves by hueTurn; chroma is scaled; mid-lightness
         * colourful entries take the light shift. The result is RGB without alpha.
         */
        int carry(int rgb) {
            double[] lch = lch(rgb);
            double l = lch[0];
            double chroma = lch[1];
            double h = lch[2];
            // achromatic: no hue to turn
            if (chroma < 0.002) {
                return rgb;
            }

            // Dull colours get at most a 1.15 chroma boost; the accent's full
            // chroma scale only reaches the colourful ones.
            double colourful = smoothstep(0.06, 0.12, chroma);
            // At or below a chromaScale of 1.15 every colour scales alike. Above it, chromaScale
            // 1.6 on a chroma of 0.09 (colourful 0.5) gives 1.15 + 0.45 * 0.5 = 1.375.
            double scale = Math.min(chromaScale, 1.15) + (chromaScale - Math.min(chromaScale, 1.15)) * colourful;
            // Each palette hue keeps its signed offset from the design hue, shrunk by spread, so
            // the palette's hues bunch together under a large turn.
            double offset = wrap(h - DESIGN_H) * spread;
            if (offset > 0) {
                // Only offsets on the positive side are damped, by up to 75% when the accent is
                // fully yellow.
                offset *= 1 - 0.75 * yellowAccent;
            }
            double hue = DESIGN_H + hueTurn + offset;

            // Full weight only for colourful entries with lightness 0.45 to 0.80, fading to none
            // below 0.30 or above 0.93, so dull and near-white entries keep their lightness.
            double weight = smoothstep(0.30, 0.45, l) * (1 - smoothstep(0.80, 0.93, l)) * colourful;
            double light = l + lightShift * weight;
            hue = (hue % 360 + 360) % 360;
            // Yellow hues at low lightness are pulled down by up to 30 degrees, fading out as
            // lightness rises from 0.55 to 0.85.
            hue -= 30 * yellow(hue) * (1 - smoothstep(0.55, 0.85, light));

            int result = fromLch(light, chroma * scale, hue);
            // fromLch always sets alpha; masking leaves bare RGB so callers attach their own.
            return result & 0xFFFFFF;
        }
    }

    /** 1 for a yellow hue (about 80 to 105 degrees), easing to 0 outside 50 to 125. */
    private static double yellow(double hue) {
        hue = (hue % 360 + 360) % 360;
        return smoothstep(50, 80, hue) * (1 - smoothstep(105, 125, hue));
    }


    // OKLab, full-range sRGB in and out

    static double[] lch(int argbOrRgb) {
        // Only the low 24 bits are read, so either ARGB or bare RGB works.
        double r = linear(argbOrRgb >> 16 & 0xFF);
        double g = linear(argbOrRgb >> 8 & 0xFF);
        double b = linear(argbOrRgb & 0xFF);

        // Standard OKLab: linear sRGB to LMS, cube root, then to L, a and b.
        double l = Math.cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b);
        double m = Math.cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b);
        double s = Math.cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b);

        double L = 0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s;
        double a = 1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s;
        double ok = 0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s;
        double chroma = Math.hypot(a, ok);
        double hue = Math.toDegrees(Math.atan2(ok, a));
        // Hue comes back in 0..360 degrees; for a grey input atan2 still gives an angle, which
        // callers set aside through their chroma thresholds.
        return new double[] {L, chroma, hue < 0 ? hue + 360 : hue};
    }

    static int fromLch(double l, double chroma, double hueDeg) {
        // Lightness is clamped first, so only chroma needs searching below.
        l = clamp(l, 0, 1);
        double cos = Math.cos(Math.toRadians(hueDeg));
        double sin = Math.sin(Math.toRadians(hueDeg));
        double[] rgb = new double[3];
        // A turn can carry a colour outside the sRGB cube; bisect the chroma
        // down until it fits, keeping lightness and hue.
        if (!linear(l, chroma * cos, chroma * sin, rgb)) {
            double low = 0, high = chroma;
            // Sixteen halvings narrow chroma to within chroma / 65536 of the gamut edge; low only
            // ever holds zero or a chroma that fitted.
            for (int i = 0; i < 16; i++) {
                double mid = (low + high) / 2;
                if (linear(l, mid * cos, mid * sin, rgb)) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
            linear(l, low * cos, low * sin, rgb); // settle on the last in-gamut chroma
        }
        return 0xFF000000 | encode(rgb[0]) << 16 | encode(rgb[1]) << 8 | encode(rgb[2]);
    }

    /** Linear sRGB for an OKLab (l, a, b) point; true when it is in gamut. */
    private static boolean linear(double l, double a, double b, double[] out) {
        double el = l + 0.3963377774 * a + 0.2158037573 * b;
        double em = l - 0.1055613458 * a - 0.0638541728 * b;
        double es = l - 0.0894841775 * a - 1.2914855480 * b;
        double nl = el * el * el;
        double nm = em * em * em;
        double ns = es * es * es;
        out[0] = 4.0767416621 * nl - 3.3077115913 * nm + 0.2309699292 * ns;
        out[1] = -1.2684380046 * nl + 2.6097574011 * nm - 0.3413193965 * ns;
        out[2] = -0.0041960863 * nl - 0.7034186147 * nm + 1.7076147010 * ns;
        // The tolerance lets points on the cube's edge pass despite rounding; encode clamps
        // whatever slips through.
        double eps = 1e-4;
        return out[0] >= -eps && out[0] <= 1 + eps
                && out[1] >= -eps && out[1] <= 1 + eps
                && out[2] >= -eps && out[2] <= 1 + eps;
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        // Standard sRGB decoding of an 8-bit channel to linear light.
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static int encode(double c) {
        c = clamp(c, 0, 1);
        // Standard sRGB encoding, then clamped again and rounded to 0..255.
        c = c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
        return (int) Math.round(clamp(c, 0, 1) * 255.0);
    }

    private static double wrap(double degrees) {
        // Signed shortest difference in -180..180: 350 gives (890 % 360) - 180 = -10, and -190
        // gives 170.
        return (degrees % 360 + 540) % 360 - 180;
    }

    private static double smoothstep(double from, double to, double x) {
        // Hermite ease from 0 at from to 1 at to, held flat outside that range.
        double t = clamp((x - from) / (to - from), 0, 1);
        return t * t * (3 - 2 * t);
    }

    private static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }
}
