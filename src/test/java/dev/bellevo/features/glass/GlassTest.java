package dev.bellevo.features.glass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.visual.RenderContract;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_4184;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Glass: preview and studio page; the first world frame stops at GlassBatch's hidden constants. */
class GlassTest {
    @Test
    void previewAndStudioOpenAndTheFirstWorldFrameStopsAtGlassBatch(@TempDir Path game) throws Throwable {
        Features.startMod(game);
        assertNull(Features.start("glass", Map.of("frost", "0.8")));
        Features.preview("glass");
        // The card in the middle of the preview can be grabbed.
        assertTrue(PreviewHost.mouseDown("glass", 160, 121, 0));
        ModulePages.open("glass");
        assertEquals("glass", ModulePages.currentOwner());
        // As the level mixin starts each world frame.
        String log = Features.log(() -> RenderContract.beginFrame(new class_4184(), new Matrix4f(), new Matrix4f(), null));
        assertTrue(log.contains("dev.bellevo.features.glass.GlassBatch.<clinit>"), log);
        assertFalse(ModuleHost.moduleActive("glass"));
    }
}
