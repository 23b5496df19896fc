package dev.bellevo.loader.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The modules switched on at start are requested in priority order, one a tick, and start. */
class StartupModulesTest {
    @Test
    void startupModulesStartInPriorityOrderOneATick(@TempDir Path game) throws Exception {
        System.setProperty("bellevo.gameDir", game.toString());
        List<String> requested = new ArrayList<>();
        List<String> active = new ArrayList<>();
        // The title screen opens after the mod's start, so this listener follows the mod's own: it
        // sees each tick's request before the frame starts (or fails) the module.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> ClientTickEvents.END_CLIENT_TICK.register(c -> {
            int before = requested.size();
            for (var entry : MenuState.catalog) {
                String id = entry.getAsJsonObject().get("id").getAsString();
                if (!requested.contains(id) && ModuleHost.active.modules.isRequested(id)) requested.add(id);
                if (!active.contains(id) && ModuleHost.active.runtime.isActive(id)) active.add(id);
            }
            assertTrue(requested.size() - before <= 1, "more than one module requested in a tick");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }));

        host.HostExample.main(new String[] {"40"});

        // keybinds has no module; hud, on by default but not listed, follows the listed ones.
        assertEquals(List.of("sound", "interface", "motion", "profile", "main_menu", "hud"), requested);
        // main_menu's HomeScene is one of the classes whose hidden constants throw when loaded.
        assertEquals(List.of("sound", "interface", "motion", "profile", "hud"), active);
    }
}
