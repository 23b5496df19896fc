/*
 * Edits an ARGB colour setting through a working HSV copy (hue, sat, val) that is re-derived
 * whenever the stored value differs from lastColor, the last value this picker read or wrote. Each
 * frame renderSwatch runs first and resyncs if needed, then renderPicker advances the open spring
 * and stores the screen positions that mouseDown and mouseDrag hit-test against. A press on the
 * field or a strip sets the dragging mode, mouseDrag maps the cursor into that component and
 * writes back through apply, and mouseUp ends the drag. Presets and the accent chip write the
 * setting directly and then resync.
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

/**
 * The colour picker for a {@link ColorSetting}: a swatch button that expands into a 216x118
 * saturation/value field, a vertical rainbow hue strip, a vertical alpha strip (only when the
 * setting carries one) and a grid of preset swatches. Themed settings also get an "Accent" chip
 * that switches the value back to following the accent.
 *
 * <p>The panel reports its open height through {@link #extraHeight()}; expanding, collapsing
 * and the accent chip's fill are animated with springs.</p>
 */
public final class ColorPicker {

    /** The swatch's tap box (and height) in the main setting cluster. */
    public static final float SWATCH = 30f;

    /**
     * Pixel sizes; FIELD_W and FIELD_H are also the scales that turn cursor offsets into
     * saturation, value, hue and alpha in mouseDrag.
     */
    private static final float FIELD_W = 216f;
    private static final float FIELD_H = 118f;
    private static final float STRIP_W = 16f;
    private static final float GAP = 14f;
    private static final float PRESET = 22f;
    /** Preset swatches, opaque ARGB, laid out as a 4x2 grid. */
    private static final int[] PRESETS = {
            0xFFB48CFF, 0xFFFF8FB8, 0xFFFF3B5C, 0xFFFFD166,
            0xFF6FE3B5, 0xFF4F8DFF, 0xFFDDE6FF, 0xFFFFFFFF
    };
    /** The follow-mode button: a gradient pill with a small swatch dot at the text's left. */
    private static final float CHIP_H = 24f;
    /** Standard HSV rainbow: red, yellow, green, cyan, blue, magenta, red. */
    private static final int[] HUES = {
            0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
            0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
    };

    private final ColorSetting setting;
    private final Spring open = Spring.smooth(0f);
    private final Spring hover = Spring.smooth(0f);
    /** Fade of the accent chip's follow-mode fill. */
    private final Spring follow = Spring.snappy(0f);
    /**
     * Hover key for the chip, distinct from this (used by the swatch) and from the preset colours
     * used as keys in the grid.
     */
    private final Object chipKey = new Object();

    /**
     * Target state only; the open spring lags behind it and drives the panel's drawn height and
     * fade.
     */
    private boolean expanded;
    /**
     * 0 means no drag, 1 the SV field, 2 the hue strip, 3 the alpha strip; set in mouseDown and
     * cleared only by mouseUp.
     */
    private int dragging;
    private float hue;
    private float sat;
    private float val;
    /** The value {@link #hue}/{@link #sat}/{@link #val} were derived from. */
    private int lastColor;

    /**
     * Screen positions from the last render, read by the hit tests; they stay zero until the first
     * frame is drawn.
     */
    private float swatchX, swatchY;
    private float fieldX, fieldY, hueX, alphaX, presetX;

    /** @param setting the colour setting this picker edits. */
    public ColorPicker(ColorSetting setting) {
        this.setting = setting;
        // Seeds the HSV state so the first frame's handles sit on the stored colour.
        syncFromSetting();
    }

    /** Pulls the stored colour into the HSV working state. */
    private void syncFromSetting() {
        int argb = setting.argb();
        float[] hsv = rgbToHsv(argb);
        // For a grey such as 0xFF808080 rgbToHsv gives s=0, so hue keeps its earlier value (0 at
        // construction) and the hue handle does not jump.
        if (hsv[1] > 0.001f && hsv[2] > 0.001f) this.hue = hsv[0]; // keep hue while grey/black
        sat = hsv[1];
        val = hsv[2];
        // Recording the value here is what keeps renderSwatch from resyncing every frame.
        lastColor = argb;
    }

    /** Current open fraction × panel height — added to the card height each frame. */
    public float extraHeight() {
        // 136 is the fully open height; half open adds 68 to the card.
        return 136f * open.value();
    }

    public boolean expanded() {
        return expanded;
    }

    /** Whether the open/close animation is still moving. */
    public boolean animating() {
        return !open.settled();
    }

    /** Renders the collapsed swatch button with its right edge at {@code right}, centred on
     *  {@code cy}. */
    public void renderSwatch(UiContext ctx, float right, float cy) {
        // apply and the alpha drag update lastColor themselves, so only outside writes reach this
        // resync.
        if (setting.argb() != lastColor) syncFromSetting(); // the setting was changed elsewhere
        GuiPainter g = ctx.canvas;

        swatchX = right - SWATCH;
        swatchY = cy - SWATCH / 2f;
        boolean hov = ctx.hover(this, swatchX, swatchY, SWATCH, SWATCH, UiContext.CursorType.HAND);
        // The outline stays lit while the panel is open, not only on hover.
        float hv = hover.target(hov || expanded ? 1f : 0f).update(MotionPreset.HOVER.dt(ctx.dt));

        // Drawn under the fill so a translucent colour shows the checkerboard through it.
        checker(g, swatchX, swatchY, SWATCH, SWATCH, 9f);
        g.roundRect(swatchX, swatchY, SWATCH, SWATCH, 9f, setting.argb());
        g.roundRectOutline(swatchX, swatchY, SWATCH, SWATCH, 9f, 1.5f,
                Colors.lerp(0x33FFFFFF, 0xCCFFFFFF, hv));

        // The hex readout sits to the swatch's left. Following shows "Accent" with a link
        // glyph instead of hex.
        if (setting.following()) {
            float textW = g.textWidth(FontWeight.MEDIUM, "Accent", 12f);
            g.text(FontWeight.MEDIUM, "Accent", swatchX - 12f, cy, 12f,
                    Palette.TEXT_2, HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
            // The link glyph sits 10px left of the text, whose right edge is 12px left of the
            // swatch.
            g.icon("link", swatchX - 12f - textW - 10f, cy, 11f, Palette.TEXT_3);
        } else {
            g.text(FontWeight.MEDIUM, setting.hex(), swatchX - 12f, cy, 12f,
                    Palette.TEXT_2, HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
        }
    }

    /**
     * Renders the picker panel with its left edge at {@code x} and its top 4px below
     * {@code top}. No-op when fully collapsed.
     */
    public void renderPicker(UiContext ctx, float x, float top, float width) {
        // The target is set before the early return so a collapse keeps animating; extraHeight
        // only changes because this update runs each frame.
        float mt = open.target(expanded ? 1f : 0f).update(MotionPreset.PANEL.dt(ctx.dt));
        if (mt <= 0.01f) return;
        GuiPainter g = ctx.canvas;
        // Full opacity is reached at an open fraction of about 0.71 (1 / 1.4).
        g.pushAlpha(Math.min(1f, mt * 1.4f)); // the whole panel fades in with its open fraction

        fieldX = x;
        fieldY = top + 4f;
        hueX = fieldX + FIELD_W + GAP;
        alphaX = hueX + STRIP_W + GAP;
        // Presets start 28px past the last strip: x+274 without an alpha strip, x+304 with one.
        presetX = (setting.allowsAlpha() ? alphaX + STRIP_W : hueX + STRIP_W) + 28f;

        // ── SV field: white → pure hue across the top, black along the bottom ──
        int pure = hsvToRgb(hue, 1f, 1f);
        g.roundRectCorners(fieldX, fieldY, FIELD_W, FIELD_H, 12f,
                0xFFFFFFFF, pure, 0xFF000000, 0xFF000000);
        g.roundRectOutline(fieldX, fieldY, FIELD_W, FIELD_H, 12f, 1f, 0x1FFFFFFF);
        // Saturation runs left to right and value is inverted so 1 is at the top; sat 0.5, val
        // 0.25 puts the thumb at (x+108, top+4+88.5). The fill is forced opaque so alpha never
        // fades the thumb.
        handle(g, fieldX + sat * FIELD_W, fieldY + (1f - val) * FIELD_H, 8f, setting.argb() | 0xFF000000);

        // ── hue strip ──
        g.pushClip(hueX, fieldY, STRIP_W, FIELD_H, 8f);
        // Six bands of about 19.67px, each blending one rainbow stop into the next; the extra
        // 0.5px overlap hides seams and the clip rounds the ends.
        float seg = FIELD_H / 6f;
        for (int i = 0; i < 6; i++) {
            g.roundRectCorners(hueX, fieldY + i * seg, STRIP_W, seg + 0.5f, 0f,
                    HUES[i], HUES[i], HUES[i + 1], HUES[i + 1]);
        }
        g.popClip();
        // Hue 0 is at the top and 1 at the bottom, the same mapping mouseDrag uses.
        handle(g, hueX + STRIP_W / 2f, fieldY + hue * FIELD_H, 7f, pure);

        // ── alpha strip ──
        if (setting.allowsAlpha()) {
            checker(g, alphaX, fieldY, STRIP_W, FIELD_H, 8f);
            // The strip fades from the opaque colour at the top to the same RGB at zero alpha at
            // the bottom.
            int opaque = setting.argb() | 0xFF000000;
            g.roundRectCorners(alphaX, fieldY, STRIP_W, FIELD_H, 8f,
                    opaque, opaque, opaque & 0xFFFFFF, opaque & 0xFFFFFF);
            // Alpha 0x80 gives a ≈ 0.502, placing the handle about 58.8px below the top.
            float a = Colors.alpha(setting.argb()) / 255f;
            handle(g, alphaX + STRIP_W / 2f, fieldY + (1f - a) * FIELD_H, 7f, setting.argb());
        }

        // ── preset grid ──
        for (int i = 0; i < PRESETS.length; i++) {
            // Column is i % 4 and row i / 4 at a 32px pitch, so preset 5 sits at (presetX+32,
            // fieldY+40); mouseDown repeats this layout.
            float px = presetX + (i % 4) * (PRESET + 10f);
            float py = fieldY + 8f + (i / 4) * (PRESET + 10f);
            boolean hov = ctx.hover(PRESETS[i], px, py, PRESET, PRESET, UiContext.CursorType.HAND);
            g.circle(px + PRESET / 2f, py + PRESET / 2f,
                    PRESET / 2f + (hov ? 1.5f : 0f), PRESETS[i]);
            // Compared with alpha forced opaque, so a translucent value still rings its preset;
            // nothing is ringed while following.
            boolean current = !setting.following() && (setting.argb() | 0xFF000000) == PRESETS[i];
            if (current) g.ring(px + PRESET / 2f, py + PRESET / 2f, PRESET / 2f + 3.5f, 1.5f, 0xE6FFFFFF);
        }
        if (setting.themed()) {
            // Themed settings get the chip that switches back to following the accent.
            accentChip(ctx, g);
        } else {
            g.text(FontWeight.MEDIUM, "Presets", presetX, fieldY + FIELD_H - 6f, 10.5f,
                    Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.BOTTOM);
        }
        g.popAlpha();
    }

    /** The follow-mode button pill; its gradient fill fades in while following. */
    private void accentChip(UiContext ctx, GuiPainter g) {
        // Must match the 118 used for the chip's hit box in mouseDown.
        float w = 118f;
        float x = presetX;
        float y = chipY();
        boolean hov = ctx.hover(chipKey, x, y, w, CHIP_H, UiContext.CursorType.HAND);
        float on = follow.target(setting.following() ? 1f : 0f)
                .update(MotionPreset.TOGGLE.dt(ctx.dt));
        float r = CHIP_H / 2f;

        g.roundRect(x, y, w, CHIP_H, r, Colors.lerp(0x12FFFFFF, 0x1EFFFFFF, hov ? 1f : 0f));
        if (on > 0.01f) {
            g.pushAlpha(on);
            g.glow(x, y, w, CHIP_H, r, 12f, Colors.withAlpha(Palette.VIOLET, 0.30f));
            g.roundRectGradient(x, y, w, CHIP_H, r, 0f, Palette.INDIGO, Palette.PURPLE);
            g.roundRectCorners(x, y, w, CHIP_H, r, 0x2AFFFFFF, 0x2AFFFFFF, 0x00FFFFFF, 0x00FFFFFF);
            g.popAlpha();
        }
        g.roundRectOutline(x, y, w, CHIP_H, r, 1f,
                Colors.lerp(0x1CFFFFFF, 0x00FFFFFF, on));

        int text = Colors.lerp(hov ? Palette.TEXT : Palette.TEXT_2, Palette.TEXT, on);
        float labelW = g.textWidth(FontWeight.SEMIBOLD, "Accent", 11.5f);
        // Content is the 10px dot, a 6px gap and the label, centred as one block in the pill.
        float content = 5f + 11f + labelW;
        float left = x + w / 2f - content / 2f;
        // The dot shows the colour AccentTheme.follow gives for the setting's default, drawn
        // opaque.
        int accent = AccentTheme.follow(setting.defaultValue().intValue()) | 0xFF000000;
        g.circle(left + 5f, y + r, 5f, accent);
        g.ring(left + 5f, y + r, 5f, 1f, 0x40FFFFFF);
        g.text(FontWeight.SEMIBOLD, "Accent", left + 16f, y + r, 11.5f,
                text, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
    }

    /** Just below the 4×2 preset grid. */
    private float chipY() {
        // 8px inset plus two 32px rows plus 6px puts the chip at fieldY+78, ending at fieldY+102,
        // inside the field's 118px height.
        return fieldY + 8f + (PRESET + 10f) * 2f + 6f;
    }

    /** A picker thumb: drop shadow under a white disc around {@code fill}. */
    private void handle(GuiPainter g, float cx, float cy, float radius, int fill) {
        // A square box whose corner radius equals the disc radius, so the shadow is round.
        g.shadow(cx - radius, cy - radius, radius * 2f, radius * 2f, radius, 6f,
                0f, 0f, 1f, 0x80000000);
        g.circle(cx, cy, radius, 0xFFFFFFFF);
        // The smaller disc leaves a 2.5px white rim around the colour.
        g.circle(cx, cy, radius - 2.5f, fill | 0xFF000000);
    }

    /** A 5px two-tone checkerboard clipped to a rounded rect — the backdrop that makes
     *  transparency visible. */
    private void checker(GuiPainter g, float x, float y, float w, float h, float radius) {
        g.pushClip(x, y, w, h, radius);
        g.rect(x, y, w, h, 0xFFE6E6EE);
        float cell = 5f;
        // Loops include partial cells at the right and bottom edges and the clip trims them; a
        // 16px strip gets columns at 0, 5, 10 and 15.
        for (int iy = 0; iy * cell < h; iy++) {
            for (int ix = 0; ix * cell < w; ix++) {
                if (((ix + iy) & 1) == 0) g.rect(x + ix * cell, y + iy * cell, cell, cell, 0xFFB8B8C4);
            }
        }
        g.popClip();
    }

    // ── interaction ─────────────────────────────────────────────────────────

    /** Handles a press at ({@code mx},{@code my}). Returns {@code true} if the picker consumed
     *  the event (swatch toggle, a picker part, the accent chip or a preset). */
    public boolean mouseDown(float mx, float my) {
        // Checked first so the swatch toggles even while the panel is collapsed.
        if (inside(mx, my, swatchX, swatchY, SWATCH, SWATCH)) {
            expanded = !expanded;
            SoundPlayer.play(expanded ? UiSound.EXPAND : UiSound.COLLAPSE);
            return true;
        }
        // Panel positions are only refreshed while it is drawn, so presses are ignored until it is
        // at least half open.
        if (!expanded || open.value() < 0.5f) return false;
        if (inside(mx, my, fieldX, fieldY, FIELD_W, FIELD_H)) {
            dragging = 1;
            // Runs one drag step immediately so a single click sets the value.
            mouseDrag(mx, my);
            return true;
        }
        // The strips get 4px of slack on each side; the slack starts 10px past the field's edge,
        // so the two boxes never overlap.
        if (inside(mx, my, hueX - 4f, fieldY, STRIP_W + 8f, FIELD_H)) {
            dragging = 2;
            mouseDrag(mx, my);
            return true;
        }
        if (setting.allowsAlpha() && inside(mx, my, alphaX - 4f, fieldY, STRIP_W + 8f, FIELD_H)) {
            dragging = 3;
            mouseDrag(mx, my);
            return true;
        }
        // The accent chip switches the setting back to following the accent.
        if (setting.themed()
                && inside(mx, my, presetX, chipY(), 118f, CHIP_H)) {
            // A press while already following is still consumed, with no sound or change.
            if (!setting.following()) {
                setting.follow();
                syncFromSetting();
                SoundPlayer.play(UiSound.CLICK);
            }
            return true;
        }
        for (int i = 0; i < PRESETS.length; i++) {
            float px = presetX + (i % 4) * (PRESET + 10f);
            float py = fieldY + 8f + (i / 4) * (PRESET + 10f);
            if (inside(mx, my, px, py, PRESET, PRESET)) {
                // Keep the current alpha when the setting carries one; otherwise force opaque.
                int a = setting.allowsAlpha() ? (setting.argb() & 0xFF000000) : 0xFF000000;
                // With alpha 0x80 the chosen preset keeps 0x80 as its top byte.
                setting.set(a | (PRESETS[i] & 0xFFFFFF));
                syncFromSetting();
                SoundPlayer.play(UiSound.CLICK);
                return true;
            }
        }
        return false;
    }

    /** Drags the active picker part to the cursor. */
    public void mouseDrag(float mx, float my) {
        switch (dragging) {
            case 1 -> {
                // Cursor offsets are clamped, so a drag past the edges pins at 0 or 1; an offset
                // of 54px gives sat 0.25.
                sat = clamp01((mx - fieldX) / FIELD_W);
                val = 1f - clamp01((my - fieldY) / FIELD_H);
                apply();
            }
            case 2 -> {
                // Both ends give red because hsvToRgb wraps hue 1 to 0.
                hue = clamp01((my - fieldY) / FIELD_H);
                apply();
            }
            case 3 -> {
                // Top is 255 and bottom 0; the midpoint yields 127.5, which rounds to 128.
                int a = Math.round((1f - clamp01((my - fieldY) / FIELD_H)) * 255f);
                setting.set((a << 24) | (setting.argb() & 0xFFFFFF));
                // Only alpha changes, so the HSV state stays valid and is not rederived.
                lastColor = setting.argb();
            }
            default -> { }
        }
    }

    public void mouseUp() {
        dragging = 0;
    }

    /** Collapses the panel. */
    public void collapse() {
        // Only clears the flag; renderPicker then animates the close.
        expanded = false;
    }

    /** Writes the current HSV state into the setting, preserving its alpha byte. */
    private void apply() {
        // Keeps the alpha byte, since hsvToRgb always returns an opaque colour.
        int a = setting.argb() & 0xFF000000;
        setting.set(a | (hsvToRgb(hue, sat, val) & 0xFFFFFF));
        lastColor = setting.argb();
    }

    private static boolean inside(float mx, float my, float x, float y, float w, float h) {
        // Edges count as inside.
        return mx >= x && my >= y && mx <= x + w && my <= y + h;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(v, 1f);
    }

    // ── HSV ↔ ARGB ──────────────────────────────────────────────────────────

    /** Converts HSV (each component 0..1) to opaque ARGB via {@link Colors#argb}. */
    public static int hsvToRgb(float h, float s, float v) {
        float hh = (h % 1f) * 6f;
        // Hue 0.25 gives hh 1.5, sector 1 and f 0.5; with s=v=1 that is r=0.5, g=1, b=0.
        int sector = (int) Math.floor(hh);
        float f = hh - sector;
        float p = v * (1f - s);
        float q = v * (1f - s * f);
        float t = v * (1f - s * (1f - f));
        float r, gr, b;
        switch (sector % 6) {
            case 0 -> { r = v;  gr = t;  b = p; }
            case 1 -> { r = q;  gr = v;  b = p; }
            case 2 -> { r = p;  gr = v;  b = t; }
            case 3 -> { r = p;  gr = q;  b = v; }
            case 4 -> { r = t;  gr = p;  b = v; }
            default -> { r = v; gr = p;  b = q; }
        }
        return Colors.argb(1f, r, gr, b);
    }

    /** Decomposes an ARGB colour (alpha ignored) into {@code {h, s, v}}, each 0..1. */
    public static float[] rgbToHsv(int argb) {
        float r = Colors.red(argb) / 255f;
        float g = Colors.green(argb) / 255f;
        float b = Colors.blue(argb) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float h = 0f;
        // Greys leave hue at 0, which is why syncFromSetting ignores it for them.
        if (d > 1e-6f) {
            // Magenta 0xFFFF00FF has max r, d=1 and (g-b)/d=-1, so h becomes -1/6 and wraps below
            // to about 0.833.
            if (max == r) h = ((g - b) / d) % 6f;
            else if (max == g) h = (b - r) / d + 2f;
            else h = (r - g) / d + 4f;
            h /= 6f;
            if (h < 0f) h += 1f;
        }
        // Saturation is 0 for black to avoid dividing by zero.
        return new float[]{h, max <= 0f ? 0f : d / max, max};
    }
}
