/*
 * Settings screen for a HitSplashModule, built from the module and HitSplash.of(module).
 */
package dev.bellevo.features.hitsplash;

import dev.bellevo.loader.fabric.SettingsScreen;

final class HitSplashPanel extends SettingsScreen {
    HitSplashPanel(HitSplashModule module) {
        super(module, HitSplash.of(module));
    }
}
