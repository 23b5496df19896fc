/*
 * Draws an animated full-screen backdrop: a blurred glass or flat tinted fill, three drifting glow
 * circles, an optional twinkling particle field and a final radial darkening. Particle positions,
 * sizes and phases are fixed once in the constructor from a deterministic hash, so render only
 * animates them with ctx.time and mouse parallax. Every alpha is multiplied by a, so a fades the
 * whole layer, and reduced motion zeroes drift, parallax and twinkle.
 */
package dev.bellevo.features.interfacesettings;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;

final class InterfaceBackground {
    private static final int SEED = (int) (0x4f44ba6901043431L ^ 0x953010434a7L);
    private static final int PARTICLE_COUNT = 150;

    private final InterfaceModule m;
    private final float[] xs = new float[PARTICLE_COUNT];
    private final float[] ys = new float[PARTICLE_COUNT];
    private final float[] scales = new float[PARTICLE_COUNT];
    private final float[] phases = new float[PARTICLE_COUNT];
    public static boolean flagged;

    InterfaceBackground(InterfaceModule m) {
        this.m = m;
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            xs[i] = hash(i * 4);
            ys[i] = hash(i * 4 + 1);
            float s = hash(i * 4 + 2);
            // Squaring s biases scales toward small values: s=0.5 gives 0.2+0.8*0.25=0.4, so most
            // particles stay small and faint.
            scales[i] = 0.2f + 0.8f * s * s;
            phases[i] = hash(i * 4 + 3) * (float) (Math.PI * 2.0);
        }
    }

    void render(UiContext ctx, float a) {
        GuiPainter g = ctx.canvas;
        float w = g.width();
        float h = g.height();
        InterfaceModule m = this.m;
        boolean reduced = MotionPreset.reduced();
        float backdropAlpha = m.backgroundOpacity.floatValue();

        // Blur strength follows a so it fades in with the layer, and is set to 0 when blur is off.
        g.blurStrength(m.blur.enabled() ? a : 0f);
        if (m.blur.enabled()) {
            int baseTint = AccentTheme.tint(-16448498);
            g.glass(0, 0, w, h, 0, Colors.withAlpha(baseTint, backdropAlpha), a, 1.15f, 0.012f);
        } else {
            g.rect(0, 0, w, h, Colors.withAlpha(AccentTheme.tint(-16448498), backdropAlpha * a));
        }

        float time = ctx.time;
        // The cursor maps to [-0.5, 0.5] across the screen, centre giving 0; each layer subtracts
        // its own multiple, so layers shift by different amounts.
        float parallaxX = reduced ? 0f : ctx.mouseX / w - 0.5f;
        float parallaxY = reduced ? 0f : ctx.mouseY / h - 0.5f;
        float calm = reduced ? 0f : 1f;

        float ax = w * 0.16f + (float) Math.sin(time * 0.11) * 40f * calm - parallaxX * 20f;
        float ay = h * 0.24f + (float) Math.cos(time * 0.09) * 26f * calm - parallaxY * 12f;
        g.glowCircle(ax, ay, h * 0.26f, h * 0.42f, Colors.withAlpha(Palette.INDIGO, 0.34f * a));

        float bx = w * 0.86f + (float) Math.cos(time * 0.08) * 46f * calm - parallaxX * 28f;
        float by = h * 0.84f + (float) Math.sin(time * 0.10) * 30f * calm - parallaxY * 16f;
        g.glowCircle(bx, by, h * 0.28f, h * 0.45f, Colors.withAlpha(Palette.MAGENTA, 0.18f * a));

        float mx = w * 0.55f + (float) Math.sin(time * 0.06) * 60f * calm - parallaxX * 10f;
        float my = h * 0.5f - parallaxY * 8f;
        g.glowCircle(mx, my, h * 0.3f, h * 0.5f, Colors.withAlpha(Palette.VIOLET, 0.10f * a));

        if (m.particles.enabled()) {
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                float depth = scales[i];
                // Twinkle stays in [0, 1]; deeper particles pulse faster, and per-particle phases
                // keep them out of step.
                float twinkle = reduced ? 0.7f : 0.5f + 0.5f * (float) Math.sin(time * (0.5f + depth * 1.6f) + phases[i]);
                float particleX = xs[i] * w - parallaxX * depth * 18f;
                float particleY = ys[i] * h - parallaxY * depth * 12f;
                float radius = 0.4f + depth * 0.95f;
                // The 0.08 floor keeps every particle faintly visible; at depth 1 and full twinkle
                // alpha reaches 0.63*a.
                float particleAlpha = (0.08f + 0.55f * twinkle * depth) * a;
                g.circle(particleX, particleY, radius, Colors.withAlpha(-1, particleAlpha));
            }
        }

        // Oversized by 15% on each side so the radial falloff extends past the screen edges.
        g.roundRectRadial(-w * 0.15f, -h * 0.15f, w * 1.3f, h * 1.3f, 0,
                0, Colors.withAlpha(-16777216, 0.42f * a));
    }

    // Deterministic pseudo-random value in [0, 1) for the given index
    private static float hash(int n) {
        double value = Math.sin(n * 12.9898 + 78.233) * 43758.5453;
        return (float) (value - Math.floor(value));
    }
}
