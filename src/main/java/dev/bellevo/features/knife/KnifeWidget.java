/*
 * Adapts a knife renderer to the preview host's widget interface. Each callback (height, render,
 * and the mouse down, drag and up events) passes its arguments straight to one renderer created
 * from the module at construction, and mouseDown returns the renderer's result unchanged.
 */
package dev.bellevo.features.knife;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost;

/** Preview widget that delegates to a knife renderer. */
final class KnifeWidget implements PreviewHost.PreviewWidget {
    private final KnifeRenderer renderer;

    KnifeWidget(KnifeModule module) {
        this.renderer = new KnifeRenderer(module);
    }

    @Override
    public float height() {
        return renderer.height(); }

    @Override
    public void render(UiContext ctx, float x, float y, float alpha, boolean hovered) {
        renderer.render(ctx, x, y, alpha, hovered);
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
