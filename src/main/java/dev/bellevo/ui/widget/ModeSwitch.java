/*
 * Draws a capsule-shaped selector for a ModeSetting with two chevron buttons, a gradient label
 * that slides from the old mode name to the new one, and a row of page dots. render stores the x,
 * y, w box that mouseDown tests, so render must run before clicks register. Both clicks and
 * outside changes to setting.index() go through step. step records the outgoing label and the
 * direction, then restarts the slide spring at 0 so later frames animate it back to 1.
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

import java.util.List;

/**
 * 模式开关：椭圆胶囊 + 左右箭头按钮（带悬停高亮）+
 * 中央发光渐变标签（方向感切换动画） + 底部页点指示。点击左侧箭头切换到上一项，其余区域切换到下一项。
 */
public final class ModeSwitch {

    private static final float HEIGHT = 30f;
    private static final float PAD = 3f;
    private static final float TEXT = 12f;
    private static final float ARROW = 26f;
    private static final float TRAVEL = 18f; // 文字入场偏移

    private final ModeSetting setting;
    /**
     * Progress of the label transition. It starts settled at 1, so the first frame draws only the
     * current label.
     */
    private final Spring slide = Spring.snappy(1f);
    /**
     * Fractional index of the active page dot. It springs toward shown, so the indicator glides
     * between dots.
     */
    private final Spring dot;
    private final Spring hoverLeft = Spring.smooth(0f);
    private final Spring hoverRight = Spring.smooth(0f);
    private final Object leftKey = new Object();
    private final Object rightKey = new Object();
    /**
     * Index of the label drawn in the centre. It can trail setting.index() until render notices
     * the change.
     */
    private int shown;
    /**
     * Stays -1 until the first switch, which keeps render from drawing an outgoing label.
     */
    private int previous = -1;
    /**
     * Either +1 or -1. It decides which side the new label enters from.
     */
    private int direction = 1;
    private float x;
    private float y;
    private float w;

    public ModeSwitch(ModeSetting setting) {
        this.setting = setting;
        this.shown = setting.index();
        dot = Spring.snappy(shown);
    }

    public float width() {
        float widest = 0f;
        for (String mode : setting.modes()) {
            widest = Math.max(widest, FontWeight.MEDIUM.width(mode, TEXT));
        }
        // Widest mode name plus both arrow columns plus HEIGHT as slack. For example, a widest
        // name of 40 gives 26*2 + 40 + 30 = 122.
        return ARROW * 2 + widest + HEIGHT;
    }

    public void render(UiContext context, float right, float cy) {
        GuiPainter canvas = context.canvas;
        List<String> modes = setting.modes();
        w = width();
        x = right - w;
        y = cy - HEIGHT / 2f;
        int index = setting.index();
        if (index != shown) {
            // Picks the shorter way round the list. With 5 modes, going from 4 to 0 gives
            // floorMod(-4, 5) = 1 <= 2, so +1. Going from 0 to 3 gives 3 > 2, so -1.
            step(index, Math.floorMod(index - shown, modes.size()) <= modes.size() / 2 ? 1 : -1);
        }
        float slideProgress = slide.target(1f).update(MotionPreset.TOGGLE.dt(context.dt));
        float dotPos = dot.target(shown).update(MotionPreset.TOGGLE.dt(context.dt));
        boolean left = context.hover(leftKey, x, y, ARROW, HEIGHT, UiContext.CursorType.HAND);
        // Excluded when the left arrow is hovered, so only one highlight lights at a time. It
        // covers everything right of the left arrow, the label included.
        boolean rest = !left && context.hover(rightKey, x + ARROW, y, w - ARROW, HEIGHT, UiContext.CursorType.HAND);
        float hl = hoverLeft.target(left ? 1f : 0f).update(MotionPreset.HOVER.dt(context.dt));
        float hr = hoverRight.target(rest ? 1f : 0f).update(MotionPreset.HOVER.dt(context.dt));

        // 独立椭圆胶囊底（两端半圆）
        canvas.roundRect(x, y, w, HEIGHT, HEIGHT / 2f, 0x12FFFFFF);
        canvas.roundRectOutline(x, y, w, HEIGHT, HEIGHT / 2f, 1f, 0x14FFFFFF);

        // 左右箭头悬停高亮
        canvas.circle(x + ARROW / 2 + PAD, cy, 10f, Colors.withAlpha(-1, 0.07F * hl));
        canvas.circle(x + w - ARROW / 2 - PAD, cy, 10f, Colors.withAlpha(-1, 0.07F * hr));
        canvas.icon("chevron-left", x + ARROW / 2 + PAD, cy, 14f, Colors.lerp(Palette.TEXT_2, Palette.TEXT, hl));
        canvas.icon("chevron-right", x + w - ARROW / 2 - PAD, cy, 14f, Colors.lerp(Palette.TEXT_2, Palette.TEXT, hr));

        // 中央发光渐变滑动标签
        float px = x + ARROW + PAD;
        float pw = w - ARROW * 2 - PAD * 2;
        float ph = HEIGHT - PAD * 2;
        float py = y + PAD;
        canvas.glow(px, py, pw, ph, ph / 2, 12f,
                Colors.withAlpha(Palette.VIOLET, 0.30F));
        canvas.roundRectGradient(px, py, pw, ph, ph / 2, 0, Palette.INDIGO, Palette.PURPLE);
        // 顶部高光
        canvas.roundRectCorners(px, py, pw, ph, ph / 2, 0x2AFFFFFF, 0x2AFFFFFF, 0x00FFFFFF, 0x00FFFFFF);

        // 文字（带方向感入场动画）
        canvas.pushClip(px, py, pw, ph, ph / 2);
        float mid = px + pw / 2f;
        float ty = cy - 1.5f;
        // The outgoing label fades with 1 - progress and moves by -direction * TRAVEL * progress.
        // Meanwhile the incoming label starts TRAVEL away on the direction side and reaches mid at
        // progress 1.
        if (previous >= 0 && slideProgress < 1f) {
            canvas.pushAlpha(1f - Math.max(0f, slideProgress));
            canvas.text(FontWeight.MEDIUM, modes.get(previous), mid - direction * TRAVEL * slideProgress, ty, TEXT, Palette.TEXT,
                    HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            canvas.popAlpha();
        }
        canvas.pushAlpha(Math.min(1f, Math.max(0f, slideProgress)));
        canvas.text(FontWeight.MEDIUM, modes.get(shown), mid + direction * TRAVEL * (1f - slideProgress), ty, TEXT, Palette.TEXT,
                HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        canvas.popAlpha();
        canvas.popClip();

        // 底部页点指示
        float spacing = 4.5f;
        float dy = py + ph - 4.5f;
        // Centres the dot row on the label. With 3 modes the span is 2 * 4.5 = 9, so the first dot
        // sits at mid - 4.5.
        float dx = mid - (modes.size() - 1) * spacing / 2f;
        for (int i = 0; i < modes.size(); i++) {
            canvas.circle(dx + i * spacing, dy, 0.9f,
                    (0x59 << 24) | 0xFFFFFF);
        }
        // A 5.2-wide pill centred at dotPos * spacing. It slides across the static dots as the dot
        // spring moves.
        canvas.roundRect(dx + dotPos * spacing - 2.6f, dy - 0.9f, 5.2f, 1.8f, 0.9f,
                -1);
    }

    public boolean mouseDown(float mx, float my) {
        if (mx < x || mx > x + w || my < y || my > y + HEIGHT) {
            return false;
        }
        // Presses left of x + ARROW step backward. Any other press inside the box steps
        // forward.
        int direction = mx < x + ARROW ? -1 : 1;
        setting.select(setting.index() + direction);
        // Reads the index back from the setting, so shown matches whatever select stored. The next
        // render then finds index == shown and does not restart the slide.
        step(setting.index(), direction);
        SoundPlayer.play(UiSound.TAB);
        return true;
    }

    private void step(int index, int direction) {
        previous = shown;
        shown = index;
        this.direction = direction;
        // Snapping to 0 before targeting 1 restarts the transition, even when a previous one is
        // still running.
        slide.snap(0f).target(1f);
    }
}
