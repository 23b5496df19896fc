/*
 * Draws a row of option cells for a ModeSetting, with a gradient highlight that slides and resizes
 * onto the selected cell. Each render recomputes every cell's x and width into optionX and
 * optionW. mouseDown hit-tests against those arrays, so clicks only register after a render. A
 * click only calls setting.select. The highlight springs pick up the new setting.index() on the
 * following frames.
 */
package dev.bellevo.ui.widget;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.Palette;

public final class SegmentedControl {

    private static final float HEIGHT = 30f;
    private static final float PAD = 3f;
    private static final float TEXT = 12f;

    private final ModeSetting setting;

    private final Spring highlightX;
    private final Spring highlightW;
    /**
     * One hover spring per mode, and each spring also serves as its cell's hover key. The arrays
     * are sized from the mode count at construction.
     */
    private final Spring[] hover;

    private final float[] optionX;
    private final float[] optionW;

    private float x;
    private float y;
    /**
     * Makes the first render snap the highlight into place instead of animating it in from zero
     * width at the left edge.
     */
    private boolean first = true;

    public SegmentedControl(ModeSetting setting) {
        this.setting = setting;
        int n = setting.modes().size();
        optionX = new float[n];
        optionW = new float[n];
        hover = new Spring[n];
        for (int i = 0; i < n; i++) {
            hover[i] = Spring.smooth(0f);
        }
        highlightX = Spring.snappy(0f);
        highlightW = Spring.snappy(0f);
    }

    public float width() {
        // PAD on each side plus the width of every cell.
        float w = PAD * 2;
        for (String mode : setting.modes()) {
            w += optionWidth(mode);
        }
        return w;
    }

    private static float optionWidth(String mode) {
        // A cell is text width plus 26, with a minimum of 52. A 30-wide name gives 56, and a
        // 20-wide name gives 52.
        return Math.max(52f, FontWeight.MEDIUM.width(mode, TEXT) + 26f);
    }

    public void render(UiContext context, float right, float cy) {
        GuiPainter canvas = context.canvas;
        float w = width();
        x = right - w;
        y = cy - HEIGHT / 2f;

        canvas.roundRect(x, y, w, HEIGHT, HEIGHT / 2f, 0x12FFFFFF);
        canvas.roundRectOutline(x, y, w, HEIGHT, HEIGHT / 2f, 1f, 0x14FFFFFF);

        float ox = x + PAD;
        for (int i = 0; i < optionX.length; i++) {
            optionX[i] = ox;
            optionW[i] = optionWidth(setting.modes().get(i));
            ox += optionW[i];
        }

        int selected = setting.index();
        if (first) {
            // highlightX is kept relative to x. If the control moves because right changes, the
            // highlight moves with it instead of springing after it. It is added back to x when
            // drawn.
            highlightX.snap(optionX[selected] - x);
            highlightW.snap(optionW[selected]);
            first = false;
        }
        float hx = highlightX.target(optionX[selected] - x).update(MotionPreset.TOGGLE.dt(context.dt));
        float hw = highlightW.target(optionW[selected]).update(MotionPreset.TOGGLE.dt(context.dt));

        float ih = HEIGHT - PAD * 2;
        canvas.glow(x + hx, y + PAD, hw, ih, ih / 2f, 12f,
                Colors.withAlpha(Palette.VIOLET, 0.3F));
        canvas.roundRectGradient(x + hx, y + PAD, hw, ih, ih / 2f, 0, Palette.INDIGO, Palette.PURPLE);
        canvas.roundRectCorners(x + hx, y + PAD, hw, ih, ih / 2f, 0x2AFFFFFF, 0x2AFFFFFF, 0x00FFFFFF, 0x00FFFFFF);

        for (int i = 0; i < optionX.length; i++) {
            boolean hovered = context.hover(hover[i], optionX[i], y, optionW[i], HEIGHT, UiContext.CursorType.HAND);
            // Only unselected cells fade on hover. The selected cell always uses full TEXT color.
            float hv = hover[i].target(hovered && i != selected ? 1f : 0f).update(MotionPreset.HOVER.dt(context.dt));
            int color = i == selected ? Palette.TEXT : Colors.lerp(Palette.TEXT_2, Palette.TEXT, hv);
            canvas.text(FontWeight.MEDIUM, setting.modes().get(i), optionX[i] + optionW[i] / 2f, cy,
                    TEXT, color, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }
    }

    public boolean mouseDown(float mx, float my) {
        // This checks only the vertical band. Each cell then tests half-open [optionX, optionX +
        // optionW), so a shared edge belongs to the right-hand cell. Presses in the PAD margins
        // fall through and return false.
        if (my < y || my > y + HEIGHT) {
            return false;
        }
        for (int i = 0; i < optionX.length; i++) {
            if (mx >= optionX[i] && mx < optionX[i] + optionW[i]) {
                // A press on the already selected cell still returns true, consuming the event
                // without a sound.
                if (i != setting.index()) {
                    setting.select(i);
                    SoundPlayer.play(UiSound.TAB);
                }
                return true;
            }
        }
        return false;
    }
}
