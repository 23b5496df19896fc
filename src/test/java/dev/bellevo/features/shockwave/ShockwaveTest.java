package dev.bellevo.features.shockwave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.PreviewHost;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Shockwave: the preview patch and the studio page, and the wave ShockwaveMath makes over time. */
class ShockwaveTest {
    @Test
    void previewSendsAWaveFromTheClickedBlockAndTheStudioPageOpens(@TempDir Path game) throws Exception {
        Features.startMod(game);
        assertNull(Features.start("shockwave", Map.of("mode", "Press", "radius", "9")));
        assertEquals(214, PreviewHost.height("shockwave"));
        Features.preview("shockwave");
        // The 17 x 9 patch is centred in the 320 x 214 card; its middle block takes the click, the card's corner does not.
        assertTrue(PreviewHost.mouseDown("shockwave", 160, 107, 0));
        assertFalse(PreviewHost.mouseDown("shockwave", 4, 4, 0));
        Features.preview("shockwave");
        ModulePages.open("shockwave");
        assertEquals("shockwave", ModulePages.currentOwner());
    }

    @Test
    void swingRingRunsOutToTheRadiusAndSinksBlocksBehindItsFrontWhilePressDentsTheMiddle() {
        // Radius 6 and the default strength, as the module makes them (half the strength setting).
        ShockwaveMath.ShockwaveRipple swing = new ShockwaveMath.ShockwaveRipple(0, 0, 64, 10, 6, 0.5F, 0, ShockwaveMath.MODE_SWING);
        assertEquals(4.5F, swing.front(0.5F), 1e-5);
        assertEquals(6, swing.front(3), 1e-5);
        // Half a second in, the front is at 4.5: just behind it the ground dips, just ahead it is untouched.
        assertTrue(ShockwaveMath.sink(swing, 4.4, 0, 64, 10.5) > 0);
        assertEquals(0, ShockwaveMath.sink(swing, 0, 4.6, 64, 10.5));
        assertTrue(ShockwaveMath.shine(swing, 4.4, 0, 64, 10.5) > 0);
        // Nothing before the wave starts, beyond its radius, or far above its origin.
        assertEquals(0, ShockwaveMath.sink(swing, 3, 0, 64, 9.9));
        assertEquals(0, ShockwaveMath.sink(swing, 6.2, 0, 64, 11));
        assertEquals(0, ShockwaveMath.sink(swing, 3, 0, 67, 10.8));
        assertTrue(swing.alive(12));
        assertFalse(swing.alive(12.03));

        ShockwaveMath.ShockwaveRipple press = new ShockwaveMath.ShockwaveRipple(0, 0, 64, 0, 6, 0.5F, 0, ShockwaveMath.MODE_PRESS);
        double peak = 0.045 * Math.log((0.045 + 0.26) / 0.045);
        assertEquals(0.5F, ShockwaveMath.sink(press, 0, 0, 64, peak), 1e-4);
        assertTrue(ShockwaveMath.sink(press, 0, 0, 64, 0.5) < 0.5F);
        assertEquals(0, ShockwaveMath.sink(press, 1.3, 0, 64, peak));
        assertEquals(1.3F, press.life());
    }
}
