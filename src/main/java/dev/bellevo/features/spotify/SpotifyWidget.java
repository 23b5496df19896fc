/*
 * Adapts SpotifyPanel to the PreviewHost.PreviewWidget contract: it builds one SpotifyPanel for
 * the given module, reports a fixed height and forwards rendering, press, drag and release to it
 * with the arguments unchanged.
 */
package dev.bellevo.features.spotify;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost;

final class SpotifyWidget implements PreviewHost.PreviewWidget {

    private final SpotifyPanel renderer;

    SpotifyWidget(SpotifyModule module) {
        this.renderer = new SpotifyPanel(module);
    }

    @Override
    public float height() {
        // The height is constant and does not change with what the panel shows.
        return 348.0F;
    }

    @Override
    public void render(UiContext ui, float mx, float my, float delta, boolean expired) {
        renderer.render(ui, mx, my, delta, expired);
    }

    @Override
    public boolean mouseDown(float mx, float my, int button) {
        return renderer.mouseDown(mx, my, button);
    }

    @Override
    public void mouseDrag(float mx, float my) {
        renderer.mouseDrag(mx, my);
    }

    @Override
    public void mouseUp() {
        renderer.mouseUp();
    }
}
