/*
 * Settings screen for a HaloModule, built from HaloMenu.of(module).
 */
package dev.bellevo.features.halo;

import dev.bellevo.loader.fabric.SettingsScreen;

final class HaloSettingsPanel extends SettingsScreen {
    HaloSettingsPanel(HaloModule module) {
        super(module, HaloMenu.of(module));
        module.studio = true;
    }
}
