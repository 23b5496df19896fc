/*
 * Preview widget with a fixed height that hands drawing and mouse presses to a ring panel built
 * from the same module.
 */
package dev.bellevo.features.halo;

final class HaloPanel implements dev.bellevo.loader.fabric.PreviewHost.PreviewWidget {
    private final HaloRingPanel ring;

    HaloPanel(HaloModule module) {
        ring = new HaloRingPanel(module);
    }

    @Override
    public float height() {
        // Constant height, independent of the width passed to render.
        return 493.0f;
    }

    @Override
    public void render(dev.bellevo.l.ui.UiContext ctx, float left, float top, float width, boolean visible) {
        ring.render(ctx, left, top, width, visible);
    }

    @Override
    public boolean mouseDown(float mx, float my, int button) {
        return ring.mouseDown(mx, my, button);
    }
}
