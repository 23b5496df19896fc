/*
 * Makes a config named Mine and puts it in use, then opens the module menu, edits a setting and
 * closes the menu. The stored settings change only when the menu closes, after which the config
 * line reports unsaved changes.
 */
package dev.bellevo.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bellevo.TestGame;
import dev.bellevo.config.ConfigsScreen;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.module.Modules;
import dev.bellevo.module.setting.ModeSetting;

import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Closing the menu saves the session: the edited settings are stored and the config library sees them. */
class SessionStateTest {
    @Test
    void closingTheMenuStoresItsEditsAndTheConfigInUseCountsThem(@TempDir Path game) {
        class_310 client = TestGame.client(game);
        TestGame.startMod();
        for (int i = 0; i < 10; i++) TestGame.tick(client);
        new ConfigsScreen().dev("make", "current;Mine");
        assertEquals("1 config  ·  Mine in use", ConfigsScreen.orbitLine());

        client.method_1507(ModulePages.menu());
        ((ModeSetting) Modules.byId("bokeh").setting("focus")).set("Tilt");
        // The edit isn't stored while the menu is open, so the old Auto is still read.
        assertEquals("Auto", ModulePages.readSettings("bokeh").get("focus"));
        client.method_1507(null);
        assertEquals("Tilt", ModulePages.readSettings("bokeh").get("focus"));
        // The stored settings now differ from Mine.
        assertEquals("1 config  ·  unsaved changes", ConfigsScreen.orbitLine());
    }
}
