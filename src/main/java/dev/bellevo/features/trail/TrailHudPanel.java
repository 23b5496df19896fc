/*
 * Adapts a TrailModule to the preview host's widget interface: one TrailPanelRenderer is built per
 * panel, and drawing and mouse presses go straight to it with their arguments unchanged.
 */
package dev.bellevo.features.trail;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost;

/** Preview widget that hands drawing and clicks to a {@link TrailPanelRenderer}. */
final class TrailHudPanel implements PreviewHost.PreviewWidget {
    private final TrailPanelRenderer renderer;

    TrailHudPanel(TrailModule module) {
        renderer = new TrailPanelRenderer(module);
    }

    @Override
    public float height() {
        // Constant, independent of the module's state or the closing flag.
        return 307.0F;
    }

    @Override
    public void render(UiContext context, float x0, float x1, float y, boolean closing) {
        renderer.render(context, x0, x1, y, closing);
    }

    @Override
    public boolean mouseDown(float mx, float my, int button) {
        return renderer.mouseDown(mx, my, button);
    }
}
