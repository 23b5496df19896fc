/*
 * The name tags preview: three tags at different distances over a dusk backdrop, drawn as the
 * world tags are with the module's size, distance scaling, plate, shadow and colour settings; the
 * middle one is a crowd with its count.
 */
package dev.bellevo.features.nametags;

import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;

import net.minecraft.class_2561;

/**
 * Draws the preview panel: a clipped rounded backdrop with a ground band, then three sample tags
 * that go through the same plate, shadow, extra-text and distance-scaling steps as world tags. The
 * layouts are built on first use and kept across frames, and the tags are drawn from farthest to
 * nearest so nearer plates overlap farther ones.
 */
final class NameTagWidget {
    private static final float HEIGHT = 222F;
    private static final String[] NAMES = {"Steve", "Alex", "Zombie"};
    private static final float[] DISTANCES = {4F, 10F, 24F};

    private final NameTagsModule module;
    private final TagLayout[] layouts = new TagLayout[NAMES.length];
    private boolean colors;

    NameTagWidget(NameTagsModule module) {
        this.module = module;
    }

    void render(UiContext ui, float x, float y, float width, boolean interactive) {
        GuiPainter painter = ui.canvas;
        painter.pushClip(x, y, width, HEIGHT, 14F);
        painter.roundRectGradient(x, y, width, HEIGHT, 14F, 90F, 0xFF2B3350, 0xFF141722);
        painter.roundRect(x, y + HEIGHT * 0.7F, width, HEIGHT * 0.3F, 0F, 0xFF1B2A1E);
        // The colour flag is baked into each layout, so the layouts are rebuilt on the first
        // render and whenever that setting flips.
        if (colors != module.colors.enabled() || layouts[0] == null) {
            colors = module.colors.enabled();
            for (int i = 0; i < NAMES.length; i++)
                layouts[i] = TagLayout.of(class_2561.method_43470(NAMES[i]), 9F, FontWeight.MEDIUM, FontWeight.BOLD, -1, colors, false);
        }
        // Runs backwards so the far tag at 24 is painted first and the near one at 4 ends up on
        // top.
        for (int i = NAMES.length - 1; i >= 0; i--) {
            float scale = 1.6F * module.size.floatValue() * TagMath.scale(DISTANCES[i], TagMath.BASE_FOV, module.scaling.floatValue());
            // The middle tag always shows a crowd of three, and the far one gets hearts for 20
            // health only while health is on.
            String extra = i == 1 ? " ×" + TagMath.count(3) : module.health.enabled() && i == 2 ? "  ♥" + TagMath.hearts(20F) : "";
            float extraWidth = extra.isEmpty() ? 0F : painter.textWidth(FontWeight.MEDIUM, extra, 9F);
            // Centres the tag on the translated origin, so a 60-wide tag starts at -30.
            float tagWidth = layouts[i].width + extraWidth, left = -tagWidth / 2F;
            painter.push();
            // The tags step right and up with distance: at a height of 222 their centres sit at
            // 111, about 93 and about 75.
            painter.translate(x + width * (0.25F + 0.25F * i), y + HEIGHT * (0.5F - 0.08F * i));
            painter.scale(scale);
            // The plate spans -13 to 4, whose middle, -4.5, is where the text below is centred.
            painter.roundRect(left - 4F, -13F, tagWidth + 8F, 17F, 4.5F, Colors.withAlpha(0xFF000000, module.background.floatValue()));
            if (module.shadow.enabled()) layouts[i].drawShadow(painter, left, -4.5F, 1F);
            layouts[i].draw(painter, left, -4.5F);
            if (!extra.isEmpty()) painter.text(FontWeight.MEDIUM, extra, left + layouts[i].width, -4.5F, 9F, 0xFFDDDDDD,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            painter.pop();
        }
        painter.popClip();
    }

    boolean mouseDown(float x, float y, int button) {
        return false;
    }
}
