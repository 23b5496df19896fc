/*
 * Settings screen for the shockwave module, built from the module's button set.
 */
package dev.bellevo.features.shockwave;

import dev.bellevo.loader.fabric.SettingsScreen;

final class ShockwavePanel extends SettingsScreen {
   ShockwavePanel(ShockwaveModule module) {
      super(module, ButtonBuilder.of(module));
   }
}
