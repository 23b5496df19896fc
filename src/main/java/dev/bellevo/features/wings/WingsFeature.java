/*
 * Builds the wings module's settings screen from an anonymous WardrobeView and a Photo factory.
 * The view reports a fixed height of 406 and passes rendering and mouse presses to one Widgets
 * instance.
 */
package dev.bellevo.features.wings;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.ModuleSettingsScreen;

final class WingsFeature extends ModuleSettingsScreen {
    WingsFeature(WingsModule module) {
        super(module, new WardrobeView() {
            private final Widgets widgets = new Widgets(module);

            @Override
            public float height() {
                return 406F;
            }

            @Override
            public void render(UiContext context, float animationTime) {
                widgets.render(context, 0F, 0F, animationTime, true);
            }

            @Override
            public boolean mouseDown(float mouseX, float mouseY, int button) {
                return widgets.mouseDown(mouseX, mouseY, button);
            }
        }, () -> new Photo(module));
    }
}
