/*
 * Opens the chat screen, which turns the HUD editor on, and merges two HUD elements into a row by
 * dragging one onto the other. It then grows a third element with the mouse wheel. Closing chat
 * saves the layout to modules.json, and restarting the three modules checks that the group and the
 * size come back. The test uses HudEditorTest's shared client and helpers, so start must run
 * before any frames.
 */
package dev.bellevo.hud;

import static dev.bellevo.hud.HudEditorTest.client;
import static dev.bellevo.hud.HudEditorTest.element;
import static dev.bellevo.hud.HudEditorTest.frames;
import static dev.bellevo.hud.HudEditorTest.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.gfx.GuiRenderer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_408;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudChatEditorTest {
    @Test
    void mergeAndResizeInChatAreKeptAfterSaveAndNewStart(@TempDir Path gameDir) throws Exception {
        List<String> ids = List.of("fps", "cps", "speed");
        HudEditorTest.start(gameDir, ids);
        // After the chat screen opens, the frames let the editor become active.
        client.method_1507(new class_408(""));
        frames(40);
        assertTrue(HudEditor.active());

        // cps, pressed near its left edge, is dropped on fps's right end: the two merge into a row.
        HudElement fps = element("fps"), cps = element("cps"), speed = element("speed");
        // hudFromGui(1) gives HUD units per GUI unit, so multiplying a HUD coordinate by k turns
        // it into the GUI coordinate that HudManager's press, drag and scroll take.
        float k = 1 / GuiRenderer.get().hudFromGui(1);
        // The drop point is 2 units inside fps's right end, at half its height.
        float tx = fps.x + fps.screenWidth() - 2, ty = fps.y + fps.screenHeight() / 2;
        // Button 0 is pressed 5 units right of cps's left edge, at half its height.
        assertTrue(HudManager.press((cps.x + 5) * k, (cps.y + cps.screenHeight() / 2) * k, 0));
        // The drag reaches the drop point in two steps, one unit apart.
        HudManager.drag((tx - 1) * k, ty * k);
        HudManager.drag(tx * k, ty * k);
        HudManager.release();
        // The wheel over speed grows it one step.
        assertTrue(HudManager.scroll((speed.x + 5) * k, (speed.y + 5) * k, 1));
        frames(2);
        HudGroup group = fps.group;
        // fps comes first because cps was dropped on its right end.
        assertEquals(List.of(fps, cps), group.list);

        // Closing the screen saves, and the frame lets the save run.
        client.method_1507(null);
        frames(1);
        // The group is stored in the hud module's settings as comma-separated ids.
        assertEquals("fps,cps", stored("hud").get("group1_members").getAsString());
        assertEquals("1.05", stored("speed").get("size").getAsString());
        HudEditorTest.restart(ids);
        // Only fps, cps and speed are restarted, so the same group object stays in place and the
        // new element instances join it again.
        assertSame(group, element("fps").group);
        assertEquals(List.of("fps", "cps"), group.list.stream().map(HudElement::id).toList());
        assertEquals(1.05f, element("speed").scale(), 1e-6);
    }
}
