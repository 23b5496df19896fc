/*
 * Lays out a horizontal set of labelled options, some with icons, and tracks one selected index.
 * render must run each frame before mouseDown or center. It recomputes every option's x and width
 * from text measurements, stores them, then drives a highlight whose position and width springs
 * chase the selected option. Per-option hover springs tint chip fills and label colours, and bump
 * springs shift a label vertically. mouseDown hit-tests the stored layout and plays a sound when
 * the selection changes, while select changes it silently.
 */
package dev.bellevo.config;

import org.jspecify.annotations.Nullable;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.Palette;

/**
 * A row of options with one highlight that springs between them, drawn either inside a track or as
 * separate chips.
 */
final class Segmented {
    static final float HEIGHT = 30F;
    private static final float PAD = 3F;
    private static final float CHIP_GAP = 6F;
    private static final float TEXT = 12F;

    private final String[] labels;
    private final String @Nullable [] icons;
    private final boolean track;

    /**
     * Stored relative to the control's x, so moving the whole control does not make the highlight
     * slide.
     */
    private final Spring highlightX = Spring.snappy(0F);
    private final Spring highlightW = Spring.snappy(0F);
    private final Spring[] hover;
    private final Spring[] bump;
    /**
     * Per-option left edge and width, written by render and read by mouseDown and center.
     */
    private final float[] optionX;
    private final float[] optionW;

    private int selected;
    /**
     * Top-left of the control as of the last render; y is cy minus half the height.
     */
    private float x, y;
    /**
     * Makes the first render snap the highlight into place instead of sliding it in from zero.
     */
    private boolean first = true;

    Segmented(String[] labels, String @Nullable [] icons, boolean track) {
        this.labels = labels;
        this.icons = icons;
        this.track = track;
        int n = labels.length;
        this.hover = new Spring[n];
        this.bump = new Spring[n];
        this.optionX = new float[n];
        this.optionW = new float[n];
        for (int i = 0; i < n; i++) {
            hover[i] = Spring.smooth(0F);
            bump[i] = Spring.bouncy(0F);
        }
    }

    int selected() {
        return selected;
    }

    String label() {
        return labels[selected];
    }

    void select(int index) {
        // Clamps into range: with three labels, -2 becomes 0 and 9 becomes 2. No sound plays; the
        // highlight springs over on the next render.
        this.selected = Math.max(0, Math.min(labels.length - 1, index));
    }

    void bump(int i) {
        // Resets the offset, then kicks it with a negative velocity; the bouncy spring carries the
        // label off and back to rest.
        bump[i].snap(0F).impulse(-38F);
    }

    /** Screen centre of option {@code i}. */
    float[] center(int i) {
        // Reads the layout from the last render, so the result only means something after one.
        return new float[]{optionX[i] + optionW[i] / 2F, y + HEIGHT / 2F};
    }

    float width(GuiPainter c) {
        // A track adds padding at both ends. Chips add a gap after every option, so starting at
        // minus one gap leaves gaps only between them. For widths 50 and 60, chips give -6 + 56 +
        // 66 = 116 and a track gives 6 + 110 = 116.
        float width = track ? PAD * 2F : -CHIP_GAP;
        for (int i = 0; i < labels.length; i++) {
            width += optionWidth(c, i) + (track ? 0 : CHIP_GAP);
        }
        return width;
    }

    private float optionWidth(GuiPainter c, int i) {
        float icon = icons != null && icons[i] != null ? 13F + 6F : 0F;
        // Text width plus 13 px padding on each side, plus 19 px for an icon and its gap, and
        // never narrower than 44.
        return Math.max(44F, c.textWidth(FontWeight.MEDIUM, labels[i], TEXT) + 13F * 2F + icon);
    }

    void render(UiContext ui, float x, float cy, boolean interactive) {
        var c = ui.canvas;
        float w = width(c);
        this.x = x;
        this.y = cy - HEIGHT / 2F;

        if (track) {
            c.roundRect(x, y, w, HEIGHT, HEIGHT / 2F, 0x12FFFFFF);
            c.roundRectOutline(x, y, w, HEIGHT, HEIGHT / 2F, 1F, 0x14FFFFFF);
        }

        float ox = x + (track ? PAD : 0);
        for (int i = 0; i < labels.length; i++) {
            optionX[i] = ox;
            optionW[i] = optionWidth(c, i);
            ox += optionW[i] + (track ? 0 : CHIP_GAP);
        }

        if (first) {
            highlightX.snap(optionX[selected] - x);
            highlightW.snap(optionW[selected]);
            first = false;
        }
        // Both springs step with the TOGGLE preset's time scaling and must be updated every frame
        // to keep moving.
        float hx = highlightX.target(optionX[selected] - x).update(MotionPreset.TOGGLE.dt(ui.dt));
        float hw = highlightW.target(optionW[selected]).update(MotionPreset.TOGGLE.dt(ui.dt));

        float inset = track ? PAD : 0;
        // Inside a track the highlight is inset by PAD on every side; with chips it covers the
        // whole chip.
        float ih = HEIGHT - inset * 2;

        // Chips carry their own frame; the track doesn't need one around it.
        if (!track) {
            for (int i = 0; i < labels.length; i++) {
                float h = hover[i].value();
                c.roundRect(optionX[i], y, optionW[i], HEIGHT, HEIGHT / 2F,
                        Colors.lerp(0x0BFFFFFF, 0x18FFFFFF, h));
                c.roundRectOutline(optionX[i], y, optionW[i], HEIGHT, HEIGHT / 2F, 1F,
                        Colors.lerp(0x14FFFFFF, 0x2AFFFFFF, h));
            }
        }

        // The highlight: a soft glow under an indigo-to-purple gradient.
        c.glow(x + hx, y + inset, hw, ih, ih / 2F, 12F, Colors.withAlpha(Palette.VIOLET, 0.28F));
        c.roundRectGradient(x + hx, y + inset, hw, ih, ih / 2F, 0F, Palette.INDIGO, Palette.PURPLE);
        // A lighter sheen along the top edge.
        c.roundRectCorners(x + hx, y + inset, hw, ih, ih / 2F, 0x2AFFFFFF, 0x2AFFFFFF, 0x00FFFFFF, 0x00FFFFFF);

        for (int i = 0; i < labels.length; i++) {
            boolean hovered = interactive && ui.hover(hover[i], optionX[i], y, optionW[i], HEIGHT, UiContext.CursorType.HAND);
            // The selected option never shows hover, since the highlight already marks it.
            float h = hover[i].target(hovered && i != selected ? 1F : 0F).update(MotionPreset.HOVER.dt(ui.dt));
            float dy = bump[i].update(MotionPreset.TOGGLE.dt(ui.dt));
            int color = i == selected ? Palette.TEXT : Colors.lerp(Palette.TEXT_2, Palette.TEXT, h);

            float cx = optionX[i] + optionW[i] / 2F;
            String icon = icons != null ? icons[i] : null;
            // push and pop limit the bump translation to this one label.
            c.push();
            c.translate(0, dy);
            if (icon != null) {
                float iw = c.textWidth(FontWeight.MEDIUM, labels[i], TEXT);
                // Centres the icon, gap and text as one group on the option: the icon's centre
                // sits 7 px in and the text starts 19 px in.
                float startX = cx - (iw + 13F + 6F) / 2F;
                c.icon(icon, startX + 7F, cy, 13.5F, color);
                c.text(FontWeight.MEDIUM, labels[i], startX + 13F + 6F, cy, TEXT, color, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            } else {
                c.text(FontWeight.MEDIUM, labels[i], cx, cy, TEXT, color, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            }
            c.pop();
        }
    }

    /** @return index clicked, or -1 */
    int mouseDown(float mx, float my) {
        // Before any render all stored widths are zero, so no option can match and the method
        // returns -1.
        if (my < y || my > y + HEIGHT) return -1;
        for (int i = 0; i < labels.length; i++) {
            if (mx >= optionX[i] && mx < optionX[i] + optionW[i]) {
                // Clicking the active option still returns its index, just without the sound.
                if (i != selected) {
                    selected = i;
                    SoundPlayer.play(UiSound.TAB);
                }
                return i;
            }
        }
        return -1;
    }
}
