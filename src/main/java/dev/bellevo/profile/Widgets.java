/*
 * Draws the profile screen's shared pieces onto a GuiPainter: glass cards, card titles, small
 * labels, floating value tooltips, an animated button and a segmented selector. Button and
 * SegmentedControl are retained objects that are rendered once per frame. Each render records its
 * geometry, and later input calls (hit, mouseDown) test against it, so input must follow at least
 * one render. Animation comes from Spring values stepped with the frame's dt through MotionPreset.
 * The tooltips wrap their drawing in pushAlpha/popAlpha, and the button wraps its own in push/pop,
 * so fades and scales stay local.
 */
package dev.bellevo.profile;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;

import org.jspecify.annotations.Nullable;

/**
 * Shared card drawing: same radius, same padding, same headline and tooltip treatment.
 */
final class Widgets {
    static final float RADIUS = 18;
    static final float PAD = 20;
    static final int DANGER = 0xFFFF8BA7;

    private Widgets() {
    }

    static void card(GuiPainter painter, float x, float y, float w, float h, float hover) {
        // hover is expected in 0..1. At 0 the two trailing arguments are 0.22 and 0; at 1 they are
        // 0.52 and 0.22.
        dev.bellevo.l.ui.Widgets.surface(painter, x, y, w, h, RADIUS, 0.22f + 0.30f * hover, 0.22f * hover);
    }

    static void title(GuiPainter painter, String title, String caption, float x, float y) {
        // Passes Float.MAX_VALUE as the caption width, so only the explicit-width overload can
        // shorten a long caption.
        title(painter, title, caption, x, y, Float.MAX_VALUE);
    }

    static void title(GuiPainter painter, String title, String caption, float x, float y, float captionWidth) {
        painter.text(FontWeight.SEMIBOLD, title, x + PAD, y + 18f, 14.5f, Palette.TEXT);
        // Ellipsized to the width the caller is prepared to give.
        painter.text(FontWeight.REGULAR, TextWrapper.ellipsize(FontWeight.REGULAR, caption, 11.5f, captionWidth, 0), x + PAD, y + 39f,
                11.5f, Palette.TEXT_2);
    }

    /** A small semibold label. */
    static void label(GuiPainter painter, String text, float x, float cy, int color, HorizontalAlign align) {
        painter.text(FontWeight.SEMIBOLD, text, x, cy, 9.5f, color, align, VerticalAlign.MIDDLE, 0.12f);
    }

    /** A dark glass value tooltip that floats above an anchor. */
    static void tooltip(GuiPainter painter, float anchorX, float anchorY, String title, String value, float alpha) {
        // Nearly transparent tooltips are skipped entirely, which also skips their shadow and
        // alpha push.
        if (alpha <= 0.01f) return;
        // The box fits the wider of the two lines, plus 12 px of padding on each side to match the
        // text's x + 12 offset.
        float tw = Math.max(painter.textWidth(FontWeight.MEDIUM, title, 10.5f),
            painter.textWidth(FontWeight.SEMIBOLD, value, 13f));
        float w = tw + 24f, h = 46f;
        // The box is centred on the anchor but kept 8 px inside the canvas. With anchorX = 10 and
        // w = 80, the centred x of −30 becomes 8.
        float x = Math.max(8f, Math.min(painter.width() - w - 8f, anchorX - w / 2f));
        // Rises into place as it fades in.
        float y = anchorY - h - 12f + (1f - alpha) * 4f;
        // pushAlpha and popAlpha must stay paired; an early return between them would leave the
        // alpha applied to later drawing.
        painter.pushAlpha(alpha);
        painter.shadow(x, y, w, h, 10f, 18f, 0, 0, 5f, 0x77000000);
        painter.roundRect(x, y, w, h, 10f, AccentTheme.tint(0xF2161229));
        painter.roundRectOutline(x, y, w, h, 10f, 1f, 0x24FFFFFF);
        painter.text(FontWeight.MEDIUM, title, x + 12f, y + 11f, 10.5f, Palette.TEXT_2);
        painter.text(FontWeight.SEMIBOLD, value, x + 12f, y + 25f, 13f, Palette.TEXT);
        painter.popAlpha();
    }

    /**
     * The same glass tooltip, but beside a point instead of above it, kept between
     * {@code minY} and {@code maxY}.
     */
    static void tooltipBeside(GuiPainter painter, float px, float py, String title, String value, float alpha, float maxX,
                              float minY, float maxY) {
        if (alpha <= 0.01f) return;
        float tw = Math.max(painter.textWidth(FontWeight.MEDIUM, title, 10.5f),
            painter.textWidth(FontWeight.SEMIBOLD, value, 13f));
        float w = tw + 24f, h = 46f;
        // Flips to the left side when there is no room on the right.
        boolean left = px + 16f + w > maxX;
        // Example: px = 500, w = 90 and maxX = 560 give 606 > 560, so the box sits at 500 − 16 −
        // 90 = 394.
        float x = left ? px - 16f - w : px + 16f;
        // The box is vertically centred on the point, then clamped. If the band from minY to maxY
        // is shorter than the box, minY wins.
        float y = Math.max(minY, Math.min(maxY - h, py - h / 2f));
        painter.pushAlpha(alpha);
        painter.shadow(x, y, w, h, 10f, 18f, 0, 0, 5f, 0x77000000);
        painter.roundRect(x, y, w, h, 10f, AccentTheme.tint(0xF2161229));
        painter.roundRectOutline(x, y, w, h, 10f, 1f, 0x24FFFFFF);
        painter.text(FontWeight.MEDIUM, title, x + 12f, y + 11f, 10.5f, Palette.TEXT_2);
        painter.text(FontWeight.SEMIBOLD, value, x + 12f, y + 25f, 13f, Palette.TEXT);
        painter.popAlpha();
    }

    enum ButtonStyle {
        PRIMARY, QUIET, TEXT, DANGER
    }

    /**
     * A button with a glass hover, press pop and an optional leading icon.
     */
    static final class Button {
        /**
         * ui.hover is keyed by the Button instance itself. This spring smooths that hover into
         * 0..1 for the colour blends.
         */
        final Spring hover = Spring.smooth(0);
        private final Spring bump = Spring.snappy(0);
        private float x, y, w, h;
        private boolean shown;

        /**
         * The natural width: wide enough for the label and icon, square when there is no label.
         */
        static float width(GuiPainter painter, @Nullable String icon, String label, float h) {
            // The label size depends only on height, so width and render agree on it.
            float size = textSize(h);
            float tw = label.isEmpty() ? 0 : painter.textWidth(FontWeight.MEDIUM, label, size);
            // The gap exists only between an icon and a label.
            float iw = icon == null ? 0 : (label.isEmpty() ? 0 : size + 6f);
            // Example: h = 32 gives size 12. A 40 px label with an icon adds 18, so the width is
            // round(40 + 18 + 28.8) = 87.
            return label.isEmpty() ? h : Math.round(tw + iw + h * 0.9f);
        }

        /** Label size steps with the button height. */
        private static float textSize(float h) {
            return h >= 34 ? 12.5f : h >= 30 ? 12f : 11.5f;
        }

        float render(UiContext ui, float x, float cy, float h, @Nullable String icon, String label, ButtonStyle style,
                     boolean interactive) {
            return render(ui, x, cy, width(ui.canvas, icon, label, h), h, icon, label, style, interactive);
        }

        float render(UiContext ui, float x, float cy, float w, float h, @Nullable String icon, String label, ButtonStyle style,
                     boolean interactive) {
            GuiPainter painter = ui.canvas;
            // The stored rectangle and shown flag are what hit() tests, so hit reflects the most
            // recent render.
            this.x = x;
            this.y = cy - h / 2f;
            this.w = w;
            this.h = h;
            this.shown = interactive;
            // A non-interactive button never reports hover, and hit() returns false until it is
            // rendered interactively again.
            boolean hovered = interactive && ui.hover(this, x, this.y, w, h, UiContext.CursorType.HAND);
            float hv = hover.target(hovered ? 1 : 0).update(MotionPreset.HOVER.dt(ui.dt));
            // bump rests at 0. press() kicks it to 1, and each frame it springs back toward 0.
            float pop = bump.update(MotionPreset.TOGGLE.dt(ui.dt));
            float r = h / 2f;
            painter.push();
            // The button shrinks by up to 6% about its own centre. push/pop confine this scale to
            // the button.
            painter.scaleAround(1f - 0.06f * pop, x + w / 2f, cy);
            // Each case yields the text colour. PRIMARY and QUIET also paint their fill here,
            // while TEXT and DANGER get only a hover wash below.
            int text = switch (style) {
                case PRIMARY -> {
                    if (hv > 0.01f) painter.glow(x, this.y, w, h, r, 16f, Colors.withAlpha(Palette.VIOLET, 0.36f * hv));
                    painter.roundRectGradient(x, this.y, w, h, r, 0, Colors.withAlpha(Palette.INDIGO, 0.78f + 0.22f * hv),
                        Colors.withAlpha(Palette.PURPLE, 0.78f + 0.22f * hv));
                    painter.roundRectCorners(x, this.y, w, h, r, 0x26FFFFFF, 0x26FFFFFF, 0xFFFFFF, 0xFFFFFF);
                    painter.roundRectOutline(x, this.y, w, h, r, 1f, 0x33FFFFFF);
                    yield Palette.TEXT;
                }
                case QUIET -> {
                    painter.roundRect(x, this.y, w, h, r, Colors.lerp(0x10FFFFFF, 0x1EFFFFFF, hv));
                    painter.roundRectOutline(x, this.y, w, h, r, 1f, Colors.lerp(0x18FFFFFF, 0x36FFFFFF, hv));
                    // Quiet text always sits at least 35% of the way from TEXT_2 toward TEXT, even
                    // with no hover.
                    yield Colors.lerp(Palette.TEXT_2, Palette.TEXT, Math.max(hv, 0.35f));
                }
                case DANGER -> Colors.lerp(Colors.withAlpha(0xFFFF8BA7, 0.8f), 0xFFFF8BA7, hv);
                default -> Colors.lerp(Palette.TEXT_2, Palette.TEXT, hv);
            };
            if ((style == ButtonStyle.TEXT || style == ButtonStyle.DANGER) && hv > 0.01f) {
                painter.roundRect(x, this.y, w, h, r, Colors.withAlpha(-1, 0.06f * hv));
            }
            float size = textSize(h);
            if (label.isEmpty()) {
                // No label: the icon alone is centred in the button.
                if (icon != null) painter.icon(icon, x + w / 2f, cy, h * 0.44f, text);
            } else {
                float tw = painter.textWidth(FontWeight.MEDIUM, label, size);
                float iw = icon == null ? 0 : size + 6f;
                // Icon and label are centred as one group. With w = 100, tw = 40 and iw = 18, the
                // group starts at x + 21 and the label at x + 39.
                float start = x + w / 2f - (tw + iw) / 2f;
                if (icon != null) painter.icon(icon, start + size / 2f, cy, size + 1f, text);
                painter.text(FontWeight.MEDIUM, label, start + iw, cy, size, text, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            }
            painter.pop();
            return w;
        }

        boolean hit(float mx, float my) {
            // This is false before any interactive render and after hide(), even if the pointer
            // lies inside the old rectangle.
            return shown && mx >= x && mx <= x + w && my >= y && my <= y + h;
        }

        void hide() {
            this.shown = false;
        }

        void press() {
            // Snapping to 1 and targeting 0 gives an instant shrink that then relaxes back over
            // the next frames.
            bump.snap(1f).target(0);
        }
    }

    /**
     * A pill-shaped selector with a sliding highlight under the selected option.
     */
    static final class SegmentedControl {
        static final float HEIGHT = 28;
        private static final float PAD = 3f;
        private static final float TEXT = 11.5f;
        private final String[] labels;
        private final @Nullable String[] icons;
        /**
         * Highlight position is stored relative to the control's left edge, so moving the whole
         * control does not make the highlight slide.
         */
        private final Spring highlightX = Spring.snappy(0);
        private final Spring highlightW = Spring.snappy(0);
        private final Spring[] hover;
        /**
         * render fills these arrays each frame, and mouseDown reads them, so clicks use the layout
         * of the last render.
         */
        private final float[] optionX, optionW;
        private int selected;
        private float x, y;
        private boolean first = true;

        SegmentedControl(String[] labels, @Nullable String[] icons) {
            this.labels = labels;
            this.icons = icons;
            int n = labels.length;
            hover = new Spring[n];
            optionX = new float[n];
            optionW = new float[n];
            for (int i = 0; i < n; i++) hover[i] = Spring.smooth(0);
        }

        int selected() {
            return selected;
        }

        void select(int index) {
            // The index is clamped, so an out-of-range value selects the first or last option.
            selected = Math.max(0, Math.min(labels.length - 1, index));
        }

        float width() {
            float w = PAD * 2;
            for (int i = 0; i < labels.length; i++) w += optionWidth(i);
            return w;
        }

        private float optionWidth(int i) {
            // Options with an icon reserve an 18 px slot, and every option is at least 38 px wide.
            float icon = icons != null && icons[i] != null ? 18f : 0;
            return Math.max(38f, FontWeight.MEDIUM.width(labels[i], TEXT) + 22f + icon);
        }

        void render(UiContext ui, float right, float cy, boolean interactive) {
            GuiPainter painter = ui.canvas;
            float w = width();
            // The control is right-aligned, with right as its outer edge.
            x = right - w;
            y = cy - HEIGHT / 2f;
            painter.roundRect(x, y, w, HEIGHT, 14f, 0x10FFFFFF);
            painter.roundRectOutline(x, y, w, HEIGHT, 14f, 1f, 0x12FFFFFF);

            float ox = x + PAD;
            for (int i = 0; i < labels.length; i++) {
                optionX[i] = ox;
                optionW[i] = optionWidth(i);
                ox += optionW[i];
            }
            // On the first frame the highlight jumps straight to the selected option instead of
            // sliding in from offset 0.
            if (first) {
                highlightX.snap(optionX[selected] - x);
                highlightW.snap(optionW[selected]);
                first = false;
            }
            float hx = highlightX.target(optionX[selected] - x).update(MotionPreset.TOGGLE.dt(ui.dt));
            float hw = highlightW.target(optionW[selected]).update(MotionPreset.TOGGLE.dt(ui.dt));
            float ih = HEIGHT - PAD * 2;
            painter.glow(x + hx, y + PAD, hw, ih, ih / 2f, 10f, Colors.withAlpha(Palette.VIOLET, 0.26f));
            painter.roundRectGradient(x + hx, y + PAD, hw, ih, ih / 2f, 0, Palette.INDIGO, Palette.PURPLE);
            painter.roundRectCorners(x + hx, y + PAD, hw, ih, ih / 2f, 0x2AFFFFFF, 0x2AFFFFFF, 0xFFFFFF, 0xFFFFFF);

            for (int i = 0; i < labels.length; i++) {
                boolean hovered = interactive && ui.hover(hover[i], optionX[i], y, optionW[i], HEIGHT, UiContext.CursorType.HAND);
                // The selected option ignores hover; its text is always TEXT.
                float hv = hover[i].target(hovered && i != selected ? 1 : 0).update(MotionPreset.HOVER.dt(ui.dt));
                int color = i == selected ? Palette.TEXT : Colors.lerp(Palette.TEXT_2, Palette.TEXT, hv);
                // Each label centres in its own option.
                float cx = optionX[i] + optionW[i] / 2f;
                String icon = icons != null ? icons[i] : null;
                if (icon != null) {
                    float tw = painter.textWidth(FontWeight.MEDIUM, labels[i], TEXT);
                    // The 18 px icon slot and the label are centred together, with the icon's
                    // centre 6.5 px into the slot.
                    float start = cx - (tw + 18f) / 2f;
                    painter.icon(icon, start + 6.5f, cy, 12.5f, color);
                    painter.text(FontWeight.MEDIUM, labels[i], start + 18f, cy, TEXT, color,
                        HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
                } else {
                    painter.text(FontWeight.MEDIUM, labels[i], cx, cy, TEXT, color, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
                }
            }
        }

        /** Returns {@code true} when the click landed on one of the options. */
        boolean mouseDown(float mx, float my) {
            // This uses y and the option positions from the last render, so it should not be
            // called before the control has been drawn.
            if (my < y || my > y + HEIGHT) return false;
            for (int i = 0; i < labels.length; i++) {
                // Each option's span is half-open, so a click on a shared edge goes to the
                // right-hand option. Clicking the already selected option returns true without
                // playing a sound.
                if (mx >= optionX[i] && mx < optionX[i] + optionW[i]) {
                    if (i != selected) {
                        selected = i;
                        SoundPlayer.play(UiSound.TAB);
                    }
                    return true;
                }
            }
            return false;
        }
    }
}
