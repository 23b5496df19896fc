/*
 * Fits a GlassPreview into the preview host as a fixed-height widget: every render and mouse call
 * goes straight to one GlassPreview built from the module when the panel is created, and the panel
 * keeps no other state.
 */
package dev.bellevo.features.glass;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost;

final class GlassPanel implements PreviewHost.PreviewWidget {
    private final GlassPreview renderer;

    GlassPanel(GlassModule module) {
        this.renderer = new GlassPreview(module);
    }

    @Override
    public float height() {
        // The host gets the same height every frame, whatever width render is given.
        return 242.0F;
    }

    @Override
    public void render(UiContext ui, float x, float y, float width, boolean enabled) {
        this.renderer.render(ui, x, y, width, enabled);
    }

    @Override
    public boolean mouseDown(float mouseX, float mouseY, int button) {
        return this.renderer.mouseDown(mouseX, mouseY, button);
    }

    @Override
    public void mouseDrag(float mouseX, float mouseY) {
        this.renderer.mouseDrag(mouseX, mouseY);
    }

    @Override
    public void mouseUp() {
        this.renderer.mouseUp();
    }
}
