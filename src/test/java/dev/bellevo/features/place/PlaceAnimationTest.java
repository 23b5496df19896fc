package dev.bellevo.features.place;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.mixin.PlaceLevelRendererInvoker;
import dev.bellevo.loader.fabric.visual.BlockContract;
import dev.bellevo.loader.fabric.visual.SectionLightSnapshot;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1750;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2841;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_761;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Place animation: a placed block grows in, hidden from its section's mesh until it is meshed again, its spot
 * keeping the light it had before; its preview draws.
 */
class PlaceAnimationTest {
    static final List<class_2338> remeshed = new ArrayList<>();

    /** The level renderer as PlaceLevelRendererInvoker's mixin makes it. */
    static final class Renderer extends class_761 implements PlaceLevelRendererInvoker {
        @Override
        public void bellevo$setBlockDirty(class_2338 pos, boolean important) {
            remeshed.add(pos);
        }
    }

    @Test
    void aPlacedBlockGrowsInAndABrokenOneShrinksAway(@TempDir Path game) throws Exception {
        class_310 client = Features.startMod(game);
        Field renderer = class_310.class.getField("field_1769");
        renderer.setAccessible(true);
        renderer.set(client, new Renderer());
        class_2680 stone = new class_2680();
        int[] blockLight = {7};
        client.field_1687 = new class_638() {
            @Override public class_2680 method_8320(class_2338 pos) { return stone; }
            @Override public int method_8314(class_1944 layer, class_2338 pos) { return layer == class_1944.field_9284 ? 15 : blockLight[0]; }
        };
        assertNull(Features.start("place_animation", Map.of("duration", "0.5")));
        class_2338 placed = new class_2338(17, 64, -3), changed = new class_2338(0, 64, 0), broken = new class_2338(5, 70, 5);
        // As PlaceItemMixin brackets a block item's place, and PlaceLevelMixin reports the change inside it.
        class_1750 context = new class_1750();
        BlockContract.placeStarted(context);
        BlockContract.blockChanged(placed, null, stone);
        BlockContract.placeEnded(context, null);
        blockLight[0] = 0; // the light engine's update after the placement
        BlockContract.blockChanged(changed, null, stone);
        assertFalse(BlockContract.follow(changed, new class_4587(), 0, 64, 0));
        // The outline follows the block, which starts from nothing; its section copy leaves it out.
        class_4587 outline = new class_4587();
        assertTrue(BlockContract.follow(placed, outline, 17, 64, -3));
        assertTrue(outline.method_23760().method_23761().getScale(new Vector3f()).x < 0.5F);
        List<int[]> hidden = new ArrayList<>();
        class_2841<class_2680> section = new class_2841<>() {
            @Override public void method_35321(int x, int y, int z, class_2680 value) { hidden.add(new int[] {x, y, z}); }
        };
        BlockContract.hideIn(section, 0, 4, -1);
        BlockContract.hideIn(section, 1, 4, -1);
        assertEquals(1, hidden.size());
        assertArrayEquals(new int[] {1, 0, 13}, hidden.getFirst());
        // The region built around it (PlaceRegionMixin) answers its spot with the light taken when the placement started.
        SectionLightSnapshot light = BlockContract.lightIn(0, 3, -2);
        assertEquals(15, light.at(class_1944.field_9284, placed));
        assertEquals(7, light.at(class_1944.field_9282, placed));
        assertEquals(-1, light.at(class_1944.field_9284, changed));
        // Breaking (PlaceGameModeMixin) shrinks the broken block from full size.
        BlockContract.destroyStarted(broken);
        BlockContract.destroyEnded(true);
        class_4587 shrinking = new class_4587();
        assertTrue(BlockContract.follow(broken, shrinking, 5, 70, 5));
        assertTrue(shrinking.method_23760().method_23761().getScale(new Vector3f()).x > 0.95F);

        // Once ended, the placed block's section is meshed again with it, which ends its animation; the broken one just ends.
        Thread.sleep(520);
        BlockContract.beginFrame();
        assertEquals(List.of(placed), remeshed);
        assertFalse(BlockContract.follow(broken, new class_4587(), 5, 70, 5));
        BlockContract.hideIn(section, 1, 4, -1);
        assertEquals(1, hidden.size());
        assertEquals(-1, BlockContract.lightIn(0, 3, -2).at(class_1944.field_9282, placed));
        BlockContract.sectionMeshed(1, 4, -1);
        assertFalse(BlockContract.follow(placed, new class_4587(), 17, 64, -3));
        Features.preview("place_animation");
        assertTrue(ModuleHost.moduleActive("place_animation"));
    }
}
