/*
 * Starts the mod, then starts low_fire with a height of 0.3 while its log output is captured. The
 * start itself returns null, but the log shows FireTextures' static initialiser failing, and the
 * module ends up inactive.
 */
package dev.bellevo.features.fire;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Low fire: the module starts, and the frame it starts in stops at FireTextures' hidden constants. */
class LowFireTest {
    @Test
    void startsAndItsFirstFrameStopsAtFireTextures(@TempDir Path game) throws Throwable {
        Features.startMod(game);
        // An array holds the start result because a lambda cannot assign a local variable. If the
        // lambda never ran, "not run" would stay and the null check would fail.
        String[] started = {"not run"};
        String log = Features.log(() -> started[0] = Features.start("low_fire", Map.of("height", "0.3")));
        assertNull(started[0]);
        assertTrue(log.contains("dev.bellevo.features.fire.FireTextures.<clinit>"), log);
        assertFalse(ModuleHost.moduleActive("low_fire"));
    }
}
