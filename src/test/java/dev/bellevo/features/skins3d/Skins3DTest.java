package dev.bellevo.features.skins3d;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 10, skins 3D: the start makes the preset picker preview, and stops at SkinPresetPanel's hidden constants. */
class Skins3DTest {
    @Test
    void startStopsAtThePresetPicker(@TempDir Path game) throws Exception {
        Features.startMod(game);
        String failure = Features.start("skins_3d", Map.of("preset", "Stride"));
        assertTrue(failure.contains("dev.bellevo.features.skins3d.SkinPresetPanel.<clinit>"), failure);
        assertFalse(ModuleHost.moduleActive("skins_3d"));
    }
}
