package dev.bellevo.features.hand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.visual.HandVisuals;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hand movement: swings in the stored style, blended when one starts before the last ends. */
class HandMovementTest {
    static Matrix4f swingItem() {
        class_4587 matrices = new class_4587();
        assertTrue(HandVisuals.swingItem(matrices, class_1268.field_5808, 1));
        return matrices.method_23760().method_23761();
    }

    @Test
    void swingsInTheStoredStyleBlendAnOverlappingSwingAndThePreviewPicksTheNextStyle(@TempDir Path game) throws Exception {
        Features.startMod(game);
        assertNull(Features.start("hand_movement", Map.of("style", "Punch", "strength", "1.5")));
        // As the swing mixin and the hand frame mixin report them: a swing of 40 ticks, 0.15 s in.
        HandVisuals.frame();
        HandVisuals.onSwing(class_1268.field_5808, 40);
        Thread.sleep(150);
        HandVisuals.frame();
        assertTrue(HandVisuals.swingingWithin(class_1268.field_5808, 0));
        Matrix4f punch = swingItem();
        // A punch thrusts the item straight ahead, no further than 0.45 x strength.
        assertEquals(0, punch.m30(), 1e-6);
        assertEquals(0, punch.m31(), 1e-6);
        assertTrue(punch.m32() < -0.01F && punch.m32() > -0.45F * 1.5F, "" + punch.m32());
        // A new swing at this instant starts from where the last one was, not from rest.
        HandVisuals.onSwing(class_1268.field_5808, 40);
        assertTrue(swingItem().equals(punch, 1e-5F));

        // A click on the preview moves on to the next style (wrapping to Vanilla), stored at once.
        assertTrue(PreviewHost.mouseDown("hand_movement", 10, 10, 0));
        assertEquals("Vanilla", ModulePages.readSettings("hand_movement").get("style"));
        assertFalse(HandVisuals.swingItem(new class_4587(), class_1268.field_5808, 1));
    }
}
