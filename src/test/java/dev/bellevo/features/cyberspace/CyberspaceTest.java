package dev.bellevo.features.cyberspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.textures.GpuTextureView;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.visual.SkyHooks;
import dev.bellevo.loader.fabric.visual.VisualHooks;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cyberspace: clouds hidden and the view followed; the first world frame stops at CyberspaceParticles. */
class CyberspaceTest {
    @Test
    void hidesCloudsFollowsTheViewAndTheFirstWorldFrameStopsAtCyberspaceParticles(@TempDir Path game) throws Throwable {
        class_310 client = Features.startMod(game);
        assertNull(Features.start("cyberspace", Map.of("hands", "false")));
        assertTrue(SkyHooks.hidesClouds());
        assertEquals(1, VisualHooks.VIEW.subscribers());
        int[] masks = {0};
        VisualHooks.HAND_MASK.subscribe(0, new VisualHooks.HandMaskListener() {
            public void want() { masks[0]++; }
            public GpuTextureView draw() { return null; }
        });
        // As the projection mixin reports the view and the end of the world, before any world is loaded.
        VisualHooks.view(new class_4184() {
            @Override public class_243 method_71156() { return new class_243(0, 64, 0); }
        }, new Matrix4f(), new Matrix4f(), null);
        VisualHooks.afterWorld();
        // Hands are stored off: the view asks for no hand mask.
        assertEquals(0, masks[0]);
        assertTrue(ModuleHost.moduleActive("cyberspace"));

        client.field_1687 = new class_638();
        client.field_1724 = new class_746();
        String log = Features.log(VisualHooks::afterWorld);
        assertTrue(log.contains("dev.bellevo.features.cyberspace.CyberspaceParticles.<clinit>"), log);
        assertFalse(ModuleHost.moduleActive("cyberspace"));
    }
}
