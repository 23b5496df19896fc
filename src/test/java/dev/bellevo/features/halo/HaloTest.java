package dev.bellevo.features.halo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestGame;
import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.visual.LayerRenderer;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_10055;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_591;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Halo: the wardrobe preview wears the clicked design, its page opens; drawing your player stops at HaloPose's hidden constants. */
class HaloTest {
    @Test
    void wardrobeWearsTheClickedDesignOpensAndThePlayerLayerStopsAtHaloPose(@TempDir Path game) throws Throwable {
        class_310 client = Features.startMod(game);
        assertNull(Features.start("halo", Map.of("design", "Petals")));
        assertTrue(ModulePages.available("halo"));
        Features.preview("halo");
        // The first card is Core: worn on a click, and stored (only a change is stored, so Petals had loaded).
        assertTrue(PreviewHost.mouseDown("halo", 20, 20, 0));
        assertEquals("Core", ModulePages.readSettings("halo").get("design"));
        // The wardrobe page opened: the studio is not, so the next tick leaves the host running.
        ModulePages.open("halo");
        assertEquals("halo", ModulePages.currentOwner());
        TestGame.tick(client);
        assertTrue(ModuleHost.moduleActive("halo"));

        // The layer the player renderer gets (CosmeticLayerMixin), drawing the local player.
        client.field_1724 = new class_746();
        class_10055 state = new class_10055();
        state.field_53528 = client.field_1724.method_5628();
        LayerRenderer layer = new LayerRenderer(class_591::new);
        String log = Features.log(() -> layer.method_4199(new class_4587(), null, 0xF000F0, state, 0, 0));
        assertTrue(log.contains("dev.bellevo.features.halo.HaloPose.<clinit>"), log);
        assertFalse(ModuleHost.moduleActive("halo"));
    }
}
