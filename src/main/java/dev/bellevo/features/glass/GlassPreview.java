/*
 * The glass preview in the module menu: a frosted card over bright shapes drifting on a gradient,
 * drawn with the module's tint, frost and opacity, so a change shows at once. The card can be
 * dragged sideways across the shapes.
 */
package dev.bellevo.features.glass;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.theme.Palette;

final class GlassPreview {
    private static final float HEIGHT = 242;
    private static final float CARD_WIDTH = 120;
    private static final float CARD_HEIGHT = 168;
    private final GlassModule module;
    /** Where the card sits, 0 at the left edge to 1 at the right. */
    private float offset = 0.5F;
    private float left;
    private float top;
    private float width;
    private float grabX = Float.NaN;
    private float grabOffset;

    GlassPreview(GlassModule module) {
        this.module = module;
    }

    void render(UiContext ui, float x, float y, float width, boolean enabled) {
        GuiPainter canvas = ui.canvas;
        left = x;
        top = y;
        this.width = width;
        canvas.pushClip(x, y, width, HEIGHT, 14);
        canvas.roundRectGradient(x, y, width, HEIGHT, 14, 135, Palette.INDIGO, Palette.PINK);
        for (int i = 0; i < 5; i++) {
            float cx = x + width * (0.1F + 0.2F * i);
            float cy = y + HEIGHT / 2 + 56 * (float) Math.sin(ui.time * 0.8F + i * 1.3F);
            canvas.circle(cx, cy, 22 + 6 * (i % 3), i % 2 == 0 ? Palette.TEXT : Palette.MAGENTA);
        }
        canvas.blurStrength(module.frost.floatValue());
        canvas.glass(cardX(), y + (HEIGHT - CARD_HEIGHT) / 2, CARD_WIDTH, CARD_HEIGHT, 18,
                Colors.withAlpha(module.tint.argb(), 0.35F), module.opacity.floatValue() * (enabled ? 1 : 0.5F), 1.25F, 0.018F);
        canvas.popClip();
    }

    private float cardX() {
        return left + (width - CARD_WIDTH) * offset;
    }

    boolean mouseDown(float mx, float my, int button) {
        if (button != 0 || mx < cardX() || mx > cardX() + CARD_WIDTH || my < top || my > top + HEIGHT) return false;
        grabX = mx;
        grabOffset = offset;
        return true;
    }

    void mouseDrag(float mx, float my) {
        if (!Float.isNaN(grabX)) offset = Math.clamp(grabOffset + (mx - grabX) / Math.max(1, width - CARD_WIDTH), 0F, 1F);
    }

    void mouseUp() {
        grabX = Float.NaN;
    }
}
