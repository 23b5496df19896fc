package dev.bellevo.features.wings;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.visual.ElytraStates;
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

/** Wings: your elytra gives way to the wings while the module runs; drawing them stops at the hidden constants of WingGeometry.WingMesh. */
class WingsTest {
    @Test
    void elytraIsHiddenOnYourPlayerWhileRunningAndTheWingsLayerStopsAtWingGeometry(@TempDir Path game) throws Throwable {
        class_310 client = Features.startMod(game);
        client.field_1724 = new class_746();
        class_10055 yours = new class_10055();
        yours.field_53528 = client.field_1724.method_5628();
        class_10055 other = new class_10055();
        other.field_53528 = yours.field_53528 + 1;
        assertFalse(ElytraStates.hidesElytra(yours));
        assertNull(Features.start("wings", Map.of("design", "Raven")));
        // As WingsElytraMixin asks before the elytra layer draws.
        assertTrue(ElytraStates.hidesElytra(yours));
        assertFalse(ElytraStates.hidesElytra(other));

        // The layer CosmeticLayerMixin adds to the player renderer, drawing your player.
        LayerRenderer layer = new LayerRenderer(class_591::new);
        String log = Features.log(() -> layer.method_4199(new class_4587(), null, 0xF000F0, yours, 0, 0));
        assertTrue(log.contains("dev.bellevo.features.wings.WingGeometry$WingMesh.<clinit>"), log);
        assertFalse(ModuleHost.moduleActive("wings"));
        assertFalse(ElytraStates.hidesElytra(yours));
    }
}
