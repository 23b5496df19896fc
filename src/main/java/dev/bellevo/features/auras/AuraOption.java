package dev.bellevo.features.auras;

import dev.bellevo.loader.fabric.SettingsScreen;

/** Aura's settings screen, beside the studio of {@link AuraMenu}. */
final class AuraOption extends SettingsScreen {

    AuraOption(AuraModule module) {
        super(module, AuraMenu.of(module));
    }
}
