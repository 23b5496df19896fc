/*
 * The three colours of a feature palette, read by the afterglow, ambience, cyberspace, low fire
 * and jump circles renderers. A named palette gives its own three, from dark to light; "Custom"
 * (and any name it does not know) builds them from the module's colour: the colour itself, its
 * neighbour on the hue wheel and a light highlight of it.
 */
package dev.bellevo.features.afterglow;

import dev.bellevo.gfx.Colors;
import dev.bellevo.loader.fabric.visual.HsvColors;

public final class GlowColor {
    /** The palette names in menu order, which the modules' palette settings offer. */
    public static final String[] NAMES = {"Custom", "Sunset", "Ocean", "Mint", "Rose"};

    public final int primary;
    public final int secondary;
    public final int accent;

    private GlowColor(int primary, int secondary, int accent) {
        this.primary = primary;
        this.secondary = secondary;
        this.accent = accent;
    }

    public static GlowColor resolve(String palette, int custom) {
        return switch (palette) {
            case "Sunset" -> new GlowColor(0xFFFF4A3D, 0xFFFF9F5A, 0xFFFFE2A0);
            case "Ocean" -> new GlowColor(0xFF1F5BFF, 0xFF2FC8FF, 0xFFB8F2FF);
            case "Mint" -> new GlowColor(0xFF12B886, 0xFF6EF0BE, 0xFFE0FFF2);
            case "Rose" -> new GlowColor(0xFFE0306E, 0xFFFF8CB4, 0xFFFFE0EC);
            default -> {
                float[] hsv = HsvColors.rgbToHsv(custom);
                yield new GlowColor(custom | 0xFF000000, HsvColors.hsvToRgb(hsv[0] + 0.08F, hsv[1], hsv[2]),
                        Colors.shade(custom | 0xFF000000, 0.6F));
            }
        };
    }
}
