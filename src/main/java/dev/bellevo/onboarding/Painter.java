/*
 * Holds stateless drawing routines that onboarding pages call with a GuiPainter and per-frame
 * values; each either draws in the current transform or brackets its own with push and pop. ring
 * and moons take the same ellipse parameters and a front flag, so the back and front parts of an
 * orbit are drawn in separate calls. option and ROW fix the row geometry that RowPanel also uses
 * for hit testing, and hash supplies the seeded scatter for the starfield.
 */
package dev.bellevo.onboarding;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.theme.Palette;

import java.util.Locale;

/**
 * The welcome screen's drawing helpers — orbital ring halves, moons, the
 * eyebrow, option rows and dividers. Every function here is stateless.
 */
final class Painter {

    /** Rounded option rows: icon tile, label, one-line description. */
    static final float ROW = 62f;

    private Painter() {}

    /**
     * One orbital ring, centred at {@code cx, cy}. Draws the front half
     * ({@code 0..180deg}) or the back half ({@code 180..360deg}).
     */
    static void ring(GuiPainter g, float cx, float cy, float rx, float ry, float tilt,
                     float alpha, boolean front, float reveal) {
        // Returns before pushing anything when the ring is almost invisible or not yet revealed.
        if (alpha <= 0.01f || reveal <= 0.001f) return;
        g.push();
        g.translate(cx, cy);
        g.rotate(tilt);
        // Scale runs first in local space, so a circle of radius rx becomes an rx×ry ellipse and
        // is then rotated by tilt: rx=100, ry=30 gives a y scale of 0.3.
        g.scale(1f, ry / rx);
        // The back half uses about a third of the front's alpha, so it reads as being behind.
        int lead = Colors.withAlpha(Palette.PURPLE, alpha * (front ? 0.85f : 0.32f));
        int tail = Colors.withAlpha(Palette.INDIGO, alpha * (front ? 0.50f : 0.16f));
        if (front) {
            // Front arc, fading from purple to indigo.
            float sweep = 180f * reveal;
            g.arc(0f, 0f, rx, 2.4f, 0f, sweep, lead, tail, false);
            // A wide faint glow band, fading out along the arc.
            float head = 25f, span = 130f * reveal;
            g.arc(0f, 0f, rx, 10f, head, span,
                    Colors.withAlpha(Palette.MAGENTA, alpha * 0.08f),
                    Colors.withAlpha(Palette.VIOLET, 0f), false);
        } else {
            g.arc(0f, 0f, rx, 2f, 180f, 180f * reveal, tail, lead, false);
        }
        g.pop();
    }

    /** Moons on the ring's plane; draws only the ones on the asked side. */
    static void moons(GuiPainter g, float cx, float cy, float rx, float ry, float tilt,
                      float t, float alpha, boolean front, int count) {
        if (alpha <= 0.01f) return;
        float cosT = (float) Math.cos(tilt), sinT = (float) Math.sin(tilt);
        for (int k = 0; k < count; k++) {
            // Moons are spaced evenly around the ring (count=3 puts them 120° apart); reduced
            // motion freezes them at 0.6 rad.
            double a = (MotionPreset.reduced() ? 0.6 : t * 0.42) + k * Math.PI * 2 / count;
            float lx = (float) Math.cos(a) * rx;                 // ring-local
            float ly = (float) Math.sin(a) * ry;
            // A moon counts as front when sin(a)>0, the same half that the front ring arc covers.
            boolean isFront = Math.sin(a) > 0;
            if (isFront != front) continue;
            // Rotates the ring-local point by tilt by hand, rather than through the painter's
            // scale, so moon circles stay round.
            float mx = cx + lx * cosT - ly * sinT;
            float my = cy + lx * sinT + ly * cosT;
            // Depth cue: back-of-planet moons run smaller and dimmer.
            float depth = (float) (Math.sin(a) + 1) / 2f;
            // The first moon is drawn larger, with a magenta glow and a pinker core.
            float size = (k == 0 ? 3.4f : 2.3f) * (0.7f + 0.3f * depth);
            float fade = alpha * (0.35f + 0.65f * depth);
            g.glowCircle(mx, my, size, size * 4f,
                    Colors.withAlpha(k == 0 ? Palette.MAGENTA : Palette.VIOLET, fade * 0.45f));
            g.circle(mx, my, size, Colors.withAlpha(Colors.lerp(0xFFFFFFFF,
                    Palette.PINK, k == 0 ? 0.35f : 0.10f), fade));
        }
    }

    /** Small caps eyebrow with a glowing dot. */
    static void eyebrow(GuiPainter g, String text, float cx, float cy, float alpha) {
        String caps = text.toUpperCase(Locale.ROOT);
        float tracking = 0.16f;
        float width = g.textWidth(FontWeight.SEMIBOLD, caps, 10.5f, tracking);
        // Centres dot plus gap plus text on cx: the 14 covers the dot and gap, and the dot centre
        // sits 3 in.
        float start = cx - (width + 14f) / 2f;
        g.glowCircle(start + 3f, cy, 2.6f, 8f, Colors.withAlpha(Palette.MAGENTA, 0.5f * alpha));
        g.circle(start + 3f, cy, 2.6f, Colors.withAlpha(Palette.PINK, alpha));
        g.text(FontWeight.SEMIBOLD, caps, start + 14f, cy, 10.5f,
                Colors.withAlpha(Palette.TEXT_2, alpha), HorizontalAlign.LEFT, VerticalAlign.MIDDLE, tracking);
    }

    /**
     * One option row. Reserves space on the right for a control (toggle,
     * segmented control, or keybind chip); the description ellipsizes
     * against it.
     */
    static void option(GuiPainter g, float x, float y, float w,
                       String icon, String title, String description, float reserve, float hover) {
        if (hover > 0.01f) {
            g.roundRect(x + 6f, y + 4f, w - 12f, ROW - 8f, 14f,
                    Colors.withAlpha(0xFFFFFFFF, 0.035f * hover));
        }
        float cy = y + ROW / 2f;
        Widgets.iconTile(g, x + 16f, cy - 18f, 36f, 11f, icon, 0f, hover);
        float textX = x + 16f + 36f + 14f;
        // textX lies 66 past x, so with w=400 and reserve=46 the description gets 400-66-46-28 =
        // 260; it never gets less than 40.
        float textW = w - (textX - x) - reserve - 28f;
        g.text(FontWeight.MEDIUM, title, textX, cy - 9f, 13.5f, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        g.text(FontWeight.REGULAR,
                TextWrapper.ellipsize(FontWeight.REGULAR, description, 11.5f, Math.max(40f, textW), 0f),
                textX, cy + 10f, 11.5f, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
    }

    /** Row separator, inset 18px from each side. */
    static void divider(GuiPainter g, float x, float y, float w) {
        g.rect(x + 18f, y, w - 36f, 1f, 0x0DFFFFFF);
    }

    static float clamp01(float v) {
        // Negatives become 0 and values over 1 become 1.
        return v < 0f ? 0f : Math.min(v, 1f);
    }

    /** Stable 0..1 hash for seeded scatter (stars). */
    static float hash(int n) {
        // Deterministic in n: the fractional part of a scaled sine, in [0,1), so the same n gives
        // the same star placement on every construction.
        double s = Math.sin(n * 12.9898 + 78.233) * 43758.5453;
        return (float) (s - Math.floor(s));
    }
}
