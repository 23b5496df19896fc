package dev.bellevo.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.TestGame;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudEditorTest {
    static final List<String> ELEMENTS = List.of("fps", "cps", "speed", "session_time", "notifications", "active_modules");
    static Path dir;
    static class_310 client;

    /** The mod started (the editor asks GLFW whether Alt is held), with the given elements switched on. */
    static void start(Path gameDir, List<String> elements) {
        dir = gameDir;
        client = TestGame.client(dir);
        TestGame.startMod();
        for (String id : elements) ModulePages.requestEnabled(id, true);
    }

    /** Client ticks, each with a game frame drawn as the mod's mixins and its HUD layer join it. */
    static void frames(int n) throws InterruptedException {
        class_332 graphics = new class_332();
        for (int i = 0; i < n; i++) {
            TestGame.tick(client);
            VisualManager.beginFrame();
            for (net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement element : HudElementRegistry.elements()) element.render(graphics, class_9779.field_51955);
            if (client.field_1755 != null) client.field_1755.method_25394(graphics, 0, 0, 0f);
            VisualManager.flushHud();
            VisualManager.endFrame();
            Thread.sleep(16);
        }
    }

    static HudElement element(String id) {
        return HudManager.elements().stream().filter(e -> e.id().equals(id)).findFirst().orElseThrow();
    }

    /** Toggles the modules off and on again: the new instances start from the stored settings. */
    static void restart(List<String> ids) throws InterruptedException {
        for (String id : ids) ModulePages.requestEnabled(id, false);
        frames(2);
        for (String id : ids) ModulePages.requestEnabled(id, true);
        frames(5);
    }

    static JsonObject stored(String id) throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("config/bellevo/modules.json")))
                .getAsJsonObject().getAsJsonObject(id).getAsJsonObject("settings");
    }

    @Test
    void placedDraggedAndSnappedElementKeepsItsPlaceAfterSaveAndNewStart(@TempDir Path gameDir) throws Exception {
        start(gameDir, ELEMENTS);
        client.method_1507(new HudEditorScreen(null));
        frames(40);
        // All six run, each drawn in the editor from its own class loader.
        for (String id : ELEMENTS) assertTrue(ModuleHost.moduleActive(id), id);
        assertEquals(6, HudManager.elements().size());

        // Pressed in its middle and dragged so its centre is 3 units left of the screen's: it snaps there.
        HudElement fps = element("fps");
        float k = 1 / GuiRenderer.get().hudFromGui(1), width = GuiRenderer.get().hudCanvas().width();
        float x = fps.x + fps.screenWidth() / 2, y = fps.y + fps.screenHeight() / 2, to = width / 2 - 3;
        HudEditorScreen screen = (HudEditorScreen) client.field_1755;
        assertTrue(screen.method_25402(new class_11909(x * k, y * k, new class_11910(0)), false));
        screen.method_25403(new class_11909(to * k, 120 * k, new class_11910(0)), 0, 0);
        screen.method_25406(new class_11909(to * k, 120 * k, new class_11910(0)));
        assertEquals(width / 2, fps.x + fps.screenWidth() / 2, 0.01);
        float placedX = fps.x, placedY = fps.y;

        client.method_1507(null);
        assertEquals("true", stored("fps").get("placed").getAsString());
        restart(List.of("fps"));
        assertNotSame(fps, element("fps"));
        assertEquals(placedX, element("fps").x, 0.01);
        assertEquals(placedY, element("fps").y, 0.01);
    }
}
