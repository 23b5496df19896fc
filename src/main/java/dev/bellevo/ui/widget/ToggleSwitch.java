/*
 * Draws an animated on/off switch from state the caller passes in on every frame. Three springs
 * track the knob position, hover and press. Each render call retargets and steps them by the frame
 * delta, so the motion only advances while render keeps being called. The position spring drives
 * both the opacity of the accent fill and how far the knob slides, and the press spring widens the
 * knob.
 */
package dev.bellevo.ui.widget;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;

/**
 * Small switch: a track that fills with the accent gradient and a knob that
 * slides across it on a spring.
 */
public final class ToggleSwitch {

    private final Spring value;
    private final Spring hover = Spring.smooth(0f);
    private final Spring press = Spring.snappy(0f);

    public ToggleSwitch(boolean initial) {
        // The spring starts at the initial state, so the first frame draws the switch settled,
        // with no slide-in.
        this.value = Spring.snappy(initial ? 1f : 0f);
    }

    /** Jumps to the state with no in-between animation. */
    public void snap(boolean on) {
        value.snap(on ? 1f : 0f);
    }

    public void render(UiContext f, float x, float y, float w, float h, boolean on, boolean hovered, boolean pressed) {
        // The target is set again on every call, so passing a new `on` value is enough to start
        // the slide, and no separate setter is needed.
        float on01 = value.target(on ? 1f : 0f).update(MotionPreset.TOGGLE.dt(f.dt));
        float hv = hover.target(hovered ? 1f : 0f).update(MotionPreset.HOVER.dt(f.dt));
        float dn = press.target(pressed ? 1f : 0f).update(MotionPreset.TOGGLE.dt(f.dt));

        GuiPainter p = f.canvas;

        // Track: neutral fill that brightens on hover; fades in the accent gradient when on.
        p.roundRect(x, y, w, h, h / 2f, Colors.lerp(0x1CFFFFFF, 0x2BFFFFFF, hv));
        // Clamped because it is used as an alpha, while `travel` below uses the raw spring value.
        float a = Math.max(0f, Math.min(1f, on01));
        // Below this threshold the glow and gradient layers would barely show, so they are
        // skipped.
        if (a > 0.005f) {
            p.glow(x, y, w, h, h / 2f, 14f, Colors.withAlpha(Palette.VIOLET, 0.34f * a));
            p.pushAlpha(a);
            p.roundRectGradient(x, y, w, h, h / 2f, 0f, Palette.INDIGO, Palette.MAGENTA);
            p.popAlpha();
        }

        // Knob — gains width under pointer-down so the tap "presses" into the track.
        float pad = Math.max(2.5f, h * 0.14f);
        float kd = h - pad * 2f;
        float stretch = dn * kd * 0.30f;
        // Taking `stretch` out of the travel keeps the right edge of a widened knob at the inner
        // padding. With w = 40, h = 20 and a full press, travel = 40 − 5.6 − 14.4 − 4.32 = 15.68,
        // so the knob ends at x + 37.2, which is w − pad.
        float travel = (w - pad * 2f - kd - stretch) * on01;
        float kx = x + pad + travel;
        p.shadow(kx, y + pad, kd + stretch, kd, kd / 2f, 6f, 0f, 0f, 1.5f, 0x66000000);
        p.roundRect(kx, y + pad, kd + stretch, kd, kd / 2f, 0xFFFFFFFF);
    }
}
