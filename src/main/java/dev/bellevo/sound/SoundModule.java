/*
 * The interface sounds: on or off, and their volume. Running, it installs the UI sound policy, so
 * every UiSound plays at this volume, or not at all while switched off.
 */
package dev.bellevo.sound;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.UiSoundPolicy;
import dev.bellevo.loader.fabric.base.SettingsModule;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.NumberSetting;

public final class SoundModule extends SettingsModule {
    private final BooleanSetting enabled = bool("enabled", "Interface sounds", "Soft sounds when you click, type and switch", true);
    private final NumberSetting volume = number("volume", "Volume", null, 1, 0, 1, 0.05, NumberSetting.NumberFormat.PERCENT);

    public SoundModule() {
        super("sound", "Sound", "Soft sounds for clicks, typing and switches", "volume-2");
    }

    @Override
    protected AutoCloseable apply(ModuleContext context) {
        float gain = enabled.enabled() ? volume.floatValue() : 0;
        return UiSoundPolicy.install(sound -> gain);
    }
}
