/*
 * The sky pictures in menu order; the ordinal is the card index in SkyPicker, the mode setting's
 * index and the index of the picture's colour in SkyModule.colours. palette is the picture's own
 * colour range that SkyColourSmoother recolours; PRESET takes its palette from PalettePresets.
 */
package dev.bellevo.features.sky;

import dev.bellevo.features.sky.SkyColourSmoother.Palette;

enum SkyPicture {
    PRESET(null),
    BOREALIS(new Palette(0xFF35D6A0, 0.55F, 0.45F, 1.6F, 0.3F, 0.25F, 0.2F)),
    GLOW(new Palette(0xFFFF8E6E, 0.6F, 0.4F, 1.5F, 0.35F, 0.25F, 0.2F)),
    RAIN(new Palette(0xFF6E8BB8, 0.7F, 0.5F, 1.4F, 0.4F, 0.3F, 0.15F)),
    WAVES(new Palette(0xFF3D7FE0, 0.6F, 0.45F, 1.6F, 0.3F, 0.25F, 0.2F)),
    SNOW(new Palette(0xFFB9D4F2, 0.75F, 0.5F, 1.3F, 0.45F, 0.3F, 0.1F)),
    STARS(new Palette(0xFF4A3D9E, 0.6F, 0.4F, 1.7F, 0.3F, 0.2F, 0.25F)),
    EMBERS(new Palette(0xFFE0532E, 0.55F, 0.4F, 1.6F, 0.3F, 0.25F, 0.2F));

    final Palette palette;

    SkyPicture(Palette palette) {
        this.palette = palette;
    }
}
