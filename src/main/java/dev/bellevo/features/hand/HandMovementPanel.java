/*
 * Shows a hand-movement preview widget of fixed height in the preview host. It builds a
 * HandMovementController for the module and hands it drawing and left clicks.
 */
package dev.bellevo.features.hand;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost;

final class HandMovementPanel implements PreviewHost.PreviewWidget {
    private final HandMovementController movement;

    HandMovementPanel(HandMovementModule module) {
        this.movement = new HandMovementController(module);
    }

    @Override
    public float height() {
        // This is a constant height, independent of the controller's content.
        return 100.0F;
    }

    @Override
    public void render(UiContext context, float x, float y, float timeMillis, boolean hovered) {
        this.movement.render(context, x, y, timeMillis, hovered);
    }

    @Override
    public boolean mouseDown(float mouseX, float mouseY, int button) {
        // Only button 0 reaches the controller. Any other button returns false without calling it.
        return button == 0 && this.movement.mouseDown(mouseX, mouseY);
    }
}
