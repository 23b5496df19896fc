/*
 * Adapts a MistView to the preview host's widget interface. The panel reports a fixed height of
 * 216, builds its view once from the module, and hands rendering and mouse presses straight to
 * that view.
 */
package dev.bellevo.features.mist;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost;

final class MistPanel implements PreviewHost.PreviewWidget {
    private final MistView view;

    MistPanel(MistModule module) {
        this.view = new MistView(module);
    }

    @Override
    public float height() { return 216; }

    @Override
    public void render(UiContext ctx, float x, float y, float w, boolean dimmed) {
        view.render(ctx, x, y, w, dimmed);
    }

    @Override
    public boolean mouseDown(float mx, float my, int button) {
        return view.mouseDown(mx, my, button);
    }
}
