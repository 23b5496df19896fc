/*
 * The mist preview: a dark scene in the chosen style with a lantern glowing through drifting
 * banks of mist, which take the lantern's colour near it and the style's mist colour further out.
 * Four swatches in the corner pick the style.
 */
package dev.bellevo.features.mist;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;

/**
 * Paints the style's backdrop, a lantern, nine drifting mist banks and a row of style swatches,
 * and maps swatch clicks to the style setting. render stores the card's left, top and width for
 * swatchX, so mouseDown tests against the last drawn layout. Animation reads ctx.time, held at 0
 * under reduced motion.
 */
final class MistView {
    private static final float HEIGHT = 216;
    private static final float SWATCH = 7;

    private final MistModule module;
    private float left;
    private float top;
    private float width;

    MistView(MistModule module) {
        this.module = module;
    }

    void render(UiContext ctx, float x, float y, float w, boolean dimmed) {
        left = x;
        top = y;
        width = w;
        GuiPainter canvas = ctx.canvas;
        MistStyle style = module.style();
        float time = MotionPreset.reduced() ? 0 : ctx.time;
        canvas.pushClip(x, y, w, HEIGHT, 14);
        canvas.roundRectGradient(x, y, w, HEIGHT, 14, 90, Colors.withAlpha(style.shadowColor, 1),
                Colors.shade(Colors.withAlpha(style.shadowColor, 1), 0.12f));
        float lampX = x + w * 0.5f;
        float lampY = y + HEIGHT * 0.62f;
        canvas.glowCircle(lampX, lampY, 26, 90, Colors.withAlpha(style.glowColor, 0.35f));
        // Banks of mist drift sideways; each is tinted by how close it passes the lantern.
        for (int bank = 0; bank < 9; bank++) {
            // Each bank moves 6 + bank pixels per second and wraps over w + 120, leaving 60 pixels
            // past the right edge before returning 60 pixels left of the card; at w 300 and time
            // 0, bank 2 starts 162 pixels in.
            float bx = x + (float) ((bank * 0.37 * w + time * (6 + bank)) % (w + 120)) - 60;
            // The modulo binds to 0.07 * bank only, so banks 0 to 7 step from 35% to 84% of the
            // height and bank 8 wraps to 36%.
            float by = y + HEIGHT * (0.35f + 0.07f * bank % 0.55f) + 8 * (float) Math.sin(time * 0.4 + bank);
            // 1 at the lantern, 0 from 45% of the width away; at w 300 a bank 67.5 pixels off gets
            // 0.5.
            float near = 1 - Math.min(1, Math.abs(bx - lampX) / (w * 0.45f));
            int color = Colors.lerp(Colors.withAlpha(style.baseColor, 0.16f), Colors.withAlpha(style.accentColor, 0.3f), near);
            canvas.softCircle(bx, by, 34 + 4 * (bank % 3), 40, color);
        }
        canvas.circle(lampX, lampY, 4, Colors.withAlpha(style.trimColor, 1));
        canvas.glowCircle(lampX, lampY, 5, 14, Colors.withAlpha(style.glowColor, 0.9f));
        for (int i = 0; i < MistStyle.VARIANTS.size(); i++) {
            MistStyle variant = MistStyle.VARIANTS.get(i);
            float cx = swatchX(i);
            float cy = y + HEIGHT - 16;
            if (variant == style) canvas.ring(cx, cy, SWATCH + 2.5f, 1.5f, Colors.withAlpha(variant.trimColor, 1));
            canvas.circle(cx, cy, SWATCH, Colors.withAlpha(variant.glowColor, 1));
        }
        canvas.popClip();
    }

    boolean mouseDown(float mx, float my, int button) {
        // Only clicks within 10 pixels of the swatch row's centre line count.
        if (button != 0 || Math.abs(my - (top + HEIGHT - 16)) > SWATCH + 3) return false;
        for (int i = 0; i < MistStyle.VARIANTS.size(); i++) {
            if (Math.abs(mx - swatchX(i)) <= SWATCH + 3) {
                module.style.set(i);
                return true;
            }
        }
        return false;
    }

    private float swatchX(int index) {
        // Right-aligned: the last swatch sits 16 pixels from the right edge and each earlier one
        // 22 pixels further left.
        return left + width - 16 - (MistStyle.VARIANTS.size() - 1 - index) * (SWATCH * 2 + 8);
    }
}
