package dev.bellevo.loader.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_F;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_G;

import com.google.gson.JsonObject;

import dev.bellevo.TestGame;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.Modules;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the module menu does with a running mod (started as the host example starts it). */
class ModuleMenuTest {
    @TempDir static Path game;
    static class_310 client;

    @BeforeAll
    static void start() throws Exception {
        client = TestGame.client(game);
        TestGame.startMod();
        assertTrue(TestGame.tickUntil(client, () -> running("hud")), "the startup modules did not start");
    }

    static boolean running(String id) {
        return ModuleHost.active.runtime.isActive(id);
    }

    /** The on/off choice as the next start reads it: from modules.json, the store's memory dropped. */
    static boolean enabledAtNextStart(String id) throws ReflectiveOperationException {
        Field memory = ModuleStateStore.class.getDeclaredField("modules");
        memory.setAccessible(true);
        memory.set(null, null);
        return ModuleStateStore.enabled(Features.entry(id));
    }

    @Test
    void moduleSwitchedFromTheMenuStartsStopsAndIsRemembered() throws Exception {
        ModulePages.requestEnabled("fps", true); // the card's switch
        assertTrue(TestGame.tickUntil(client, () -> running("fps")));
        assertTrue(enabledAtNextStart("fps"));

        ModulePages.requestEnabled("fps", false);
        assertTrue(TestGame.tickUntil(client, () -> !running("fps")));
        assertFalse(enabledAtNextStart("fps"));
    }

    @Test
    void changedSettingIsStoredAndTheModuleRestartedWithIt() throws Exception {
        assertFalse(VisualManager.reducedMotion());
        Modules.MOTION.reduce.set(true); // the settings panel's switch row
        MenuViews.flush(); // what the tick does while the menu is open

        assertEquals("true", ModulePages.readSettings("motion").get("reduce"));
        assertTrue(TestGame.tickUntil(client, VisualManager::reducedMotion));
        assertTrue(running("motion"));
    }

    @Test
    void refusedSettingIsNamedAndNothingIsStored() {
        var before = ModulePages.readSettings("sound");
        var refused = assertThrows(IllegalArgumentException.class,
                () -> ModulePages.storeSettings("sound", Map.of("enabled", "false", "volume", "2")));
        assertEquals("Volume", refused.getMessage());
        assertThrows(IllegalArgumentException.class, () -> ModulePages.storeSettings("sound", Map.of("loudness", "1")));
        assertEquals(before, ModulePages.readSettings("sound"));
    }

    /**
     * GLFW's null platform cannot hold a key down, so HotkeyTicker.tick's key poll is not driven here;
     * the binding and the rule it feeds (a fresh press of the bound key, when eligible) are.
     */
    @Test
    void boundHotkeyCountsOnlyAFreshPress() throws Exception {
        KeyBindings.set("fps", GLFW_KEY_F);
        JsonObject fps = Features.entry("fps");
        assertEquals(GLFW_KEY_F, Modules.byId("fps").key());
        assertThrows(IllegalArgumentException.class, () -> KeyBindings.set("fps", 5));
        assertThrows(IllegalArgumentException.class, () -> KeyBindings.set("sound", GLFW_KEY_G)); // not toggleable

        assertFalse(HotkeyTicker.pressed(fps, GLFW_KEY_F, false, true));
        assertTrue(HotkeyTicker.pressed(fps, GLFW_KEY_F, true, true));
        assertFalse(HotkeyTicker.pressed(fps, GLFW_KEY_F, true, true)); // held
        assertFalse(HotkeyTicker.pressed(fps, GLFW_KEY_F, false, false));
        assertFalse(HotkeyTicker.pressed(fps, GLFW_KEY_F, true, false)); // a screen open, no world, ...
        assertFalse(HotkeyTicker.pressed(fps, GLFW_KEY_F, false, true));
        assertFalse(HotkeyTicker.pressed(fps, GLFW_KEY_G, true, true)); // rebound, not pressed
    }

    @Test
    void modulePageAndPreviewAreFoundById() throws Exception {
        ModulePages.open("glass"); // "Enable & open": the page opens once the started module registers it
        // currentOwner matches the open screen's class loader, the one the module was started in
        assertTrue(TestGame.tickUntil(client, () -> "glass".equals(ModulePages.currentOwner())));
        assertTrue(PreviewHost.available("glass"));
        assertTrue(PreviewHost.height("glass") > 0);
    }
}
