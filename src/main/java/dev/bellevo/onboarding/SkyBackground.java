/*
 * Paints the full-screen welcome backdrop each frame from a time value, an open factor and an
 * intro progress, layering wash, gradient, glows, stars, horizon and vignette in that order so
 * each later layer sits on top. The open factor scales every alpha, so at 0 nothing shows and at 1
 * the scene is fully visible. The cursor position becomes one shared parallax offset, which glows,
 * stars, the rising star and the planet each subtract with their own weight. The reduced-motion
 * preset zeroes that offset and also fixes drift, twinkle and breathing.
 */
package dev.bellevo.onboarding;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.MenuViews;
import dev.bellevo.module.Modules;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;

/**
 * The welcome backdrop: a dark tint, drifting glows, a twinkling starfield
 * that reacts to the cursor with parallax depth, and a planet horizon with
 * a star rising above its limb as the intro progresses.
 *
 * <p>Stars are seeded once and stored in flat arrays; only their alpha and
 * cursor offset are computed per frame, so the field costs one circle draw
 * per star.
 */
final class SkyBackground {

    /**
     * Each star takes four hash inputs from its own index, so changing this count adds or drops
     * stars without moving the existing ones.
     */
    private static final int STARS = 170;

    /**
     * Parallel arrays indexed by star: X and Y as fractions of the screen size, depth in 0.2..1
     * weighting size, brightness and parallax, and a twinkle phase in radians.
     */
    private final float[] starX, starY, starDepth, starPhase;

    SkyBackground() {
        starX = new float[STARS];
        starY = new float[STARS];
        starDepth = new float[STARS];
        starPhase = new float[STARS];
        for (int i = 0; i < STARS; i++) {
            starX[i] = Painter.hash(i * 4 + 11);
            // Scaling by 0.9 keeps every star in the top 90% of the height.
            starY[i] = Painter.hash(i * 4 + 12) * 0.9f;
            float d = Painter.hash(i * 4 + 13);
            // Squaring skews depth toward small values, so most stars are small and faint: d=0.5
            // gives 0.2+0.8*0.25=0.4, and only d near 1 reaches depth 1.
            starDepth[i] = 0.2f + 0.8f * d * d;
            // 6.2831855 is 2π as a float, so the phases spread over one full sine period.
            starPhase[i] = Painter.hash(i * 4 + 14) * 6.2831855f;
        }
    }

    void render(UiContext ctx, float open, float progress) {
        GuiPainter g = ctx.canvas;
        float w = g.width();
        float h = g.height();
        MenuViews.InterfaceView iv = Modules.INTERFACE;
        boolean calm = MotionPreset.reduced();
        float t = ctx.time;

        // Background wash: a blurred glass tint when blur is enabled, a plain
        // fill otherwise. The field below renders either way.
        g.blurStrength(iv.blur.enabled() ? open : 0f);
        if (iv.blur.enabled()) {
            g.glass(0, 0, w, h, 0f, Colors.withAlpha(AccentTheme.tint(0xFF05040E), 0.62f),
                    open, 1.1f, 0.012f);
        } else {
            g.rect(0, 0, w, h, Colors.withAlpha(AccentTheme.tint(0xFF05040E), 0.80f * open));
        }
        g.roundRectGradient(0, 0, w, h, 0f, 90f,
                Colors.withAlpha(AccentTheme.tint(0xFF03020A), 0.55f * open),
                Colors.withAlpha(AccentTheme.tint(0xFF0B0718), 0.10f * open));

        // Drifting glows, parallaxed against the cursor like the stars.
        float mx = calm ? 0f : ctx.mouseX / w - 0.5f;
        float my = calm ? 0f : ctx.mouseY / h - 0.5f;
        float drift = calm ? 0f : 1f;
        g.glowCircle(
                w * 0.20f + (float) Math.sin(t * 0.10) * 44f * drift - mx * 20f,
                h * 0.26f + (float) Math.cos(t * 0.08) * 26f * drift - my * 12f,
                h * 0.26f, h * 0.46f, Colors.withAlpha(Palette.INDIGO, 0.30f * open));
        g.glowCircle(
                w * 0.82f + (float) Math.cos(t * 0.07) * 50f * drift - mx * 28f,
                h * 0.30f + (float) Math.sin(t * 0.09) * 30f * drift - my * 16f,
                h * 0.22f, h * 0.42f, Colors.withAlpha(Palette.MAGENTA, 0.13f * open));
        g.glowCircle(
                w * 0.5f + (float) Math.sin(t * 0.05) * 60f * drift - mx * 10f,
                h * 0.55f - my * 8f,
                h * 0.30f, h * 0.50f, Colors.withAlpha(Palette.VIOLET, 0.08f * open));

        // Starfield — always on, depth-tinted, cursor-parallax.
        for (int i = 0; i < STARS; i++) {
            float depth = starDepth[i];
            // Twinkle speed grows with depth, from 0.82 at depth 0.2 to 2.1 at depth 1, so nearer
            // stars flicker faster; reduced motion pins twinkle at 0.7.
            float twinkle = calm ? 0.7f
                    : 0.5f + 0.5f * (float) Math.sin(t * (0.5f + depth * 1.6f) + starPhase[i]);
            // The 0.07 floor keeps every star faintly visible at zero twinkle; a depth-1 star at
            // full twinkle and open=1 reaches 0.07+0.5=0.57.
            float a = (0.07f + 0.5f * twinkle * depth) * open;
            // Radius runs from 0.59 at depth 0.2 to 1.35 at depth 1, and with the cursor at an
            // edge (mx=±0.5) a depth-1 star shifts by 9 horizontally and 6 vertically.
            g.circle(
                    starX[i] * w - mx * depth * 18f,
                    starY[i] * h - my * depth * 12f,
                    0.4f + depth * 0.95f,
                    Colors.withAlpha(0xFFFFFFFF, a));
        }

        // The horizon gets only the horizontal cursor offset, so the planet and its star never
        // move vertically with the cursor.
        horizon(g, w, h, open, progress, t, calm, mx);

        // Vignette.
        g.roundRectRadial(-w * 0.15f, -h * 0.15f, w * 1.3f, h * 1.3f, 0f, 0,
                Colors.withAlpha(0xFF000000, 0.40f * open));
    }

    /** A star rising above the planet's edge, with the planet's glow and rim. */
    private void horizon(GuiPainter g, float w, float h, float open, float progress,
                         float t, boolean calm, float parallax) {
        // The radius is 1.25 screen widths and the centre sits one radius below the crown, so only
        // a shallow cap shows; the crown rises from 0.935h at progress 0 to 0.86h at progress 1.
        float radius = w * 1.25f;
        float crown = h * (0.935f - 0.075f * progress);
        float cx = w * 0.5f - parallax * 14f;
        float cy = crown + radius;

        // Breathing swings between 0.84 and 1.0 and scales both the rising star and the atmosphere
        // glow.
        float breathe = calm ? 1f : 0.92f + 0.08f * (float) Math.sin(t * 0.7f);

        // The star – climbing with progress and brightening as it goes.
        float sx = w * 0.79f - parallax * 22f;
        // The star climbs both with the crown and with its own offset: from 0.845h at progress 0
        // to 0.72h at progress 1.
        float sy = crown - h * (0.09f + 0.05f * progress);
        // Brightness runs from 0.55 to 1.0 with progress, then is scaled by open and breathe.
        float rise = open * (0.55f + 0.45f * progress) * breathe;
        g.glowCircle(sx, sy, 3.0f, 26f, Colors.withAlpha(Palette.PINK, 0.35f * rise));
        // Four lines, each fading in from a transparent tip to the star's centre, form a
        // cross-shaped glint: 14 long horizontally, 10 long and dimmer vertically.
        g.line(sx - 14f, sy, sx, sy, 1.1f,
                Colors.withAlpha(AccentTheme.tint(0xFFFFE9FF), 0.00f),
                Colors.withAlpha(AccentTheme.tint(0xFFFFE9FF), 0.55f * rise));
        g.line(sx, sy, sx + 14f, sy, 1.1f,
                Colors.withAlpha(AccentTheme.tint(0xFFFFE9FF), 0.55f * rise),
                Colors.withAlpha(AccentTheme.tint(0xFFFFE9FF), 0.00f));
        g.line(sx, sy - 10f, sx, sy, 1.1f,
                Colors.withAlpha(AccentTheme.tint(0xFFFFE9FF), 0.00f),
                Colors.withAlpha(AccentTheme.tint(0xFFFFE9FF), 0.45f * rise));
        g.line(sx, sy, sx, sy + 10f, 1.1f,
                Colors.withAlpha(AccentTheme.tint(0xFFFFE9FF), 0.45f * rise),
                Colors.withAlpha(AccentTheme.tint(0xFFFFE9FF), 0.00f));
        g.circle(sx, sy, 1.9f, Colors.withAlpha(AccentTheme.tint(0xFFFFF4FF), 0.95f * rise));

        // Atmosphere glow, growing with progress.
        float atmo = (0.14f + 0.20f * progress) * open * breathe;
        g.glowCircle(cx, cy, radius, h * (0.16f + 0.06f * progress), Colors.withAlpha(Palette.VIOLET, atmo));
        g.glowCircle(cx, cy, radius, h * 0.035f, Colors.withAlpha(Palette.MAGENTA, atmo * 0.8f));

        // Fades the planet body and rim together by open; the popAlpha below must stay paired with
        // it.
        g.pushAlpha(open);
        g.circleRadial(cx, cy, radius, AccentTheme.tint(0xFF06040D), AccentTheme.tint(0xFF140D29));
        // Half-angle from the top of the circle to where the rim is 0.62w from centre:
        // asin(0.62/1.25)=asin(0.496)≈29.7°, so the rim spans about 59.5° centred at -90°.
        float span = (float) Math.toDegrees(Math.asin(Math.min(1f, w * 0.62f / radius)));
        int rimLit = Colors.withAlpha(Colors.lerp(Palette.PURPLE, Palette.PINK, 0.25f), 0.50f + 0.40f * progress);
        // The two arcs meet at -90° in the lit colour and fade to the tinted end colour, so the
        // rim is brightest at its top.
        g.arc(cx, cy, radius, 1.6f, -90f - span, span,
                AccentTheme.tint(0xFFB51FF4), rimLit, false);
        g.arc(cx, cy, radius, 1.6f, -90f, span, rimLit, AccentTheme.tint(0xFFB51FF4), false);
        g.popAlpha();
    }
}
