package dev.bellevo.features.bokeh;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost;

/**
 * Preview widget of the bokeh module; drawing and clicks are passed on to its preview.
 */
final class BokehWidget implements PreviewHost.PreviewWidget {

    private final BokehPreview bokeh;

    BokehWidget(BokehModule module) {
        this.bokeh = new BokehPreview(module);
    }

    @Override
    public float height() {
        return 216f;
    }

    @Override
    public void render(UiContext context, float x, float y, float width, boolean face) {
        bokeh.render(context, x, y, width, face);
    }

    @Override
    public boolean mouseDown(float x, float y, int button) {
        return bokeh.mouseDown(x, y, button);
    }
}
