package dev.bellevo.features.sky;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.visual.VisualHooks;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_12076;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sky: the chosen picture's settings; the first sky extraction stops at SkyColourSmoother's hidden constants. */
class SkyTest {
    @Test
    void settingsShowTheChosenPicturesColourAndTheFirstSkyExtractionStopsAtSkyColourSmoother(@TempDir Path game) throws Throwable {
        Features.startMod(game);
        assertNull(Features.start("sky", Map.of("picture", "Borealis")));
        // The settings page offers only the chosen picture's colour.
        assertTrue(PreviewHost.settingVisible("sky", "borealis_colour"));
        assertFalse(PreviewHost.settingVisible("sky", "preset_colour"));
        assertFalse(PreviewHost.settingVisible("sky", "preset"));
        // As SkyRendererMixin hands over each extracted sky.
        String log = Features.log(() -> VisualHooks.extract(null, new class_12076()));
        assertTrue(log.contains("dev.bellevo.features.sky.SkyColourSmoother.<clinit>"), log);
        assertFalse(ModuleHost.moduleActive("sky"));
    }
}
