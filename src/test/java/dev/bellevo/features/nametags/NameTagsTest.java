package dev.bellevo.features.nametags;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.hud.Projector;
import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.visual.EntityVisuals;
import dev.bellevo.loader.fabric.visual.VisualHooks;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_10017;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Name tags: vanilla's tags of extracted entities are taken; drawing them on the HUD stops at TagLayout's hidden constants. */
class NameTagsTest {
    @Test
    void takesTheVanillaTagsAndDrawingThemStopsAtTagLayout(@TempDir Path game) throws Throwable {
        class_310 client = Features.startMod(game);
        client.field_1724 = new class_746();
        assertNull(Features.start("name_tags", Map.of("own", "true")));
        class_4184 camera = new class_4184() {
            @Override public Vector3f method_35689() { return new Vector3f(1, 0, 0); }
        };
        // As the projection mixin begins the world frame, and the entity renderers extract and submit their tags.
        VisualHooks.view(camera, new Matrix4f(), new Matrix4f(), null);
        class_10017 tagged = new class_10017();
        EntityVisuals.extract(new class_742(), tagged);
        assertTrue(EntityVisuals.capture(tagged, new class_4587()));
        assertFalse(EntityVisuals.capture(new class_10017(), new class_4587()));
        assertTrue(EntityVisuals.showOwn(client.field_1724));
        Projector.beginFrame(camera, new Matrix4f(), new Matrix4f());
        String log = Features.log(() -> ModuleHost.hud(new class_332()));
        assertTrue(log.contains("dev.bellevo.features.nametags.TagLayout.<clinit>"), log);
        assertFalse(ModuleHost.moduleActive("name_tags"));
    }

    /** Crowds: tags within 1.25 blocks across and a block up or down join, through others too. */
    @Test
    void tagsStandingTogetherClusterIntoOne() {
        double[] x = {0, 1, 2, 0, 10}, y = {64, 64.5, 65.2, 66, 64}, z = {0, 0, 0.5, 0, 0};
        int[] ids = new int[5];
        assertEquals(3, TagMath.cluster(x, y, z, 5, TagMath.CLUSTER_RADIUS, ids));
        assertArrayEquals(new int[] {0, 0, 0, 1, 2}, ids);
    }
}
