/*
 * The hand movement preview: the chosen swing played over and over on a blade seen from the side,
 * at the module's speed and strength, with the style's name. A click moves on to the next style.
 */
package dev.bellevo.features.hand;

import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.UiSoundPolicy;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;

final class HandMovementController {
    private static final float HEIGHT = 100;
    private final HandMovementModule module;
    private final SwingStyle.Pose pose = new SwingStyle.Pose();

    HandMovementController(HandMovementModule module) {
        this.module = module;
    }

    void render(UiContext context, float x, float y, float width, boolean hovered) {
        GuiPainter canvas = context.canvas;
        canvas.roundRect(x, y, width, HEIGHT, 14, hovered ? Palette.SURFACE_HI : Palette.SURFACE);
        int index = module.style.index();
        float duration = 0.3F / module.speed.floatValue();
        float p = Math.min(1, context.time % (duration + 0.8F) / duration);
        if (index == 0) {
            // Vanilla's swing, for comparison.
            float wave = (float) Math.sin(Math.sqrt(p) * Math.PI);
            pose.rest(45);
            pose.pitch = -80 * wave;
        } else {
            SwingStyle.values()[index - 1].item(p, module.strength.floatValue(), pose);
        }
        // The blade seen from the side: pitch tips it, yaw and z move its tip toward the viewer.
        float angle = (float) Math.toRadians(-60 + pose.pitch);
        float length = 44 * (1 + pose.z) * (float) Math.cos(Math.toRadians(pose.yaw - 45));
        float px = x + width * 0.35F + pose.x * 60;
        float py = y + HEIGHT * 0.75F - pose.y * 60;
        canvas.line(px, py, px + length * (float) Math.cos(angle), py + length * (float) Math.sin(angle), 5, AccentTheme.accent());
        canvas.circle(px, py, 6, Palette.TEXT_2);
        canvas.text(FontWeight.MEDIUM, module.style.get(), x + width * 0.7F, y + HEIGHT / 2, 13, Palette.TEXT,
                HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
    }

    boolean mouseDown(float mouseX, float mouseY) {
        module.style.select(module.style.index() + 1);
        UiSoundPolicy.play("SELECT");
        return true;
    }
}
