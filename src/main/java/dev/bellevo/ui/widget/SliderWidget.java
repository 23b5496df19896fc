/*
 * Draws a horizontal slider for a NumberSetting and turns presses and drags into normalized
 * values. render stores the track position that mouseDown and apply read, so it must run first.
 * mouseDown starts a drag, mouseDrag updates only while dragging, and mouseUp ends it. While
 * dragging, the knob snaps to the value. Otherwise it springs toward the value, so changes made
 * elsewhere animate.
 */
package dev.bellevo.ui.widget;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.module.setting.NumberSetting;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.Palette;

public final class SliderWidget {

    /**
     * The press area extends this far past both track ends and above and below the centre line.
     */
    private static final float HIT_SLOP = 10f;

    private final NumberSetting setting;
    private final Spring knob;
    private final Spring hover = Spring.smooth(0f);
    private final Spring active = Spring.snappy(0f);

    private boolean dragging;
    private float trackX;
    private float trackW;
    private float trackY;

    public SliderWidget(NumberSetting setting) {
        this.setting = setting;
        this.knob = Spring.snappy((float) setting.normalized());
    }

    public boolean dragging() {
        return dragging;
    }

    public void render(UiContext context, float x, float cy, float w) {
        trackX = x;
        trackW = w;
        trackY = cy;

        // Stays true while dragging, so the highlight holds even if the pointer leaves the band.
        boolean hovered = context.hover(this, x - HIT_SLOP, cy - HIT_SLOP, w + HIT_SLOP * 2, HIT_SLOP * 2, UiContext.CursorType.HAND) || dragging;
        float hv = hover.target(hovered ? 1f : 0f).update(MotionPreset.HOVER.dt(context.dt));
        float act = active.target(dragging ? 1f : 0f).update(MotionPreset.TOGGLE.dt(context.dt));

        float target = (float) setting.normalized();
        if (dragging) {
            knob.snap(target);
        } else {
            knob.target(target).update(MotionPreset.TOGGLE.dt(context.dt));
        }
        // Clamped so the knob never leaves the track.
        float knobT = Math.max(0f, Math.min(1f, knob.value()));

        GuiPainter canvas = context.canvas;
        float th = 6f;
        canvas.roundRect(x, cy - th / 2f, w, th, th / 2f, Colors.lerp(0x1AFFFFFF, 0x24FFFFFF, hv));

        float kx = x + w * knobT;

        // 零点对齐：量程跨越零点时以 0 为锚点向两侧填充，否则从左缘起填
        float zero = setting.min() < 0 && setting.max() > 0
                ? (float) (-setting.min() / (setting.max() - setting.min())) : 0f;
        // With min -10 and max 30, zero = 10 / 40 = 0.25, so the fill is anchored a quarter of the
        // way along.
        float from = x + w * zero;
        float fillX = Math.min(from, kx);
        // The fill is at least th wide, so it shows as a round cap when the knob sits on the
        // anchor. Zero-anchored fills get an extra th/2.
        float fillW = Math.max(th, Math.abs(kx - from) + (zero > 0f ? th / 2f : 0f));
        if (zero > 0f) {
            // Keeps the widened fill inside the track's left and right edges.
            fillX = Math.max(x, Math.min(fillX, x + w - fillW));
            // 零刻度参考线
            canvas.rect(from - 0.75f, cy - th / 2f - 4f, 1.5f, th + 8f, Colors.withAlpha(-1, 0.22F + 0.18F * hv));
        }
        if (act > 0.01F) {
            canvas.glow(fillX, cy - th / 2f, fillW, th, th / 2f, 12f,
                    Colors.withAlpha(Palette.VIOLET, 0.45F * act));
        }
        canvas.roundRectGradient(fillX, cy - th / 2f, fillW, th, th / 2f, 0, Palette.INDIGO, Palette.MAGENTA);

        // The radius grows from 7.5 by 1.5 on hover and 1.5 more while dragging, up to 10.5.
        float r = 7.5f + hv * 1.5F + act * 1.5F;
        if (act > 0.01F) {
            canvas.glowCircle(kx, cy, r, 16f, Colors.withAlpha(Palette.MAGENTA, 0.35F * act));
        }
        canvas.shadow(kx - r, cy - r, r * 2f, r * 2f, r, 8f, 0f, 0f, 2f, 0x70000000);
        canvas.circle(kx, cy, r, -1);
        // The inner dot has zero radius when not dragging, so it appears only while active.
        canvas.circle(kx, cy, r * 0.32F * act, Colors.withAlpha(Palette.MAGENTA, act));
    }

    public boolean mouseDown(float mx, float my) {
        if (mx >= trackX - HIT_SLOP && mx <= trackX + trackW + HIT_SLOP && Math.abs(my - trackY) <= HIT_SLOP) {
            dragging = true;
            apply(mx, false);
            return true;
        }
        return false;
    }

    public void mouseDrag(float mx) {
        if (dragging) {
            apply(mx, true);
        }
    }

    public void mouseUp() {
        dragging = false;
    }

    private void apply(float mx, boolean drag) {
        double before = setting.get().doubleValue();
        // Maps the press to a track fraction. With trackX 100, trackW 200 and mx 150, the fraction
        // is 0.25.
        setting.setNormalized((mx - trackX) / trackW);
        // The tick only plays when the stored value changes, so small moves that don't change it
        // stay silent. Pitch rises from 0.85 to 1.3 with the value. Volume is 1 while dragging and
        // 0.8 for the initial press.
        if (setting.get().doubleValue() != before) {
            float pitch = 0.85f + 0.45f * (float) setting.normalized();
            SoundPlayer.play(UiSound.SLIDER_TICK, pitch, drag ? 1f : 0.8f);
        }
    }
}
