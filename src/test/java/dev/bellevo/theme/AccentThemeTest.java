/*
 * Leases an interface with a teal accent and steps AccentTheme frame by frame. The palette eases
 * from its base colours toward a tint of them instead of switching at once, and closing the lease
 * ends the override.
 */
package dev.bellevo.theme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import dev.bellevo.loader.fabric.visual.VisualManager;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

class AccentThemeTest {
    @Test
    void newAccentTweensThePalette() throws Exception {
        new class_310(new class_1041(0L, 854, 480));
        AccentTheme.frame(0.016f);
        assertEquals(Palette.PaletteColours.PURPLE, Palette.PURPLE);
        int teal = 0xFF2EC4B6;
        try (AutoCloseable ignored = VisualManager.leaseInterface(teal, teal, "English", 1, true, 0.45f, true, false)) {
            // One 0.05 step moves PURPLE off its base while the accent is still short of teal.
            AccentTheme.frame(0.05f);
            int between = Palette.PURPLE;
            assertNotEquals(Palette.PaletteColours.PURPLE, between);
            assertNotEquals(teal, AccentTheme.accent());
            // A hundred more steps, 5 s in all, bring the accent exactly to teal.
            for (int i = 0; i < 100; i++) AccentTheme.frame(0.05f);
            assertEquals(teal, AccentTheme.accent());
            assertNotEquals(between, Palette.PURPLE);
            assertEquals(AccentTheme.tint(Palette.PaletteColours.PURPLE), Palette.PURPLE);
        }
    }
}
