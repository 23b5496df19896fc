/*
 * The haze preview: ridges of land that pale into the sky with distance, the nearest drawn
 * darkest, drifting slowly sideways. It takes no clicks.
 */
package dev.bellevo.features.haze;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.theme.Palette;

final class HazeRenderer {
    private static final float HEIGHT = 258;

    HazeRenderer(HazeModule module) {
    }

    void render(UiContext context, float x, float y, float width, boolean hovered) {
        GuiPainter canvas = context.canvas;
        canvas.pushClip(x, y, width, HEIGHT, 14);
        canvas.roundRectGradient(x, y, width, HEIGHT, 14, 90, Palette.SURFACE_HI, Palette.TEXT_3);
        // Five ridges from far to near; each step is less hazy, so the land fades with distance.
        for (int ridge = 0; ridge < 5; ridge++) {
            int color = Colors.lerp(Palette.TEXT_2, Palette.BG_0, ridge / 4F);
            float base = y + HEIGHT * (0.45F + 0.11F * ridge);
            float drift = context.time * (4 + 6 * ridge);
            for (float px = 0; px < width; px += 6) {
                float wave = (float) (Math.sin((px + drift) * 0.021F + ridge * 1.7F) + 0.5F * Math.sin((px + drift) * 0.053F + ridge));
                float top = base - 18 * wave;
                canvas.rect(x + px, top, 6, y + HEIGHT - top, color);
            }
        }
        canvas.popClip();
    }

    boolean mouseDown(float mouseX, float mouseY, int button) {
        return false;
    }
}
