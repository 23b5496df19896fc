/*
 * Module settings screen with an anonymous WardrobeView preview, 493 units tall, that draws one
 * HaloRingPanel at its origin and passes mouse presses to it; the final lambda builds a new
 * HaloSettingsPanel for the same module each time it is called.
 */
package dev.bellevo.features.halo;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.ModuleSettingsScreen;

final class HaloFeature extends ModuleSettingsScreen {
    HaloFeature(HaloModule module) {
        super(module, new WardrobeView() {
            private final HaloRingPanel ring = new HaloRingPanel(module);

            @Override
            public float height() {
                return 493.0f;
            }

            @Override
            public void render(UiContext ui, float delta) {
                ring.render(ui, 0.0f, 0.0f, delta, true);
            }

            @Override
            public boolean mouseDown(float mouseX, float mouseY, int button) {
                return ring.mouseDown(mouseX, mouseY, button);
            }
        }, () -> new HaloSettingsPanel(module));
    }
}
