package dev.bellevo.features.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Issue 9, home: the island's noise (its start stops at HomeScene, see FeatureStart2Test; TerrainMap, its user, cannot load). */
class NoiseSourceTest {
    @Test
    void noiseIsSmoothRepeatableAndInItsRanges() {
        NoiseSource noise = new NoiseSource(42);
        float low = 1, high = -1;
        for (int i = 0; i < 20000; i++) {
            float x = i * 0.173F - 1700, z = (i % 97) * 0.311F - 15;
            float value = noise.noise(x, z), fbm = noise.fbm(x, z, 5), unit = NoiseSource.unit(i * 0x9E3779B97F4A7C15L);
            assertTrue(value >= -1 && value < 1 && fbm >= -1 && fbm < 1 && unit >= 0 && unit < 1, x + " " + z);
            assertEquals(value, new NoiseSource(42).noise(x, z));
            assertEquals(value, noise.noise(x + 1e-3F, z), 0.01);
            low = Math.min(low, value);
            high = Math.max(high, value);
        }
        assertTrue(low < -0.8F && high > 0.8F, low + ".." + high);
        assertNotEquals(noise.noise(3.5F, 7.5F), new NoiseSource(43).noise(3.5F, 7.5F));
    }
}
