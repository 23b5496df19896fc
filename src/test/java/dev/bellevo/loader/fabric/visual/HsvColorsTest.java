package dev.bellevo.loader.fabric.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The colour picker and afterglow's custom colour go through HSV and back. */
class HsvColorsTest {
    @Test
    void colourSurvivesTheRoundTripWithHueInZeroToOne() {
        for (int rgb : new int[] {0xFF8000, 0xFF0080, 0x336699, 0x808080, 0x000000, 0xFFFFFF}) {
            float[] hsv = HsvColors.rgbToHsv(rgb);
            assertTrue(hsv[0] >= 0 && hsv[0] < 1);
            assertEquals(0xFF000000 | rgb, HsvColors.hsvToRgb(hsv[0], hsv[1], hsv[2]));
        }
        assertEquals(0xFFFF7A00, HsvColors.hsvToRgb(1.08f, 1, 1)); // past 1 wraps round
    }
}
