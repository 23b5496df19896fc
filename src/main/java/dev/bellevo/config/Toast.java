/*
 * Keeps at most one live notification plus one fading ghost of the one before it. show and dismiss
 * only move messages between the current and leaving slots and stamp their times. render runs
 * every frame: it ages both messages against the MENU motion speed, expires the current one and
 * draws both through draw. The action button's hit area comes from the last draw, so mouseDown and
 * act only do anything for a message that carries a runnable, and both end by dismissing it
 * unless the runnable showed a new message.
 */
package dev.bellevo.config;

import org.jspecify.annotations.Nullable;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;

/** One transient notification at a time, with its outgoing ghost, so replacing one never hard-cuts. */
final class Toast {
    private static final float HEIGHT = 40F;

    /**
     * born is the show time and life is the lifespan in motion-scaled seconds; render compares
     * life against the message's age.
     */
    private record Message(
            String icon, String text,
            @Nullable String action, @Nullable Runnable run,
            boolean warn, float born, float life
    ) {
    }

    private @Nullable Message current;
    // When a message is replaced, the old one keeps sliding out from here.
    private @Nullable Message leaving;
    /**
     * Starts well in the past so that no ghost animation is implied before the first replacement.
     */
    private float leftAt = -100F;

    private final Painter.Button button = new Painter.Button();

    void show(String icon, String text, float now) {
        show(icon, text, null, null, false, now);
    }

    void warn(String text, float now) {
        show("circle-alert", text, null, null, true, now);
    }

    void show(String icon, String text, @Nullable String action, @Nullable Runnable run, boolean warn, float now) {
        // Only one ghost is kept, so a second replacement during the fade drops the older ghost at
        // once.
        if (current != null) {
            leaving = current;
            leftAt = now;
        }
        // Messages with an action stay 5.5 scaled seconds so there is time to click them; plain
        // ones stay 2.8.
        current = new Message(icon, text, action, run, warn, now, action != null ? 5.5F : 2.8F);
    }

    void dismiss(float now) {
        if (current != null) {
            leaving = current;
            leftAt = now;
            current = null;
        }
    }

    void render(UiContext ui, float cx, float bottom, boolean interactive) {
        var c = ui.canvas;
        float now = ui.time;

        // The replaced message slides away while the new one eases in on top.
        if (leaving != null) {
            // t runs from 0 to 1 over 0.16 scaled seconds. The ghost sinks up to 10 px and fades
            // with alpha (1-t)^2; for example, t = 0.5 gives 5 px and alpha 0.25.
            float t = (now - leftAt) * MotionPreset.MENU.speed() / 0.16F;
            if (t >= 1F) {
                leaving = null;
            } else {
                float off = t * 10F;
                draw(ui, c, leaving, cx, bottom + off, (1F - t) * (1F - t), false);
            }
        }

        var m = current;
        if (m == null) return;
        float age = (now - m.born()) * MotionPreset.MENU.speed();
        // Expiry goes through dismiss, so the message leaves with the same ghost slide as a
        // replacement.
        if (age > m.life()) {
            dismiss(now);
            return;
        }
        // Eases in over 0.4 scaled seconds while rising from 14 px below its rest position.
        float in = Easing.EMPHASIZED.apply(Math.min(1F, age / 0.4F));
        draw(ui, c, m, cx, bottom + (1F - in) * 14F, in, interactive);
    }

    private void draw(UiContext ui, GuiPainter c, Message m, float cx, float bottom, float alpha, boolean interactive) {
        float textW = c.textWidth(FontWeight.MEDIUM, m.text(), 12.5F);
        float actionW = m.action() != null
                ? Painter.Button.width(c, null, m.action(), 28F) + 10F : 0F;
        // Left padding 14, icon circle 26, gap 10, then the text, right padding 18, and the button
        // plus its 10 px gap. For example, 100 px of text with no action gives a width of 168, so
        // x = cx - 84.
        float width = 14F + 26F + 10F + textW + 18F + actionW;
        float x = cx - width / 2F;
        float y = bottom - HEIGHT;

        c.pushAlpha(alpha);
        Widgets.surface(c, x, y, width, HEIGHT, HEIGHT / 2F, 0.9F, m.warn() ? 0F : 0.35F);

        float midY = y + HEIGHT / 2F;
        // Warnings use one warm colour; info toasts use the palette's magenta and a theme-tinted icon.
        int accent = m.warn() ? 0xFFFF8BA7 : Palette.MAGENTA;
        c.circle(x + 14F + 13F, midY, 13F, Colors.withAlpha(accent, 0.16F));
        c.icon(m.icon(), x + 14F + 13F, midY, 13.5F, m.warn() ? 0xFFFF8BA7 : AccentTheme.tint(0xFFE4C9FF));
        c.text(FontWeight.MEDIUM, m.text(), x + 14F + 26F + 10F, midY, 12.5F, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

        if (m.action() != null) {
            // Right-aligns the button 8 px inside the pill; actionW minus its gap is the button's
            // own width.
            float bx = x + width - 8F - (actionW - 10F);
            // The button only takes input once the toast is almost fully opaque, so it can't be
            // clicked while fading in or out.
            button.render(ui, bx, midY, 28F, null, m.action(), Painter.ButtonStyle.QUIET,
                    interactive && alpha > 0.9F);
        }

        // A thin line shows how much of the message's life is left.
        float remaining = Math.min(1F, (ui.time - m.born()) * MotionPreset.MENU.speed() / m.life());
        // The bar spans the pill minus a half-height cap at each end and shrinks as the elapsed
        // fraction of life rises; it is not drawn below 1 px.
        float lineW = (width - HEIGHT) * (1F - remaining);
        if (lineW > 1F) {
            c.roundRect(x + HEIGHT / 2F, y + HEIGHT - 2.5F, lineW, 1.5F, 0.75F, Colors.withAlpha(accent, 0.45F));
        }
        c.popAlpha();
    }

    void act(float now) {
        var m = current;
        if (m != null && m.run() != null) {
            m.run().run();
            if (current == m) dismiss(now);
        }
    }

    boolean mouseDown(float mx, float my, float now) {
        var m = current;
        if (m == null || m.run() == null) return false;
        // Uses the button bounds from the most recent render.
        if (button.hit(mx, my)) {
            button.press();
            m.run().run();
            if (current == m) dismiss(now);
            return true;
        }
        return false;
    }
}
