package dev.bellevo.features.afterglow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.visual.HsvColors;

import org.junit.jupiter.api.Test;

/** Issue 8: the palette every feature's colours come from, and afterglow's dissolve noise. */
class PaletteAndNoiseTest {
    @Test
    void namedPalettesAreFixedAndCustomBuildsColourNeighbourAndHighlight() {
        for (String name : GlowColor.NAMES) {
            if (name.equals("Custom")) continue;
            GlowColor a = GlowColor.resolve(name, 0xFF000000), b = GlowColor.resolve(name, 0xFFFFFFFF);
            assertArrayEquals(new int[] {a.primary, a.secondary, a.accent}, new int[] {b.primary, b.secondary, b.accent}, name);
        }
        GlowColor custom = GlowColor.resolve("Custom", 0x00CC3355);
        assertEquals(0xFFCC3355, custom.primary);
        float[] hsv = HsvColors.rgbToHsv(0xCC3355), next = HsvColors.rgbToHsv(custom.secondary);
        assertEquals((hsv[0] + 0.08F) % 1, next[0], 0.01);
        assertEquals(hsv[2], next[2], 0.01);
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue((custom.accent >> shift & 0xFF) > (0xCC3355 >> shift & 0xFF), "accent is lighter");
        assertEquals(0xFF000000, custom.accent & 0xFF000000);
    }

    @Test
    void noiseMeetsItsLatticeValuesIsContinuousAndStaysInRange() {
        assertEquals(NoiseUtil.random(2, -1, 5, 7), NoiseUtil.noise(2, -1, 5, 7), 1e-6);
        assertNotEquals(NoiseUtil.hash(0, 0, 0, 1), NoiseUtil.hash(0, 0, 0, 2));
        for (float x = -3; x < 3; x += 0.37F) {
            float v = NoiseUtil.noise(x, 0.5F, 1.25F, 3);
            assertTrue(v >= 0 && v <= 1);
            assertEquals(v, NoiseUtil.noise(x + 1e-4F, 0.5F, 1.25F, 3), 1e-3);
        }
        // The field is full below the height, fades over the clap above it, and is noise alone past that.
        assertTrue(NoiseUtil.field(0, 0.5F, 0, 1, 0.5F, 9) >= 0.7F);
        assertTrue(NoiseUtil.field(0, 2, 0, 1, 0.5F, 9) <= 0.3F);
        float[] body = new float[3];
        NoiseUtil.toBody(3, 4, 12, 0.7F, 1.1F, body);
        assertEquals(13, Math.sqrt(body[0] * body[0] + body[1] * body[1] + body[2] * body[2]), 1e-4);
    }
}
