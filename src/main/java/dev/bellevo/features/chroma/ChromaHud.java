/*
 * Adapts a ChromaWidget to the preview host's widget interface, passing rendering and mouse
 * presses to one widget built from the module, and reporting a fixed height.
 */
package dev.bellevo.features.chroma;

import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.l.ui.UiContext;

/**
 * The Chroma preview; it delegates to a {@link ChromaWidget}.
 */
final class ChromaHud implements PreviewHost.PreviewWidget {

    private final ChromaWidget panel;

    ChromaHud(ChromaModule module) {
        this.panel = new ChromaWidget(module);
    }

    @Override
    public float height() {
        // Constant, whatever width render is later given.
        return 214.0F;
    }

    @Override
    public void render(UiContext context, float x, float y, float w, boolean hovering) {
        panel.render(context, x, y, w, hovering);
    }

    @Override
    public boolean mouseDown(float mx, float my, int button) {
        return panel.mouseDown(mx, my, button);
    }
}
