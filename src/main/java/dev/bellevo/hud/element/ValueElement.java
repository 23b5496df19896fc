/*
 * Base for single-value HUD panels showing an icon, value text, an optional label and an optional
 * extra area on the right. measure computes and caches the value and label, and render draws from
 * those cached strings, so measure must run before render each frame. Subclasses supply value and
 * may override the sample, label, color and extra area.
 */
package dev.bellevo.hud.element;

import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.hud.HudContext;
import dev.bellevo.hud.HudElement;
import dev.bellevo.theme.Palette;

import org.jspecify.annotations.Nullable;

public abstract class ValueElement extends HudElement {
    protected static final float HEIGHT = 20f;
    protected static final float PAD = 7f;
    protected static final float ICON = 10f;
    protected static final float VALUE = 10f;
    protected static final float LABEL = 8.5f;

    /**
     * Cached by measure and read by render.
     */
    private String value = "";
    private @Nullable String label;

    protected ValueElement(String id, String name, String description, String icon, double x, double y) {
        super(id, name, description, icon, x, y);
    }

    protected abstract String value(HudContext ctx);

    protected String sample() {
        return "0";
    }

    protected @Nullable String label(HudContext ctx) {
        return null;
    }

    protected int valueColor(HudContext ctx) {
        return Palette.TEXT;
    }

    protected float extraWidth(HudContext ctx) {
        return 0f;
    }

    protected void renderExtra(GuiPainter p, HudContext ctx, float left, float height) {
    }

    @Override
    protected boolean mergeable() {
        return true;
    }

    @Override
    protected float cornerRadius() {
        return 10f;
    }

    @Override
    protected void measure(HudContext ctx, float[] out) {
        // Outside a world sample() is shown, so the panel still has content and size.
        value = ctx.live() ? value(ctx) : sample();
        label = label(ctx);
        // Width is based on the digit-normalised value so changing numbers don't make the panel jitter.
        float width = PAD + ICON + 5f + FontWeight.SEMIBOLD.width(stable(value), VALUE);
        // The label sits 3.5 units after the value.
        if (label != null) width += 3.5f + FontWeight.MEDIUM.width(label, LABEL);
        float extra = extraWidth(ctx);
        // The extra area gets its own PAD in front of it.
        if (extra > 0f) width += PAD + extra;
        // Trailing padding closes the panel; height is always HEIGHT.
        out[0] = width + PAD;
        out[1] = HEIGHT;
    }

    @Override
    protected void render(GuiPainter p, HudContext ctx) {
        float width = contentWidth();
        panel(p, 0f, 0f, width, HEIGHT, 10f);
        float cy = HEIGHT / 2f;
        icon(p, icon(), PAD + ICON / 2f, cy, ICON, accent());
        float tx = PAD + ICON + 5f;
        tx += text(p, FontWeight.SEMIBOLD, value, tx, cy, VALUE, valueColor(ctx), HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        // Resets tx to the stable width so the label does not shift as digits change; the width
        // returned by text is discarded.
        tx = PAD + ICON + 5f + FontWeight.SEMIBOLD.width(stable(value), VALUE);
        if (label != null) {
            tx += 3.5f;
            tx += text(p, FontWeight.MEDIUM, label, tx, cy + 0.3f, LABEL, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        }
        // extraWidth is queried again here, so it must give the same answer as during measure for
        // the layout to match.
        if (extraWidth(ctx) > 0f) renderExtra(p, ctx, tx + PAD, HEIGHT);
    }

    /**
     * Replaces every digit with '0', so "12.5 ms" becomes "00.0 ms" and same-length numbers
     * measure equally.
     */
    public static String stable(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            out.append(Character.isDigit(c) ? '0' : c);
        }
        return out.toString();
    }
}
