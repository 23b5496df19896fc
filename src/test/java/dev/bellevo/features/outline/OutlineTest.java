/*
 * Checks that a running outline module draws the targeted block's outline. The world answers a
 * half-height slab shape for every position. The test starts the module, reports the camera view,
 * then sets the outline state and calls both render passes. Once the state is cleared the module
 * draws nothing but stays active.
 */
package dev.bellevo.features.outline;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.visual.VisualHooks;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_12074;
import net.minecraft.class_1922;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2338;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Block outline: the targeted block's outline is drawn by the module in place of vanilla's. */
class OutlineTest {
    @Test
    void drawsTheTargetedBlocksOutlineInPlaceOfVanillas(@TempDir Path game) throws Exception {
        class_310 client = Features.startMod(game);
        // A half-height box from y 0 to 0.5 over a full block, given both as the shape's bounds
        // and as its only box.
        class_265 slab = new class_265() {
            @Override public boolean method_1110() { return false; }
            @Override public class_238 method_1107() { return new class_238(0, 0, 0, 1, 0.5, 1); }
            @Override public void method_1089(class_259.class_251 boxes) { boxes.consume(0, 0, 0, 1, 0.5, 1); }
        };
        // Every position answers a state whose shape is the slab, so the block targeted at 0, 64,
        // 0 has it.
        client.field_1687 = new class_638() {
            @Override public class_2680 method_8320(class_2338 pos) {
                return new class_2680() {
                    @Override public class_265 method_26218(class_1922 world, class_2338 at) { return slab; }
                };
            }
        };
        // The mining progress comes through OutlineMiningAccess, a mixin accessor the game stand-in lacks.
        assertNull(Features.start("outline", Map.of("progress", "false")));
        // The eye is centred on the block in x, two blocks back in z and above the slab's top at
        // 64.5.
        class_243 eye = new class_243(0.5, 66, -2);
        // As the projection mixin reports the view and OutlineRenderMixin the outline's state and its two passes.
        VisualHooks.view(new class_4184(), new Matrix4f(), new Matrix4f().perspective(1.2F, 16F / 9, 0.05F, 100), null);
        VisualHooks.extractOutline(new class_12074(new class_2338(0, 64, 0)));
        // Both passes, false and then true, answer true while an outline state is set.
        assertTrue(VisualHooks.renderOutline(false, eye));
        assertTrue(VisualHooks.renderOutline(true, eye));
        // Clearing the state leaves nothing to draw, so the pass answers false, yet the module
        // stays active.
        VisualHooks.extractOutline(null);
        assertFalse(VisualHooks.renderOutline(false, eye));
        assertTrue(ModuleHost.moduleActive("outline"));
    }
}
