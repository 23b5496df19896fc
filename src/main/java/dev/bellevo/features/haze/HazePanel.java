/*
 * Shows a haze preview widget in the preview host by delegating drawing and mouse input to a
 * HazeRenderer built for the module.
 */
package dev.bellevo.features.haze;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost;

final class HazePanel implements PreviewHost.PreviewWidget {
    private final HazeRenderer renderer;

    HazePanel(HazeModule module) {
        this.renderer = new HazeRenderer(module);
    }

    @Override
    public float height() {
        // This is a fixed height that the host reserves, whatever the renderer draws.
        return 258.0F;
    }

    @Override
    public void render(UiContext context, float x, float y, float timeMillis, boolean hovered) {
        this.renderer.render(context, x, y, timeMillis, hovered);
    }

    @Override
    public boolean mouseDown(float mouseX, float mouseY, int button) {
        // Every button is passed on, so the renderer alone decides which clicks count.
        return this.renderer.mouseDown(mouseX, mouseY, button);
    }
}
