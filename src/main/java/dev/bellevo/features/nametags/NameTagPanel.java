/*
 * Adapts a NameTagWidget built from the module to the preview host's widget interface. Rendering
 * and mouse presses pass straight through to it, and the height is fixed.
 */
package dev.bellevo.features.nametags;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost;

final class NameTagPanel implements PreviewHost.PreviewWidget {

    private final NameTagWidget renderer;

    NameTagPanel(NameTagsModule module) {
        renderer = new NameTagWidget(module);
    }

    @Override
    public float height() {
        // Constant, whatever the scale or module state.
        return 222f;
    }

    @Override
    public void render(UiContext ui, float x, float y, float scale, boolean interactive) {
        renderer.render(ui, x, y, scale, interactive);
    }

    @Override
    public boolean mouseDown(float mx, float my, int button) {
        return renderer.mouseDown(mx, my, button);
    }
}
