/*
 * Acts as a preview widget by building one SneakMotion from the module, forwarding every render
 * call to it unchanged, and reporting a fixed height of 196 regardless of width.
 */
package dev.bellevo.features.roles;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost.PreviewWidget;

/** Preview widget that delegates rendering to {@link SneakMotion}. */
final class RolesHudElement implements PreviewWidget {

    private final SneakMotion delegate;

    RolesHudElement(RolesModule module) {
        this.delegate = new SneakMotion(module);
    }

    @Override
    public float height() {
        // Constant height, so the layout never depends on what the delegate draws.
        return 196.0F;
    }

    @Override
    public void render(UiContext context, float x, float y, float width, boolean editor) {
        delegate.render(context, x, y, width, editor);
    }
}
