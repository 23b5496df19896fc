/*
 * A settings screen for a GlassModule, handing its superclass the module together with
 * GlassStudio.of(module).
 */
package dev.bellevo.features.glass;

import dev.bellevo.loader.fabric.SettingsScreen;

final class GlassOverlay extends SettingsScreen {
    GlassOverlay(GlassModule module) {
        super(module, GlassStudio.of(module));
    }
}
