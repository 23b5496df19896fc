/*
 * The named palettes of the preset sky, offered by SkyModule's preset setting. byName falls back
 * to DEFAULT for a name it does not know.
 */
package dev.bellevo.features.sky;

import dev.bellevo.features.sky.SkyColourSmoother.Palette;

import java.util.Arrays;

enum PalettePresets {
    DEFAULT("Twilight", new Palette(0xFF6A5CFF, 0.6F, 0.4F, 1.6F, 0.35F, 0.25F, 0.2F)),
    DAWN("Dawn", new Palette(0xFFFF9A6B, 0.6F, 0.4F, 1.5F, 0.35F, 0.2F, 0.25F)),
    NOON("Noon", new Palette(0xFF5AB4FF, 0.65F, 0.45F, 1.4F, 0.3F, 0.25F, 0.2F)),
    MIDNIGHT("Midnight", new Palette(0xFF25286E, 0.6F, 0.4F, 1.7F, 0.3F, 0.15F, 0.3F));

    /** The preset names in menu order. */
    static final String[] NAMES = Arrays.stream(values()).map(preset -> preset.title).toArray(String[]::new);

    final String title;
    final Palette palette;

    PalettePresets(String title, Palette palette) {
        this.title = title;
        this.palette = palette;
    }

    static PalettePresets byName(String name) {
        for (PalettePresets preset : values()) {
            if (preset.title.equals(name)) return preset;
        }
        return DEFAULT;
    }
}
