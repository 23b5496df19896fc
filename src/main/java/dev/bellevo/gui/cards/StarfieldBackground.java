/*
 * Paints a full-screen animated backdrop whose strength follows open, a 0–1 fade factor. It draws
 * a tinted dim layer (as frosted glass when the look enables blur), three slowly drifting glow
 * blobs, an optional field of twinkling stars and a dark vignette. Star positions, depths and
 * phases are fixed once in the constructor from hash, so every instance shows the same sky. Under
 * reduced motion the drift, cursor parallax and twinkle all freeze.
 */
package dev.bellevo.gui.cards;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.visual.VisualManager;

final class StarfieldBackground {
    private static final int STARS = 150;
    private final float[] starX = new float[STARS];
    private final float[] starY = new float[STARS];
    private final float[] starDepth = new float[STARS];
    private final float[] starPhase = new float[STARS];

    StarfieldBackground() {
        for (int i = 0; i < STARS; i++) {
            // Each star uses four consecutive hash inputs, 4i to 4i+3, so no two stars or
            // coordinates share an input.
            starX[i] = hash(i * 4);
            starY[i] = hash(i * 4 + 1);
            // Squaring the hash skews depth toward far, faint stars while keeping it in [0.2,
            // 1.0): a hash of 0.5 gives 0.2 + 0.8 × 0.25 = 0.4.
            starDepth[i] = 0.2f + 0.8f * hash(i * 4 + 2) * hash(i * 4 + 2);
            starPhase[i] = hash(i * 4 + 3) * 6.2831855f;
        }
    }

    void render(UiContext ctx, float open) {
        GuiPainter g = ctx.canvas;
        float w = g.width();
        float h = g.height();
        VisualManager.InterfaceLook look = VisualManager.interfaceLook();
        boolean reduced = MotionPreset.reduced();
        float backdrop = look.dim();
        g.blurStrength(look.blur() ? open : 0.0F);
        if (look.blur()) g.glass(0, 0, w, h, 0.0f, Colors.withAlpha(AccentTheme.tint(0xFF05040E), backdrop), open, 1.15f, 0.012f);
        else g.rect(0, 0, w, h, Colors.withAlpha(AccentTheme.tint(0xFF05040E), backdrop * open));

        float t = ctx.time;
        // Cursor offset from the screen centre, in -0.5..0.5; each blob and star subtracts it with
        // its own weight, so layers shift against the cursor by different amounts.
        float mx = reduced ? 0.0F : ctx.mouseX / w - 0.5f;
        float my = reduced ? 0.0F : ctx.mouseY / h - 0.5f;
        float drift = reduced ? 0.0F : 1.0F;
        g.glowCircle(w * 0.16f + (float) Math.sin(t * 0.11) * 40f * drift - mx * 20f, h * 0.24f + (float) Math.cos(t * 0.09) * 26f * drift - my * 12f, h * 0.26f, h * 0.42f, Colors.withAlpha(Palette.INDIGO, 0.34f * open));
        g.glowCircle(w * 0.86f + (float) Math.cos(t * 0.08) * 46f * drift - mx * 28f, h * 0.84f + (float) Math.sin(t * 0.10) * 30f * drift - my * 16f, h * 0.28f, h * 0.45f, Colors.withAlpha(Palette.MAGENTA, 0.18f * open));
        g.glowCircle(w * 0.55f + (float) Math.sin(t * 0.06) * 60f * drift - mx * 10f, h * 0.50f - my * 8f, h * 0.30f, h * 0.50f, Colors.withAlpha(Palette.VIOLET, 0.10f * open));

        if (look.stars()) for (int i = 0; i < STARS; i++) {
            float depth = starDepth[i];
            // Nearer stars twinkle faster: depth 1 runs at 2.1 rad/s and depth 0.2 at 0.82 rad/s.
            float twinkle = reduced ? 0.7F : 0.5f + 0.5f * (float) Math.sin(t * (0.5f + depth * 1.6f) + starPhase[i]);
            float alpha = (0.08f + 0.55f * twinkle * depth) * open;
            g.circle(starX[i] * w - mx * depth * 18f, starY[i] * h - my * depth * 12f, 0.4f + depth * 0.95f, Colors.withAlpha(0xFFFFFFFF, alpha));
        }

        g.roundRectRadial(-w * 0.15f, -h * 0.15f, w * 1.30f, h * 1.30f, 0.0f, 0x00000000, Colors.withAlpha(0xFF000000, 0.42f * open));
    }

    // Deterministic pseudo-random value in [0, 1) used to place the stars.
    private static float hash(int n) {
        double s = Math.sin(n * 12.9898 + 78.233) * 43758.5453;
        return (float) (s - Math.floor(s));
    }
}
