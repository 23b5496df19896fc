/*
 * Draws one module as an animated card and answers hit tests for its switch and settings button.
 * The caller passes position, width, entry progress and interactivity to render each frame; render
 * stores that geometry so overSwitch and overSettingsButton test against the last drawn layout.
 * Hover, press, on-state and button hover are smoothed by separate springs. ripple records a click
 * point that drawRipple then expands and fades over later frames, and the caller sets pressed.
 */
package dev.bellevo.gui.cards;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.module.Module;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.ui.widget.ToggleSwitch;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN;

final class ModuleCard {
    static final float HEIGHT = 112, RADIUS = 18;
    private static final float PAD = 18, SWITCH_W = 40, SWITCH_H = 22, BUTTON = 28;

    final Module module;
    final Object key = new Object(), settingsKey = new Object();
    /**
     * active starts at the module's current state so a card built for an enabled module doesn't
     * animate in from off.
     */
    private final Spring hover = Spring.smooth(0), press = Spring.snappy(0), active;
    private final Spring buttonHover = Spring.smooth(0);
    private final ToggleSwitch toggle;
    private float rippleStart = -10, rippleX, rippleY;

    /**
     * Written by render; zero until the first render, so hit tests before then use an empty card.
     */
    float x, y, width, h;
    boolean pressed;

    ModuleCard(Module module) {
        this.module = module;
        this.active = Spring.snappy(module.switchedOn() ? 1 : 0);
        this.toggle = new ToggleSwitch(module.switchedOn());
    }

    boolean hasSettingsButton() {
        return module.toggleable() && !module.settings().isEmpty();
    }

    boolean overSettingsButton(float mx, float my) {
        if (!hasSettingsButton()) return false;
        // The button sits left of the switch with a 10 px gap: for x = 0 and width 300, bx = 300 -
        // 18 - 40 - 10 - 28 = 204, spanning 204 to 232.
        float bx = x + width - PAD - SWITCH_W - 10 - BUTTON;
        float by = y + 19;
        return mx >= bx && mx <= bx + BUTTON && my >= by && my <= by + BUTTON;
    }

    boolean overSwitch(float mx, float my) {
        // The switch hit box is padded 6 px on every side, giving a 52 × 34 target.
        float sx = x + width - PAD - SWITCH_W, sy = y + 22;
        return module.toggleable()
                && mx >= sx - 6 && mx <= sx + SWITCH_W + 6
                && my >= sy - 6 && my <= sy + SWITCH_H + 6;
    }

    void ripple(float time, float mx, float my) {
        rippleStart = time;
        rippleX = mx;
        rippleY = my;
    }

    void render(UiContext ctx, float cx, float cy, float w, float enter, float offset, boolean interactive) {
        x = cx;
        y = cy;
        width = w;
        h = HEIGHT;
        GuiPainter g = ctx.canvas;
        float dt = ctx.dt;
        boolean hovered = interactive && ctx.hover(key, cx, cy, w, HEIGHT, UiContext.CursorType.HAND);
        boolean buttonHovered = hovered && overSettingsButton(ctx.mouseX, ctx.mouseY);
        // Over the button, settingsKey is claimed with a hand cursor on top of the card's own
        // hover.
        if (buttonHovered) ctx.claim(settingsKey, UiContext.CursorType.HAND);

        float hv = hover.target(hovered ? 1 : 0).update(MotionPreset.HOVER.dt(dt));
        float pr = press.target(pressed && hovered ? 1 : 0).update(MotionPreset.TOGGLE.dt(dt));
        float act = active.target(module.switchedOn() ? 1 : 0).update(MotionPreset.TOGGLE.dt(dt));
        float botHv = buttonHover.target(buttonHovered ? 1 : 0).update(MotionPreset.HOVER.dt(dt));
        // Clamped to [0, 1] because the value is used as a blend weight for the surface and icon.
        float on = Math.max(0, Math.min(1, act));

        g.push();
        // At enter 0 the card sits offset px sideways and 18 px lower; full hover lifts it 2.5 px.
        g.translate(offset * (1 - enter), (1 - enter) * 18f - hv * 2.5f);
        // Scales about the centre from 0.97 at enter 0 to 1.0, and a press shrinks it a further
        // 1.8%.
        g.scaleAround((0.97f + 0.03f * enter) * (1f - pr * 0.018f), cx + w / 2, cy + HEIGHT / 2);
        g.pushAlpha(enter);

        Widgets.surface(g, cx, cy, w, HEIGHT, RADIUS, 0.25f + hv * 0.55f, Math.max(on * 0.5f, hv * 0.3f));
        drawRipple(g, ctx.time);

        Widgets.iconTile(g, cx + PAD, cy + PAD, 40, 12, module.icon(), on, hv);

        if (module.toggleable())
            toggle.render(ctx, cx + w - PAD - SWITCH_W, cy + 22, SWITCH_W, SWITCH_H, module.switchedOn(), hovered, pressed && hovered);
        else
            g.icon("chevron-right", cx + w - PAD - 8, cy + 33, 16f, Colors.lerp(Palette.TEXT_3, Palette.TEXT, hv));

        if (hasSettingsButton()) {
            float bx = cx + w - PAD - SWITCH_W - 10 - BUTTON;
            float bcy = cy + 19;
            g.circle(bx + BUTTON / 2, bcy + BUTTON / 2, BUTTON / 2, Colors.withAlpha(0xFFFFFFFF, 0.04f + 0.08f * botHv + 0.03f * hv));
            g.icon("sliders-horizontal", bx + BUTTON / 2, bcy + BUTTON / 2, 14f, Colors.lerp(Palette.TEXT_3, Palette.TEXT, Math.max(botHv, hv * 0.5f)));
        }

        float textW = w - PAD * 2;
        float kbdW = 0;
        if (module.key() != GLFW_KEY_UNKNOWN) {
            String key = Widgets.keyName(module.key());
            kbdW = g.textWidth(FontWeight.SEMIBOLD, key, 10f) + 12;
            Widgets.keyCap(g, key, cx + w - PAD - kbdW, cy + HEIGHT - 26, 10f, Palette.TEXT_2);
            // kbdW reserves the key cap's text width, 12 px of cap padding and a 10 px gap, so the
            // description is ellipsized short of the cap.
            kbdW += 10;
        }

        g.text(FontWeight.SEMIBOLD, module.name(), cx + PAD, cy + 66, 14.5f, Palette.TEXT);
        g.text(FontWeight.REGULAR, TextWrapper.ellipsize(FontWeight.REGULAR, module.description(), 11.5f, textW - kbdW, 0), cx + PAD, cy + 86, 11.5f, Colors.lerp(Palette.TEXT_2, AccentTheme.tint(0xFFCFC8EA), hv * 0.5f));

        g.popAlpha();
        g.pop();
    }

    private void drawRipple(GuiPainter g, float time) {
        // rippleStart starts at -10, so no ripple shows until ripple is called; the age is scaled
        // by TOGGLE speed and the ripple lasts 0.7 of that time.
        float age = (time - rippleStart) * MotionPreset.TOGGLE.speed();
        if (age < 0 || age > 0.7f) return;
        float progress = age / 0.7f;
        // Cubic ease-out: progress 0.5 gives 1 - 0.125 = 0.875, so most of the growth happens
        // early.
        float e = 1 - (1 - progress) * (1 - progress) * (1 - progress);
        // Grows from 20 px to 20 plus 1.1 × the larger side: on a 300-wide card, 20 + 330 = 350.
        float radius = 20 + e * Math.max(width, HEIGHT) * 1.1f;
        int color = module.switchedOn() ? Palette.MAGENTA : Palette.INDIGO;
        // Clipped to the card's rounded shape using the geometry stored by render.
        g.pushClip(x, y, width, HEIGHT, RADIUS);
        g.glowCircle(rippleX, rippleY, radius * 0.5f, radius, Colors.withAlpha(color, 0.30f * (1 - progress) * (1 - progress)));
        g.popClip();
    }
}
