/*
 * Settings screen for the jump circles module, passing the module and JumpCircles.of(module) to
 * SettingsScreen.
 */
package dev.bellevo.features.jumpcircles;

import dev.bellevo.loader.fabric.SettingsScreen;

final class JumpCirclesSettings extends SettingsScreen {

    JumpCirclesSettings(JumpCirclesModule module) {
        super(module, JumpCircles.of(module));
    }
}
