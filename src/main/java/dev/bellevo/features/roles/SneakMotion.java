/*
 * The roles preview: your own flat skin figure on a plate, with your name tag above it laid out as
 * tags show it, your role first (a sample one while you have none). Every few seconds the figure
 * sneaks, and the tag dims as a sneaking player's does.
 */
package dev.bellevo.features.roles;

import dev.bellevo.font.FontWeight;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.visual.PlayerModels;
import dev.bellevo.theme.Palette;

import net.minecraft.class_2561;
import net.minecraft.class_2583;

final class SneakMotion {
    private static final float HEIGHT = 196;
    private static final String SAMPLE = "&6Owner";
    private final RolesModule module;

    SneakMotion(RolesModule module) {
        this.module = module;
    }

    void render(UiContext context, float x, float y, float width, boolean editor) {
        GuiPainter canvas = context.canvas;
        canvas.pushClip(x, y, width, HEIGHT, 14);
        canvas.roundRectGradient(x, y, width, HEIGHT, 14, 90, Palette.SURFACE_HI, Palette.BG_0);
        // A dip of 0.6 s every 4 s.
        float cycle = context.time % 4;
        float sneak = cycle < 0.6F ? (float) Math.sin(cycle / 0.6F * Math.PI) : 0;
        float centerX = x + width / 2;
        float feetY = y + HEIGHT - 22;
        canvas.push();
        canvas.translate(centerX, feetY);
        canvas.scale(1, 1 - 0.12F * sneak);
        canvas.translate(-centerX, -feetY);
        SkinFigureRenderer.figure(canvas, PlayerModels.skin().comp_1626().comp_3627(), centerX, feetY);
        canvas.pop();
        String name = RolesModule.ownName();
        class_2561 role = module.role(name);
        class_2561 tag = class_2561.method_43473().method_10852(role != null ? role : LegacyText.legacy(SAMPLE, class_2583.field_24360))
                .method_10852(class_2561.method_43470(" " + name));
        TextLayout layout = TextLayout.of(tag, 11, FontWeight.REGULAR, FontWeight.SEMIBOLD, Palette.TEXT, true, false)
                .truncated(width - 32, FontWeight.REGULAR);
        float tagY = feetY - 64 * (1 - 0.12F * sneak) - 22;
        canvas.roundRect(centerX - layout.width / 2 - 6, tagY - 8, layout.width + 12, 16, 4, 0x40000000);
        canvas.pushAlpha(1 - 0.55F * sneak);
        layout.drawShadow(canvas, centerX - layout.width / 2, tagY, 1);
        layout.draw(canvas, centerX - layout.width / 2, tagY);
        canvas.popAlpha();
        canvas.popClip();
    }
}
