/*
 * Starts the trail module with a palette, clicks a style chip in its preview, and checks that the
 * choice reached the saved settings. Then it gives the client a player and runs one module frame,
 * expecting the log to show that TrailEmitter's static initialiser was reached and that the module
 * is no longer active.
 */
package dev.bellevo.features.trail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.PreviewHost;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Trail: the preview picks the style; following your player stops at TrailEmitter's hidden constants. */
class TrailTest {
    @Test
    void previewChipPicksTheStyleAndFollowingYourPlayerStopsAtTrailEmitter(@TempDir Path game) throws Throwable {
        class_310 client = Features.startMod(game);
        assertNull(Features.start("trail", Map.of("palette", "Ocean")));
        Features.preview("trail");
        // The right chip under the 265 px stage, 320 wide at (0, 0).
        assertTrue(PreviewHost.mouseDown("trail", 240, 290, 0));
        // Read from the stored settings, not from the preview, so the click is known to have been
        // saved.
        assertEquals("Particles", ModulePages.readSettings("trail").get("style"));

        client.field_1724 = new class_746();
        String log = Features.log(ModuleHost::frame);
        assertTrue(log.contains("dev.bellevo.features.trail.TrailEmitter.<clinit>"), log);
        // The failure during the frame leaves this module inactive rather than ending the test
        // run.
        assertFalse(ModuleHost.moduleActive("trail"));
    }
}
