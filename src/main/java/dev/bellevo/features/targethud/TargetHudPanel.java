/*
 * Wraps a HudRenderer built from the given TargetHud as a PreviewHost.PreviewWidget, reporting a
 * fixed 222-unit height and passing render and mouse-down calls straight through; it overrides no
 * drag or release handling.
 */
package dev.bellevo.features.targethud;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost;

final class TargetHudPanel implements PreviewHost.PreviewWidget {

    private final HudRenderer renderer;

    TargetHudPanel(TargetHud hud) {
        this.renderer = new HudRenderer(hud);
    }

    @Override
    public float height() {
        return 222.0F;
    }

    @Override
    public void render(UiContext ui, float mx, float my, float delta, boolean expired) {
        renderer.render(ui, mx, my, delta, expired);
    }

    @Override
    public boolean mouseDown(float mx, float my, int button) {
        return renderer.mouseDown(mx, my, button);
    }
}
