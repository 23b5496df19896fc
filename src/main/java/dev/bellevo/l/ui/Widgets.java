/*
 * Stateless drawing helpers shared across screens: a layered card surface, an icon tile and a
 * keycap, plus a lookup that turns a key code into display text. Each helper issues several
 * GuiPainter passes in a fixed back-to-front order. The 0..1 parameters act as blend weights that
 * callers feed from animated values, and nothing is kept between calls.
 */
package dev.bellevo.l.ui;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.theme.Palette;

import net.minecraft.class_3675;

/**
 * Cross-feature visual primitives. Each draws itself entirely from its arguments; motion is the
 * caller's job.
 */
public final class Widgets {

    private Widgets() {
    }

    /**
     * One raised-glass card surface: a shadow, an accent glow that fades in with
     * {@code accent}, the glass itself, a corner sheen and a gradient rim.
     *
     * @param elevation 0..1, how far the card has risen; scales the shadow.
     * @param accent    0..1, how colored the glow and rim are. A neutral surface passes {@code 0}.
     */
    public static void surface(GuiPainter canvas, float x, float y, float width, float height,
            float radius, float elevation, float accent) {
        // The first size argument grows from 22 to 44 and the second from 6 to 16 as elevation
        // goes from 0 to 1. Meanwhile the black alpha rises from 0.30 to 0.44.
        canvas.shadow(x, y, width, height, radius, 22f + elevation * 22f,
                0f, 0f, 6f + elevation * 10f, Colors.withAlpha(0xFF000000, 0.30f + elevation * 0.14f));
        // Below this threshold the glow would be nearly invisible, so the pass is skipped.
        if (accent > 0.005f) {
            canvas.glow(x, y, width, height, radius, 28f,
                    Colors.withAlpha(Palette.VIOLET, 0.16f * accent));
        }
        canvas.glass(x, y, width, height, radius, Palette.GLASS_TINT);

        // Four corner colors, all white at low alpha and brightest at the first corner, give the
        // sheen.
        canvas.roundRectCorners(x, y, width, height, radius, 0x10FFFFFF, 0x09FFFFFF, 0x00FFFFFF, 0x02FFFFFF);

        // Rim: a faint white gradient that takes on the accent colors as the card becomes active.
        canvas.roundRectOutlineGradient(x, y, width, height, radius, 1f, 90f,
                Colors.lerp(0x2AFFFFFF, Colors.withAlpha(Palette.PURPLE, 0.85f), accent),
                Colors.lerp(0x08FFFFFF, Colors.withAlpha(Palette.INDIGO, 0.35f), accent));
    }

    /**
     * A square icon tile: lifts on hover, fills with the accent gradient while active.
     *
     * @param active 0..1. Drives the accent fill and the glyph color.
     * @param hover  0..1. Lifts the tile.
     */
    public static void iconTile(GuiPainter canvas, float x, float y, float size, float radius,
            String icon, float active, float hover) {
        canvas.roundRect(x, y, size, size, radius,
                Colors.lerp(0x0FFFFFFF, 0x17FFFFFF, hover));
        if (active > 0.005f) {
            canvas.glow(x, y, size, size, radius, 18f, Colors.withAlpha(Palette.MAGENTA, 0.30f * active));
            // pushAlpha scales everything drawn until popAlpha. The gradient fill and its sheen
            // therefore fade in together with active, and the push and pop must stay paired.
            canvas.pushAlpha(active);
            canvas.roundRectGradient(x, y, size, size, radius, 135f, Palette.INDIGO, Palette.MAGENTA);
            canvas.roundRectCorners(x, y, size, size, radius,
                    0x33FFFFFF, 0x14FFFFFF, 0x00FFFFFF, 0x00FFFFFF);
            canvas.popAlpha();
        }
        canvas.roundRectOutline(x, y, size, size, radius, 1f,
                Colors.lerp(0x12FFFFFF, 0x26FFFFFF, Math.max(hover, active)));
        canvas.icon(icon, x + size / 2f, y + size / 2f, size * 0.46f,
                Colors.lerp(Colors.lerp(Palette.TEXT_2, Palette.TEXT, hover), Palette.TEXT, active));
    }

    /**
     * A keycap with a centered label.
     *
     * @return the width the cap took, so a caller can lay out what follows it.
     */
    public static float keyCap(GuiPainter canvas, String key, float x, float cy, float size, int color) {
        float width = canvas.textWidth(FontWeight.SEMIBOLD, key, size);
        float height = size + 10f;
        // The cap is never narrower than it is tall. At size 9.5 the height is 19.5, so a
        // one-letter label still gets a square cap, while a wider label gets 6 pixels of padding
        // on each side.
        float capWidth = Math.max(height, width + 12f);
        canvas.roundRectBordered(x, cy - height / 2f, capWidth, height, 6f,
                0x12FFFFFF, 1f, 0x1CFFFFFF);
        canvas.text(FontWeight.SEMIBOLD, key, x + capWidth / 2f, cy, size, color,
                HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        return capWidth;
    }

    /** The name of a GLFW key, or "None" for unbound. */
    public static String keyName(int key) {
        // A code of -1 is treated as unbound.
        if (key == -1) {
            return "None";
        }
        // Asks class_3675.class_307.field_1668 for the key with this code and reads its display
        // text. An empty result falls back to "Key " plus the number, such as "Key 345".
        String name = class_3675.class_307.field_1668.method_1447(key).method_27445().getString();
        return name.isEmpty() ? "Key " + key : name;
    }
}
