/*
 * The "notifications" HUD element: the Toasts stack, newest on top. Each toast slides in when
 * pushed and fades out before prune, run on every measure, drops it. With no toasts it has no
 * content, so it shows only in the editor, as an empty card.
 */
package dev.bellevo.hud;

import dev.bellevo.anim.Easing;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.theme.Palette;

import java.util.List;

public final class NotificationsElement extends HudElement {
    private static final float WIDTH = 150f, ROW = 30f, GAP = 4f;
    /** Seconds a toast stays unless it asked for longer. */
    private static final float LIFETIME = 3f;

    public NotificationsElement() {
        super("notifications", "Notifications", "Short messages from Bellevo, newest first", "bell", 1, 1);
    }

    @Override
    protected boolean hasContent(HudContext ctx) {
        return !Toasts.toasts().isEmpty();
    }

    @Override
    protected void measure(HudContext ctx, float[] out) {
        Toasts.prune(ctx.time, LIFETIME);
        int rows = Math.max(1, Toasts.toasts().size());
        out[0] = WIDTH;
        out[1] = rows * ROW + (rows - 1) * GAP;
    }

    @Override
    protected void render(GuiPainter p, HudContext ctx) {
        List<Toasts.Toast> toasts = Toasts.toasts();
        if (toasts.isEmpty()) {
            // Outside the editor the element is fading out after its last toast: nothing to draw.
            if (!ctx.editing) return;
            panel(p, WIDTH, ROW);
            icon(p, "bell", 15f, ROW / 2f, 10f, Palette.TEXT_3);
            text(p, FontWeight.MEDIUM, "No notifications", 27f, ROW / 2f, 8f, Palette.TEXT_3,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            return;
        }
        float y = 0f;
        for (Toasts.Toast toast : toasts) {
            float age = ctx.time - toast.createdAt();
            // In over 0.3 s from the side the element sits on; out over the 0.6 s before prune.
            float in = Easing.EMPHASIZED.apply(Math.clamp(age / 0.3f, 0f, 1f));
            float out = Math.clamp((toast.lifetime(LIFETIME) + 0.6f - age) / 0.6f, 0f, 1f);
            p.pushAlpha(in * out);
            p.push();
            p.translate((1f - in) * (rightSide(ctx) ? 14f : -14f), y);
            panel(p, 0f, 0f, WIDTH, ROW, cornerRadius());
            icon(p, toast.icon(), 15f, ROW / 2f, 10f, toast.positive() ? accent() : Palette.TEXT_2);
            text(p, FontWeight.SEMIBOLD, TextWrapper.ellipsize(FontWeight.SEMIBOLD, toast.title(), 8.5f, WIDTH - 35f, 0),
                    27f, 10.5f, 8.5f, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            text(p, FontWeight.REGULAR, TextWrapper.ellipsize(FontWeight.REGULAR, toast.message(), 7.5f, WIDTH - 35f, 0),
                    27f, 20.5f, 7.5f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            p.pop();
            p.popAlpha();
            y += ROW + GAP;
        }
    }
}
