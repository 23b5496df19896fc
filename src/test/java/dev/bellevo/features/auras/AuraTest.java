/*
 * Two tests. The first starts aura with a stored style and palette, gives the client a player and
 * runs three host frames, after which the module is active. It then expects opening the studio
 * page to fail in AuraMenu's static initialiser, which it checks in the stack trace. The second
 * drives AuraTrail directly: it feeds a second of steady walking, reads positions back at given
 * lags relative to a reference point, then teleports to check the trail restarts.
 */
package dev.bellevo.features.auras;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.ModulePages;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Aura: the module follows the player into its trail; the studio stops at AuraMenu's hidden constants. */
class AuraTest {
    @Test
    void followsThePlayerEachFrameAndItsStudioPageStopsAtAuraMenu(@TempDir Path game) throws Exception {
        class_310 client = Features.startMod(game);
        // Features.start is expected to return null here. The module must also report an available
        // page.
        assertNull(Features.start("aura", Map.of("style", "Orbit", "palette", "Ocean")));
        assertTrue(ModulePages.available("aura"));
        // A player is set so the host frames have someone to follow.
        client.field_1724 = new class_746();
        for (int i = 0; i < 3; i++) ModuleHost.frame();
        assertTrue(ModuleHost.moduleActive("aura"));

        Throwable studio = assertThrows(ExceptionInInitializerError.class, () -> ModulePages.open("aura"));
        String trace = Features.trace(studio);
        assertTrue(trace.contains("dev.bellevo.features.auras.AuraMenu.<clinit>"), trace);
    }

    @Test
    void trailGivesWhereTheFeetWereLagSecondsAgoAndRestartsAfterATeleport() {
        AuraTrail trail = new AuraTrail();
        // Walking along x at one block a second for a second.
        for (int i = 0; i <= 100; i++) trail.follow(i * 0.01, i * 0.01, 64, 0, 1.8F, 0.6F, 0.01F);
        trail.from(1, 64, 0);
        float[] feet = new float[3];
        // feet() gives positions relative to the point set by from(1, 64, 0). A lag of 0.25 s
        // finds x 0.75, so the offset is 0.75 − 1 = −0.25.
        trail.feet(0.25F, feet);
        assertArrayEquals(new float[] {-0.25F, 0, 0}, feet, 1e-4F);
        // A lag of 5 s is beyond the recorded second and gives the oldest sample, x 0, so the
        // offset is −1; span is that one second.
        trail.feet(5, feet);
        assertEquals(-1, feet[0], 1e-4);
        assertEquals(1, trail.span(), 1e-6);
        // The jump to x 20 restarts the trail, so even a 0.25 s lag gives 20 − 1 = 19.
        trail.follow(1.01, 20, 64, 0, 1.8F, 0.6F, 0.01F);
        trail.feet(0.25F, feet);
        assertEquals(19, feet[0], 1e-4);
    }
}
