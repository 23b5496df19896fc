/*
 * Edits a color setting through ten preset orbs and an eleventh custom orb that opens and closes
 * an HSV sheet. `render` lays out the row, stores its geometry in fields, then draws the sheet
 * below it. The mouse handlers hit-test against that stored geometry, so they depend on an earlier
 * render. `hue`, `sat` and `val` mirror the setting, with `lastColor` used to spot outside
 * changes, and dragging writes new colors back to the setting. The host must reserve
 * `extraHeight()` below the row.
 */
package dev.bellevo.ui.widget;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.visual.HsvColors;

import java.util.Locale;

/**
 * The palette picker shown under a color setting. A row of preset swatches
 * plus a custom orb that opens a sheet (saturation/value field, hue strip,
 * palette ramp).
 */
public final class PalettePicker {

    /**
     * Height of the swatch row; its hit area is the top HEIGHT − 8.
     */
    public static final float HEIGHT = 74f;
    private static final float FIELD_W = 216f;
    private static final float FIELD_H = 112f;
    private static final float STRIP_W = 16f;
    private static final float GAP = 14f;

    private record Swatch(String name, int color) {}

    private static final Swatch[] SWATCHES = {
            new Swatch("Lilac", 0xFFB48CFF),
            new Swatch("Rose", 0xFFFF8FB8),
            new Swatch("Crimson", 0xFFFF3B5C),
            new Swatch("Sunset", 0xFFFF9F5A),
            new Swatch("Gold", 0xFFFFD166),
            new Swatch("Mint", 0xFF6FE3B5),
            new Swatch("Aqua", 0xFF4FD8E8),
            new Swatch("Ocean", 0xFF4F8FFF),
            new Swatch("Ice", 0xFFDDE7FF),
            new Swatch("Mono", 0xFFFFFFFF),
    };

    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};

    private final ColorSetting setting;
    /**
     * Both arrays hold one extra entry, and the last index is the custom orb.
     */
    private final Spring[] hover = new Spring[SWATCHES.length + 1];
    private final Spring[] chosen = new Spring[SWATCHES.length + 1];
    private final Spring open = Spring.smooth(0f);
    private boolean expanded;
    /**
     * Set by mouseDown and cleared only by mouseUp.
     */
    private int dragging; // 0 none, 1 sv field, 2 hue strip
    /**
     * All three are on a 0–1 scale, including hue.
     */
    private float hue, sat, val;
    private int lastColor;
    // Geometry captured during render for hit testing.
    private float rowX, rowY, slot, fieldX, fieldY, hueX;

    public PalettePicker(ColorSetting setting) {
        this.setting = setting;
        for (int i = 0; i < hover.length; i++) {
            hover[i] = Spring.smooth(0f);
            // Starting at the final value means the selection ring is already in place on the
            // first frame.
            chosen[i] = Spring.snappy(i == selected() ? 1f : 0f);
        }
        syncFromSetting();
    }

    /** Extra height the setting row needs beyond the row itself, while the sheet is open. */
    public float extraHeight() {
        // For example, halfway open gives (112 + 26) × 0.5 = 69.
        return (FIELD_H + 26f) * open.value();
    }

    /** The name shown next to the setting label. */
    public String label() {
        int sel = selected();
        // The label drops alpha, so 0x80FF8800 reads "#FF8800".
        return sel < SWATCHES.length ? SWATCHES[sel].name
                : String.format(Locale.ROOT, "#%06X", setting.argb() & 0xFFFFFF);
    }

    /** Index of the matching preset, or {@code SWATCHES.length} meaning "custom". */
    private int selected() {
        // Alpha is forced to opaque, so a translucent setting still matches a preset by its RGB
        // alone.
        int now = setting.argb() | 0xFF000000;
        for (int i = 0; i < SWATCHES.length; i++) {
            if (SWATCHES[i].color == now) {
                return i;
            }
        }
        // The first match wins; with no match the index is the custom orb.
        return SWATCHES.length;
    }

    private void syncFromSetting() {
        int c = setting.argb();
        float[] hsv = HsvColors.rgbToHsv(c);
        // Grey, black and white would otherwise reset the hue to whatever rgbToHsv reports for
        // them.
        if (hsv[1] > 0.001f && hsv[2] > 0.001f) {
            hue = hsv[0]; // keep the hue while the color has none (grey, black or white)
        }
        sat = hsv[1];
        val = hsv[2];
        lastColor = c;
    }

    // -------- Swatch row ----------------------------------------------------------------

    public void render(UiContext ui, float x, float y, float width) {
        if (setting.argb() != lastColor) {
            syncFromSetting(); // the setting was changed outside this picker
        }
        GuiPainter p = ui.canvas;
        int n = SWATCHES.length + 1;
        int sel = selected();
        rowX = x;
        rowY = y;
        // Example: width 330 gives 11 slots of 30, and r = min(15, 9) = 9.
        slot = width / n;
        float r = Math.min(15f, slot * 0.3f);
        float cy = y + 6f + r;

        for (int i = 0; i < n; i++) {
            float cx = x + slot * (i + 0.5f);
            // The hit box spans the whole slot and matches the row test in mouseDown.
            boolean hov = ui.hover(hover[i], cx - slot / 2f, y, slot, HEIGHT - 8f, UiContext.CursorType.HAND);
            float hv = hover[i].target(hov ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));
            float on = chosen[i].target(i == sel ? 1f : 0f).update(MotionPreset.TOGGLE.dt(ui.dt));
            float lift = 1.6f * hv;
            float size = r * (1f + 0.07f * hv);

            if (i < SWATCHES.length) {
                orb(p, cx, cy - lift, size, SWATCHES[i].color, hv, on);
            } else {
                own(p, cx, cy - lift, size, hv, on, sel == SWATCHES.length);
            }

            String name = i < SWATCHES.length ? SWATCHES[i].name : "Custom";
            // Text color goes from dim to hovered to full as the hover and selection springs rise.
            int tc = Colors.lerp(Colors.lerp(Palette.TEXT_3, Palette.TEXT_2, hv), Palette.TEXT, on);
            p.text(on > 0.5f ? FontWeight.SEMIBOLD : FontWeight.MEDIUM, name, cx, cy + r + 15f, 10.5f, tc, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }

        // The sheet sits right below the row; its space is reserved via extraHeight().
        renderField(ui, x, y + HEIGHT, width);
    }

    /** A preset orb: radial fill + soft drop shadow, aura on hover/selection, ring when selected. */
    static void orb(GuiPainter p, float cx, float cy, float r, int color, float hv, float on) {
        p.softCircle(cx, cy + r * 0.45f, r * 0.75f, r * 0.9f, Colors.withAlpha(0xFF000000, 0.35f)); // ground shadow
        if (on > 0.01f || hv > 0.01f) {
            p.glowCircle(cx, cy, r * 0.8f, r * 1.5f, Colors.withAlpha(color, 0.42f * Math.max(on, hv * 0.5f)));
        }
        p.circleRadial(cx, cy, r, Colors.shade(color, 0.16f), Colors.shade(color, -0.22f));
        p.softCircle(cx - r * 0.3f, cy - r * 0.36f, r * 0.22f, r * 0.42f, Colors.withAlpha(0xFFFFFFFF, 0.42f)); // gloss
        p.ring(cx, cy, r - 0.5f, 1f, 0x24FFFFFF); // quiet rim so light colors still read
        selection(p, cx, cy, r, on);
    }

    /** The final orb: a rainbow band instead of a flat fill, with a "+" (chevron when open, or the custom color) inside. */
    private void own(GuiPainter p, float cx, float cy, float r, float hv, float on, boolean picked) {
        p.softCircle(cx, cy + r * 0.45f, r * 0.75f, r * 0.9f, Colors.withAlpha(0xFF000000, 0.35f));
        float thick = Math.max(3f, r * 0.28f);
        float rr = r - thick / 2f;
        // Twelve 30° arcs go around from the top. Each starts 0.6° early and spans 31.2°, so
        // neighbours overlap and leave no seams.
        for (int i = 0; i < 12; i++) {
            int ca = HsvColors.hsvToRgb(i / 12f, 0.72f, 1f);
            int cb = HsvColors.hsvToRgb((i + 1) / 12f, 0.72f, 1f);
            p.arc(cx, cy, rr, thick, -90 + i * 30 - 0.6f, 31.2f, ca, cb, false);
        }
        float inner = r - thick - 1.5f;
        // Once a custom color is chosen, the orb shows that color in place of the plus or chevron
        // icon.
        if (picked) {
            int color = setting.argb() | 0xFF000000;
            p.circleRadial(cx, cy, inner, Colors.shade(color, 0.16f), Colors.shade(color, -0.22f));
        } else {
            p.circle(cx, cy, inner, AccentTheme.tint(0xFF120E22));
            p.icon(expanded ? "chevron-up" : "plus", cx, cy, inner * 1.15f, Colors.lerp(Palette.TEXT_2, Palette.TEXT, hv));
        }
        selection(p, cx, cy, r, on);
    }

    static void selection(GuiPainter p, float cx, float cy, float r, float on) {
        if (on > 0.01f) {
            // The ring grows from r + 2.5 to r + 4 as the selection spring fills.
            p.ring(cx, cy, r + 2.5f + 1.5f * on, 1.5f, Colors.withAlpha(0xFFFFFFFF, 0.9f * on));
        }
    }

    // -------- Expanded picker field -----------------------------------------------------

    private void renderField(UiContext ui, float x, float y, float width) {
        float o = open.target(expanded ? 1f : 0f).update(MotionPreset.PANEL.dt(ui.dt));
        // A closed sheet draws nothing and leaves the field geometry from its last open frame
        // unchanged.
        if (o <= 0.01f) {
            return;
        }
        GuiPainter p = ui.canvas;
        // Opacity reaches full when the spring is about 0.71 open, ahead of the panel motion.
        p.pushAlpha(Math.min(1f, o * 1.4f));
        fieldX = x;
        fieldY = y + 6f;
        hueX = fieldX + FIELD_W + GAP;

        int pure = HsvColors.hsvToRgb(hue, 1f, 1f);
        p.roundRectCorners(fieldX, fieldY, FIELD_W, FIELD_H, 12f, 0xFFFFFFFF, pure, 0xFF000000, 0xFF000000);
        p.roundRectOutline(fieldX, fieldY, FIELD_W, FIELD_H, 12f, 1f, 0x1FFFFFFF);
        // The handle puts saturation along x and value along y, with full value at the top, the
        // same mapping mouseDrag uses.
        handle(p, fieldX + sat * FIELD_W, fieldY + (1f - val) * FIELD_H, 8f, setting.argb());

        p.pushClip(hueX, fieldY, STRIP_W, FIELD_H, 8f);
        // Six segments of about 18.7 each. The extra 0.5 on each segment height hides seams, and
        // the clip rounds the strip's ends.
        float segH = FIELD_H / (HUES.length - 1);
        for (int i = 0; i < HUES.length - 1; i++) {
            p.roundRectCorners(hueX, fieldY + i * segH, STRIP_W, segH + 0.5f, 0f, HUES[i], HUES[i], HUES[i + 1], HUES[i + 1]);
        }
        p.popClip();
        handle(p, hueX + STRIP_W / 2f, fieldY + hue * FIELD_H, 7f, pure);

        float px = hueX + STRIP_W + 28f;
        // The palette column is drawn only if more than 60 units remain to the right of the hue
        // strip.
        float pw = Math.max(0f, x + width - px);
        if (pw > 60f) {
            p.text(FontWeight.SEMIBOLD, "YOUR PALETTE", px, fieldY + 6f, 9.5f, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0.12f);
            int[] ramp = {Palette.INDIGO, Palette.VIOLET, Palette.PURPLE, Palette.MAGENTA, Palette.PINK};
            float bw = pw / ramp.length;
            for (int i = 0; i < ramp.length; i++) {
                float bx = px + i * bw;
                float radL = i == 0 ? 9f : 0f;
                float radR = i == ramp.length - 1 ? 9f : 0f;
                // Only the outer ends of the ramp are rounded, and every block but the last is
                // widened by 0.5 to close the gaps.
                p.roundRect(bx, fieldY + 18f, bw + (i < ramp.length - 1 ? 0.5f : 0f), 30f, radL, radR, radR, radL, ramp[i]);
            }
            p.roundRectGradient(px, fieldY + 56f, pw, 10f, 5f, 0f, Palette.INDIGO, Palette.MAGENTA);
            p.glow(px, fieldY + 56f, pw, 10f, 5f, 12f, Colors.withAlpha(Palette.VIOLET, 0.30f));

            int accent = AccentTheme.accent();
            p.circle(px + 6f, fieldY + FIELD_H - 18f, 6f, accent);
            p.ring(px + 6f, fieldY + FIELD_H - 18f, 6f, 1f, 0x30FFFFFF);
            p.text(FontWeight.SEMIBOLD, String.format(Locale.ROOT, "#%06X", setting.argb() & 0xFFFFFF),
                    px + 18f, fieldY + FIELD_H - 18f, 12.5f, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0.02f);
        }
        p.popAlpha();
    }

    static void handle(GuiPainter p, float hx, float hy, float r, int fill) {
        p.shadow(hx - r, hy - r, r * 2f, r * 2f, r, 6f, 0f, 0f, 1f, 0x80000000);
        p.circle(hx, hy, r, 0xFFFFFFFF);
        p.circle(hx, hy, r - 2.5f, 0xFF000000 | fill);
    }

    // -------- Input ---------------------------------------------------------------------

    public boolean mouseDown(float mx, float my) {
        // Swatch row.
        if (my >= rowY && my < rowY + HEIGHT - 8f && mx >= rowX && mx < rowX + slot * (SWATCHES.length + 1)) {
            int i = (int) ((mx - rowX) / slot);
            if (i < SWATCHES.length) {
                // Clicking the preset that is already selected changes nothing and plays no sound.
                if ((setting.argb() | 0xFF000000) != SWATCHES[i].color) {
                    setting.set(SWATCHES[i].color);
                    syncFromSetting();
                    SoundPlayer.play(UiSound.SELECT);
                }
            } else {
                expanded = !expanded;
                SoundPlayer.play(expanded ? UiSound.EXPAND : UiSound.COLLAPSE);
            }
            return true;
        }
        // Field.
        if (!expanded || open.value() < 0.5f) {
            return false;
        }
        if (inside(mx, my, fieldX, fieldY, FIELD_W, FIELD_H)) {
            dragging = 1;
        } else if (inside(mx, my, hueX - 4f, fieldY, STRIP_W + 8f, FIELD_H)) {
            dragging = 2;
        } else {
            return false;
        }
        // The drag logic runs once right away, so a plain click sets the color without moving the
        // mouse.
        mouseDrag(mx, my);
        return true;
    }

    public void mouseDrag(float mx, float my) {
        if (dragging == 1) {
            sat = clamp01((mx - fieldX) / FIELD_W);
            // Screen y grows downward, so value is inverted to keep the brightest row at the top.
            val = 1f - clamp01((my - fieldY) / FIELD_H);
        } else if (dragging == 2) {
            hue = clamp01((my - fieldY) / FIELD_H);
        } else {
            return;
        }
        setting.set(HsvColors.hsvToRgb(hue, sat, val));
        // Recording the written color keeps the next render from re-syncing, which would re-derive
        // the hue and could lose it at zero saturation.
        lastColor = setting.argb();
    }

    public void mouseUp() {
        dragging = 0;
    }

    private static boolean inside(float mx, float my, float x, float y, float w, float h) {
        // Edges are inclusive on both sides.
        return mx >= x && my >= y && mx <= x + w && my <= y + h;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(v, 1f);
    }
}
