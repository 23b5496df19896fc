package dev.bellevo.features.afterglow;

import dev.bellevo.loader.fabric.SettingsScreen;

/** Afterglow's settings screen, built from the settings defined in
 *  {@link AfterglowMenu}. */
final class AfterglowOption extends SettingsScreen {

    AfterglowOption(AfterglowModule module) {
        super(module, AfterglowMenu.of(module));
    }
}
