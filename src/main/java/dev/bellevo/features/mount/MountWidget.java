/*
 * Adapts the Mounts page panel to the preview host: the widget owns one MountPanel and passes
 * height, drawing, mouse events and close straight to it.
 */
package dev.bellevo.features.mount;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost.PreviewWidget;

final class MountWidget implements PreviewWidget {
    private final MountPanel panel;

    /**
     * The panel is built once here and kept for the widget's whole life.
     */
    MountWidget(MountModule module) { panel = new MountPanel(module); }

    @Override public float height() { return MountPanel.PANEL_HEIGHT; }

    @Override public void render(UiContext u, float x, float y, float now, boolean active) {
        panel.render(u, x, y, now, active);
    }

    @Override public boolean mouseDown(float x, float y, int button) {
        return panel.mouseDown(x, y, button);
    }

    @Override public void mouseDrag(float x, float y) {
        panel.mouseDrag(x, y);
    }

    @Override public void mouseUp() { panel.mouseUp(); }

    @Override public void close() { panel.close(); }
}
